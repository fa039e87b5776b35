// Stand-in for the pro.gravit launcher library: a launcher module.
package pro.gravit.launcher.base.modules;

public abstract class LauncherModule {
    private boolean initialized;

    /** context: unused here, callers pass null. */
    public void init(Object context) {
        initialized = true;
    }

    public boolean isInitialized() { return initialized; }
}
