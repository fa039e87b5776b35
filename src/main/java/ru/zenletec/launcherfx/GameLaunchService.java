/*
 * Prepares and starts the game client for a server profile. It fetches profiles from the server,
 * syncs client files, assets and a Java runtime into a local data directory, then spawns the
 * client process and tracks it through a PID lock file. downloadAndLaunch is the main path: it
 * sets the profile on the server, runs downloadDir for the client and asset directories, and
 * applies Java runtime archives. It then extracts natives, fetches Launcher.jar and reads the port
 * and secret from its config.bin, rechecks the client files, and starts the client with up to two
 * attempts. A Listener receives phase text, byte progress and the exit notice, while game.lock
 * links launching with isGameRunning and destroyExternalGameProcessIfRunning.
 */
package ru.zenletec.launcherfx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import pro.gravit.launcher.base.Downloader;
import pro.gravit.launcher.base.Launcher;
import pro.gravit.launcher.base.events.request.AuthRequestEvent;
import pro.gravit.launcher.base.events.request.UpdateRequestEvent;
import pro.gravit.launcher.base.profiles.ClientProfile;
import pro.gravit.launcher.base.profiles.optional.OptionalView;
import pro.gravit.launcher.base.profiles.optional.actions.OptionalAction;
import pro.gravit.launcher.base.profiles.optional.actions.OptionalActionClientArgs;
import pro.gravit.launcher.base.profiles.optional.actions.OptionalActionFile;
import pro.gravit.launcher.base.request.auth.SetProfileRequest;
import pro.gravit.launcher.base.request.update.ProfilesRequest;
import pro.gravit.launcher.base.request.update.UpdateRequest;
import pro.gravit.launcher.core.hasher.FileNameMatcher;
import pro.gravit.launcher.core.hasher.HashedDir;
import pro.gravit.launcher.core.hasher.HashedEntry;
import pro.gravit.launcher.core.hasher.HashedFile;
import pro.gravit.launcher.runtime.client.ClientLauncherProcess;
import pro.gravit.launcher.runtime.debug.DebugProperties;
import pro.gravit.utils.helper.JVMHelper;
import pro.gravit.utils.helper.JavaHelper;

/**
 * Static-only holder: the private constructor below prevents instances, and all state lives on
 * disk under AppDataDir.
 */
final class GameLaunchService {
    /**
     * Handed to LauncherSettings.getSelectedProfileTitle by the no-argument findProfile.
     */
    private static final String PROFILE_TITLE = "Fabric 26.2";
    /**
     * Together these give the runtime layout updatesDir/runtimes/java-25, while archives are
     * fetched from <server>/runtimes-archives/java-25/.
     */
    private static final String JAVA_RUNTIME_DIR_NAME = "runtimes";
    private static final String JAVA_RUNTIME_VERSION_DIR = "java-25";
    private static final String JAVA_RUNTIME_ARCHIVES_DIR_NAME = "runtimes-archives";

    private GameLaunchService() {}

    /**
     * The title comes from LauncherSettings, with PROFILE_TITLE passed in. Lookup is delegated to
     * findProfile(title), so a stored title that no longer exists on the server still falls back
     * to the first profile.
     */
    static ClientProfile findProfile() throws Exception {
        return findProfile(LauncherSettings.getSelectedProfileTitle(PROFILE_TITLE));
    }

    /**
     * Each call sends a fresh ProfilesRequest to the server. Nothing is cached, so every
     * findProfile costs a round trip.
     */
    static List<ClientProfile> listProfiles() throws Exception {
        return new ProfilesRequest().request().profiles;
    }

    /**
     * Matching is exact and case-sensitive on getTitle. If no profile matches, the first profile
     * in server order is used. For example, with server profiles [A, B] and title "C", A is
     * returned, and only an empty list throws.
     */
    static ClientProfile findProfile(String title) throws Exception {
        List<ClientProfile> profiles = listProfiles();
        return profiles.stream()
                .filter(p -> p.getTitle().equals(title))
                .findFirst()
                .or(() -> profiles.stream().findFirst())
                .orElseThrow(() -> new IllegalStateException("На LaunchServer нет ни одного профиля"));
    }

