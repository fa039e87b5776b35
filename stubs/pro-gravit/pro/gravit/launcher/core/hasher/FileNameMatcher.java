// Stand-in for the pro.gravit launcher library: which client paths the launcher may update/delete.
package pro.gravit.launcher.core.hasher;

import java.util.List;

public final class FileNameMatcher {
    private final String[] update;
    private final String[] exclusions;

    public FileNameMatcher(String[] update, String[] exclusions) {
        this.update = update == null ? new String[0] : update;
        this.exclusions = exclusions == null ? new String[0] : exclusions;
    }

    public FileNameMatcher(List<String> update, List<String> exclusions) {
        this(update == null ? null : update.toArray(new String[0]),
                exclusions == null ? null : exclusions.toArray(new String[0]));
    }

    /** path: элементы относительного пути. */
    public boolean shouldUpdate(List<String> path) {
        String joined = String.join("/", path);
        return anyPrefix(update, joined) && !anyPrefix(exclusions, joined);
    }

    private static boolean anyPrefix(String[] prefixes, String path) {
        for (String p : prefixes) {
            String prefix = p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
            if (prefix.isEmpty() || path.equals(prefix) || path.startsWith(prefix + "/")) return true;
        }
        return false;
    }
}
