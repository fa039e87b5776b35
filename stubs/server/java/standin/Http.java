// Stand-in for the launch server's HTTP plumbing: request wrapper, JSON helpers, error type and PNG drawing
// shared by the stand-in server (StandInServer, WebApi, Players).
package standin;

import com.google.gson.*;
import com.google.gson.stream.*;
import com.sun.net.httpserver.HttpExchange;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.regex.*;

final class Http {
    static final Pattern NICK = Pattern.compile("^[A-Za-z0-9_]{3,16}$");
    private static final Pattern WHERE = Pattern.compile("line (\\d+) column (\\d+)");
    static final String BAD_NICK = "Некорректный ник: 3–16 символов, латиница, цифры и _";

    private Http() {}

    /** Ответ-ошибка: HTTP-код + {"error": message}. */
    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message, null, false, false); this.code = code; }
    }

    /** Ответ байтами (файлы, картинки). */
    record Raw(byte[] bytes, String type) {}

    static final class Req {
        final String method, path, host, session;
        private final Map<String, String> query = new HashMap<>();
        private final byte[] body;

        Req(HttpExchange ex, int port) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
                query.putIfAbsent(dec(k), dec(v));
            }
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null || h.isBlank() ? "localhost:" + port : h;
            String s = ex.getRequestHeaders().getFirst("X-Session");
            session = s == null ? "" : s;
            try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
        }

        private static String dec(String s) {
            try { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
            catch (IllegalArgumentException e) { throw new Fail(400, "Некорректная строка запроса"); }
        }

        /** Адрес, по которому клиент к нам пришёл: от него строятся все ссылки в ответах. */
        String base() { return "http://" + host; }

        String q(String k) { return query.get(k); }

        /** Обязательный параметр запроса. */
        String need(String k) {
            String v = query.get(k);
            if (v == null || v.isBlank()) throw new Fail(400, "Не указан параметр " + k);
            return v.trim();
        }

        int qInt(String k, int def, int min, int max) {
            String v = query.get(k);
            if (v == null || v.isBlank()) return def;
            try { return Math.max(min, Math.min(max, Integer.parseInt(v.trim()))); }
            catch (NumberFormatException e) { throw new Fail(400, "Параметр " + k + " должен быть числом"); }
        }

        /** Тело как JSON-объект (пустое тело = {}); кривой JSON — 400. */
        JsonObject json() {
            String s = new String(body, StandardCharsets.UTF_8);
            if (s.isBlank()) return new JsonObject();
            try {
                JsonReader r = new JsonReader(new StringReader(s));
                r.setStrictness(Strictness.STRICT);
                JsonElement e = JsonParser.parseReader(r);
                if (r.peek() != JsonToken.END_DOCUMENT) throw new JsonParseException("trailing data");
                if (!e.isJsonObject()) throw new Fail(400, "Некорректный JSON: ожидался объект");
                return e.getAsJsonObject();
            } catch (JsonParseException | IOException e) {
                Matcher m = WHERE.matcher(String.valueOf(e.getMessage()));
                throw new Fail(400, "Некорректный JSON в теле запроса" + (m.find() ? " (строка " + m.group(1) + ", столбец " + m.group(2) + ")" : ""));
            }
        }

        /** Для POST-методов: проверяет метод и читает тело. */
        JsonObject post() {
            if (!"POST".equals(method)) throw new Fail(405, "Нужен POST-запрос");
            return json();
        }
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonPrimitive()) throw new Fail(400, "Поле " + k + " должно быть строкой");
        return e.getAsString();
    }

    static Long num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return null;
        try { return e.getAsJsonPrimitive().getAsLong(); }
        catch (RuntimeException x) { throw new Fail(400, "Поле " + k + " должно быть числом"); }
    }

    static boolean bool(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return false;
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) throw new Fail(400, "Поле " + k + " должно быть true/false");
        return e.getAsBoolean();
    }

    /** Ник из тела/запроса: обязателен и по формату. */
    static String nick(String s) {
        if (s == null || s.isBlank()) throw new Fail(400, "Введите ник");
        if (!NICK.matcher(s.trim()).matches()) throw new Fail(400, BAD_NICK);
        return s.trim();
    }

    /** Объект из пар ключ-значение; null-значения пишутся как JSON null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement e) o.add(k, e);
            else if (v instanceof Number n) o.addProperty(k, n);
            else if (v instanceof Boolean b) o.addProperty(k, b);
            else o.addProperty(k, v == null ? null : v.toString());
        }
        return o;
    }

    static String now() { return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(); }

    /** Относительную ссылку нашего сервера делает полной. */
    static String abs(String base, String url) { return url != null && url.startsWith("/") ? base + url : url; }

    static String sha256(byte[] b) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Рисует PNG по «зерну»: цвета из хеша строки; skin=true — голова и тело разного цвета (раскладка скина 64×64). */
    static byte[] png(int w, int h, String seed, boolean skin) {
        int hash = seed.hashCode(), c1 = 0x404040 | (hash & 0xBFBFBF), c2 = 0x202020 | ((hash >>> 7) & 0x9F9F9F);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int c = skin ? (y < 16 ? c1 : c2) : mix(c1, c2, (x + y) / (double) (w + h));
                img.setRGB(x, y, 0xFF000000 | c);
            }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new IllegalStateException(e); }
        return out.toByteArray();
    }

    private static int mix(int a, int b, double t) {
        int r = 0;
        for (int s = 0; s <= 16; s += 8) r |= (int) (((a >> s) & 255) * (1 - t) + ((b >> s) & 255) * t) << s;
        return r;
    }
}
