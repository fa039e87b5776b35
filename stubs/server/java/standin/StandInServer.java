// Stand-in for the launch server and its web API: one loopback HTTP server that answers the pro.gravit stand-in's
// POST /api/<type> requests (launcher, profiles, auth, setProfile, update, exit), serves client files under
// /updates/, an in-memory Launcher.jar, Java runtime archives, the launcher-app manifest, pictures, and /webapi/*.
package standin;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import pro.gravit.launcher.base.LauncherConfig;
import pro.gravit.launcher.base.profiles.ClientProfile;
import pro.gravit.launcher.base.request.Request;
import pro.gravit.launcher.client.ClientLauncherEntryPoint;
import pro.gravit.launcher.core.hasher.HashedDir;
import pro.gravit.launcher.core.serialize.HInput;
import standin.Http.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Stream;
import java.util.zip.*;

import static standin.Http.obj;
import static standin.Http.str;

public final class StandInServer {
    private static final long FIXED_TIME = 1767225600000L; // 2026-01-01: одинаковые байты архивов при каждом старте

    private final Path data;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-http");
        t.setDaemon(true);
        return t;
    });
    private final Players players;
    private final WebApi web;
    private final Map<String, ClientProfile> profiles = new LinkedHashMap<>(); // title -> профиль
    private final Map<String, byte[]> runtimeZips = new LinkedHashMap<>();
    private final byte[] runtimeManifest, launcherJar;
    private final int clientPort;
    private final SecureRandom random = new SecureRandom();

    private StandInServer(int port, Path data, int clientPort, boolean pluginOn, boolean badRuntimeSha, boolean noLauncherJar) throws Exception {
        if (!Files.isDirectory(data)) throw new IllegalArgumentException("Нет папки данных: " + data.toAbsolutePath());
        this.data = data;
        loadProfiles();
        this.clientPort = clientPort > 0 ? clientPort : freePort();
        launcherJar = noLauncherJar ? null : buildLauncherJar(hex(16)); // null — ответ 404
        runtimeManifest = buildRuntimes(badRuntimeSha);
        players = new Players(data.resolve("players.json"), pluginOn);
        web = new WebApi(players, data);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    /** Опции: --port N (0 — свободный, по умолчанию 9274), --data DIR, --client-port N, --no-plugin, --bad-runtime-sha, --no-launcher-jar. */
    public static StandInServer start(String... args) throws Exception {
        int port = 9274, clientPort = 0;
        Path data = Path.of("stubs/server/data");
        boolean plugin = true, badSha = false, noJar = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(value(args, ++i));
                case "--data" -> data = Path.of(value(args, ++i));
                case "--client-port" -> clientPort = Integer.parseInt(value(args, ++i));
                case "--no-plugin" -> plugin = false;
                case "--bad-runtime-sha" -> badSha = true;
                case "--no-launcher-jar" -> noJar = true;
                default -> throw new IllegalArgumentException("Неизвестный параметр: " + args[i]);
            }
        }
        StandInServer s = new StandInServer(port, data, clientPort, plugin, badSha, noJar);
        s.http.start();
        return s;
    }

    private static String value(String[] args, int i) {
        if (i >= args.length) throw new IllegalArgumentException("Нет значения для " + args[i - 1]);
        return args[i];
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        players.stop();
    }

    public void setPluginAlive(boolean alive) { players.setPluginAlive(alive); }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args);
        System.out.println("Stand-in server on http://localhost:" + s.port());
        System.out.println("Порт клиента в Launcher.jar: " + s.clientPort + "; команды: plugin on, plugin off, stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            switch (line.trim()) {
                case "plugin on" -> { s.setPluginAlive(true); System.out.println("Плагин включён"); }
                case "plugin off" -> { s.setPluginAlive(false); System.out.println("Плагин выключен"); }
                case "stop" -> { s.stop(); return; }
                case "" -> { }
                default -> System.out.println("Неизвестная команда: " + line.trim() + " (plugin on, plugin off, stop)");
            }
        }
    }

    // ── HTTP ──

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            int code = 200;
            Object out;
            try {
                Req r = new Req(ex, port());
                if (r.path.startsWith("/api/")) out = api(r, r.path.substring(5));
                else if (r.path.startsWith("/webapi/")) out = web.handle(r, r.path.substring(8));
                else out = file(r.path);
            } catch (Fail f) {
                code = f.code;
                out = obj("error", f.getMessage());
            } catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException
                     | ClassCastException | JsonParseException e) {
                code = 400; // поле не того типа и т.п.
                out = obj("error", "Некорректный запрос: " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                code = 500;
                out = obj("error", "Ошибка сервера: " + e);
            }
            byte[] body = out instanceof Raw raw ? raw.bytes() : out.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", out instanceof Raw raw ? raw.type() : "application/json; charset=utf-8");
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
            if (!head) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        }
    }

    // ── протокол лаунч-сервера ──

    private JsonElement api(Req r, String type) throws IOException {
        if (!"POST".equals(r.method)) throw new Fail(405, "Нужен POST-запрос");
        JsonObject b = r.json();
        switch (type) {
            case "launcher", "exit" -> {
                if (type.equals("exit")) players.exit(r.session);
                return new JsonObject();
            }
            case "profiles" -> {
                JsonArray a = new JsonArray();
                for (ClientProfile p : profiles.values()) {
                    JsonObject o = Request.GSON.toJsonTree(p).getAsJsonObject();
                    o.addProperty("coverImage", Http.abs(r.base(), p.getCoverImage()));
                    a.add(o);
                }
                return obj("profiles", a);
            }
            case "auth" -> {
                String nick = Http.nick(str(b, "login"));
                Players.Player p = players.login(r.session, nick);
                String token = hex(32);
                return obj("playerProfile", obj("username", p.nick, "uuid", p.uuid),
                        "accessToken", token, "oauth", obj("accessToken", token));
            }
            case "setProfile" -> {
                String title = str(b, "client");
                if (!profiles.containsKey(title)) throw new Fail(400, "Профиль не найден: " + title);
                return new JsonObject();
            }
            case "update" -> {
                String dir = str(b, "dirName");
                if (!updateDirs().contains(dir)) throw new Fail(400, "Нет такой папки обновлений: " + dir);
                HashedDir hdir = new HashedDir(data.resolve("updates").resolve(dir), null, false, true);
                return obj("hdir", Request.GSON.toJsonTree(hdir), "url", r.base() + "/updates/" + dir + "/");
            }
            default -> throw new Fail(404, "Неизвестный запрос: " + type);
        }
    }

    private List<String> updateDirs() {
        return profiles.values().stream().flatMap(p -> Stream.of(p.getDir(), p.getAssetDir())).distinct().toList();
    }

    private void loadProfiles() throws IOException {
        try (Stream<Path> files = Files.list(data.resolve("profiles"))) {
            for (Path f : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                ClientProfile p = Request.GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), ClientProfile.class);
                for (String dir : new String[]{p.getDir(), p.getAssetDir()})
                    if (dir == null || !Files.isDirectory(data.resolve("updates").resolve(dir)))
                        throw new IOException(f + ": нет папки updates/" + dir);
                if (p.getTitle() == null || profiles.putIfAbsent(p.getTitle(), p) != null)
                    throw new IOException(f + ": пустое или повторное название профиля");
            }
        }
        if (profiles.isEmpty()) throw new IOException("Нет профилей в " + data.resolve("profiles"));
    }

    // ── файлы ──

    private Raw file(String path) throws IOException {
        String[] part = path.substring(1).split("/", 2);
        String rest = part.length > 1 ? part[1] : "";
        byte[] b = switch (part[0]) {
            case "Launcher.jar" -> rest.isEmpty() ? launcherJar : null;
            case "runtimes-archives" -> rest.equals("java-25/manifest.json") ? runtimeManifest
                    : rest.startsWith("java-25/") ? runtimeZips.get(rest.substring(8)) : null;
            case "launcher-app-code" -> rest.equals("manifest.json") ? Files.readAllBytes(data.resolve("launcher-app-code/manifest.json")) : null;
            case "updates" -> updateFile(rest);
            case "covers" -> profiles.values().stream().anyMatch(p -> path.equals(p.getCoverImage())) ? Http.png(320, 180, rest, false) : null;
            case "skins" -> rest.matches("\\d{1,18}\\.png") ? players.uploadedPng(Long.parseLong(rest.substring(0, rest.length() - 4))) : null;
            case "licensed", "capes" -> rest.endsWith(".png") ? players.licensedPng(part[0], rest.substring(0, rest.length() - 4)) : null;
            case "icons" -> rest.endsWith(".png") ? web.icon(rest.substring(0, rest.length() - 4)) : null;
            default -> null;
        };
        if (b == null) throw new Fail(404, "Не найдено: " + path);
        return new Raw(b, path.endsWith(".png") ? "image/png" : path.endsWith(".json") ? "application/json; charset=utf-8" : "application/octet-stream");
    }

    private byte[] updateFile(String rest) throws IOException {
        int i = rest.indexOf('/');
        if (i <= 0 || !updateDirs().contains(rest.substring(0, i))) return null;
        Path root = data.resolve("updates").resolve(rest.substring(0, i)).toAbsolutePath().normalize();
        Path f = root.resolve(rest.substring(i + 1)).normalize();
        return f.startsWith(root) && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { return s.getLocalPort(); }
    }

    /** Launcher.jar: классы HInput, LauncherConfig, ClientLauncherEntryPoint (с вложенными) + config.bin. */
    private byte[] buildLauncherJar(String secretKey) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream jar = new ZipOutputStream(out)) {
            put(jar, "META-INF/MANIFEST.MF", ("Manifest-Version: 1.0\r\nMain-Class: "
                    + ClientLauncherEntryPoint.class.getName() + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            for (Class<?> host : List.of(HInput.class, LauncherConfig.class, ClientLauncherEntryPoint.class))
                for (Class<?> c : host.getNestMembers()) {
                    String res = c.getName().replace('.', '/') + ".class";
                    try (InputStream in = c.getClassLoader().getResourceAsStream(res)) {
                        if (in == null) throw new IOException("Нет файла класса " + res);
                        put(jar, res, in.readAllBytes());
                    }
                }
            ByteArrayOutputStream cfg = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(cfg);
            byte[] key = secretKey.getBytes(StandardCharsets.UTF_8);
            d.writeInt(clientPort);
            d.writeInt(key.length);
            d.write(key);
            put(jar, "config.bin", cfg.toByteArray());
        }
        return out.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        ZipEntry e = new ZipEntry(name);
        e.setTime(FIXED_TIME);
        zip.putNextEntry(e);
        zip.write(bytes);
        zip.closeEntry();
    }

    /** Каждая папка data/runtime/<имя>/ -> <имя>.zip; манифест [{name,size,sha256}]. */
    private byte[] buildRuntimes(boolean badSha) throws IOException {
        JsonArray manifest = new JsonArray();
        try (Stream<Path> dirs = Files.list(data.resolve("runtime"))) {
            for (Path dir : dirs.filter(Files::isDirectory).sorted().toList()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(out); Stream<Path> files = Files.walk(dir)) {
                    for (Path f : files.filter(Files::isRegularFile).sorted().toList())
                        put(zip, dir.relativize(f).toString().replace('\\', '/'), Files.readAllBytes(f));
                }
                String name = dir.getFileName() + ".zip";
                byte[] zip = out.toByteArray();
                runtimeZips.put(name, zip);
                String sha = Http.sha256(zip);
                if (badSha && manifest.isEmpty()) sha = Http.sha256(sha.getBytes(StandardCharsets.UTF_8)); // заведомо чужая сумма
                manifest.add(obj("name", name, "size", zip.length, "sha256", sha));
            }
        }
        return manifest.toString().getBytes(StandardCharsets.UTF_8);
    }
}
