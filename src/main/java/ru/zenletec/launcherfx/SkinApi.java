/*
 * Wraps the server's skin web API for the launcher. Each HTTP call builds its URL from httpBase,
 * sends either a GET with query parameters or a POST with a Gson-built JSON body through HttpUtil,
 * parses the reply as a JSON object and maps it into a small record, list or boolean. The class
 * keeps no state between calls; its only shared input is DebugProperties.ADDRESS, read again on
 * every call. requestSkin, uploadSkin and the applyskin variants return a numeric id, and
 * pollStatus and pollApplyStatus look up the current state for such an id. Optional reply fields
 * are read behind has/isJsonNull guards, while a missing required field makes the call throw.
 */
package ru.zenletec.launcherfx;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pro.gravit.launcher.runtime.debug.DebugProperties;

public class SkinApi {

    /** Launcher WebSocket address turned into an HTTP(S) base, cut before the first "/api" after the scheme. */
    static String httpBase() {
        // The address comes from the launcher's debug properties, so the HTTP endpoints always
        // follow whatever WebSocket server the launcher is pointed at.
        // Both patterns are anchored, so only the scheme prefix is rewritten; an address with any
        // other scheme passes through unchanged.
        String base = DebugProperties.ADDRESS
                .replaceFirst("^wss://", "https://")
                .replaceFirst("^ws://", "http://");
        int apiIdx = base.indexOf("/api", base.indexOf("://") + 3);
        // With no "/api" segment the rewritten address is returned whole, including any path it
        // carries.
        return apiIdx >= 0 ? base.substring(0, apiIdx) : base;
    }

    /** Returns the queue id, or -1 if the response has no id. */
    public static long requestSkin(String nick) throws Exception {
        // The body is built as a Gson object rather than concatenated text, so quotes or
        // backslashes in the nick are escaped in the JSON.
        JsonObject body = new JsonObject();
        body.addProperty("nick", nick);
        String responseBody = HttpUtil.postJson(httpBase() + "/webapi/requestskin",
                body.toString(), Duration.ofSeconds(5));
        JsonObject json = JsonParser.parseString(responseBody).getAsJsonObject();
        // A reply without "id" maps to -1 instead of throwing, so callers must check for -1 before
        // polling.
        return json.has("id") ? json.get("id").getAsLong() : -1;
    }

    public record SkinStatus(String status, String skinUrl, boolean slim, String capeUrl, String error) {}

    /** Returns the current status for the given queue id, or null if the id is unknown. */
    public static SkinStatus pollStatus(long id) throws Exception {
        // The id is a long, so it can be appended without URL encoding, unlike the nick parameters
        // of the other GET calls.
        String body = HttpUtil.get(httpBase() + "/webapi/skinstatus?id=" + id,
                Duration.ofSeconds(5));
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        // "found" is required. If it is absent, get returns null and the call throws, and a false
        // value yields null instead of a record.
        if (!json.get("found").getAsBoolean()) return null;
        JsonObject status = json.getAsJsonObject("status");
        return new SkinStatus(
                status.get("status").getAsString(),
                status.has("skinUrl") && !status.get("skinUrl").isJsonNull() ? status.get("skinUrl").getAsString() : null,
                status.has("slim") && !status.get("slim").isJsonNull() && status.get("slim").getAsBoolean(),
                status.has("capeUrl") && !status.get("capeUrl").isJsonNull() ? status.get("capeUrl").getAsString() : null,
                status.has("error") && !status.get("error").isJsonNull() ? status.get("error").getAsString() : null
        );
    }

    /**
     * Unlike SkinStatus, slim is a boxed Boolean that stays null when the server omits it or sends
     * null.
     */
    public record PlayerCacheEntry(
            String nick,
            String skinUrl,
            Boolean slim,
            String capeUrl,
            String skinUpdatedAt,
            String lastSeenAt
    ) {}

