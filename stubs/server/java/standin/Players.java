// Stand-in for the game server's player data and its skin plugin:
// sessions and online state, playtime, current skins, skin libraries, uploaded PNGs and the job queue that a
// "plugin" thread works every 300 ms while the plugin is alive.
package standin;

import com.google.gson.*;
import standin.Http.Fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;

import static standin.Http.*;

final class Players {
    static final int LIBRARY_LIMIT = 19;

    /** Поля из players.json: nick, role, createdAt, lastSeenAt, licensed, licensedSlim, cape, playtimeSeconds. */
    static final class Player {
        String nick, role = "player", createdAt = now(), lastSeenAt;
        boolean licensed, licensedSlim, cape;
        long playtimeSeconds;
        transient String uuid, skinUrl, skinUpdatedAt, capeUrl;
        transient boolean slim;
        transient Instant onlineSince; // null — не в сети
        transient List<Lib> library = new ArrayList<>();
        Player() {}
        Player(String nick) { this.nick = nick; this.uuid = uuid(nick); }
    }

    static final class Lib {
        final long id; final String skinUrl, createdAt = now(); final boolean slim;
        String label; boolean favorite;
        Lib(long id, String label, String skinUrl, boolean slim) { this.id = id; this.label = label; this.skinUrl = skinUrl; this.slim = slim; }
    }

    /** Заявка плагину: kind = request (узнать скин) | apply_existing | reset_license | save_license. */
    static final class Job {
        final long id, libId; final String kind, nick;
        String status = "pending", error, skinUrl, capeUrl, srCustomId; boolean slim;
        Job(long id, String kind, String nick, long libId) { this.id = id; this.kind = kind; this.nick = nick; this.libId = libId; }
    }