    /**
     * Root for client builds, assets and the Java runtime. deleteAllBuilds wipes everything below
     * it.
     */
    static Path updatesDir() {
        return AppDataDir.get().resolve("game-resources");
    }

    /**
     * The lock sits directly in AppDataDir, not under updatesDir, so deleteAllBuilds does not
     * remove it.
     */
    private static Path gameLockFile() {
        return AppDataDir.get().resolve("game.lock");
    }

    /**
     * The PID is stored as decimal text. Write errors are swallowed, so a failed write only means
     * isGameRunning reports false for that session.
     */
    private static void writeGameLock(long pid) {
        try { Files.writeString(gameLockFile(), String.valueOf(pid)); } catch (IOException ignored) {}
    }

    private static void deleteGameLock() {
        try { Files.deleteIfExists(gameLockFile()); } catch (IOException ignored) {}
    }

    /** True если PID из lock-файла ещё жив. Удаляет lock-файл если процесс мёртв. */
    static boolean isGameRunning() {
        // A missing lock means not running. Unreadable or non-numeric content lands in the catch
        // and returns false, leaving the file in place.
        Path lock = gameLockFile();
        if (!Files.exists(lock)) return false;
        try {
            long pid = Long.parseLong(Files.readString(lock).trim());
            // ProcessHandle.of is empty when no process has that PID, and the filter also rejects
            // a handle that has already ended.
            boolean alive = ProcessHandle.of(pid).filter(ProcessHandle::isAlive).isPresent();
            if (!alive) deleteGameLock();
            return alive;
        } catch (Exception e) { return false; }
    }

    /** Убивает игру по PID из lock-файла. */
    static void destroyExternalGameProcessIfRunning() {
        // A missing or unparsable lock makes this a silent no-op. The lock file is not removed
        // here; the onExit hook set in downloadAndLaunch deletes it, or the next isGameRunning
        // call cleans it up once the PID is dead.
        Path lock = gameLockFile();
        if (!Files.exists(lock)) return;
        try {
            long pid = Long.parseLong(Files.readString(lock).trim());
            // destroy() only requests termination and does not wait for the process to end.
            ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
        } catch (Exception ignored) {}
    }

    static Path clientsDir() {
        return updatesDir().resolve("clients");
    }

    /**
     * Resolves the same path that downloadAndLaunch builds for its client directory.
     */
    static Path clientDirFor(ClientProfile profile) {
        return clientsDir().resolve(profile.getDir());
    }

    static Path javaRuntimeDir() {
        return updatesDir().resolve(JAVA_RUNTIME_DIR_NAME).resolve(JAVA_RUNTIME_VERSION_DIR);
    }

    /**
     * Deletes the whole updates tree, including the root, then recreates the empty root.
     */
    static void deleteAllBuilds() throws IOException {
        Path dir = updatesDir();
        if (Files.exists(dir)) {
            try (Stream<Path> walk = Files.walk(dir)) {
                // Reverse order puts deeper paths before their parents, so files go before the
                // directories holding them. A file that cannot be deleted is skipped, and its
                // parent directories then fail to delete quietly too.
                walk.sorted(Comparator.reverseOrder())
                        .forEach(p -> { try { Files.delete(p); } catch (IOException ignored) {} });
            }
        }
        Files.createDirectories(dir);
    }

