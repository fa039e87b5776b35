// Stand-in for the pro.gravit launcher library: an optional mod of a profile.
package pro.gravit.launcher.base.profiles.optional;

import java.util.List;

import pro.gravit.launcher.base.profiles.optional.actions.OptionalAction;

public final class OptionalFile {
    public String name;
    public String description;
    /** On by default. */
    public boolean mark;
    public List<OptionalAction> actions;

    @Override
    public String toString() { return name; }
}
