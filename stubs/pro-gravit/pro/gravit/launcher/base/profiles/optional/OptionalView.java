// Stand-in for the pro.gravit launcher library: which optional mods of a profile are on.
package pro.gravit.launcher.base.profiles.optional;

import java.util.*;

import pro.gravit.launcher.base.profiles.ClientProfile;
import pro.gravit.launcher.base.profiles.optional.actions.OptionalAction;

public final class OptionalView {
    public final Set<OptionalFile> all = new LinkedHashSet<>();
    public final Set<OptionalFile> enabled = new LinkedHashSet<>();

    public OptionalView(ClientProfile profile) {
        for (OptionalFile f : profile.getOptional()) {
            all.add(f);
            if (f.mark) enabled.add(f);
        }
    }

    public boolean isEnabled(OptionalFile file) { return enabled.contains(file); }

    /** selectDependencies: profiles here have no dependencies, so only the file itself is enabled. */
    public void enable(OptionalFile file, boolean selectDependencies, OptionalToggleCallback callback) {
        // The library's view also enables the file's dependencies when selectDependencies is true;
        // this stub ignores that argument.
        if (!all.contains(file)) throw new IllegalArgumentException("Опциональный мод не из этого профиля: " + file.name);
        if (enabled.add(file) && callback != null) callback.onToggle(file, true);
    }

    public void disable(OptionalFile file, OptionalToggleCallback callback) {
        if (enabled.remove(file) && callback != null) callback.onToggle(file, false);
    }

    public List<OptionalAction> getEnabledActions() { return actions(true); }

    public List<OptionalAction> getDisabledActions() { return actions(false); }

    private List<OptionalAction> actions(boolean ofEnabled) {
        List<OptionalAction> result = new ArrayList<>();
        for (OptionalFile f : all) {
            if (enabled.contains(f) == ofEnabled && f.actions != null) result.addAll(f.actions);
        }
        return result;
    }

    public interface OptionalToggleCallback {
        void onToggle(OptionalFile file, boolean enabled);
    }
}
