// Stand-in for the pro.gravit launcher library: a request to the LaunchServer and its Gson setup.
package pro.gravit.launcher.base.request;

import java.lang.reflect.Type;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import com.google.gson.*;

import pro.gravit.launcher.base.profiles.optional.actions.OptionalAction;
import pro.gravit.launcher.base.profiles.optional.actions.OptionalActionClientArgs;
import pro.gravit.launcher.base.profiles.optional.actions.OptionalActionFile;
import pro.gravit.launcher.base.request.auth.password.AuthHwidPassword;
import pro.gravit.launcher.base.request.auth.password.AuthPassword;
import pro.gravit.launcher.core.hasher.HashedDir;
import pro.gravit.launcher.core.hasher.HashedEntry;
import pro.gravit.launcher.core.hasher.HashedFile;
import pro.gravit.launcher.runtime.debug.DebugProperties;

public abstract class Request<R> {
    public static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .registerTypeAdapter(HashedEntry.class, new PolyAdapter<HashedEntry>(
                    o -> o.has("map") ? HashedDir.class : HashedFile.class))
            .registerTypeAdapter(OptionalAction.class, new PolyAdapter<OptionalAction>(
                    o -> o.has("files") ? OptionalActionFile.class
                            : o.has("args") ? OptionalActionClientArgs.class : null))
            .registerTypeAdapter(AuthPassword.class, new PolyAdapter<AuthPassword>(
                    o -> o.has("deviceKey") || o.has("hardwareInfo") ? AuthHwidPassword.class : null))
            .create();

    private static RequestService service;

    /** Request type: the last part of the url (/api/&lt;type&gt;). */
    public abstract String getType();

    public abstract Class<R> getEventClass();

    /** Sends this request and waits for the event; failures throw with the server's message. */
    public R request() throws Exception {
        try {
            return getRequestService().request(this).get();
        } catch (ExecutionException | CompletionException e) {
            if (e.getCause() instanceof Exception cause) throw cause;
            throw e;
        }
    }

    /** Made for DebugProperties.ADDRESS on first use unless DebugMain.initialize() set one. */
    public static synchronized RequestService getRequestService() {
        if (service == null) service = new RequestService(DebugProperties.ADDRESS);
        return service;
    }

    public static synchronized void setRequestService(RequestService newService) {
        service = newService;
    }

    /** New session; the server forgets the old one. */
    public static void reconnect() throws Exception {
        getRequestService().reconnect();
    }

    /** Chooses the subclass by the JSON object's keys; writes the runtime class. */
    private static final class PolyAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T> {
        private final Function<JsonObject, Class<? extends T>> chooser;

        PolyAdapter(Function<JsonObject, Class<? extends T>> chooser) {
            this.chooser = chooser;
        }

        @Override
        public JsonElement serialize(T src, Type type, JsonSerializationContext ctx) {
            return ctx.serialize(src, src.getClass());
        }

        @Override
        public T deserialize(JsonElement json, Type type, JsonDeserializationContext ctx) {
            if (!json.isJsonObject()) throw new JsonParseException("Ожидался объект: " + json);
            Class<? extends T> cls = chooser.apply(json.getAsJsonObject());
            if (cls == null) throw new JsonParseException("Неизвестный тип: " + json);
            return ctx.deserialize(json, cls);
        }
    }
}
