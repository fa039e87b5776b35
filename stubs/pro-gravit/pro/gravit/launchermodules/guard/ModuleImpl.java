// Stand-in for the pro.gravit launcher library: the guard module (must be loaded before init).
package pro.gravit.launchermodules.guard;

import pro.gravit.launcher.base.modules.LauncherModule;
import pro.gravit.launcher.runtime.LauncherEngine;

public final class ModuleImpl extends LauncherModule {
    @Override
    public void init(Object context) {
        if (!LauncherEngine.modulesManager.isLoaded(this)) {
            throw new IllegalStateException("Модуль защиты не загружен");
        }
        super.init(context);
    }
}
