/*
 * Connects the page inside the embedded CEF browser to the launcher runtime: each page query is
 * handed to a background thread, decoded from JSON as an action name plus optional params, sent to
 * one handler, and answered through the query callback with a JSON string. Most handlers go
 * through respond, which on a first failure may call tryReconnect, which reconnects, runs
 * bootstrap again and logs in as the last session's user, then retries once. The handlers share
 * volatile state: the bootstrapped flag, the session from the last login, the browser that sent
 * the latest query, and the game process this instance started. Launch progress and game exit
 * reach the page as pushed events rather than through a callback.
 */
package ru.zenletec.launcherfx;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Desktop;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandlerAdapter;

import pro.gravit.launcher.base.events.request.AuthRequestEvent;
import pro.gravit.launcher.base.profiles.ClientProfile;
import pro.gravit.launcher.base.request.Request;
import pro.gravit.launcher.base.request.auth.AuthRequest;
import pro.gravit.launcher.base.request.auth.password.AuthHwidPassword;
import pro.gravit.launcher.base.request.secure.HardwareReportRequest;
import pro.gravit.launcher.base.request.update.LauncherRequest;
import pro.gravit.launcher.core.api.features.CoreFeatureAPI;
import pro.gravit.launcher.runtime.LauncherEngine;
import pro.gravit.launcher.runtime.debug.DebugMain;
import pro.gravit.launcher.runtime.debug.DebugProperties;
import pro.gravit.launcher.runtime.utils.HWIDProvider;
import pro.gravit.launchermodules.guard.ModuleImpl;

/**
 * The JS↔Java contract: deserializes {@code {action, params}} from the
 * page's {@code cefQuery}, runs the matching call (on a background thread),
 * and serializes the result to a JSON string passed to the page's success
 * callback.
 * <p>
 * Also pushes real-time events to the page via {@code window.onLaunchEvent}.
 */
final class Bridge extends CefMessageRouterHandlerAdapter {
    /**
     * Used only to parse incoming request text into a JsonObject; every reply is built by hand
     * with JsonObject and its toString.
     */
    private static final Gson GSON = new Gson();

