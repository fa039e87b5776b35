package ru.zenletec.launcherfx;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import pro.gravit.launcher.base.profiles.ClientProfile;
import pro.gravit.launcher.base.profiles.optional.OptionalFile;
import pro.gravit.launcher.base.profiles.optional.OptionalView;

class LaunchTest {

    /** Starts the selected profile through Bridge and waits for done; any error event fails. */
    private static void launch(BridgeHarness h) throws Exception {
        h.events.clear();
        h.call("startLaunch");
        long end = System.currentTimeMillis() + 60_000;
        while (h.events.stream().noneMatch(e -> e.get("type").getAsString().matches("done|error"))) {
            assertTrue(System.currentTimeMillis() < end, "no done event: " + h.events);
            Thread.sleep(100);
        }
        assertNotNull(h.awaitEvent("done", 1), h.events.toString());
    }

    private static Set<String> names(OptionalView view) {
        return view.enabled.stream().map(f -> f.name).collect(Collectors.toSet());
    }

    private static boolean downloaded(BridgeHarness h) {
        return h.events.stream().anyMatch(e -> e.has("text") && e.get("text").getAsString().startsWith("Загрузка"));
    }

    private static void closeGame(BridgeHarness h) throws Exception {
        h.events.clear();
        h.call("closeGame");
        h.awaitEvent("closed", 20);
        assertFalse(h.call("getGameRunning").get("running").getAsBoolean());
    }

    @Test
    void launchDownloadsStartsAndClosesGame() throws Exception {
        try (BridgeHarness h = new BridgeHarness()) {
            assertTrue(h.failure("startLaunch").contains("Не авторизован"));
            h.login("Steve");
            h.call("setCloseAfterLaunch", "value", false);
            GameLaunchService.deleteAllBuilds();

            launch(h);
            assertTrue(downloaded(h));
            assertTrue(h.events.stream().anyMatch(e -> e.get("type").getAsString().equals("progress")));
            Path client = GameLaunchService.clientsDir().resolve("fabric-26.2");
            assertTrue(Files.exists(client.resolve("mods/minimap.jar")));
            assertFalse(Files.exists(client.resolve("mods/iris.jar")));
            assertTrue(Files.exists(GameLaunchService.updatesDir().resolve("assets/Launcher.jar")));
            assertTrue(Files.list(GameLaunchService.javaRuntimeDir()).findAny().isPresent());
            try (var natives = Files.walk(client.resolve("natives"))) {
                assertTrue(natives.anyMatch(Files::isRegularFile));
            }
            long pid = Long.parseLong(Files.readString(AppDataDir.get().resolve("game.lock")).trim());
            assertTrue(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));
            assertTrue(h.call("getGameRunning").get("running").getAsBoolean());
            assertTrue(h.call("getProfile").get("gameRunning").getAsBoolean());
            for (String action : new String[]{"logout", "resetLauncher", "deleteBuildsFolder"}) {
                assertEquals("Сначала закройте игру", h.failure(action));
            }
            closeGame(h);
            assertFalse(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));

            launch(h);
            assertFalse(downloaded(h), h.events.toString());
            closeGame(h);

            ClientProfile profile = GameLaunchService.findProfile();
            OptionalView view = OptionalStore.load(profile);
            for (OptionalFile f : view.all) OptionalStore.toggle(profile, view, f);
            OptionalView reloaded = OptionalStore.load(profile);
            assertEquals(names(view), names(reloaded));
            launch(h);
            assertTrue(Files.exists(client.resolve("mods/iris.jar")));
            assertFalse(Files.exists(client.resolve("mods/minimap.jar")));
            closeGame(h);
        }
    }

    @Test
    void refusedLauncherJarFallsBackToLocalCopy() throws Exception {
        for (String[] serverArgs : new String[][]{{}, {"--no-launcher-jar"}}) {
            try (BridgeHarness h = new BridgeHarness(serverArgs)) {
                h.login("Steve");
                h.call("setCloseAfterLaunch", "value", false);
                launch(h);
                closeGame(h);
            }
        }
    }

    @Test
    void runtimeChecksumMismatchEndsInError() throws Exception {
        try (BridgeHarness h = new BridgeHarness("--bad-runtime-sha")) {
            h.login("Steve");
            h.call("startLaunch");
            assertTrue(h.awaitEvent("error", 60).get("message").getAsString().contains("SHA-256"));
        }
    }

    @Test
    void gameThatExitsAtOnceEndsInError() throws Exception {
        try (BridgeHarness h = new BridgeHarness()) {
            h.login("Steve");
            h.call("setRamMb", "mb", 1);
            h.call("startLaunch");
            assertTrue(h.awaitEvent("error", 90).get("message").getAsString()
                    .startsWith("Игра закрылась сразу после запуска"));
            assertFalse(h.call("getGameRunning").get("running").getAsBoolean());
        }
    }

    @Test
    void lockOfEndedGameIsDropped() throws Exception {
        Process ended = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-version").start();
        ended.waitFor();
        Path lock = AppDataDir.get().resolve("game.lock");
        Files.createDirectories(lock.getParent());
        Files.writeString(lock, String.valueOf(ended.pid()));
        assertFalse(GameLaunchService.isGameRunning());
        assertFalse(Files.exists(lock));
    }
}
