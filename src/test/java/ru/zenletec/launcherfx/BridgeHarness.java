package ru.zenletec.launcherfx;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.cef.browser.CefBrowser;
import org.cef.callback.CefQueryCallback;

import pro.gravit.launcher.runtime.debug.DebugMain;
import pro.gravit.launcher.runtime.debug.DebugProperties;
import standin.StandInServer;

/** Stand-in server on a free port and a Bridge driven through onQuery, as the page drives it. */
final class BridgeHarness implements AutoCloseable {

    private static final Gson GSON = new Gson();

    final StandInServer server;
    final Bridge bridge = new Bridge(null);
    final List<JsonObject> events = new CopyOnWriteArrayList<>();
    private final CefBrowser browser = (CefBrowser) Proxy.newProxyInstance(CefBrowser.class.getClassLoader(),
            new Class<?>[]{CefBrowser.class}, (proxy, method, args) -> {
                if (method.getName().equals("executeJavaScript")) {
                    String js = (String) args[0];
                    events.add(JsonParser.parseString(js.substring(js.indexOf("onLaunchEvent(") + 14, js.length() - 1)).getAsJsonObject());
                }
                return null;
            });

    BridgeHarness(String... serverArgs) throws Exception {
        LauncherSettings.resetAll();
        server = StandInServer.start(concat(serverArgs));
        DebugProperties.ADDRESS = "ws://localhost:" + server.port() + "/api";
        DebugMain.initialize();
    }

    private static String[] concat(String[] extra) {
        String[] args = new String[extra.length + 2];
        args[0] = "--port";
        args[1] = "0";
        System.arraycopy(extra, 0, args, 2, extra.length);
        return args;
    }

    /** Sends {action, params} and returns the answer; a failure throws with its message. */
    JsonObject call(String action, Object... keyValues) throws Exception {
        JsonObject params = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.add((String) keyValues[i], GSON.toJsonTree(keyValues[i + 1]));
        }
        JsonObject request = new JsonObject();
        request.addProperty("action", action);
        request.add("params", params);
        CompletableFuture<String> answer = new CompletableFuture<>();
        bridge.onQuery(browser, null, 0, request.toString(), false, new CefQueryCallback() {
            @Override public void success(String response) { answer.complete(response); }
            @Override public void failure(int code, String message) { answer.completeExceptionally(new IllegalStateException(message)); }
        });
        try {
            return JsonParser.parseString(answer.get(30, TimeUnit.SECONDS)).getAsJsonObject();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    String failure(String action, Object... keyValues) {
        try {
            call(action, keyValues);
        } catch (Exception e) {
            return e.getMessage();
        }
        throw new AssertionError(action + " did not fail");
    }

    JsonObject login(String nick) throws Exception {
        call("bootstrap");
        return call("login", "nick", nick);
    }

    /** Waits for the first event of that type. */
    JsonObject awaitEvent(String type, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            for (JsonObject e : events) if (type.equals(e.get("type").getAsString())) return e;
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type + " event in " + events);
    }

    @Override
    public void close() {
        server.stop();
    }
}
