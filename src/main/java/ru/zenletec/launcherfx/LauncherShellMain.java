/*
 * Starts the launcher window: it claims a loopback port so only one copy runs, finds the UI files,
 * serves them from a local asset server and opens a JCEF browser on that server inside an
 * undecorated Swing frame. main registers a Bridge on a CEF message router so page scripts can
 * call into Java. It picks a UI scale (detected on the first run, then read from LauncherSettings)
 * and sizes the frame as the base dimensions times that scale. A shutdown hook stops the server,
 * disposes CEF and starts the pending update executable if pendingUpdateExePath is set by then.
 */
package ru.zenletec.launcherfx;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.GDI32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

import java.awt.BorderLayout;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import me.friwi.jcefmaven.CefAppBuilder;
import me.friwi.jcefmaven.MavenCefAppHandlerAdapter;

import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefMessageRouter;

import pro.gravit.utils.helper.IOHelper;

public class LauncherShellMain {

    // Маршруты статики UI и каталог бандла JCEF (null — бандл ставится в каталог
    // данных приложения).
    private record Layout(Map<String, Path> routes, Path cefBundleDir) {}

    /**
     * Lookup order: an explicit zenletec.appDir, then a development checkout three levels up, then a
     * packaged image two levels above this code's location. The first match wins.
     */
    private static Layout findLayout() {
        // Установленный лаунчер: каталог приложения задан системным свойством.
        String appDirProp = System.getProperty("zenletec.appDir");
        // When the property is set it is authoritative: a missing launcher-app.html fails at once
        // instead of falling through to the development or packaged lookups.
        if (appDirProp != null) {
            Path appDir = Path.of(appDirProp);
            Path appCode = appDir.resolve("launcher-app-code");
            if (!Files.isRegularFile(appCode.resolve("launcher-app.html"))) {
                throw new IllegalStateException("zenletec.appDir задан (" + appDir + "), но нет launcher-app-code/launcher-app.html");
            }
            // In this layout the JCEF bundle sits under launcher-runtime, apart from the UI files,
            // and main skips installing it.
            Path cefBundle = appDir.resolve("launcher-runtime").resolve("jcef-bundle");
            return new Layout(packagedRoutes(appCode), cefBundle);
        }

        // Разработка: корень репозитория на три уровня выше рабочего каталога.
        Path devRoot = Path.of("..", "..", "..").toAbsolutePath().normalize();
        if (Files.isRegularFile(devRoot.resolve("docs/launcher-app.html"))) {
            // A null bundle dir tells main to let JCEF install into the app data directory.
            return new Layout(devRoutes(devRoot), null);
        }

        // Упакованный вариант: HTML на два уровня выше исполняемого кода.
        Path selfCodeSource = IOHelper.getCodeSource(LauncherShellMain.class);
        // Two getParent calls from the code source (jar or classes folder) reach the folder
        // expected to hold launcher-app.html with js/, img/ and fonts/ beside it.
        Path docs = selfCodeSource.getParent().getParent();
        if (Files.isRegularFile(docs.resolve("launcher-app.html"))) {
            return new Layout(packagedRoutes(docs), docs.resolve("jcef-bundle"));
        }

        // Reached only when none of the three layouts matched; main has no fallback, so startup
        // stops here.
        throw new IllegalStateException("Не найдены файлы UI лаунчера ни в " + devRoot + ", ни в " + docs);
    }

    /**
     * Each name yields one /img/default-skin-<name>.png route in both route tables, so a new name
     * needs its PNG in both the dev assets folder and the packaged img folder.
     */
    private static final String[] DEFAULT_SKIN_NAMES = {
            "steve", "alex", "ari", "efe", "kai", "makena", "noor", "sunny", "zuri"};
    /**
     * Loopback port used as the single-instance lock; a later launch connects to it to wake the
     * running one.
     */
    private static final int SINGLE_INSTANCE_PORT = 47123;