    private final Map<String, Player> players = new LinkedHashMap<>(); // ключ — ник в нижнем регистре
    private final Map<String, String> sessions = new HashMap<>();      // X-Session -> ник
    private final Map<Long, Job> jobs = new HashMap<>();
    private final Deque<Job> queue = new ArrayDeque<>();
    private final Map<Long, byte[]> uploads = new HashMap<>();         // id записи библиотеки -> PNG
    private long jobSeq, libSeq; // номера заявок и записей библиотеки
    private volatile boolean pluginAlive;
    private final ScheduledExecutorService plugin = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-skin-plugin");
        t.setDaemon(true);
        return t;
    });

    Players(Path file, boolean pluginOn) throws Exception {
        for (Player p : new Gson().fromJson(Files.readString(file, StandardCharsets.UTF_8), Player[].class)) {
            p.uuid = uuid(p.nick);
            p.library = new ArrayList<>();
            if (p.licensed) setSkin(p, licensedUrl(p), p.licensedSlim); // у лицензии по умолчанию её скин
            if (p.cape) p.capeUrl = "/capes/" + p.nick + ".png";
            players.put(key(p.nick), p);
        }
        pluginAlive = pluginOn;
        plugin.scheduleWithFixedDelay(this::tick, 300, 300, TimeUnit.MILLISECONDS);
    }

    static String uuid(String nick) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + nick).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static String key(String nick) { return nick.toLowerCase(Locale.ROOT); }
    private static String licensedUrl(Player p) { return "/licensed/" + p.nick + ".png"; }

    void stop() { plugin.shutdownNow(); }
    void setPluginAlive(boolean on) { pluginAlive = on; }

    // ── сессии и онлайн ──

    /** Вход: ник запоминается за сессией и становится «в сети». Возвращает ник в том регистре, что знает сервер. */
    synchronized Player login(String session, String nick) {
        Player p = players.computeIfAbsent(key(nick), k -> new Player(nick));
        String old = sessions.put(session, p.nick);
        if (old != null && !old.equals(p.nick)) leave(old);
        if (p.onlineSince == null) p.onlineSince = Instant.now();
        return p;
    }

    synchronized void exit(String session) {
        String old = sessions.remove(session);
        if (old != null) leave(old);
    }

    private void leave(String nick) {
        if (sessions.containsValue(nick)) return; // у ника осталась другая сессия
        Player p = players.get(key(nick));
        p.playtimeSeconds = playtime(p);
        p.onlineSince = null;
        p.lastSeenAt = now();
    }

    private static long playtime(Player p) {
        return p.playtimeSeconds + (p.onlineSince == null ? 0 : Duration.between(p.onlineSince, Instant.now()).toSeconds());
    }

    private static String lastSeen(Player p) { return p.onlineSince != null ? now() : p.lastSeenAt; }

    private Player find(String nick) { return nick == null ? null : players.get(key(nick.trim())); }

    synchronized JsonObject onlineList(int limit) {
        JsonArray a = new JsonArray();
        players.values().stream()
                .sorted(Comparator.comparing((Player p) -> p.onlineSince == null)
                        .thenComparing(Players::lastSeen, Comparator.nullsLast(Comparator.reverseOrder())))
                .limit(limit)
                .forEach(p -> a.add(obj("nick", p.nick, "online", p.onlineSince != null, "lastSeenAt", lastSeen(p), "uuid", p.uuid)));
        return obj("players", a);
    }

    synchronized JsonObject onlineCount() {
        return obj("count", players.values().stream().filter(p -> p.onlineSince != null).count(), "pluginAlive", pluginAlive);
    }

    synchronized JsonObject playerInfo(String nick) {
        Player p = find(nick);
        if (p == null) return obj("found", false, "info", null);
        return obj("found", true, "info", obj("nick", p.nick, "uuid", p.uuid, "role", p.role,
                "createdAt", p.createdAt, "licensed", p.licensed));
    }

    synchronized JsonObject stats(String nick) {
        Player p = find(nick);
        if (p == null) return obj("playtimeSeconds", 0, "lastSeenAt", null, "online", false);
        return obj("playtimeSeconds", playtime(p), "lastSeenAt", lastSeen(p), "online", p.onlineSince != null);
    }

    synchronized JsonObject playersCache(String nicks, String base) {
        JsonArray a = new JsonArray();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (String n : nicks.split(",")) {
            if (n.isBlank() || !seen.add(key(n.trim()))) continue;
            Player p = find(n);
            JsonObject o = obj("nick", p != null ? p.nick : n.trim());
            if (p != null) {
                if (p.skinUrl != null) { o.addProperty("skinUrl", abs(base, p.skinUrl)); o.addProperty("slim", p.slim); }
                if (p.capeUrl != null) o.addProperty("capeUrl", abs(base, p.capeUrl));
                if (p.skinUpdatedAt != null) o.addProperty("skinUpdatedAt", p.skinUpdatedAt);
                if (lastSeen(p) != null) o.addProperty("lastSeenAt", lastSeen(p));
            }
            a.add(o);
        }
        return obj("players", a);
    }

    // ── скины: заявки ──

    private Job queueJob(String kind, String nick, long libId) {
        Job j = new Job(++jobSeq, kind, nick, libId);
        jobs.put(j.id, j);
        queue.add(j);
        return j;
    }

    private JsonObject queued(Job j) { return obj("id", j.id, "pluginAlive", pluginAlive); }

    synchronized JsonObject requestSkin(String nick) { return obj("id", queueJob("request", nick, 0).id); }

    synchronized JsonObject skinStatus(long id, String base) {
        Job j = jobs.get(id);
        if (j == null || !j.kind.equals("request")) return obj("found", false);
        return obj("found", true, "status", obj("status", j.status, "skinUrl", abs(base, j.skinUrl),
                "slim", j.slim, "capeUrl", abs(base, j.capeUrl), "error", j.error));
    }

    synchronized JsonObject applyStatus(long id, String base) {
        Job j = jobs.get(id);
        if (j == null || j.kind.equals("request")) return obj("found", false);
        return obj("found", true, "status", obj("status", j.status, "error", j.error, "srCustomId", j.srCustomId,
                "skinUrl", abs(base, j.skinUrl), "slim", j.slim));
    }

    /** Загрузка PNG: новая запись библиотеки + заявка применить её. 20-я запись не принимается (id -2). */
    synchronized JsonObject upload(String nick, byte[] png, boolean slim, String label) {
        Player p = find(nick);
        if (p == null) return obj("id", -1, "pluginAlive", pluginAlive);
        if (p.library.size() >= LIBRARY_LIMIT) return obj("id", -2);
        long id = ++libSeq;
        uploads.put(id, png);
        Lib e = addLib(p, id, label == null || label.isBlank() ? "Скин #" + id : label, "/skins/" + id + ".png", slim);
        return queued(queueJob("apply_existing", p.nick, e.id));
    }

    synchronized JsonObject apply(String nick, String mode, Long libId) {
        Player p = find(nick);
        if (!List.of("apply_existing", "reset_license", "save_license").contains(mode))
            throw new Fail(400, "Неизвестный режим: " + mode);
        if (p == null || mode.equals("apply_existing") && (libId == null || lib(p, libId) == null))
            return obj("id", -1, "pluginAlive", pluginAlive); // нет игрока или запись чужая/несуществующая
        if (mode.equals("save_license") && p.library.size() >= LIBRARY_LIMIT) return obj("id", -2, "pluginAlive", pluginAlive);
        return queued(queueJob(mode, p.nick, libId == null ? 0 : libId));
    }

    // ── библиотека ──

    private Lib addLib(Player p, long id, String label, String url, boolean slim) {
        Lib e = new Lib(id, label(label), url, slim);
        p.library.add(e);
        return e;
    }

    private static String label(String s) { s = s.strip(); return s.length() > 32 ? s.substring(0, 32) : s; }

    private static Lib lib(Player p, long id) {
        return p.library.stream().filter(e -> e.id == id).findFirst().orElse(null);
    }

    synchronized JsonObject library(String nick, String base) {
        JsonArray a = new JsonArray();
        Player p = find(nick);
        if (p != null) for (Lib e : p.library)
            a.add(obj("id", e.id, "label", e.label, "skinUrl", abs(base, e.skinUrl), "slim", e.slim,
                    "createdAt", e.createdAt, "favorite", e.favorite));
        return obj("entries", a);
    }

    /** Запись библиотеки, если она принадлежит нику. */
    private Lib own(String nick, long id) {
        Player p = find(nick);
        return p == null ? null : lib(p, id);
    }

    synchronized JsonObject delete(String nick, long id) {
        Lib e = own(nick, id);
        if (e == null) return obj("ok", false);
        Player p = find(nick);
        p.library.remove(e);
        if (!e.skinUrl.equals(p.skinUrl)) uploads.remove(id); // надетый скин остаётся доступен по ссылке
        return obj("ok", true);
    }

    synchronized JsonObject rename(String nick, long id, String label) {
        Lib e = own(nick, id);
        if (e == null || label == null || label.isBlank()) return obj("ok", false);
        e.label = label(label);
        return obj("ok", true);
    }

    synchronized JsonObject toggleFavorite(String nick, long id) {
        Lib e = own(nick, id);
        if (e == null) return obj("ok", false);
        e.favorite = !e.favorite;
        return obj("ok", true, "favorite", e.favorite);
    }

    synchronized JsonObject mojang(String nick, String base) {
        Player p = find(nick);
        if (p == null || !p.licensed) return obj("found", false);
        return obj("found", true, "skinUrl", abs(base, licensedUrl(p)), "slim", p.licensedSlim);
    }

    // ── картинки ──

    synchronized byte[] uploadedPng(long id) { return uploads.get(id); }

    /** Скин лицензии (kind=licensed) или плащ (kind=capes) — рисуются по нику. */
    synchronized byte[] licensedPng(String kind, String nick) {
        Player p = find(nick);
        if (p == null || !(kind.equals("capes") ? p.cape : p.licensed)) return null;
        return kind.equals("capes") ? Http.png(64, 32, "cape:" + p.nick, false) : Http.png(64, 64, p.nick, true);
    }

    // ── «плагин» игрового сервера ──

    private synchronized void tick() {
        if (!pluginAlive) return;
        for (Job j; (j = queue.poll()) != null; ) work(j);
    }

    private void work(Job j) {
        Player p = find(j.nick);
        if (p == null) { fail(j, "Игрок не найден"); return; }
        switch (j.kind) {
            case "request" -> { j.capeUrl = p.capeUrl; done(j, p.skinUrl, p.slim); }
            case "apply_existing" -> {
                Lib e = lib(p, j.libId);
                if (e == null) { fail(j, "Скин удалён из библиотеки"); return; }
                setSkin(p, e.skinUrl, e.slim);
                j.srCustomId = "zl-" + e.id;
                done(j, e.skinUrl, e.slim);
            }
            case "reset_license" -> {
                if (!p.licensed) { fail(j, "Ник не лицензионный"); return; }
                setSkin(p, licensedUrl(p), p.licensedSlim);
                done(j, p.skinUrl, p.slim);
            }
            case "save_license" -> {
                if (!p.licensed) { fail(j, "Ник не лицензионный"); return; }
                if (p.library.size() >= LIBRARY_LIMIT) { fail(j, "Достигнут лимит библиотеки скинов (" + LIBRARY_LIMIT + ")"); return; }
                Lib e = addLib(p, ++libSeq, "Лицензионный скин", licensedUrl(p), p.licensedSlim);
                done(j, e.skinUrl, e.slim);
            }
            default -> fail(j, "Неизвестная заявка");
        }
    }

    private static void setSkin(Player p, String url, boolean slim) {
        p.skinUrl = url;
        p.slim = slim;
        p.skinUpdatedAt = now();
    }

    private static void done(Job j, String url, boolean slim) { j.status = "done"; j.skinUrl = url; j.slim = slim; }
    private static void fail(Job j, String error) { j.status = "error"; j.error = error; }
}