    /** Returns cached player skin data for the given nicks. */
    public static List<PlayerCacheEntry> getPlayersCache(List<String> nicks) throws Exception {
        // An empty list returns an immutable empty list without contacting the server.
        if (nicks.isEmpty()) return List.of();
        String joined = String.join(",", nicks);
        // The whole comma-joined string is encoded, so the commas travel as %2C and reach the
        // server as commas after decoding.
        String encoded = URLEncoder.encode(joined, StandardCharsets.UTF_8);
        String body = HttpUtil.get(httpBase() + "/webapi/playerscache?nicks=" + encoded, Duration.ofSeconds(5));
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        List<PlayerCacheEntry> result = new ArrayList<>();
        // The reply must hold a "players" array; without it getAsJsonArray returns null and the
        // loop throws.
        for (JsonElement el : json.getAsJsonArray("players")) {
            JsonObject p = el.getAsJsonObject();
            result.add(new PlayerCacheEntry(
                    p.get("nick").getAsString(),
                    p.has("skinUrl") && !p.get("skinUrl").isJsonNull() ? p.get("skinUrl").getAsString() : null,
                    p.has("slim") && !p.get("slim").isJsonNull() ? p.get("slim").getAsBoolean() : null,
                    p.has("capeUrl") && !p.get("capeUrl").isJsonNull() ? p.get("capeUrl").getAsString() : null,
                    p.has("skinUpdatedAt") && !p.get("skinUpdatedAt").isJsonNull() ? p.get("skinUpdatedAt").getAsString() : null,
                    p.has("lastSeenAt") && !p.get("lastSeenAt").isJsonNull() ? p.get("lastSeenAt").getAsString() : null
            ));
        }
        return result;
    }

    public record SkinLibraryEntry(long id, String label, String skinUrl, boolean slim, String createdAt, boolean favorite) {}

    /** Returns the skin library entries stored for the given nick. */
    public static List<SkinLibraryEntry> getSkinLibrary(String nick) throws Exception {
        // The nick is URL-encoded as UTF-8, so a space becomes "+" and non-ASCII letters are
        // percent-escaped.
        String body = HttpUtil.get(
                httpBase() + "/webapi/skinlibrary?nick=" + URLEncoder.encode(nick, StandardCharsets.UTF_8),
                Duration.ofSeconds(8));
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        List<SkinLibraryEntry> result = new ArrayList<>();
        for (JsonElement el : json.getAsJsonArray("entries")) {
            JsonObject e = el.getAsJsonObject();
            // id, label, skinUrl, slim and createdAt are required in every entry; one missing or
            // null field makes the whole call throw, not just skip that entry.
            result.add(new SkinLibraryEntry(
                    e.get("id").getAsLong(),
                    e.get("label").getAsString(),
                    e.get("skinUrl").getAsString(),
                    e.get("slim").getAsBoolean(),
                    e.get("createdAt").getAsString(),
                    e.has("favorite") && e.get("favorite").getAsBoolean()
            ));
        }
        return result;
    }

    /**
     * id is -1 when the reply has no "id", and pluginAlive is false when "pluginAlive" is absent.
     */
    public record QueueResult(long id, boolean pluginAlive) {}

