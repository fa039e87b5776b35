// Stand-in for the pro.gravit launcher library: files of an optional (server path -> client path).
package pro.gravit.launcher.base.profiles.optional.actions;

import java.util.Map;

import pro.gravit.launcher.core.hasher.HashedDir;
import pro.gravit.launcher.core.hasher.HashedEntry;
import pro.gravit.launcher.core.hasher.HashedFile;

public final class OptionalActionFile extends OptionalAction {
    /** Source path in the server's client dir -> target path in the client folder. */
    public Map<String, String> files;

    public OptionalActionFile() {}

    public OptionalActionFile(Map<String, String> files) {
        this.files = files;
    }

    /** Moves each source entry to its target path; its files still download from the source path. */
    public void injectToHashedDir(HashedDir hdir) {
        if (files == null) return;
        for (Map.Entry<String, String> e : files.entrySet()) {
            HashedEntry entry = hdir.removeEntry(e.getKey());
            if (entry == null) continue;
            setUrl(entry, e.getKey());
            hdir.putEntry(e.getValue(), entry);
        }
    }

    /** Drops the source entries, so a disabled optional is not downloaded. */
    public void disableInHashedDir(HashedDir hdir) {
        if (files == null) return;
        for (String src : files.keySet()) hdir.removeEntry(src);
    }

    private static void setUrl(HashedEntry entry, String url) {
        if (entry instanceof HashedFile f) {
            if (f.url == null) f.url = url;
        } else if (entry instanceof HashedDir d) {
            for (Map.Entry<String, HashedEntry> e : d.map.entrySet()) setUrl(e.getValue(), url + "/" + e.getKey());
        }
    }
}