    /**
     * Layout разработки: {@code repoRoot} — корень репозитория.
     */
    private static Map<String, Path> devRoutes(Path repoRoot) {
        Path app = repoRoot.resolve("docs/launcher-app");
        Path pub = repoRoot.resolve("webpanel/frontend-v2/public");

        // Map.ofEntries is immutable, so it is copied into a HashMap to allow the skin routes
        // below; keys are the URL paths the page requests, values the files served for them.
        Map<String, Path> routes = new HashMap<>(Map.ofEntries(
                Map.entry("/", repoRoot.resolve("docs/launcher-app.html")),
                Map.entry("/js/bridge.js", app.resolve("bridge.js")),
                Map.entry("/js/skinCache.js", app.resolve("skinCache.js")),
                Map.entry("/js/auth.js", app.resolve("auth.js")),
                Map.entry("/js/play.js", app.resolve("play.js")),
                Map.entry("/js/profile.js", app.resolve("profile.js")),
                Map.entry("/js/skinPicker.js", app.resolve("skinPicker.js")),
                Map.entry("/js/settings.js", app.resolve("settings.js")),
                Map.entry("/img/window-bg.jpg", app.resolve("assets/window-bg.jpg")),
                Map.entry("/img/favicon.png", pub.resolve("favicon.png")),
                Map.entry("/fonts/ibmplexsans-cyrillic.woff2", pub.resolve("fonts/ibmplexsans-cyrillic.woff2")),
                Map.entry("/fonts/ibmplexsans-latin.woff2", pub.resolve("fonts/ibmplexsans-latin.woff2"))));
        // Nine names here, so the finished table has 21 entries.
        for (String name : DEFAULT_SKIN_NAMES)
            routes.put("/img/default-skin-" + name + ".png",
                    app.resolve("assets/default-skin-" + name + ".png"));
        return routes;
    }

    /**
     * Same URL paths as devRoutes, but every file sits under one root in js/, img/ and fonts/
     * folders; both tables must gain an entry when the page requests a new file.
     */
    private static Map<String, Path> packagedRoutes(Path imageRoot) {
        Map<String, Path> routes = new HashMap<>(Map.ofEntries(
                Map.entry("/", imageRoot.resolve("launcher-app.html")),
                Map.entry("/js/bridge.js", imageRoot.resolve("js/bridge.js")),
                Map.entry("/js/skinCache.js", imageRoot.resolve("js/skinCache.js")),
                Map.entry("/js/auth.js", imageRoot.resolve("js/auth.js")),
                Map.entry("/js/play.js", imageRoot.resolve("js/play.js")),
                Map.entry("/js/profile.js", imageRoot.resolve("js/profile.js")),
                Map.entry("/js/skinPicker.js", imageRoot.resolve("js/skinPicker.js")),
                Map.entry("/js/settings.js", imageRoot.resolve("js/settings.js")),
                Map.entry("/img/window-bg.jpg", imageRoot.resolve("img/window-bg.jpg")),
                Map.entry("/img/favicon.png", imageRoot.resolve("img/favicon.png")),
                Map.entry("/fonts/ibmplexsans-cyrillic.woff2", imageRoot.resolve("fonts/ibmplexsans-cyrillic.woff2")),
                Map.entry("/fonts/ibmplexsans-latin.woff2", imageRoot.resolve("fonts/ibmplexsans-latin.woff2"))));
        for (String name : DEFAULT_SKIN_NAMES)
            routes.put("/img/default-skin-" + name + ".png",
                    imageRoot.resolve("img/default-skin-" + name + ".png"));
        return routes;
    }

    /**
     * Volatile because the shutdown hook reads it on its own thread, not the thread that stores
     * it; null means no update is pending.
     */
    static volatile String pendingUpdateExePath = null;
    /**
     * Passed to the update executable as --wait-pid; zero or below leaves the flag off.
     */
    static volatile long pendingUpdateWaitPid   = -1L;

    /**
     * Базовый размер окна при масштабе 1.0.
     */
    static final int BASE_WIDTH  = 1242;
    /**
     * Window size is these bases times the scale, rounded: at 0.75 that is 932 x 587 (931.5 and
     * 586.5 round up).
     */
    static final int BASE_HEIGHT = 782;