    /** Uploads a custom PNG for the nick. Returns queue id and whether the server plugin is alive. */
    public static QueueResult uploadSkin(String nick, String pngBase64, boolean slim, String label) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("nick", nick);
        // The image is sent as the Base64 text given; this method neither decodes nor checks it.
        body.addProperty("pngBase64", pngBase64);
        body.addProperty("slim", slim);
        body.addProperty("label", label);
        String responseBody = HttpUtil.postJson(httpBase() + "/webapi/uploadskin",
                body.toString(), Duration.ofSeconds(10));
        JsonObject json = JsonParser.parseString(responseBody).getAsJsonObject();
        return new QueueResult(
                json.has("id") ? json.get("id").getAsLong() : -1,
                json.has("pluginAlive") && json.get("pluginAlive").getAsBoolean()
        );
    }

    /** Applies a saved skin library entry to the nick. */
    public static QueueResult applyExistingSkin(String nick, long skinLibraryId) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("nick", nick);
        // applyExistingSkin, resetToLicenseSkin and saveLicenseSkin all post to the same endpoint
        // and differ only in "mode" and whether skinLibraryId is sent.
        body.addProperty("mode", "apply_existing");
        body.addProperty("skinLibraryId", skinLibraryId);
        String responseBody = HttpUtil.postJson(httpBase() + "/webapi/applyskin",
                body.toString(), Duration.ofSeconds(10));
        JsonObject json = JsonParser.parseString(responseBody).getAsJsonObject();
        return new QueueResult(
                json.has("id") ? json.get("id").getAsLong() : -1,
                json.has("pluginAlive") && json.get("pluginAlive").getAsBoolean()
        );
    }

    /** Requests a reset of the nick to its license skin. */
    public static QueueResult resetToLicenseSkin(String nick) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("nick", nick);
        body.addProperty("mode", "reset_license");
        String responseBody = HttpUtil.postJson(httpBase() + "/webapi/applyskin",
                body.toString(), Duration.ofSeconds(10));
        JsonObject json = JsonParser.parseString(responseBody).getAsJsonObject();
        return new QueueResult(
                json.has("id") ? json.get("id").getAsLong() : -1,
                json.has("pluginAlive") && json.get("pluginAlive").getAsBoolean()
        );
    }

    /** Requests saving the nick's license skin to the skin library. */
    public static QueueResult saveLicenseSkin(String nick) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("nick", nick);
        body.addProperty("mode", "save_license");
        String responseBody = HttpUtil.postJson(httpBase() + "/webapi/applyskin",
                body.toString(), Duration.ofSeconds(10));
        JsonObject json = JsonParser.parseString(responseBody).getAsJsonObject();
        return new QueueResult(
                json.has("id") ? json.get("id").getAsLong() : -1,
                json.has("pluginAlive") && json.get("pluginAlive").getAsBoolean()
        );
    }

    /**
     * slim is declared as a boxed Boolean, but pollApplyStatus always fills it from a boolean
     * expression, so it is never null there.
     */
    public record ApplyStatus(String status, String error, String srCustomId,
                              String skinUrl, Boolean slim) {}

    /** Polls the status of a pending apply job. Returns null if unknown. */
    public static ApplyStatus pollApplyStatus(long id) throws Exception {
        String body = HttpUtil.get(httpBase() + "/webapi/skinapplystatus?id=" + id,
                Duration.ofSeconds(5));
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        // The reply is handled as in pollStatus: it must have "found", and false gives null.
        if (!json.get("found").getAsBoolean()) return null;
        JsonObject status = json.getAsJsonObject("status");
        return new ApplyStatus(
                status.get("status").getAsString(),
                status.has("error") && !status.get("error").isJsonNull() ? status.get("error").getAsString() : null,
                status.has("srCustomId") && !status.get("srCustomId").isJsonNull() ? status.get("srCustomId").getAsString() : null,
                status.has("skinUrl") && !status.get("skinUrl").isJsonNull() ? status.get("skinUrl").getAsString() : null,
                status.has("slim") && !status.get("slim").isJsonNull() && status.get("slim").getAsBoolean()
        );
    }

    /**
     * When found is false both skinUrl and slim are null. When found is true, getMojangSkin sets
     * slim to false for an absent or null value, never to null.
     */
    public record MojangSkinResult(boolean found, String skinUrl, Boolean slim) {}

    /** Deletes a skin library entry. Returns true on success. */
    public static boolean deleteSkinLibraryEntry(String nick, long skinLibraryId) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("nick", nick);
        body.addProperty("skinLibraryId", skinLibraryId);
        String responseBody = HttpUtil.postJson(httpBase() + "/webapi/deleteskinlibrary",
                body.toString(), Duration.ofSeconds(8));
        JsonObject json = JsonParser.parseString(responseBody).getAsJsonObject();
        // A reply without "ok" counts as failure.
        return json.has("ok") && json.get("ok").getAsBoolean();
    }

    /** Renames a skin library entry. Returns true on success. */
    public static boolean renameSkinLibraryEntry(String nick, long skinLibraryId, String label) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("nick", nick);
        body.addProperty("skinLibraryId", skinLibraryId);
        body.addProperty("label", label);
        String responseBody = HttpUtil.postJson(httpBase() + "/webapi/renameskinlibrary",
                body.toString(), Duration.ofSeconds(8));
        JsonObject json = JsonParser.parseString(responseBody).getAsJsonObject();
        return json.has("ok") && json.get("ok").getAsBoolean();
    }

    public record FavoriteResult(boolean ok, boolean favorite) {}

    /** Toggles the favorite status of a skin library entry. */
    public static FavoriteResult toggleFavoriteSkinLibraryEntry(String nick, long skinLibraryId) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("nick", nick);
        body.addProperty("skinLibraryId", skinLibraryId);
        String responseBody = HttpUtil.postJson(httpBase() + "/webapi/togglefavoriteskinlibrary",
                body.toString(), Duration.ofSeconds(8));
        JsonObject json = JsonParser.parseString(responseBody).getAsJsonObject();
        boolean ok = json.has("ok") && json.get("ok").getAsBoolean();
        // The && short-circuit reads "favorite" only when ok is true, so a failed reply may omit
        // it. A successful reply must include it or the call throws.
        return new FavoriteResult(ok, ok && json.get("favorite").getAsBoolean());
    }

    /** Fetches the nick's Mojang skin through the web API. */
    public static MojangSkinResult getMojangSkin(String nick) throws Exception {
        String body = HttpUtil.get(
                httpBase() + "/webapi/mojangskin?nick=" + URLEncoder.encode(nick, StandardCharsets.UTF_8),
                Duration.ofSeconds(6));
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        // "found" is required, as in the poll methods.
        boolean found = json.get("found").getAsBoolean();
        if (!found) return new MojangSkinResult(false, null, null);
        return new MojangSkinResult(
                true,
                json.get("skinUrl").getAsString(),
                json.has("slim") && !json.get("slim").isJsonNull() && json.get("slim").getAsBoolean()
        );
    }
}
