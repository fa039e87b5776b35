// Stand-in for the site's web API (/webapi/*) that the launcher's HubApi, ProfileApi, SkinApi and ContentApi call:
// online list and count, news, player info, punishments and stats, skins (via Players and its plugin thread),
// the mod catalog with player requests and a Modrinth search proxy over a small local project list.
package standin;

import com.google.gson.*;
import standin.Http.*;

import javax.imageio.ImageIO;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.Instant;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.*;

import static standin.Http.*;

final class WebApi {
    private static final Set<String> POSTS = Set.of("requestskin", "uploadskin", "applyskin", "deleteskinlibrary",
            "renameskinlibrary", "togglefavoriteskinlibrary", "modcatalogsubmit");
    private static final Pattern MODRINTH = Pattern.compile("modrinth\\.com/(mod|plugin|resourcepack|shader|datapack)/([A-Za-z0-9_.-]+)");

    private final Players players;
    private final List<JsonObject> news, punishments, catalog, projects;

    WebApi(Players players, Path data) throws IOException {
        this.players = players;
        news = list(data.resolve("news.json"), "news");
        punishments = list(data.resolve("punishments.json"), "punishments");
        catalog = new ArrayList<>(list(data.resolve("modcatalog.json"), "entries"));
        projects = list(data.resolve("projects.json"), "projects");
    }

    private static List<JsonObject> list(Path file, String field) throws IOException {
        List<JsonObject> out = new ArrayList<>();
        JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject()
                .getAsJsonArray(field).forEach(e -> out.add(e.getAsJsonObject()));
        return out;
    }

    JsonElement handle(Req r, String name) {
        JsonObject b = POSTS.contains(name) ? r.post() : null;
        String base = r.base();
        return switch (name) {
            // ── хаб ──
            case "onlinelist" -> players.onlineList(r.qInt("limit", 50, 0, 500));
            case "onlinecount" -> players.onlineCount();
            case "newslist" -> newsList(r.qInt("limit", 50, 0, 500));
            // ── профиль ──
            case "playerinfo" -> players.playerInfo(r.need("nick"));
            case "profilestats" -> players.stats(r.need("nick"));
            case "punishments" -> punishments(r.need("nick"), r.qInt("limit", 20, 0, 500));
            // ── скины ──
            case "requestskin" -> players.requestSkin(nick(str(b, "nick")));
            case "skinstatus" -> players.skinStatus(id(r.need("id")), base);
            case "skinapplystatus" -> players.applyStatus(id(r.need("id")), base);
            case "playerscache" -> players.playersCache(r.q("nicks") == null ? "" : r.q("nicks"), base);
            case "skinlibrary" -> players.library(r.need("nick"), base);
            case "uploadskin" -> players.upload(nick(str(b, "nick")), png(str(b, "pngBase64")), bool(b, "slim"), str(b, "label"));
            case "applyskin" -> players.apply(nick(str(b, "nick")), String.valueOf(str(b, "mode")), num(b, "skinLibraryId"));
            case "deleteskinlibrary" -> players.delete(nick(str(b, "nick")), libId(b));
            case "renameskinlibrary" -> players.rename(nick(str(b, "nick")), libId(b), str(b, "label"));
            case "togglefavoriteskinlibrary" -> players.toggleFavorite(nick(str(b, "nick")), libId(b));
            case "mojangskin" -> players.mojang(r.need("nick"), base);
            // ── каталог модов ──
            case "modcatalog" -> catalog(e -> "approved".equals(status(e)) && !(e.has("hidden") && e.get("hidden").getAsBoolean())
                    && isNull(e, "restrictedToNick"), null);
            case "modcatalogmine" -> {
                String n = r.need("nick");
                yield catalog(e -> n.equalsIgnoreCase(str(e, "submittedBy")), true);
            }
            case "modcatalogsubmit" -> submit(b);
            case "modrinthsearch" -> search(r.q("type"), r.q("query"), base);
            case "modrinthproject" -> project(r.need("slug"), base);
            default -> throw new Fail(404, "Неизвестный метод: /webapi/" + name);
        };
    }

    private static long id(String s) {
        try { return Long.parseLong(s); } catch (NumberFormatException e) { throw new Fail(400, "Параметр id должен быть числом"); }
    }

    private static long libId(JsonObject b) {
        Long id = num(b, "skinLibraryId");
        if (id == null) throw new Fail(400, "Не указан skinLibraryId");
        return id;
    }

