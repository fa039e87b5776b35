// Stand-in for the pro.gravit launcher library: sends requests over HTTP (POST /api/<type>, X-Session).
package pro.gravit.launcher.base.request;

import java.io.IOException;
import java.net.URI;
import java.net.http.*;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonParser;

/**
 * Unlike the library, where the request service is an interface implemented over a WebSocket
 * connection, this stub is a plain class that POSTs each request over HTTP and sends a random
 * session id in a header.
 */
public final class RequestService {
    private final String httpBase;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private volatile String session = UUID.randomUUID().toString();

    /** address: ws://host:port/api or http(s)://... */
    public RequestService(String address) {
        this.httpBase = httpBase(address);
    }

    /** ws:// -> http://, wss:// -> https://, cut at the first /api after the scheme. */
    public static String httpBase(String address) {
        String base = address.replaceFirst("^wss://", "https://").replaceFirst("^ws://", "http://");
        int api = base.indexOf("/api", base.indexOf("://") + 3);
        base = api >= 0 ? base.substring(0, api) : base;
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    public String getSession() { return session; }

    /** Starts a new session. */
    public void connect() {
        session = UUID.randomUUID().toString();
    }

    /** Tells the server to forget the current session, then starts a new one. */
    public void reconnect() throws Exception {
        send("exit", session, "{}").get();
        connect();
    }

    public <R> CompletableFuture<R> request(Request<R> r) {
        return send(r.getType(), session, Request.GSON.toJson(r))
                .thenApply(body -> Request.GSON.fromJson(body, r.getEventClass()));
    }

    private CompletableFuture<String> send(String type, String sessionId, String json) {
        HttpRequest req = HttpRequest.newBuilder(URI.create(httpBase + "/api/" + type))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json; charset=utf-8")
                .header("X-Session", sessionId)
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();
        return http.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .exceptionallyCompose(e -> CompletableFuture.failedFuture(
                        new IOException("Нет связи с сервером " + httpBase, e)))
                .thenCompose(resp -> resp.statusCode() == 200
                        ? CompletableFuture.completedFuture(resp.body())
                        : CompletableFuture.failedFuture(new RequestException(errorOf(resp))));
    }

    private static String errorOf(HttpResponse<String> resp) {
        try {
            return JsonParser.parseString(resp.body()).getAsJsonObject().get("error").getAsString();
        } catch (RuntimeException notAnError) {
            return "Ошибка сервера: HTTP " + resp.statusCode();
        }
    }
}