    /**
     * Always tries to download a fresh Launcher.jar. Any failure, whether network error or non-200
     * status, is tolerated when a previous copy exists at target; only a failure with no local
     * copy throws.
     */
    private static void ensureLauncherJar(Path target) throws IOException {
        // ADDRESS вида wss://host/api → https://host.
        String httpBase = DebugProperties.ADDRESS
                .replaceFirst("^wss://", "https://")
                .replaceFirst("^ws://", "http://")
                .replaceFirst("/api$", "");
        try {
            Files.createDirectories(target.getParent());
            HttpClient http = HttpClient.newHttpClient();
            HttpRequest request = HttpRequest.newBuilder(URI.create(httpBase + "/Launcher.jar"))
                    .GET()
                    .build();
            // Качаем во временный файл, чтобы ошибка не испортила локальную копию.
            Path part = target.resolveSibling(target.getFileName() + ".part");
            // The body is streamed into the .part sibling. TRUNCATE_EXISTING means a leftover
            // .part from an earlier failed run is overwritten from the start.
            HttpResponse<Path> response = http.send(request, HttpResponse.BodyHandlers.ofFile(part,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE));
            // A non-200 status is turned into an exception so the catch below decides between the
            // local copy and failure.
            if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode());
            // The target is replaced only after a complete 200 response, so an interrupted
            // download never touches the existing jar.
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            if (!Files.exists(target)) {
                throw new IllegalStateException("Не удалось скачать Launcher.jar с " + httpBase
                        + " и нет локальной копии — на LaunchServer нужно выполнить консольную команду 'build'", e);
            }
            // Используем локальную копию.
        }
    }

    /**
     * Blocks the caller through the whole download and startup sequence. It returns the started
     * Process, or null if ClientLauncherProcess produced none. It throws if the game exits within
     * 1.5 s on both attempts, or within the 6 s confirmation wait.
     */
    static Process downloadAndLaunch(ClientProfile profile,
                                     AuthRequestEvent authEvent,
                                     Listener listener) throws Exception {
        Path clientDir = clientsDir().resolve(profile.getDir());
        // Assets live directly under updatesDir, not under clients, so profiles with the same
        // asset dir share them.
        Path assetDir = updatesDir().resolve(profile.getAssetDir());

        new SetProfileRequest(profile).request();
        // One optional view is used for both client file checks and the client process, so the
        // files on disk match the options passed to the game.
        OptionalView optionalView = OptionalStore.load(profile);

        // --- Фаза 1: ресурсы и сборка ---
        listener.onPhase("Проверка файлов сборки…");
        // Only the client directory gets the optional view. Assets below pass null, so no optional
        // file actions are applied to them.
        downloadDir(profile.getDir(), clientDir, profile.getClientUpdateMatcher(), optionalView,
                "Загрузка файлов сборки…", listener);

        listener.onPhase("Проверка ресурсов…");
        downloadDir(profile.getAssetDir(), assetDir, profile.getAssetUpdateMatcher(), null,
                "Загрузка ресурсов…", listener);

        listener.onPhase("Проверка Java…");
        // Runs on every launch. A failed manifest request aborts the launch, even when a runtime
        // is already on disk.
        downloadJavaRuntimeArchived(listener);

        // --- Фаза 2: подготовка ---
        listener.onPhase("Подготовка к запуску…");
        // Describes the downloaded runtime in javaRuntimeDir, with major version 25 and x86_64,
        // rather than the JVM running this launcher.
        JavaHelper.JavaVersion javaVersion = new JavaHelper.JavaVersion(
                javaRuntimeDir(), 25, 0, JVMHelper.ARCH.X86_64, false);

        // Распаковываем нативки.
        Path nativesDir = clientDir.resolve("natives").resolve(JVMHelper.OS_TYPE.name).resolve(javaVersion.arch.name);
        extractNatives(clientDir, nativesDir);

        // Both snapshots are taken after natives extraction, so the extracted libraries are
        // included in the client hash passed to the process.
        HashedDir clientHDir = new HashedDir(clientDir, profile.getClientUpdateMatcher(), true, true);
        HashedDir assetHDir = new HashedDir(assetDir, profile.getAssetUpdateMatcher(), true, true);

        // Токен для игры: OAuth-токен, если он есть, иначе обычный access-токен.
        String realAccessToken = authEvent.oauth != null ? authEvent.oauth.accessToken : authEvent.accessToken;
        // The client process gets the plain access token, or "0" when it is null, while
        // realAccessToken travels separately as the --zenletecAccessToken client argument below.
        String mcAccessTokenPlaceholder = authEvent.accessToken != null ? authEvent.accessToken : "0";

        // Launcher.jar скачивается с сервера; при неудаче используется локальная копия.
        Path builtLauncherJar = assetDir.resolve("Launcher.jar");
        ensureLauncherJar(builtLauncherJar);
        // Реальные значения из config.bin Launcher.jar.
        RealConfigValues real = readRealConfigValues(builtLauncherJar);
        // Overwrites the secret in this JVM's global launcher config, so later code here sees the
        // value read from the jar.
        Launcher.getConfig().secretKeyClient = real.secretKeyClient();

        // Повторная проверка файлов сборки перед запуском.
        downloadDir(profile.getDir(), clientDir, profile.getClientUpdateMatcher(), optionalView,
                "Загрузка файлов сборки…", listener);

        listener.onPhase("Запуск игры…");

        // До двух попыток: если процесс завершился в течение 1.5 с, запускаем ещё раз.
        Process rawProcess = null;
        // Only the latest attempt's outcome counts. If attempt 1 dies early and attempt 2 yields a
        // null process, the flag stays true and the exception below is thrown.
        boolean lastAttemptDiedEarly = false;

        // A new ClientLauncherProcess and writer thread are built on every attempt, because each
        // one owns its own params and socket write.
        for (int attempt = 1; attempt <= 2; attempt++) {
            ClientLauncherProcess process = new ClientLauncherProcess(
                    clientDir, assetDir, javaVersion,
                    clientDir.resolve("resourcepacks"),
                    profile,
                    authEvent.playerProfile, optionalView,
                    mcAccessTokenPlaceholder,
                    clientHDir, assetHDir, null);
            // These params are set before start, and they are what the writer thread sends to the
            // child.
            process.params.authId = "std";
            process.params.actions.add(new OptionalActionClientArgs(
                    List.of("--zenletecAccessToken", realAccessToken)));
            process.params.ram = LauncherSettings.getRamMb();

            // Copies the current JVM's class path entries into the child's system class path.
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                process.systemClassPath.add(entry);
            }
            // Inserting at index 0 puts the downloaded jar ahead of the copied entries. For
            // example, [a.jar, b.jar] becomes [Launcher.jar, a.jar, b.jar].
            process.systemClassPath.add(0, builtLauncherJar.toAbsolutePath().toString());

            // Параметры запуска передаются дочернему процессу параллельно с process.start().
            Thread writeParamsThread = new Thread(() -> {
                try {
                    // Connects to the loopback address on the port read from config.bin. An
                    // IOException is only printed and does not abort the launch.
                    process.runWriteParams(new InetSocketAddress("127.0.0.1", real.clientPort()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }, "WriteParams");
            // Daemon, so a writer still waiting for the child cannot keep the launcher JVM alive.
            writeParamsThread.setDaemon(true);
            writeParamsThread.start();

            process.start(false);
            rawProcess = process.getProcess();
            // With no process there is nothing to wait on, so the loop ends and the lock and exit
            // handling below take the null branch.
            if (rawProcess == null) break;

            boolean diedEarly;
            try {
                // waitFor with a timeout returns true only if the process has already exited, so
                // true means the game died within 1.5 s.
                diedEarly = rawProcess.waitFor(1500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ie) {
                // An interrupt is treated as "still alive" so the launch proceeds, and the
                // interrupt flag is restored for the caller.
                Thread.currentThread().interrupt();
                diedEarly = false;
            }
            lastAttemptDiedEarly = diedEarly;

            // A process still running after 1.5 s ends the retry loop at once.
            if (!diedEarly) break;

            // Процесс завершился сразу — пробуем ещё раз.
            if (attempt < 2) {
                // The phase text is shown only before the second and last attempt; a second early
                // exit is not retried.
                listener.onPhase("Первый запуск после докачки — пробуем ещё раз…");
                // Waits for the previous writer to finish before the next attempt starts a new one
                // on the same local port.
                try { writeParamsThread.join(); } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        // Reached only when the last attempt exited within 1.5 s, which means both attempts failed
        // or the second produced no process.
        if (lastAttemptDiedEarly) {
            throw new IllegalStateException("Игра закрылась сразу после запуска. Возможно, её блокирует "
                    + "антивирус или программа с оверлеем (Discord, Steam, NVIDIA/AMD, Overwolf и т.п.) — "
                    + "попробуй закрыть лишние программы и запустить снова.");
        }

        // Дополнительное ожидание: игра могла упасть вскоре после запуска.
        if (rawProcess != null) {
            boolean diedDuringConfirm;
            try {
                // A second, longer wait covers a later crash. For example, an exit at 3 s makes
                // waitFor return true and throw here. The caller can therefore block about 7.5 s
                // after a healthy start.
                diedDuringConfirm = rawProcess.waitFor(6000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                diedDuringConfirm = false;
            }
            if (diedDuringConfirm) {
                throw new IllegalStateException("Игра закрылась вскоре после запуска. Возможно, её блокирует "
                        + "антивирус или программа с оверлеем (Discord, Steam, NVIDIA/AMD, Overwolf и т.п.) — "
                        + "попробуй закрыть лишние программы и запустить снова.");
            }
        }

        if (rawProcess != null) {
            // The lock is written only once the game has survived both waits. A launch that throws
            // leaves no lock behind.
            writeGameLock(rawProcess.pid());
            // onExit completes when the game ends, so the lock removal and onGameExit may run on a
            // thread other than the caller's.
            rawProcess.onExit().thenRun(() -> {
                deleteGameLock();
                listener.onGameExit();
            });
        } else {
            // With no process, the exit is reported at once so the listener is not left waiting
            // for a game that never started.
            listener.onGameExit();
        }

        return rawProcess;
    }

    /**
     * Syncs one server directory into targetDir. It compares the server's hashed listing with a
     * local hash, downloads mismatched files in parallel, then deletes local extras. Progress is
     * reported in bytes through the listener.
     */
    private static void downloadDir(String dirName, Path targetDir,
                                    FileNameMatcher matcher,
                                    OptionalView optionalView,
                                    String downloadingPhaseText,
                                    Listener listener) throws Exception {
        // Each call asks the server for the current hashed listing and base URL of this directory.
        UpdateRequestEvent update = new UpdateRequest(dirName).request();

        if (optionalView != null) {
            // Disabled actions are processed before enabled ones, so enabled optional files are
            // injected into the remote listing last.
            for (OptionalAction action : optionalView.getDisabledActions()) {
                if (action instanceof OptionalActionFile fileAction) {
                    fileAction.disableInHashedDir(update.hdir);
                }
            }
            for (OptionalAction action : optionalView.getEnabledActions()) {
                if (action instanceof OptionalActionFile fileAction) {
                    fileAction.injectToHashedDir(update.hdir);
                }
            }
        }

        if (!Files.exists(targetDir)) {
            Files.createDirectories(targetDir);
        }
        // Hashes the local tree with the same matcher, so diff below compares like with like.
        HashedDir localHDir = new HashedDir(targetDir, matcher, false, true);
        HashedDir.Diff diff = update.hdir.diff(localHDir, matcher);

        // Returns early when nothing differs, which also skips deleting extras.
        if (diff.isSame()) return;

        listener.onPhase(downloadingPhaseText);

        List<Downloader.SizedFile> files = new ArrayList<>();
        // Walks the mismatched part of the tree. Directory entries are created on the spot, and
        // file entries are collected for download.
        diff.mismatch.walk(File.separator, (path, name, entry) -> {
            if (entry.getType() == HashedEntry.Type.DIR) {
                Path dirPath = targetDir.resolve(path);
                try {
                    if (!Files.exists(dirPath)) Files.createDirectory(dirPath);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return HashedDir.WalkAction.CONTINUE;
            }
            // Files the matcher does not mark for update are neither downloaded nor counted in the
            // total.
            if (matcher != null && !matcher.shouldUpdate(List.of(path.replace(File.separatorChar, '/').split("/")))) {
                return HashedDir.WalkAction.CONTINUE;
            }
            String pathFixed = path.replace(File.separatorChar, '/');
            // A file's own URL takes precedence; otherwise its slash-separated relative path is
            // used against the directory's base URL.
            String urlPath = entry instanceof HashedFile hfile && hfile.url != null
                    ? hfile.url
                    : pathFixed;
            files.add(new Downloader.SizedFile(urlPath, pathFixed, entry.size()));
            return HashedDir.WalkAction.CONTINUE;
        });

        // Sums the sizes of the queued files; with only directories queued, the total is 0.
        long total = files.stream().mapToLong(f -> f.size).sum();
        listener.onDownloadProgress(0, total);
        // A one-element array lets the anonymous callback add to the running count.
        final long[] downloaded = {0};

        ExecutorService httpPool = Executors.newFixedThreadPool(8), downloadPool = Executors.newFixedThreadPool(8);
        Downloader downloader = Downloader.newDownloader(httpPool);
        try {
            // Files are fetched with a parallelism of 8. The trailing get() blocks until the
            // download task finishes.
            downloader.downloadFiles(files, update.url, targetDir, new Downloader.DownloadCallback() {
                @Override
                public void apply(long diff) {
                    downloaded[0] += diff;
                    listener.onDownloadProgress(downloaded[0], total);
                }

                @Override
                public void onComplete(Path path) {}
            }, downloadPool, 8).get();
        } finally {
            // Both pools are shut down in finally, so threads are released even when a download
            // fails.
            httpPool.shutdown();
            downloadPool.shutdown();
        }

        // The top-level flag of the extra tree decides whether targetDir itself is removed after
        // its extra entries.
        deleteExtraDir(targetDir, diff.extra, diff.extra.flag);
    }

    /**
     * Installs the Java runtime from a set of zip archives listed in a server manifest. A state
     * file maps each archive name to the SHA-256 last applied, so only new or changed archives are
     * downloaded and extracted into javaRuntimeDir.
     */
    private static void downloadJavaRuntimeArchived(Listener listener) throws Exception {
        Path targetDir = javaRuntimeDir();
        // The state file sits beside the runtime directory, as
        // runtimes/java-25.archive-state.json, not inside it.
        Path stateFile = updatesDir().resolve(JAVA_RUNTIME_DIR_NAME).resolve(JAVA_RUNTIME_VERSION_DIR + ".archive-state.json");
        // ADDRESS вида wss://host/api → https://host.
        String httpBase = DebugProperties.ADDRESS
                .replaceFirst("^wss://", "https://")
                .replaceFirst("^ws://", "http://")
                .replaceFirst("/api$", "");
        String baseUrl = httpBase + "/" + JAVA_RUNTIME_ARCHIVES_DIR_NAME + "/" + JAVA_RUNTIME_VERSION_DIR + "/";
        HttpClient http = HttpClient.newHttpClient();

        // Сначала список архивов (имя/размер/sha256).
        HttpResponse<String> manifestResp = http.send(
                HttpRequest.newBuilder(URI.create(baseUrl + "manifest.json")).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        if (manifestResp.statusCode() != 200) {
            throw new IOException("HTTP " + manifestResp.statusCode() + " при запросе манифеста архивов Java");
        }
        // The manifest must be a JSON array of objects with name, sha256 and size; any other shape
        // throws.
        JsonArray manifest = JsonParser.parseString(manifestResp.body()).getAsJsonArray();

        // A missing or unreadable state file yields an empty map, so every listed archive is
        // applied again.
        Map<String, String> appliedState = loadArchiveState(stateFile);
        Files.createDirectories(targetDir);

        // Фильтруем уже применённые архивы.
        long total = 0;
        List<JsonObject> toApply = new ArrayList<>();
        for (JsonElement el : manifest) {
            JsonObject entry = el.getAsJsonObject();
            String name = entry.get("name").getAsString();
            String sha256 = entry.get("sha256").getAsString();
            // The comparison ignores case, and a name absent from the state gives null, which
            // never matches. For example, state {"a.zip":"ABC"} and manifest hash "abc" means
            // a.zip is skipped.
            if (!sha256.equalsIgnoreCase(appliedState.get(name))) {
                toApply.add(entry);
                total += entry.get("size").getAsLong();
            }
        }
        // Returns when every archive is up to date, without changing the phase text.
        if (toApply.isEmpty()) return;

        listener.onPhase("Загрузка Java…");
        listener.onDownloadProgress(0, total);
        final long totalBytes = total;
        final long[] downloadedSoFar = {0};

        for (JsonObject entry : toApply) {
            String name = entry.get("name").getAsString();
            String expectedSha256 = entry.get("sha256").getAsString();
            // .part лежит в runtimes/ рядом с java-25/, а не внутри targetDir.
            Path tmpZip = targetDir.getParent().resolve(JAVA_RUNTIME_VERSION_DIR + "-" + name + ".part");
            // Wraps a file body handler so each received chunk is reported as progress across all
            // pending archives.
            var bodyHandler = new Downloader.ProgressTrackingBodyHandler<>(
                    HttpResponse.BodyHandlers.ofFile(tmpZip,
                            StandardOpenOption.CREATE,
                            StandardOpenOption.TRUNCATE_EXISTING,
                            StandardOpenOption.WRITE),
                    new Downloader.DownloadCallback() {
                        @Override
                        public void apply(long chunk) {
                            downloadedSoFar[0] += chunk;
                            listener.onDownloadProgress(downloadedSoFar[0], totalBytes);
                        }
                        @Override
                        public void onComplete(Path path) {}
                    });
            // Archives are downloaded one after another, in manifest order.
            HttpResponse<Path> resp = http.send(
                    HttpRequest.newBuilder(URI.create(baseUrl + name)).GET().build(), bodyHandler);
            // On failure, the partial file is removed and the method aborts. Archives applied
            // earlier stay recorded and are not fetched again.
            if (resp.statusCode() != 200) {
                Files.deleteIfExists(tmpZip);
                throw new IOException("HTTP " + resp.statusCode() + " при скачивании " + name);
            }

            // Сверяем sha256 перед распаковкой.
            String actualSha256 = sha256Hex(tmpZip);
            if (!actualSha256.equalsIgnoreCase(expectedSha256)) {
                Files.deleteIfExists(tmpZip);
                throw new IOException("Не совпал SHA-256 архива " + name + " — повреждён при докачке");
            }

            // Extracted files overwrite same-named files in place; the runtime directory is not
            // cleared first.
            extractZipInto(tmpZip, targetDir);
            Files.deleteIfExists(tmpZip);
            // Сохраняем состояние СРАЗУ после каждого архива — прерванная загрузка не потеряет
            // уже распакованное.
            appliedState.put(name, expectedSha256);
            saveArchiveState(stateFile, appliedState);
        }
    }

    /**
     * Streams the file in 64 KiB chunks and returns the digest as 64 lowercase hex characters, two
     * per byte.
     */
    private static String sha256Hex(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[65536];
            int read;
            while ((read = in.read(buf)) != -1) {
                digest.update(buf, 0, read);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Unpacks every entry under targetDir, creating parent directories even when the zip has no
     * directory entries.
     */
    private static void extractZipInto(Path zip, Path targetDir) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // After normalize, a name such as "../x" resolves outside targetDir, fails the
                // component-wise startsWith check, and is skipped without error.
                Path target = targetDir.resolve(entry.getName()).normalize();
                if (!target.startsWith(targetDir)) {
                    continue; // защита от zip-slip
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /**
     * Reads the name-to-hash map from the state file. Any read or parse error stops reading and
     * returns what was collected so far, possibly nothing.
     */
    private static Map<String, String> loadArchiveState(Path stateFile) {
        Map<String, String> result = new HashMap<>();
        if (!Files.exists(stateFile)) return result;
        try {
            String json = Files.readString(stateFile);
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            for (String key : obj.keySet()) {
                result.put(key, obj.get(key).getAsString());
            }
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Rewrites the whole map on each call, creating the runtimes directory if needed.
     */
    private static void saveArchiveState(Path stateFile, Map<String, String> state) throws IOException {
        JsonObject obj = new JsonObject();
        for (Map.Entry<String, String> e : state.entrySet()) {
            obj.addProperty(e.getKey(), e.getValue());
        }
        Files.createDirectories(stateFile.getParent());
        Files.writeString(stateFile, obj.toString());
    }

    /**
     * Deletes the local entries that diff found extra. The deleteDir flag is inherited downward,
     * so once a directory is flagged, everything under it is removed as well. For example, an
     * extra entry mods with flag set and child a.jar deletes a.jar, then mods.
     */
    private static void deleteExtraDir(Path subDir, HashedDir subHDir, boolean deleteDir) throws IOException {
        for (Map.Entry<String, HashedEntry> mapEntry : subHDir.map().entrySet()) {
            Path path = subDir.resolve(mapEntry.getKey());
            HashedEntry entry = mapEntry.getValue();
            switch (entry.getType()) {
                case FILE -> Files.deleteIfExists(path);
                case DIR -> deleteExtraDir(path, (HashedDir) entry, deleteDir || entry.flag);
                default -> throw new AssertionError("Unsupported hashed entry type: " + entry.getType());
            }
        }
        // Runs after the children have been handled, so the directory is removed last.
        if (deleteDir) Files.deleteIfExists(subDir);
    }

    /**
     * Collects Windows native jars under clientDir/libraries and copies their contents flat into
     * nativesDir. A missing libraries directory makes Files.walk throw.
     */
    private static void extractNatives(Path clientDir, Path nativesDir) throws IOException {
        Files.createDirectories(nativesDir);
        // Нативные библиотеки берём из JAR-ов в libraries/.
        Path librariesDir = clientDir.resolve("libraries");
        List<Path> nativeJars;
        try (Stream<Path> stream = Files.walk(librariesDir)) {
            nativeJars = stream
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().endsWith(".jar"))
                    .filter(p -> p.getFileName().toString().contains("-natives-windows"))
                    // Исключаем x86/arm64 — под x86_64 Windows нам нужны только обычные нативки
                    .filter(p -> !p.getFileName().toString().contains("-natives-windows-x86"))
                    .filter(p -> !p.getFileName().toString().contains("-natives-windows-arm64"))
                    .toList();
        }
        for (Path jar : nativeJars) {
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    // Directories and META-INF entries are skipped, so only the native files
                    // themselves are copied.
                    if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                    // Only the entry's file name is kept. For example, org/lib/x.dll becomes
                    // nativesDir/x.dll, and a same-named file from a later jar overwrites an
                    // earlier one.
                    Path target = nativesDir.resolve(Path.of(entry.getName()).getFileName().toString());
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /**
     * Callbacks from the launch flow. onGameExit may arrive from the process exit callback rather
     * than the thread that called downloadAndLaunch.
     */
    interface Listener {
        void onPhase(String phase);
        void onDownloadProgress(long downloaded, long total);
        void onGameExit();
    }

    /**
     * Holds the port used for sending launch params and the secret copied into the global config.
     */
    private record RealConfigValues(int clientPort, String secretKeyClient) {}

    // Читает clientPort и secretKeyClient из config.bin Launcher.jar в изолированном ClassLoader.
    private static RealConfigValues readRealConfigValues(Path jarPath) throws Exception {
        // With the platform loader as parent, the jar's own classes are used instead of same-named
        // classes bundled with this launcher.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jarPath.toUri().toURL()},
                ClassLoader.getPlatformClassLoader())) {
            Class<?> hInputClass = loader.loadClass("pro.gravit.launcher.core.serialize.HInput");
            Class<?> configClass = loader.loadClass("pro.gravit.launcher.base.LauncherConfig");
            try (ZipFile zip = new ZipFile(jarPath.toFile())) {
                ZipEntry entry = zip.getEntry("config.bin");
                try (InputStream is = zip.getInputStream(entry)) {
                    // Reflection builds an HInput over config.bin and passes it to the
                    // LauncherConfig constructor, then reads two public fields from the result.
                    Object hInput = hInputClass.getConstructor(InputStream.class).newInstance(is);
                    Object config = configClass.getConstructor(hInputClass).newInstance(hInput);
                    // The field value comes back boxed and is unboxed to int by the cast.
                    int clientPort = (int) configClass.getField("clientPort").get(config);
                    String secretKeyClient = (String) configClass.getField("secretKeyClient").get(config);
                    return new RealConfigValues(clientPort, secretKeyClient);
                }
            }
        }
    }
}
