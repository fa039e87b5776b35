/*
 * Fetches and submits entries of the optional-mod catalog and runs Modrinth search and project
 * lookups through JSON endpoints under the base URL from SkinApi.httpBase(). Each call sends one
 * HTTP request through HttpUtil with a fixed timeout, parses the body with JsonParser and maps it
 * onto public-field classes with one shared Gson instance, which is the only state the class
 * holds. A missing result object or list comes back as an empty immutable list. submit instead
 * throws when the server does not confirm, and fetchProject returns null.
 */
package ru.zenletec.launcherfx;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/**
 * Публичный каталог модов + поиск Modrinth.
 */
public class ContentApi {

    /**
     * Gson instances are thread-safe, so every call reuses this one.
     */
    private static final Gson GSON = new Gson();

    private static String httpBase() { return SkinApi.httpBase(); }

    // ── Каталог самовыбора ──

    public static class CatalogEntry {
        public int id;
        public String optionalName;
        public String fileName;
        public String category;
        /**
         * These initializers survive when the JSON lacks the key, because Gson builds the entry
         * through its no-arg constructor before setting the fields it finds.
         */
        public String type = "mod";
        public boolean hidden;
        public String status = "approved";
        public String link;
        public String description;
        public String restrictedToNick;
        public String submittedBy;
        public boolean requestedOnlyForSelf;
        public String rejectReason;
        public String addedAt;
        public String modrinthSlug;
        public String updateDir;
        public String installedVersion;
    }

    /**
     * Both wrappers mirror the top-level JSON object, which holds an "entries" array. The
     * MineResult wrapper also reads the "ok" flag.
     */
    private static class CatalogResult { List<CatalogEntry> entries; }
    private static class MineResult { boolean ok; List<CatalogEntry> entries; }

    /** Публичный каталог. */
    public static List<CatalogEntry> fetchCatalog() throws Exception {
        String body = HttpUtil.get(httpBase() + "/webapi/modcatalog", Duration.ofSeconds(8));
        // Converting to a JsonObject first makes a body that is not a JSON object throw here
        // instead of being mapped.
        CatalogResult r = GSON.fromJson(JsonParser.parseString(body).getAsJsonObject(), CatalogResult.class);
        // List.of() is immutable, so callers must not add to the result when it is empty.
        return r == null || r.entries == null ? List.of() : r.entries;
    }

    /** Мои заявки игрока ({@code nick}). */
    public static List<CatalogEntry> fetchMine(String nick) throws Exception {
        String body = HttpUtil.get(httpBase() + "/webapi/modcatalogmine?nick="
                + urlEncode(nick), Duration.ofSeconds(8));
        MineResult r = GSON.fromJson(JsonParser.parseString(body).getAsJsonObject(), MineResult.class);
        // A response with ok false gives the same empty list as a player with no requests.
        return r == null || !r.ok || r.entries == null ? List.of() : r.entries;
    }

    /** Подаёт заявку на самовыбор. Возвращает id заявки. */
    public static int submit(String nick, String link, String description, boolean onlyForSelf) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("nick", nick);
        body.addProperty("link", link);
        body.addProperty("description", description);
        body.addProperty("onlyForSelf", onlyForSelf);
        String resp = HttpUtil.postJson(httpBase() + "/webapi/modcatalogsubmit", body.toString(), Duration.ofSeconds(8));
        JsonObject o = JsonParser.parseString(resp).getAsJsonObject();
        // Success requires "ok" to be present and true. A missing flag counts as a rejection and
        // throws like false does.
        if (o.has("ok") && o.get("ok").getAsBoolean()) return o.get("id").getAsInt();
        throw new IllegalStateException("Сервер отклонил заявку");
    }

    // ── Поиск Modrinth ──

    public static class SearchHit {
        public String project_id;
        public String slug;
        public String title;
        public String description;
        public String icon_url;
        public long downloads;
    }

    private static class SearchData {
        List<SearchHit> hits;
        @SuppressWarnings("unused")
        @SerializedName("total_hits")
        int totalHits;
    }

    public static List<SearchHit> search(String type, String query) throws Exception {
        // Both parameters are form-encoded. For example, type "mod" and query "sodium iris" give
        // "?type=mod&query=sodium+iris".
        String body = HttpUtil.get(httpBase() + "/webapi/modrinthsearch?type=" + urlEncode(type)
                + "&query=" + urlEncode(query), Duration.ofSeconds(10));
        JsonObject o = JsonParser.parseString(body).getAsJsonObject();
        // The search returns an empty list on any of four outcomes: no ok flag, ok false, no data,
        // or data set to JSON null.
        if (!o.has("ok") || !o.get("ok").getAsBoolean() || !o.has("data") || o.get("data").isJsonNull()) {
            return List.of();
        }
        SearchData d = GSON.fromJson(o.getAsJsonObject("data"), SearchData.class);
        return d == null || d.hits == null ? List.of() : d.hits;
    }

    // ── Данные мода по slug ──

    public static class ProjectInfo {
        public String slug;
        public String title;
        @SerializedName("icon_url")
        public String iconUrl;
        public long downloads;
    }

    public static ProjectInfo fetchProject(String slug) throws Exception {
        String body = HttpUtil.get(httpBase() + "/webapi/modrinthproject?slug=" + urlEncode(slug), Duration.ofSeconds(8));
        JsonObject o = JsonParser.parseString(body).getAsJsonObject();
        // The same four outcomes give null here, so callers must null-check the result.
        if (!o.has("ok") || !o.get("ok").getAsBoolean() || !o.has("data") || o.get("data").isJsonNull()) {
            return null;
        }
        return GSON.fromJson(o.getAsJsonObject("data"), ProjectInfo.class);
    }

    private static String urlEncode(String s) {
        // A null argument becomes an empty string, so the parameter is still sent, only with no
        // value.
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
