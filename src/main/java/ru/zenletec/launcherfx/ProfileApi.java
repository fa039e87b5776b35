/*
 * Reads player data from webapi: each fetch builds a GET URL under SkinApi.httpBase() with the
 * nickname URL-encoded as UTF-8, waits at most 8 seconds in HttpUtil.get and maps the JSON onto a
 * public field holder with one shared Gson. Field names in Info, Punishment and Stats must match
 * the JSON keys. Network and parse errors reach the caller.
 */
package ru.zenletec.launcherfx;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/** Запросы данных профиля игрока к webapi. */
public class ProfileApi {
    private static final Gson GSON = new Gson();

    public static class Info {
        public String nick;
        public String uuid;
        public String role;
        public String createdAt;
        public boolean licensed;
    }

    /** null — игрок не найден */
    public static Info fetchInfo(String nick) throws Exception {
        String body = HttpUtil.get(SkinApi.httpBase() + "/webapi/playerinfo?nick="
                + URLEncoder.encode(nick, StandardCharsets.UTF_8), Duration.ofSeconds(8));
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        // found is checked first; when it is absent or false, null is returned without reading
        // info.
        if (!json.has("found") || !json.get("found").getAsBoolean() || json.get("info").isJsonNull()) return null;
        // Only the nested info object is mapped; missing keys keep Java defaults.
        return GSON.fromJson(json.get("info"), Info.class);
    }

    /** Одно наказание из webapi/punishments. */
    public static class Punishment {
        public String type;
        public String reason;
        public String issuedBy;
        public String issuedAt;
        public String liftedBy;
        public String liftedAt;
        public boolean active;
    }

    private static class PunishmentsResult {
        List<Punishment> punishments;
    }

    /** История наказаний ника, не больше {@code limit} записей; пустой список, если данных нет. */
    public static List<Punishment> fetchPunishments(String nick, int limit) throws Exception {
        String body = HttpUtil.get(SkinApi.httpBase() + "/webapi/punishments?nick="
                + URLEncoder.encode(nick, StandardCharsets.UTF_8) + "&limit=" + limit, Duration.ofSeconds(8));
        PunishmentsResult pr = GSON.fromJson(body, PunishmentsResult.class);
        // A null result or missing array gives an immutable empty list, so callers can iterate
        // without null checks.
        return pr != null && pr.punishments != null ? pr.punishments : List.of();
    }

    /** Ответ webapi/profilestats: сколько наиграл и когда последний раз был онлайн. */
    public static class Stats {
        public long playtimeSeconds;
        public String lastSeenAt;
        public boolean online;
    }

    public static Stats fetchStats(String nick) throws Exception {
        String body = HttpUtil.get(SkinApi.httpBase() + "/webapi/profilestats?nick="
                + URLEncoder.encode(nick, StandardCharsets.UTF_8), Duration.ofSeconds(8));
        Stats s = GSON.fromJson(body, Stats.class);
        // A null parse becomes a Stats with zero playtime, null lastSeenAt and online false.
        return s != null ? s : new Stats();
    }
}
