package ru.zenletec.launcherfx;

import java.util.HashSet;
import java.util.Set;

import pro.gravit.launcher.base.profiles.ClientProfile;
import pro.gravit.launcher.base.profiles.optional.OptionalFile;
import pro.gravit.launcher.base.profiles.optional.OptionalView;

/**
 * Keeps the enabled optional mods of each profile in LauncherSettings, keyed by the profile
 * directory.
 */
final class OptionalStore {

    private OptionalStore() {}

    /**
     * Создаёт OptionalView профиля и накладывает на него сохранённые флаги.
     * Если для профиля ещё ничего не сохранено, сохраняет текущее состояние view.
     */
    static OptionalView load(ClientProfile profile) {
        OptionalView view = new OptionalView(profile);
        Set<String> saved = LauncherSettings.getOptionalNames(profile.getDir());

        // Первое открытие: записываем состояние view по умолчанию.
        if (saved == null) {
            persist(profile.getDir(), view);
            return view;
        }

        // Включаем сохранённые опционалы и выключаем остальные.
        for (OptionalFile f : view.all) {
            // Only flags that differ are changed, so files already in the wanted state are not
            // touched.
            boolean want = saved.contains(f.name);
            if (want && !view.isEnabled(f)) view.enable(f, true, null);
            else if (!want && view.isEnabled(f)) view.disable(f, null);
        }
        return view;
    }

    /** Переключает опционал и сразу сохраняет включённые имена для профиля. */
    static void toggle(ClientProfile profile, OptionalView view, OptionalFile f) {
        if (view.isEnabled(f)) view.disable(f, null);
        else view.enable(f, true, null);
        // Saves view.enabled after the toggle, so anything the view changed along with this file
        // is stored too.
        persist(profile.getDir(), view);
    }

    private static void persist(String profileDir, OptionalView view) {
        Set<String> names = new HashSet<>();
        for (OptionalFile f : view.enabled) names.add(f.name);
        LauncherSettings.setOptionalNames(profileDir, names);
    }
}
