// Stand-in for the pro.gravit launcher library: runtime engine with its module list.
package pro.gravit.launcher.runtime;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pro.gravit.launcher.base.modules.LauncherModule;

public final class LauncherEngine {
    public static final ModulesManager modulesManager = new ModulesManager();

    private LauncherEngine() {}

    public static final class ModulesManager {
        private final List<LauncherModule> modules = new CopyOnWriteArrayList<>();

        /** Loads a module; one of the same class loaded before is replaced. */
        public synchronized LauncherModule loadModule(LauncherModule module) {
            modules.removeIf(m -> m.getClass() == module.getClass());
            modules.add(module);
            return module;
        }

        public boolean isLoaded(LauncherModule module) { return modules.contains(module); }
    }
}