    /** base64 → PNG 64×64 или 64×32; иначе 400. */
    private static byte[] png(String b64) {
        if (b64 == null || b64.isBlank()) throw new Fail(400, "Нет файла скина");
        byte[] bytes;
        try { bytes = Base64.getDecoder().decode(b64.trim()); }
        catch (IllegalArgumentException e) { throw new Fail(400, "Файл скина повреждён (не base64)"); }
        if (bytes.length > 256 * 1024) throw new Fail(400, "Файл скина слишком большой");
        java.awt.image.BufferedImage img;
        try { img = bytes.length > 8 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G' ? ImageIO.read(new ByteArrayInputStream(bytes)) : null; }
        catch (IOException e) { img = null; }
        if (img == null) throw new Fail(400, "Файл не является PNG-картинкой");
        if (img.getWidth() != 64 || (img.getHeight() != 64 && img.getHeight() != 32)) throw new Fail(400, "Нужен PNG 64×64 (или 64×32)");
        return bytes;
    }

    private JsonObject newsList(int limit) {
        JsonArray a = new JsonArray();
        news.stream().sorted(Comparator.comparing((JsonObject n) -> str(n, "createdAt"), Comparator.nullsFirst(Comparator.<String>naturalOrder())).reversed()).limit(limit).forEach(a::add);
        return obj("news", a);
    }

    /** Наказания ника, новые сверху; active — не снято и срок (until) не вышел. */
    private JsonObject punishments(String nick, int limit) {
        JsonArray a = new JsonArray();
        String now = Instant.now().toString();
        punishments.stream().filter(p -> nick.equalsIgnoreCase(str(p, "nick")))
                .sorted(Comparator.comparing((JsonObject p) -> str(p, "issuedAt"), Comparator.nullsFirst(Comparator.<String>naturalOrder())).reversed()).limit(limit)
                .forEach(p -> {
                    String until = str(p, "until");
                    boolean active = str(p, "liftedAt") == null && (until == null || until.compareTo(now) > 0);
                    a.add(obj("type", str(p, "type"), "reason", str(p, "reason"), "issuedBy", str(p, "issuedBy"),
                            "issuedAt", str(p, "issuedAt"), "until", until, "liftedBy", str(p, "liftedBy"),
                            "liftedAt", str(p, "liftedAt"), "active", active));
                });
        return obj("punishments", a);
    }

    private static String status(JsonObject e) { return e.has("status") && !e.get("status").isJsonNull() ? e.get("status").getAsString() : "approved"; }
    private static boolean isNull(JsonObject e, String k) { return !e.has(k) || e.get(k).isJsonNull(); }

    private synchronized JsonObject catalog(Predicate<JsonObject> filter, Boolean ok) {
        JsonArray a = new JsonArray();
        catalog.stream().filter(filter).forEach(e -> a.add(e.deepCopy()));
        return ok == null ? obj("entries", a) : obj("ok", ok, "entries", a);
    }

    /** Заявка игрока: новая запись каталога в статусе pending. */
    private synchronized JsonObject submit(JsonObject b) {
        String nick = str(b, "nick"), link = str(b, "link"), desc = str(b, "description");
        if (nick == null || !Http.NICK.matcher(nick).matches()) return obj("ok", false, "error", Http.BAD_NICK);
        if (link == null || link.isBlank()) return obj("ok", false, "error", "Укажите ссылку на мод");
        link = link.trim();
        if (!link.startsWith("https://") && !link.startsWith("http://")) return obj("ok", false, "error", "Ссылка должна начинаться с http:// или https://");
        for (JsonObject e : catalog)
            if (link.equalsIgnoreCase(str(e, "link")) && nick.equalsIgnoreCase(str(e, "submittedBy")) && "pending".equals(status(e)))
                return obj("ok", false, "error", "Такая заявка уже ждёт рассмотрения");
        Matcher m = MODRINTH.matcher(link);
        String slug = m.find() ? m.group(2) : null;
        JsonObject project = slug == null ? null : projects.stream().filter(p -> slug.equals(str(p, "slug"))).findFirst().orElse(null);
        int id = catalog.stream().mapToInt(e -> e.get("id").getAsInt()).max().orElse(0) + 1;
        catalog.add(obj("id", id, "optionalName", project != null ? str(project, "title") : slug,
                "type", slug == null ? "mod" : m.group(1), "status", "pending", "link", link,
                "description", desc == null ? "" : desc.strip(), "submittedBy", nick,
                "requestedOnlyForSelf", bool(b, "onlyForSelf"), "addedAt", Http.now(), "modrinthSlug", slug));
        return obj("ok", true, "id", id);
    }

    private JsonObject hit(JsonObject p, String base) {
        return obj("project_id", str(p, "project_id"), "slug", str(p, "slug"), "title", str(p, "title"),
                "description", str(p, "description"), "icon_url", base + "/icons/" + str(p, "slug") + ".png",
                "downloads", p.get("downloads").getAsLong());
    }

    private JsonObject search(String type, String query, String base) {
        String t = type == null ? "" : type.trim().toLowerCase(Locale.ROOT), q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = projects.stream()
                .filter(p -> t.isEmpty() || t.equals(str(p, "project_type")))
                .filter(p -> q.isEmpty() || (str(p, "title") + " " + str(p, "slug") + " " + str(p, "description")).toLowerCase(Locale.ROOT).contains(q))
                .sorted(Comparator.comparingLong((JsonObject p) -> p.get("downloads").getAsLong()).reversed()).toList();
        JsonArray hits = new JsonArray();
        found.stream().limit(20).forEach(p -> hits.add(hit(p, base)));
        return obj("ok", true, "data", obj("hits", hits, "total_hits", found.size()));
    }

    private JsonObject project(String slug, String base) {
        return projects.stream().filter(p -> slug.equals(str(p, "slug")) || slug.equals(str(p, "project_id"))).findFirst()
                .map(p -> obj("ok", true, "data", obj("slug", str(p, "slug"), "title", str(p, "title"),
                        "icon_url", base + "/icons/" + str(p, "slug") + ".png", "downloads", p.get("downloads").getAsLong())))
                .orElse(obj("ok", false, "error", "Проект не найден: " + slug));
    }

    /** Иконка проекта для /icons/<slug>.png (рисуется), null — нет такого проекта. */
    byte[] icon(String slug) {
        return projects.stream().anyMatch(p -> slug.equals(str(p, "slug"))) ? Http.png(48, 48, slug, false) : null;
    }
}
