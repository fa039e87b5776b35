/*
 * Reads hub data: the news list, the player list with online status, and the online count. Each is
 * one GET with an 8-second timeout against SkinApi.httpBase(). List responses are mapped straight
 * from the body text by a shared Gson into wrappers whose single field names the JSON array, and a
 * null result or array becomes an empty immutable list. The count response is read field by field
 * instead.
 */
package ru.zenletec.launcherfx;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.List;

/**
 * HTTP-клиент хаба: лента новостей, список и счётчик онлайна.
 */
public class HubApi {

    private static final Gson GSON = new Gson();

    public static class NewsItem {
        public int id;
        public String title;
        public String body;
        public String addedBy;
        public String createdAt;
    }

    private static class NewsResult { List<NewsItem> news; }

    public static class OnlinePlayer {
        public String nick;
        public boolean online;
        public String lastSeenAt;
        public String uuid;
    }

    private static class OnlineListResult { List<OnlinePlayer> players; }

    /** GET /webapi/onlinelist — не более {@code limit} игроков. */
    public static List<OnlinePlayer> fetchOnlinePlayers(int limit) throws Exception {
        // limit goes into the query unchecked, so zero or negative values are sent as given, for
        // example "?limit=20".
        String body = HttpUtil.get(SkinApi.httpBase() + "/webapi/onlinelist?limit=" + limit, Duration.ofSeconds(8));
        // Gson returns null for an empty body, and that case also ends in an empty list.
        OnlineListResult r = GSON.fromJson(body, OnlineListResult.class);
        return r == null || r.players == null ? List.of() : r.players;
    }

    /** GET /webapi/newslist. */
    public static List<NewsItem> fetchNews() throws Exception {
        String body = HttpUtil.get(SkinApi.httpBase() + "/webapi/newslist", Duration.ofSeconds(8));
        NewsResult r = GSON.fromJson(body, NewsResult.class);
        return r == null || r.news == null ? List.of() : r.news;
    }

    public record OnlineCountResult(int count, boolean pluginAlive) {}

    /** GET /webapi/onlinecount — количество онлайна и признак работы плагина. */
    public static OnlineCountResult fetchOnlineCount() throws Exception {
        String body = HttpUtil.get(SkinApi.httpBase() + "/webapi/onlinecount", Duration.ofSeconds(8));
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        // A missing "count" reads as 0 and a missing "pluginAlive" as false, so a partial response
        // never throws here.
        return new OnlineCountResult(
                json.has("count") ? json.get("count").getAsInt() : 0,
                json.has("pluginAlive") && json.get("pluginAlive").getAsBoolean());
    }
}
