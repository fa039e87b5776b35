// Stand-in for the pro.gravit launcher library: extra game arguments of an optional.
package pro.gravit.launcher.base.profiles.optional.actions;

import java.util.List;

public final class OptionalActionClientArgs extends OptionalAction {
    public List<String> args;

    public OptionalActionClientArgs() {}

    public OptionalActionClientArgs(List<String> args) {
        this.args = args;
    }
}