    /**
     * A cached pool gives each query its own thread as needed, so slow handlers such as skin
     * polling or a full game download never hold up other queries; idle threads are reused.
     */
    private final ExecutorService io = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "BridgeIO");
        // Daemon threads, so queries still running do not keep the JVM alive after the window
        // closes.
        t.setDaemon(true);
        return t;
    });

    /**
     * Set only after bootstrap's LauncherRequest succeeds; tryReconnect clears it so that
     * bootstrap repeats every step on the new connection.
     */
    private volatile boolean bootstrapped = false;
    /**
     * Result of the last successful AuthRequest; null before login and after logout or reset.
     * Handlers copy it to a local once, so a concurrent logout cannot turn it null halfway through
     * a method.
     */
    private volatile AuthRequestEvent session;
    /**
     * pushEvent sends to whichever browser made the most recent query, and does nothing while this
     * is still null.
     */
    private volatile CefBrowser browser; // set by each query
    private final JFrame frame;
    /**
     * Within 5000 ms of the previous attempt, tryReconnect returns false at once without
     * contacting the server.
     */
    private static final long RECONNECT_COOLDOWN_MS = 5000;
    /**
     * Written before the attempt runs, so a failed attempt also starts the cooldown.
     */
    private volatile long lastReconnectAttempt = 0;
    /**
     * Set by startLaunch and cleared by onGameExit; closeGame destroys this process when it is
     * set.
     */
    private volatile Process gameProcess;

    /**
     * The frame is the window that minimize, close, move and scale requests act on, and the parent
     * of the skin file dialog.
     */
    Bridge(JFrame frame) {
        this.frame = frame;
    }

    // The game counts as running if this instance started it or GameLaunchService
    // sees a running game — keeps reset, builds deletion and logout blocked.
    private boolean isGameRunningNow() {
        return gameProcess != null || GameLaunchService.isGameRunning();
    }

    /**
     * Produces {"running":true} or {"running":false}, using the same test that guards reset, build
     * deletion and logout.
     */
    private String getGameRunningJson() {
        JsonObject o = new JsonObject();
        o.addProperty("running", isGameRunningNow());
        return o.toString();
    }

    /**
     * Returning true claims the query for this handler; the answer arrives later from a worker
     * thread, so the CEF thread returns at once.
     */
    @Override
    public boolean onQuery(CefBrowser browser, CefFrame frame, long queryId, String request,
                           boolean persistent, CefQueryCallback callback) {
        // Stored before the work is submitted, so events pushed during a launch started by this
        // query go to this browser.
        this.browser = browser;
        io.submit(() -> handle(request, callback));
        return true;
    }

    /**
     * The payload is spliced in as a JavaScript expression, so it must be JSON text built by
     * JsonObject.toString. The && guard stops the script from throwing when the page has not
     * defined onLaunchEvent.
     */
    private void pushEvent(String jsonPayload) {
        CefBrowser b = browser;
        if (b == null) return;
        b.executeJavaScript(
                "window.onLaunchEvent && window.onLaunchEvent(" + jsonPayload + ")",
                b.getURL(), 0);
    }

    /**
     * Runs on an io thread. Actions handled inline here fail into the catch below; actions passed
     * to respond fail inside respond, which may attempt a reconnect before it reports the error.
     */
    private void handle(String request, CefQueryCallback callback) {
        try {
            // A body that is not a JSON object, or lacks an action member, throws here and ends in
            // the catch with code 1.
            JsonObject req = GSON.fromJson(request, JsonObject.class);
            String action = req.get("action").getAsString();
            // params is optional; an empty object lets actions without arguments skip any presence
            // check.
            JsonObject params = req.has("params") ? req.getAsJsonObject("params") : new JsonObject();

            // Each action takes one of three routes: through respond with its reconnect retry,
            // answered inline with callback.success, or passed to a method that answers the
            // callback itself (logout, selectProfile, startLaunch).
            switch (action) {
                case "bootstrap" ->
                        respond(callback, this::bootstrap);
                case "login" ->
                        respond(callback, () -> login(params.get("nick").getAsString()));
                case "logout" -> logout(callback);
                // Answered inline, with no reconnect retry; if getSavedNick returns null, Gson
                // writes "nick": null.
                case "getSavedNick" -> {
                    JsonObject data = new JsonObject();
                    data.addProperty("nick", LauncherSettings.getSavedNick());
                    callback.success(data.toString());
                }
                // Window changes are queued on the Swing event thread, so the page receives its ok
                // before the change actually happens.
                case "minimizeWindow" -> { SwingUtilities.invokeLater(() -> frame.setState(Frame.ICONIFIED)); callback.success(ok()); }
                // Dispatching WINDOW_CLOSING runs the frame's own close handling instead of
                // disposing the window directly.
                case "closeWindow" -> { SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING))); callback.success(ok()); }
                // URI.create throws IllegalArgumentException on a malformed url, which ends in the
                // catch below.
                case "openExternal" -> { Desktop.getDesktop().browse(URI.create(params.get("url").getAsString())); callback.success(ok()); }
                case "openBuildFolder" -> { Desktop.getDesktop().open(GameLaunchService.updatesDir().toFile()); callback.success(ok()); }
                // dx and dy are relative offsets; a window at (100, 200) moved by dx 5 and dy -3
                // ends at (105, 197). The location is read on the event thread when each task
                // runs, so quick successive moves add up in order.
                case "moveWindowBy" -> {
                    int dx = params.get("dx").getAsInt();
                    int dy = params.get("dy").getAsInt();
                    SwingUtilities.invokeLater(() -> {
                        java.awt.Point loc = frame.getLocation();
                        frame.setLocation(loc.x + dx, loc.y + dy);
                    });
                    callback.success(ok());
                }
                case "listProfiles" ->
                        respond(callback, this::listProfilesJson);
                case "getProfile" ->
                        respond(callback, this::getProfileJson);
                // Only records the chosen title; nothing is checked against the server here.
                case "selectProfile" ->
                        selectProfile(params.get("title").getAsString(), callback);
                // startLaunch answers the callback before it starts the work, then reports through
                // pushed events.
                case "startLaunch" ->
                        startLaunch(callback);
                case "checkLauncherUpdate" ->
                        respond(callback, this::checkLauncherUpdateJson);
                case "launchUpdate" ->
                        respond(callback, this::launchUpdateJson);
                case "getOnlineCount" -> respond(callback, this::getOnlineCountJson);
                case "getOnlinePlayers" -> respond(callback, this::getOnlinePlayersJson);
                case "getNews" -> respond(callback, this::getNewsJson);
                case "getProfileInfo" -> respond(callback, this::getProfileInfoJson);
                case "getPunishments" -> respond(callback, this::getPunishmentsJson);
                case "getRealSkin" ->
                        respond(callback, this::getRealSkinJson);
                case "getSkinForNick" ->
                        respond(callback, () -> getSkinForNickJson(params.get("nick").getAsString()));
                // nicks must be a JSON array of strings; a missing array or a non-string element
                // throws inside the action.
                case "getPlayersCache" ->
                        respond(callback, () -> getPlayersCacheJson(params.getAsJsonArray("nicks")));
                case "getSkinLibrary" ->
                        respond(callback, this::getSkinLibraryJson);
                case "pickSkinFile" ->
                        respond(callback, this::pickSkinFileJson);
                // label is optional and passed as null when absent; pngBase64 and slim are
                // required.
                case "uploadSkin" ->
                        respond(callback, () -> uploadSkinJson(
                                params.get("pngBase64").getAsString(),
                                params.get("slim").getAsBoolean(),
                                params.has("label") ? params.get("label").getAsString() : null));
                case "applyLibrarySkin" ->
                        respond(callback, () -> applyLibrarySkinJson(params.get("skinLibraryId").getAsLong()));
                case "resetToLicenseSkin" ->
                        respond(callback, this::resetToLicenseSkinJson);
                case "saveLicenseSkin" ->
                        respond(callback, this::saveLicenseSkinJson);
                case "getMojangSkin" ->
                        respond(callback, () -> getMojangSkinJson(params.get("nick").getAsString()));
                case "deleteLibrarySkin" ->
                        respond(callback, () -> deleteLibrarySkinJson(params.get("skinLibraryId").getAsLong()));
                case "renameLibrarySkin" ->
                        respond(callback, () -> renameLibrarySkinJson(
                                params.get("skinLibraryId").getAsLong(),
                                params.get("label").getAsString()));
                case "toggleFavoriteLibrarySkin" ->
                        respond(callback, () -> toggleFavoriteLibrarySkinJson(
                                params.get("skinLibraryId").getAsLong()));
                case "ping" -> respond(callback, this::pingJson);
                case "getUiScale" -> respond(callback, this::getUiScaleJson);
                case "setUiScale" -> respond(callback, () -> setUiScaleJson(params.get("scale").getAsDouble()));
                case "resetLauncher" -> respond(callback, this::resetLauncherJson);
                case "deleteBuildsFolder" -> respond(callback, this::deleteBuildsFolderJson);
                case "getRamMb" -> respond(callback, this::getRamMbJson);
                case "setRamMb" -> respond(callback, () -> setRamMbJson(params.get("mb").getAsInt()));
                case "getCloseAfterLaunch" -> respond(callback, this::getCloseAfterLaunchJson);
                case "setCloseAfterLaunch" -> respond(callback, () -> setCloseAfterLaunchJson(params.get("value").getAsBoolean()));
                case "getMinimizeAfterLaunch" -> respond(callback, this::getMinimizeAfterLaunchJson);
                case "setMinimizeAfterLaunch" -> respond(callback, () -> setMinimizeAfterLaunchJson(params.get("value").getAsBoolean()));
                case "getGameRunning" -> respond(callback, this::getGameRunningJson);
                // Answered inline, and ok even when no game is found. destroy only asks the
                // process to end; gameProcess is cleared later by onGameExit.
                case "closeGame" -> {
                    Process p = gameProcess;
                    if (p != null) {
                        p.destroy();
                    } else {
                        // gameProcess is only set when this launcher instance itself started
                        // the game, so otherwise let GameLaunchService find the running game.
                        GameLaunchService.destroyExternalGameProcessIfRunning();
                    }
                    callback.success(ok());
                }
                // An unknown action fails with code 1 and its name in the message.
                default -> callback.failure(1, "Неизвестное действие: " + action);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure uses code 1; when an exception has no message, such as a bare
            // NullPointerException, its simple class name is sent instead.
            callback.failure(1, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    /**
     * Like a Supplier of String but allowed to throw checked exceptions, so handlers can declare
     * throws Exception and let respond handle them.
     */
    @FunctionalInterface
    private interface JsonAction {
        String run() throws Exception;
    }

    /**
     * First failure: silently try to reconnect once and reauthenticate.
     * If that succeeds, retry the action transparently. Otherwise
     * show the error normally.
     */
    private void respond(CefQueryCallback callback, JsonAction action) {
        // When the first run throws and tryReconnect succeeds, the action runs a second time and
        // any error it then throws is the one reported; side effects from before the first failure
        // can happen again.
        try {
            callback.success(action.run());
        } catch (Exception first) {
            if (tryReconnect()) {
                try {
                    callback.success(action.run());
                    return;
                } catch (Exception second) {
                    report(callback, second);
                    return;
                }
            }
            // Reached when the reconnect is skipped (cooldown or no session) or fails, so the page
            // sees the original error.
            report(callback, first);
        }
    }

    private static void report(CefQueryCallback callback, Exception e) {
        e.printStackTrace();
        callback.failure(1, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
    }

    /**
     * Synchronized so that failing queries reconnect one at a time; a caller that waited on the
     * lock sees the fresh timestamp and gives up. With failures at 0 ms and 1200 ms only the first
     * reconnects; a failure at 6000 ms may try again.
     */
    private synchronized boolean tryReconnect() {
        long now = System.currentTimeMillis();
        if (now - lastReconnectAttempt < RECONNECT_COOLDOWN_MS) return false;
        lastReconnectAttempt = now;
        AuthRequestEvent previousSession = session;
        // The cooldown is already used up at this point; with no session there is no user to log
        // back in, so respond never retries before the first login.
        if (previousSession == null) return false;
        try {
            Request.getRequestService().connect();
            // Clearing the flag makes bootstrap run DebugMain.initialize, module loading and its
            // LauncherRequest again on the new connection.
            bootstrapped = false;
            bootstrap();
            // Replaces session with a fresh one and rewrites the saved nick; if login throws, the
            // method reports failure even though the connection was renewed.
            performLogin(previousSession.playerProfile.username);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns {"scale": value} with the stored scale.
     */
    private String getUiScaleJson() {
        JsonObject data = new JsonObject();
        data.addProperty("scale", LauncherSettings.getUiScale());
        return data.toString();
    }

    private String setUiScaleJson(double scale) {
        // Clamped to the range from MIN_UI_SCALE to MAX_UI_SCALE; a request above the maximum is
        // stored and returned as MAX_UI_SCALE, so the page can show the value actually applied.
        double clamped = Math.max(LauncherSettings.MIN_UI_SCALE, Math.min(LauncherSettings.MAX_UI_SCALE, scale));
        LauncherSettings.setUiScale(clamped);
        // Applied later on the event thread, so the reply may reach the page before the window is
        // rescaled.
        SwingUtilities.invokeLater(() -> LauncherShellMain.applyUiScale(frame, clamped));
        JsonObject data = new JsonObject();
        data.addProperty("scale", clamped);
        return data.toString();
    }

    private String getRamMbJson() {
        JsonObject data = new JsonObject();
        data.addProperty("mb", LauncherSettings.getRamMb());
        return data.toString();
    }

    /**
     * The value is stored as given; this method does not check its range.
     */
    private String setRamMbJson(int mb) {
        LauncherSettings.setRamMb(mb);
        return ok();
    }

    private String getCloseAfterLaunchJson() {
        JsonObject data = new JsonObject();
        data.addProperty("value", LauncherSettings.isCloseAfterLaunch());
        return data.toString();
    }

    private String setCloseAfterLaunchJson(boolean value) {
        LauncherSettings.setCloseAfterLaunch(value);
        return ok();
    }

    private String getMinimizeAfterLaunchJson() {
        JsonObject data = new JsonObject();
        data.addProperty("value", LauncherSettings.isMinimizeAfterLaunch());
        return data.toString();
    }

    private String setMinimizeAfterLaunchJson(boolean value) {
        LauncherSettings.setMinimizeAfterLaunch(value);
        return ok();
    }

    /**
     * Steps run in order: settings, device key, connection, then session, so a failure part way
     * leaves the earlier steps done. The scale is detected and stored after resetAll, so the saved
     * value is the detected one.
     */
    private String resetLauncherJson() throws Exception {
        // Refused while either the game this instance started or one that GameLaunchService
        // detects is running.
        if (isGameRunningNow()) throw new IllegalStateException("Сначала закройте игру");
        LauncherSettings.resetAll();
        // The next performLogin obtains its key from DeviceKeyStore.getOrCreate after this reset.
        DeviceKeyStore.reset();
        Request.reconnect();
        // Without a session every account-bound handler throws until the next login; bootstrapped
        // stays true, so bootstrap is not repeated.
        session = null;
        double scale = LauncherShellMain.detectAutoUiScale();
        LauncherSettings.setUiScale(scale);
        // invokeAndWait blocks this worker until the event thread has rescaled the window, so the
        // reply follows the change.
        SwingUtilities.invokeAndWait(() -> LauncherShellMain.applyUiScale(frame, scale));
        JsonObject data = new JsonObject();
        data.addProperty("ok", true);
        data.addProperty("scale", scale);
        return data.toString();
    }

    /**
     * Uses the same running-game guard as reset before any builds are deleted.
     */
    private String deleteBuildsFolderJson() throws Exception {
        if (isGameRunningNow()) throw new IllegalStateException("Сначала закройте игру");
        GameLaunchService.deleteAllBuilds();
        return ok();
    }

    private String pingJson() throws Exception {
        // Checks the connection with a LauncherRequest, then makes sure the
        // server lists at least one profile.
        LauncherRequest launcherRequest = new LauncherRequest();
        // Same request as bootstrap; get blocks until the server answers, and any failure throws
        // so respond can try a reconnect.
        launcherRequest.variant = CoreFeatureAPI.UpdateVariant.EXE_WINDOWS_X86_64;
        Request.getRequestService().request(launcherRequest).get();
        // A reachable server that lists no profiles still counts as a failed ping.
        if (GameLaunchService.listProfiles().isEmpty()) {
            throw new IllegalStateException("На LaunchServer нет ни одного профиля");
        }
        return ok();
    }

    /** Initializes the runtime and the guard module once, then sends a LauncherRequest. */
    private String bootstrap() throws Exception {
        // Once a LauncherRequest has succeeded, later calls return ok without touching the runtime
        // again.
        if (bootstrapped) return ok();
        DebugProperties.PROJECT_NAME = "Zenletec Client";
        DebugMain.initialize();
        // The guard module is loaded into the modules manager and initialized with a null
        // argument, then auth providers are registered before the first request is sent.
        ModuleImpl guardModule = new ModuleImpl();
        LauncherEngine.modulesManager.loadModule(guardModule);
        guardModule.init(null);
        AuthRequest.registerProviders();
        LauncherRequest launcherRequest = new LauncherRequest();
        launcherRequest.variant = CoreFeatureAPI.UpdateVariant.EXE_WINDOWS_X86_64;
        // If the request throws, bootstrapped stays false and the next call repeats every step.
        Request.getRequestService().request(launcherRequest).get();
        bootstrapped = true;
        return ok();
    }

    /** Logs in as the entered username and returns its nick and uuid. */
    private String login(String nick) throws Exception {
        // The reply uses the username and uuid from the server's profile in the new session, not
        // the text the user typed.
        performLogin(nick);
        JsonObject data = new JsonObject();
        data.addProperty("ok", true);
        data.addProperty("nick", session.playerProfile.username);
        data.addProperty("uuid", session.playerProfile.uuid.toString());
        return data.toString();
    }

    /** Sends a fresh AuthRequest (nick + device key + hardware info) and saves the nick. */
    private void performLogin(String nick) throws Exception {
        // The same device key is reused on every login until resetLauncher clears it.
        byte[] deviceKey = DeviceKeyStore.getOrCreate();
        // Hardware details are gathered afresh on each login, including logins made by
        // tryReconnect.
        HardwareReportRequest.HardwareInfo hardware = new HWIDProvider().getHardwareInfo(true);
        AuthHwidPassword password = new AuthHwidPassword(hardware, deviceKey);
        AuthRequest authRequest = new AuthRequest(nick, password, "std",
                false, AuthRequest.ConnectTypes.CLIENT);
        // request blocks; if it throws, session keeps its previous value and no nick is saved.
        session = authRequest.request();
        // The server's username is saved, so getSavedNick later returns that form.
        LauncherSettings.setSavedNick(session.playerProfile.username);
    }

    /** Switches account: reconnects to the server, drops the session, clears the saved nick. */
    private void logout(CefQueryCallback callback) {
        // Answers the callback directly, bypassing respond and its reconnect retry.
        if (isGameRunningNow()) {
            callback.failure(1, "Сначала закройте игру");
            return;
        }
        try {
            // Reconnect runs first; if it throws, session and the saved nick are left unchanged
            // and the page gets a failure.
            Request.reconnect();
            session = null;
            LauncherSettings.clearSavedNick();
            callback.success(ok());
        } catch (Exception e) {
            e.printStackTrace();
            callback.failure(1, "Не удалось переподключиться: " + e.getMessage());
        }
    }

    /** Current launcher session populated by {@link #login}; null before authorization. */
    AuthRequestEvent currentSession() {
        return session;
    }

    // ----------------------------------------------------------------------
    // Launch
    // ----------------------------------------------------------------------

    private String listProfilesJson() throws Exception {
        // One entry per profile with title, dir and info, in the order listProfiles returns them.
        JsonArray arr = new JsonArray();
        for (ClientProfile p : GameLaunchService.listProfiles()) {
            JsonObject o = new JsonObject();
            o.addProperty("title", p.getTitle());
            o.addProperty("dir", p.getDir());
            o.addProperty("info", p.getInfo());
            arr.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("profiles", arr);
        return data.toString();
    }

    /** JS-facing {@code getProfile} builds over {@link #profileJson}. */
    private String getProfileJson() throws Exception {
        // Describes whatever profile GameLaunchService.findProfile returns, with the running-game
        // flag added at the top level.
        JsonObject o = profileJson(GameLaunchService.findProfile());
        o.addProperty("gameRunning", isGameRunningNow());
        return o.toString();
    }

    /** Serializes a {@link ClientProfile}; {@code gameRunning} is filled in by callers that need it. */
    private static JsonObject profileJson(ClientProfile profile) {
        JsonObject o = new JsonObject();
        o.addProperty("title", profile.getTitle());
        o.addProperty("dir", profile.getDir());
        JsonArray tags = new JsonArray();
        // Display tags are copied into a JSON array; a profile with no tags gives an empty array.
        for (String tag : profile.getDisplayTags()) tags.add(tag);
        o.add("tags", tags);
        o.addProperty("coverImage", profile.getCoverImage());
        return o;
    }

    /**
     * A single client shared by every update check.
     */
    private static final java.net.http.HttpClient UPDATE_CHECK_HTTP = java.net.http.HttpClient.newHttpClient();

    /**
     * Compares the local manifest with the served one byte by byte. A missing local file or a
     * non-200 response gives available false, while network exceptions propagate to respond.
     */
    private String checkLauncherUpdateJson() throws Exception {
        JsonObject data = new JsonObject();
        java.nio.file.Path localManifest = AppDataDir.get()
                .resolve("launcher-app").resolve("launcher-app-code").resolve("manifest.json");
        if (!java.nio.file.Files.exists(localManifest)) {
            data.addProperty("available", false);
            return data.toString();
        }
        String httpBase = DebugProperties.ADDRESS
                .replaceFirst("^wss://", "https://").replaceFirst("^ws://", "http://")
                .replaceFirst("/api$", "");
        java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder(
                        URI.create(httpBase + "/launcher-app-code/manifest.json"))
                .GET().build();
        java.net.http.HttpResponse<byte[]> response =
                UPDATE_CHECK_HTTP.send(request, java.net.http.HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() != 200) {
            data.addProperty("available", false);
            return data.toString();
        }
        byte[] liveBytes = response.body();
        byte[] localBytes = java.nio.file.Files.readAllBytes(localManifest);
        // Any byte difference, whitespace included, reports an update; this does not show which
        // side is newer.
        data.addProperty("available", !java.util.Arrays.equals(liveBytes, localBytes));
        return data.toString();
    }

    /**
     * Both static fields are set before the close event is queued, so the window's close handling
     * can read the path and the current process id.
     */
    private String launchUpdateJson() throws Exception {
        java.nio.file.Path updateExe = AppDataDir.get().resolve("Update.exe");
        if (!java.nio.file.Files.exists(updateExe)) {
            throw new IllegalStateException("Update.exe не найден — переустановите лаунчер");
        }
        LauncherShellMain.pendingUpdateExePath = updateExe.toString();
        LauncherShellMain.pendingUpdateWaitPid = ProcessHandle.current().pid();
        SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        return ok();
    }

    /**
     * Returns the online count and whether HubApi reports its plugin as alive.
     */
    private String getOnlineCountJson() throws Exception {
        JsonObject data = new JsonObject();
        HubApi.OnlineCountResult result = HubApi.fetchOnlineCount();
        data.addProperty("count", result.count());
        data.addProperty("pluginAlive", result.pluginAlive());
        return data.toString();
    }

    private String getOnlinePlayersJson() throws Exception {
        JsonArray arr = new JsonArray();
        // Requests 10 players and copies nick, online, lastSeenAt and uuid for each one.
        for (HubApi.OnlinePlayer p : HubApi.fetchOnlinePlayers(10)) {
            JsonObject o = new JsonObject();
            o.addProperty("nick", p.nick);
            o.addProperty("online", p.online);
            o.addProperty("lastSeenAt", p.lastSeenAt);
            o.addProperty("uuid", p.uuid);
            arr.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("players", arr);
        return data.toString();
    }

    private String getNewsJson() throws Exception {
        JsonArray arr = new JsonArray();
        // Each news item keeps its id, title, body and createdAt.
        for (HubApi.NewsItem item : HubApi.fetchNews()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", item.id);
            o.addProperty("title", item.title);
            o.addProperty("body", item.body);
            o.addProperty("createdAt", item.createdAt);
            arr.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("news", arr);
        return data.toString();
    }

    /**
     * Throws without a session. A null info gives null role and createdAt and licensed false; the
     * stats result is read without a null check, so fetchStats is expected to return an object.
     */
    private String getProfileInfoJson() throws Exception {
        AuthRequestEvent activeSession = session;
        if (activeSession == null) throw new IllegalStateException("Не авторизован");
        String nick = activeSession.playerProfile.username;
        JsonObject data = new JsonObject();
        data.addProperty("nick", nick);
        ProfileApi.Info info = ProfileApi.fetchInfo(nick);
        data.addProperty("role", info != null ? info.role : null);
        data.addProperty("createdAt", info != null ? info.createdAt : null);
        data.addProperty("licensed", info != null && info.licensed);
        data.addProperty("uuid", activeSession.playerProfile.uuid.toString());
        ProfileApi.Stats stats = ProfileApi.fetchStats(nick);
        data.addProperty("playtimeSeconds", stats.playtimeSeconds);
        data.addProperty("lastSeenAt", stats.lastSeenAt);
        data.addProperty("online", stats.online);
        return data.toString();
    }

    private String getPunishmentsJson() throws Exception {
        AuthRequestEvent activeSession = session;
        if (activeSession == null) throw new IllegalStateException("Не авторизован");
        JsonArray arr = new JsonArray();
        // Requests 20 punishments for the logged-in user and copies each field as given.
        for (ProfileApi.Punishment p : ProfileApi.fetchPunishments(activeSession.playerProfile.username, 20)) {
            JsonObject o = new JsonObject();
            o.addProperty("type", p.type);
            o.addProperty("reason", p.reason);
            o.addProperty("issuedBy", p.issuedBy);
            o.addProperty("issuedAt", p.issuedAt);
            o.addProperty("liftedBy", p.liftedBy);
            o.addProperty("liftedAt", p.liftedAt);
            o.addProperty("active", p.active);
            arr.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("punishments", arr);
        return data.toString();
    }

    // ----------------------------------------------------------------------
    // Skins
    // ----------------------------------------------------------------------

    private String getRealSkinJson() throws Exception {
        // The same lookup as getSkinForNick, for the logged-in user's name.
        AuthRequestEvent activeSession = session;
        if (activeSession == null) throw new IllegalStateException("Не авторизован");
        return getSkinForNickJson(activeSession.playerProfile.username);
    }

    /** Queues a skin request for {@code nick} and polls its status for up to about 10 s. */
    private String getSkinForNickJson(String nick) throws Exception {
        // A negative id means the skin request could not be queued, so no polling is done.
        long id = SkinApi.requestSkin(nick);
        JsonObject data = new JsonObject();
        if (id < 0) {
            data.addProperty("status", "error");
            data.addProperty("error", "Не удалось поставить заявку на скин");
            return data.toString();
        }

        SkinApi.SkinStatus status = null;
        // 25 polls with a 400 ms sleep after each pending one allow about 25 × 400 = 10 000 ms;
        // the loop stops at the first answer that is not pending.
        for (int i = 0; i < 25; i++) {
            status = SkinApi.pollStatus(id);
            if (status != null && !"pending".equals(status.status())) break;
            Thread.sleep(400);
        }

        // The loop only breaks early on a non-pending answer, so null here means the last poll
        // found nothing and pending means time ran out.
        if (status == null) {
            data.addProperty("status", "error");
            data.addProperty("error", "Заявка на скин не найдена");
        } else if ("pending".equals(status.status())) {
            data.addProperty("status", "error");
            data.addProperty("error", "Игровой сервер не ответил вовремя");
        } else {
            // Any final status is passed through with its fields; error may be null on success.
            data.addProperty("status", status.status());
            data.addProperty("skinUrl", status.skinUrl());
            data.addProperty("slim", status.slim());
            data.addProperty("capeUrl", status.capeUrl());
            data.addProperty("error", status.error());
        }
        return data.toString();
    }

    /**
     * Unlike the other handlers, optional fields are omitted when null instead of being sent as
     * JSON null.
     */
    private String getPlayersCacheJson(JsonArray nicksArr) throws Exception {
        List<String> nicks = new ArrayList<>();
        for (JsonElement el : nicksArr) nicks.add(el.getAsString());
        List<SkinApi.PlayerCacheEntry> entries = SkinApi.getPlayersCache(nicks);
        JsonObject data = new JsonObject();
        JsonArray arr = new JsonArray();
        for (SkinApi.PlayerCacheEntry e : entries) {
            JsonObject p = new JsonObject();
            p.addProperty("nick", e.nick());
            if (e.skinUrl() != null) p.addProperty("skinUrl", e.skinUrl());
            if (e.slim() != null) p.addProperty("slim", e.slim());
            if (e.capeUrl() != null) p.addProperty("capeUrl", e.capeUrl());
            if (e.skinUpdatedAt() != null) p.addProperty("skinUpdatedAt", e.skinUpdatedAt());
            if (e.lastSeenAt() != null) p.addProperty("lastSeenAt", e.lastSeenAt());
            arr.add(p);
        }
        data.add("players", arr);
        return data.toString();
    }

    /**
     * Lists the logged-in user's library, including each entry's id, which the apply, delete,
     * rename and favorite actions take.
     */
    private String getSkinLibraryJson() throws Exception {
        AuthRequestEvent activeSession = session;
        if (activeSession == null) throw new IllegalStateException("Не авторизован");
        JsonArray arr = new JsonArray();
        for (SkinApi.SkinLibraryEntry e : SkinApi.getSkinLibrary(activeSession.playerProfile.username)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", e.id());
            o.addProperty("label", e.label());
            o.addProperty("skinUrl", e.skinUrl());
            o.addProperty("slim", e.slim());
            o.addProperty("createdAt", e.createdAt());
            o.addProperty("favorite", e.favorite());
            arr.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("entries", arr);
        return data.toString();
    }

    /**
     * Opens FlatLaf's file dialog and validates a 64×64 PNG (legacy 64×32
     * is allowed too). Returns base64 for upload.
     */
    private String pickSkinFileJson() throws Exception {
        JsonObject data = new JsonObject();
        // A one-element array lets the event-thread lambda hand the chosen file back, since
        // captured locals must be effectively final.
        java.io.File[] picked = new java.io.File[1];
        // invokeAndWait blocks this worker until the dialog closes, while the dialog itself runs
        // on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            com.formdev.flatlaf.util.SystemFileChooser chooser = new com.formdev.flatlaf.util.SystemFileChooser();
            chooser.addChoosableFileFilter(new com.formdev.flatlaf.util.SystemFileChooser.FileNameExtensionFilter("PNG-файлы", "png"));
            if (chooser.showOpenDialog(frame) == com.formdev.flatlaf.util.SystemFileChooser.APPROVE_OPTION) {
                picked[0] = chooser.getSelectedFile();
            }
        });
        // A cancelled dialog returns ok false without an error, so the page can tell a cancel from
        // an invalid file.
        if (picked[0] == null) {
            data.addProperty("ok", false);
            return data.toString();
        }
        byte[] bytes = java.nio.file.Files.readAllBytes(picked[0].toPath());
        // ImageIO.read returns null for data it cannot decode. The width must be 64 and the height
        // 64 or 32, so 64×32 passes and 128×128 fails; the original file bytes are sent, not a
        // re-encoded image.
        java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new ByteArrayInputStream(bytes));
        if (img == null || img.getWidth() != 64 || (img.getHeight() != 64 && img.getHeight() != 32)) {
            data.addProperty("ok", false);
            data.addProperty("error", "Нужен PNG 64×64 (или 64×32)");
            return data.toString();
        }
        data.addProperty("ok", true);
        data.addProperty("pngBase64", java.util.Base64.getEncoder().encodeToString(bytes));
        data.addProperty("fileName", picked[0].getName());
        data.addProperty("fileSizeBytes", bytes.length);
        return data.toString();
    }

    /**
     * label may be null when the page did not send one.
     */
    private String uploadSkinJson(String pngBase64, boolean slim, String label) throws Exception {
        AuthRequestEvent activeSession = session;
        if (activeSession == null) throw new IllegalStateException("Не авторизован");
        SkinApi.QueueResult queued = SkinApi.uploadSkin(activeSession.playerProfile.username, pngBase64, slim, label);
        return pollAndReportApplyStatus(queued);
    }

    private String applyLibrarySkinJson(long skinLibraryId) throws Exception {
        AuthRequestEvent activeSession = session;
        if (activeSession == null) throw new IllegalStateException("Не авторизован");
        SkinApi.QueueResult queued = SkinApi.applyExistingSkin(activeSession.playerProfile.username, skinLibraryId);
        return pollAndReportApplyStatus(queued);
    }

    private String resetToLicenseSkinJson() throws Exception {
        AuthRequestEvent activeSession = session;
        if (activeSession == null) throw new IllegalStateException("Не авторизован");
        SkinApi.QueueResult queued = SkinApi.resetToLicenseSkin(activeSession.playerProfile.username);
        return pollAndReportApplyStatus(queued);
    }

    private String saveLicenseSkinJson() throws Exception {
        AuthRequestEvent activeSession = session;
        if (activeSession == null) throw new IllegalStateException("Не авторизован");
        SkinApi.QueueResult queued = SkinApi.saveLicenseSkin(activeSession.playerProfile.username);
        return pollAndReportApplyStatus(queued);
    }

    /** Polls an apply queue job (uploads / apply / reset) for up to about 15 s. */
    private String pollAndReportApplyStatus(SkinApi.QueueResult queued) throws Exception {
        // -2 means the library is full and any other negative means the job was not queued; the -2
        // test must come before the id < 0 test or it would never be reached.
        long id = queued.id();
        JsonObject data = new JsonObject();
        if (id == -2) {
            data.addProperty("status", "error");
            data.addProperty("error", "Достигнут лимит библиотеки скинов (19) — удалите один, чтобы загрузить новый");
            return data.toString();
        }
        if (id < 0) {
            data.addProperty("status", "error");
            data.addProperty("error", "Не удалось поставить заявку");
            return data.toString();
        }
        // When the server plugin is down the method returns at once without polling.
        if (!queued.pluginAlive()) {
            data.addProperty("status", "error");
            data.addProperty("error", "Сервер сейчас недоступен — заявка сохранена, применится сама, когда сервер вернётся");
            return data.toString();
        }
        SkinApi.ApplyStatus status = null;
        // 38 polls with 400 ms sleeps allow about 38 × 400 = 15 200 ms before giving up as
        // pending.
        for (int i = 0; i < 38; i++) {
            status = SkinApi.pollApplyStatus(id);
            if (status != null && !"pending".equals(status.status())) break;
            Thread.sleep(400);
        }
        if (status == null) {
            data.addProperty("status", "error");
            data.addProperty("error", "Заявка не найдена");
        } else if ("pending".equals(status.status())) {
            data.addProperty("status", "error");
            data.addProperty("error", "Сервер сейчас недоступен, попробуйте позже");
        } else {
            data.addProperty("status", status.status());
            data.addProperty("skinUrl", status.skinUrl());
            data.addProperty("slim", status.slim());
            data.addProperty("error", status.error());
        }
        return data.toString();
    }

    private String deleteLibrarySkinJson(long skinLibraryId) throws Exception {
        AuthRequestEvent activeSession = session;
        if (activeSession == null) throw new IllegalStateException("Не авторизован");
        // A false result from SkinApi is returned as ok false in a successful reply, not as a
        // query failure.
        boolean ok = SkinApi.deleteSkinLibraryEntry(activeSession.playerProfile.username, skinLibraryId);
        JsonObject data = new JsonObject();
        data.addProperty("ok", ok);
        return data.toString();
    }

    private String renameLibrarySkinJson(long skinLibraryId, String label) throws Exception {
        AuthRequestEvent activeSession = session;
        if (activeSession == null) throw new IllegalStateException("Не авторизован");
        boolean ok = SkinApi.renameSkinLibraryEntry(activeSession.playerProfile.username, skinLibraryId, label);
        JsonObject data = new JsonObject();
        data.addProperty("ok", ok);
        return data.toString();
    }

    private String toggleFavoriteLibrarySkinJson(long skinLibraryId) throws Exception {
        AuthRequestEvent activeSession = session;
        if (activeSession == null) throw new IllegalStateException("Не авторизован");
        // The reply carries the favorite state after the toggle.
        SkinApi.FavoriteResult result = SkinApi.toggleFavoriteSkinLibraryEntry(activeSession.playerProfile.username, skinLibraryId);
        JsonObject data = new JsonObject();
        data.addProperty("ok", result.ok());
        data.addProperty("favorite", result.favorite());
        return data.toString();
    }

    /** Looks up the Mojang skin for {@code nick}; returns {@code found}, plus {@code skinUrl} and {@code slim} when found. */
    private String getMojangSkinJson(String nick) throws Exception {
        SkinApi.MojangSkinResult result = SkinApi.getMojangSkin(nick);
        JsonObject data = new JsonObject();
        data.addProperty("found", result.found());
        if (result.found()) {
            data.addProperty("skinUrl", result.skinUrl());
            data.addProperty("slim", result.slim());
        }
        return data.toString();
    }

    /**
     * Needs no session and no server call; the title is simply stored.
     */
    private void selectProfile(String title, CefQueryCallback callback) {
        LauncherSettings.setSelectedProfileTitle(title);
        callback.success(ok());
    }

    /**
     * Runs on an io thread for the whole download. After the early ack, errors reach the page only
     * as an error event.
     */
    private void startLaunch(CefQueryCallback callback) {
        AuthRequestEvent activeSession = session;
        if (activeSession == null) {
            callback.failure(1, "Не авторизован");
            return;
        }
        callback.success(ok()); // ack immediately; real progress arrives via pushEvent
        try {
            ClientProfile profile;
            try {
                profile = GameLaunchService.findProfile();
            } catch (Exception first) {
                // When reconnecting is not possible, the original exception is rethrown unchanged.
                if (!tryReconnect()) throw first;
                profile = GameLaunchService.findProfile();
            }
            // Listener callbacks become page events: phase with text, progress with downloaded and
            // total, and closed when the game exits.
            Process started = GameLaunchService.downloadAndLaunch(profile, activeSession, new GameLaunchService.Listener() {
                @Override
                public void onPhase(String text) {
                    JsonObject o = new JsonObject();
                    o.addProperty("type", "phase");
                    o.addProperty("text", text);
                    pushEvent(o.toString());
                }

                @Override
                public void onDownloadProgress(long downloaded, long total) {
                    JsonObject o = new JsonObject();
                    o.addProperty("type", "progress");
                    o.addProperty("downloaded", downloaded);
                    o.addProperty("total", total);
                    pushEvent(o.toString());
                }

                @Override
                public void onGameExit() {
                    // Clearing the field lets reset, build deletion and logout proceed, unless
                    // GameLaunchService still reports a running game.
                    gameProcess = null;
                    JsonObject o = new JsonObject();
                    o.addProperty("type", "closed");
                    pushEvent(o.toString());
                }
            });
            // The game may have exited before downloadAndLaunch returned, so onGameExit already ran.
            gameProcess = started;
            // If onGameExit ran before the assignment above, the field would hold a dead process;
            // isAlive false clears it again. A null result also leaves it null.
            if (started != null && !started.isAlive()) gameProcess = null;
            JsonObject done = new JsonObject();
            done.addProperty("type", "done");
            pushEvent(done.toString());
            // Close takes priority when both close and minimize after launch are enabled.
            if (LauncherSettings.isCloseAfterLaunch()) {
                SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
            } else if (LauncherSettings.isMinimizeAfterLaunch()) {
                SwingUtilities.invokeLater(() -> frame.setState(Frame.ICONIFIED));
            }
        } catch (Exception e) {
            e.printStackTrace();
            JsonObject err = new JsonObject();
            err.addProperty("type", "error");
            // Uses a generic message when the exception has none.
            err.addProperty("message", e.getMessage() != null ? e.getMessage() : "Не удалось запустить игру");
            pushEvent(err.toString());
        }
    }

    /**
     * The shared {"ok":true} reply used by every action with no other data to return.
     */
    private static String ok() {
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        return o.toString();
    }
}