    /**
     * Задаёт AppUserModelID процесса через shell32 до создания окон. Ошибки
     * (например, не на Windows) игнорируются.
     */
    private static void setAppUserModelId() {
        try {
            Linker linker = Linker.nativeLinker();
            // Bound to the global arena so shell32 stays loaded; on other platforms the lookup
            // throws and the catch below swallows it.
            SymbolLookup shell32 = SymbolLookup.libraryLookup("shell32.dll", Arena.global());

            // Native signature is an int result and one pointer argument (a wide string); the
            // returned status is not checked.
            MethodHandle setId = linker.downcallHandle(
                shell32.find("SetCurrentProcessExplicitAppUserModelID").orElseThrow(),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS)
            );

            String aumid = "Zenletec.Launcher";
            try (Arena arena = Arena.ofConfined()) {
                // Windows wide strings are UTF-16, so each Java char is copied as one 2-byte unit
                // plus a terminating NUL: the 17-character id needs 18 units.
                MemorySegment wide = arena.allocate(ValueLayout.JAVA_CHAR, aumid.length() + 1);
                for (int i = 0; i < aumid.length(); i++)
                    wide.setAtIndex(ValueLayout.JAVA_CHAR, i, aumid.charAt(i));
                wide.setAtIndex(ValueLayout.JAVA_CHAR, aumid.length(), '\0');
                // The confined arena frees the string when the block exits, after the call has
                // returned.
                setId.invoke(wide);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Лочит {@link #SINGLE_INSTANCE_PORT} биндом на localhost.
     * Если порт занят — значит уже запущен другой экземпляр: пингуем его, он
     * поднимает своё окно (см. {@code startSingleInstanceListener}), и
     * возвращаем null. Если свободен — возвращаем забинженный сокет.
     */
    private static java.net.ServerSocket acquireSingleInstanceLockOrNotifyRunning() {
        try {
            java.net.ServerSocket lock = new java.net.ServerSocket();
            // Binding to the loopback address keeps the lock local; any IOException is taken to
            // mean another instance holds the port.
            lock.bind(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), SINGLE_INSTANCE_PORT));
            return lock;
        } catch (java.io.IOException e) {
            // Any connection wakes the running instance; the listener never reads the newline, and
            // a failed ping still ends with null.
            try (java.net.Socket ping = new java.net.Socket(java.net.InetAddress.getLoopbackAddress(), SINGLE_INSTANCE_PORT)) {
                ping.getOutputStream().write('\n');
            } catch (java.io.IOException ignored) {}
            // Null makes main return at once, before any CEF or window setup.
            return null;
        }
    }

    /**
     * Фоновый поток: ждёт пинга от повторных запусков и поднимает {@code frame}
     * (снимает свёрнутость, выводит наверх и запрашивает фокус). Работает, пока
     * сокет открыт; завершается при ошибке accept.
     */
    private static void startSingleInstanceListener(java.net.ServerSocket lock, JFrame frame) {
        Thread t = new Thread(() -> {
            while (!lock.isClosed()) {
                // Each accepted connection is closed right away by try-with-resources; only the
                // act of connecting matters.
                try (java.net.Socket ignored = lock.accept()) {
                    SwingUtilities.invokeLater(() -> {
                        // Runs on the event thread; setting always-on-top and clearing it again
                        // pushes the frame above other windows as well as restoring it from
                        // minimized.
                        frame.setExtendedState(JFrame.NORMAL);
                        frame.setAlwaysOnTop(true);
                        frame.toFront();
                        frame.requestFocus();
                        frame.setAlwaysOnTop(false);
                    });
                } catch (java.io.IOException ignored) {
                    // accept throws once the socket is closed, which ends the loop.
                    break;
                }
            }
        }, "SingleInstanceListener");
        // Daemon, so this thread never keeps the JVM alive after the window closes.
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        // Single-instance: при уже запущенном экземпляре будим его и выходим.
        java.net.ServerSocket singleInstanceLock = acquireSingleInstanceLockOrNotifyRunning();
        // Taking the lock first means a second launch does no other work.
        if (singleInstanceLock == null) return;

        // Must come before the first window is created, hence before the JFrame below.
        setAppUserModelId();

        Layout layout = findLayout();
        // The server gets the route table; its baseUrl later becomes the browser's start address.
        LocalAssetServer assetServer = LocalAssetServer.start(layout.routes());

        CefAppBuilder builder = new CefAppBuilder();
        File zenletecDataDir = AppDataDir.get().toFile();
        if (layout.cefBundleDir() != null) {
            // Готовый бандл рядом с приложением — установку пропускаем.
            builder.setInstallDir(layout.cefBundleDir().toFile());
            // With installation skipped, the bundle dir must already hold a complete JCEF build.
            builder.setSkipInstallation(true);
        } else {
            // Разработка: бандл ставится в каталог данных приложения.
            builder.setInstallDir(new File(zenletecDataDir, "jcef-bundle"));
        }

        // Кэш и лог JCEF — в отдельной папке каталога данных.
        File cefCacheDir  = new File(zenletecDataDir, "launcher-cef");
        // The mkdirs result is ignored; an existing folder is fine.
        cefCacheDir.mkdirs();
        builder.getCefSettings().root_cache_path = cefCacheDir.getAbsolutePath();
        builder.getCefSettings().log_file        = new File(cefCacheDir, "cef-debug.log").getAbsolutePath();
        // Windowed rendering: the browser draws into a native component that is added to the frame
        // below.
        builder.getCefSettings().windowless_rendering_enabled = false;
        builder.setAppHandler(new MavenCefAppHandlerAdapter() {});

        CefApp cefApp = builder.build();
        CefClient client = cefApp.createClient();
        JFrame frame = new JFrame("Zenletec Launcher");
        // Started before the frame is shown; an early ping still just posts its raise call to the
        // event thread.
        startSingleInstanceListener(singleInstanceLock, frame);

        // Временное поле ввода; убирается через 400 мс после показа окна.
        JTextField warmup = new JTextField();
        // The field holds the NORTH slot until the thread below removes it; the browser takes
        // CENTER.
        frame.getContentPane().add(warmup, BorderLayout.NORTH);

        // Окно без системной рамки.
        frame.setUndecorated(true);
        // The user cannot resize; size comes from the UI scale instead.
        frame.setResizable(false);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // The Bridge gets the frame so page calls can act on the window; true makes it the first
        // handler the router consults.
        Bridge bridge = new Bridge(frame);
        CefMessageRouter router = CefMessageRouter.create();
        router.addHandler(bridge, true);
        client.addMessageRouter(router);

        // Первый запуск (масштаб ещё не сохранён): авто-подбор под монитор и
        // сохранение; дальше — сохранённое значение.
        boolean firstUiScaleRun = !LauncherSettings.hasUiScale();
        // On the first run the detected value is stored, so later launches take the saved branch.
        double startupScale = firstUiScaleRun ? detectAutoUiScale() : LauncherSettings.getUiScale();
        if (firstUiScaleRun) LauncherSettings.setUiScale(startupScale);

        // The scale reaches the page as a query parameter, e.g. base/?uiScale=0.75.
        String startUrl = assetServer.baseUrl() + "/?uiScale=" + startupScale;
        System.out.println("Zenletec Launcher: loading " + startUrl);
        CefBrowser browser = client.createBrowser(startUrl, false, false);
        frame.getContentPane().add(browser.getUIComponent(), BorderLayout.CENTER);

        // Same size formula as applyUiScale.
        frame.setSize((int) Math.round(BASE_WIDTH * startupScale), (int) Math.round(BASE_HEIGHT * startupScale));
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        // Called after setVisible because the Win32 handle used for the region exists only once
        // the frame has a native peer.
        applyRoundedCorners(frame);

        try (InputStream iconStream = LauncherShellMain.class.getResourceAsStream("/favicon.png")) {
            // A missing or unreadable icon keeps the default one; errors are ignored.
            if (iconStream != null) frame.setIconImage(ImageIO.read(iconStream));
        } catch (Exception ignored) {}

        // Убираем warmup-поле через 400 мс.
        new Thread(() -> {
            // Sleeping on its own thread keeps the event thread free; the removal is posted back
            // to it.
            try { Thread.sleep(400); } catch (InterruptedException ignored) {}
            SwingUtilities.invokeLater(() -> {
                frame.getContentPane().remove(warmup);
                // revalidate lays the content out again so the browser fills the space the field
                // used.
                frame.getContentPane().revalidate();
                frame.getContentPane().repaint();
            });
        }, "UndecoratedWarmup").start();

        // Runs on JVM exit, including the exit EXIT_ON_CLOSE triggers when the frame closes.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            assetServer.stop();
            // Server and CEF are shut down before the updater is launched.
            cefApp.dispose();
            // Запуск отложенного обновления после выхода.
            if (pendingUpdateExePath != null) {
                try {
                    java.util.List<String> cmd = new java.util.ArrayList<>();
                    cmd.add(pendingUpdateExePath);
                    // Example: path X with pid 1234 runs X --wait-pid=1234; with the default -1
                    // only X runs.
                    if (pendingUpdateWaitPid > 0) cmd.add("--wait-pid=" + pendingUpdateWaitPid);
                    // The child is started but not waited for; a failure is only printed.
                    new ProcessBuilder(cmd).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    /**
     * Авто-подбор UI-scale: вписывание базового окна в рабочую область экрана
     * с полем 0.95, не больше 1.0, с шагом 0.25 и не меньше 0.5.
     */
    static double detectAutoUiScale() {
        try {
            GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
            GraphicsConfiguration gc = device.getDefaultConfiguration();
            Rectangle bounds = gc.getBounds();
            Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
            double uw = bounds.width - insets.left - insets.right;     // полезная область без таскбара
            double uh = bounds.height - insets.top - insets.bottom;
            // Example: a 1366x768 screen with a 40px bottom taskbar leaves 1366x728; min(1.0998,
            // 0.9309) is 0.9309, times 0.95 gives about 0.884.
            double fit = Math.min(uw / BASE_WIDTH, uh / BASE_HEIGHT) * 0.95;
            double scale = Math.min(1.0, fit);
            scale = Math.max(LauncherSettings.MIN_UI_SCALE, Math.min(LauncherSettings.MAX_UI_SCALE, scale));
            // Floors to a quarter step: 0.884 / 0.25 = 3.54, floor 3, so 0.75; on 1920x1080 the
            // fit of about 1.26 was already capped to 1.0 above.
            double stepped = Math.floor(scale / 0.25) * 0.25;
            // The result always lands on 0.5, 0.75 or 1.0, whatever the LauncherSettings limits
            // are.
            return Math.max(0.5, Math.min(1.0, stepped));
        } catch (Throwable t) {
            // Any failure, such as a headless environment, falls back to full size.
            return 1.0;
        }
    }

    /** Меняет размер окна под масштаб, центрирует его и обновляет скругление. */
    static void applyUiScale(JFrame frame, double scale) {
        frame.setSize((int) Math.round(BASE_WIDTH * scale), (int) Math.round(BASE_HEIGHT * scale));
        frame.setLocationRelativeTo(null);
        // The region must be rebuilt because it was cut to the previous window size.
        applyRoundedCorners(frame);
    }

    /** Скругляет углы окна регионом Win32 (только на Windows). */
    private static void applyRoundedCorners(JFrame frame) {
        if (!Platform.isWindows()) return;
        try {
            Pointer hwndPtr = Native.getComponentPointer(frame);
            WinDef.HWND hwnd = new WinDef.HWND(hwndPtr);
            WinDef.RECT rect = new WinDef.RECT();
            User32.INSTANCE.GetWindowRect(hwnd, rect);
            int width = rect.right - rect.left;
            int height = rect.bottom - rect.top;
            int radius = 10;
            // Corners use 20x20 ellipses, giving a 10px radius; width and height get one extra
            // pixel since the region excludes its right and bottom edges.
            WinDef.HRGN region = GDI32.INSTANCE.CreateRoundRectRgn(0, 0, width + 1, height + 1, radius * 2, radius * 2);
            // The window takes ownership of the region on success, and true repaints at once.
            User32.INSTANCE.SetWindowRgn(hwnd, region, true);
        } catch (Throwable t) {
            // Failure only logs; the window stays rectangular.
            System.out.println("Zenletec Launcher: SetWindowRgn недоступен, окно останется прямоугольным: " + t);
        }
    }
}
