// Stand-in for the pro.gravit launcher library: LaunchServer address and project name.
package pro.gravit.launcher.runtime.debug;

public final class DebugProperties {
    public static String ADDRESS = System.getProperty("launcher.address", "ws://localhost:9274/api");
    public static String PROJECT_NAME = "Launcher";

    private DebugProperties() {}
}
