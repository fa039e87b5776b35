// Stand-in for the pro.gravit launcher library: holder of the launcher's config.
package pro.gravit.launcher.base;

public final class Launcher {
    private static final LauncherConfig CONFIG = new LauncherConfig();

    private Launcher() {}

    public static LauncherConfig getConfig() { return CONFIG; }
}
