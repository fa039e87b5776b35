// Stand-in for the pro.gravit launcher library: a hashed folder tree, its diff and walk.
package pro.gravit.launcher.core.hasher;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.*;
import java.security.*;
import java.util.*;

public final class HashedDir extends HashedEntry {
    public Map<String, HashedEntry> map = new TreeMap<>();

    public HashedDir() {}

    /** Hashes the folder recursively: every file with its size, and SHA-256 when digest. */
    public HashedDir(Path dir, FileNameMatcher matcher, boolean allowSymlinks, boolean digest) throws IOException {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path p : stream) {
                if (!allowSymlinks && Files.isSymbolicLink(p)) continue;
                String name = p.getFileName().toString();
                if (Files.isDirectory(p)) map.put(name, new HashedDir(p, matcher, allowSymlinks, digest));
                else if (Files.isRegularFile(p)) map.put(name, new HashedFile(Files.size(p), digest ? sha256(p) : null));
            }
        }
    }

    @Override
    public Type getType() { return Type.DIR; }

    @Override
    public long size() {
        long total = 0;
        for (HashedEntry e : map.values()) total += e.size();
        return total;
    }

    public Map<String, HashedEntry> map() { return map; }

    /** this = server tree, other = local tree. */
    public Diff diff(HashedDir other, FileNameMatcher matcher) {
        HashedDir mismatch = new HashedDir();
        HashedDir extra = new HashedDir();
        diffInto(this, other, new ArrayList<>(), matcher, mismatch, extra);
        return new Diff(mismatch, extra);
    }

    private static void diffInto(HashedDir server, HashedDir local, List<String> path, FileNameMatcher matcher,
                                 HashedDir mismatch, HashedDir extra) {
        for (Map.Entry<String, HashedEntry> e : server.map.entrySet()) {
            HashedEntry mine = local.map.get(e.getKey());
            if (e.getValue() instanceof HashedDir sd && mine instanceof HashedDir ld) {
                HashedDir subMismatch = new HashedDir();
                HashedDir subExtra = new HashedDir();
                path.add(e.getKey());
                diffInto(sd, ld, path, matcher, subMismatch, subExtra);
                path.removeLast();
                if (!subMismatch.map.isEmpty()) mismatch.map.put(e.getKey(), subMismatch);
                if (!subExtra.map.isEmpty()) extra.map.put(e.getKey(), subExtra);
            } else if (!(e.getValue() instanceof HashedFile sf && mine instanceof HashedFile lf && sf.isSame(lf))) {
                mismatch.map.put(e.getKey(), e.getValue());
            }
        }
        for (Map.Entry<String, HashedEntry> e : local.map.entrySet()) {
            if (server.map.containsKey(e.getKey())) continue;
            path.add(e.getKey());
            HashedEntry removed = onlyLocal(e.getValue(), path, matcher);
            path.removeLast();
            if (removed != null) extra.map.put(e.getKey(), removed);
        }
    }

    /** Part of a local-only entry the matcher allows to delete; a dir kept whole gets flag=true. */
    private static HashedEntry onlyLocal(HashedEntry entry, List<String> path, FileNameMatcher matcher) {
        boolean allowed = matcher == null || matcher.shouldUpdate(path);
        if (!(entry instanceof HashedDir dir)) return allowed ? entry : null;
        HashedDir result = new HashedDir();
        boolean whole = allowed;
        for (Map.Entry<String, HashedEntry> e : dir.map.entrySet()) {
            path.add(e.getKey());
            HashedEntry sub = onlyLocal(e.getValue(), path, matcher);
            path.removeLast();
            if (sub == null || (sub instanceof HashedDir d && !d.flag)) whole = false;
            if (sub != null) result.map.put(e.getKey(), sub);
        }
        result.flag = whole;
        return whole || !result.map.isEmpty() ? result : null;
    }

    /** Pre-order walk (a dir before its content); path is relative, joined with separator. */
    public WalkAction walk(String separator, WalkCallback callback) {
        return walk("", separator, callback);
    }

    private WalkAction walk(String prefix, String separator, WalkCallback callback) {
        for (Map.Entry<String, HashedEntry> e : map.entrySet()) {
            String path = prefix.isEmpty() ? e.getKey() : prefix + separator + e.getKey();
            if (callback.walked(path, e.getKey(), e.getValue()) == WalkAction.STOP
                    || e.getValue() instanceof HashedDir sub && sub.walk(path, separator, callback) == WalkAction.STOP) {
                return WalkAction.STOP;
            }
        }
        return WalkAction.CONTINUE;
    }

    /** Removes and returns the entry at a '/'-separated path, or null. */
    public HashedEntry removeEntry(String path) {
        String[] parts = path.split("/");
        HashedEntry cur = this;
        for (int i = 0; i < parts.length - 1 && cur != null; i++) {
            cur = cur instanceof HashedDir d ? d.map.get(parts[i]) : null;
        }
        return cur instanceof HashedDir d ? d.map.remove(parts[parts.length - 1]) : null;
    }

    /** Puts an entry at a '/'-separated path, creating the folders on the way. */
    public void putEntry(String path, HashedEntry entry) {
        String[] parts = path.split("/");
        HashedDir cur = this;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(cur.map.computeIfAbsent(parts[i], k -> new HashedDir()) instanceof HashedDir d)) {
                throw new IllegalStateException("Путь занят файлом: " + path);
            }
            cur = d;
        }
        cur.map.put(parts[parts.length - 1], entry);
    }

    /**
     * The library's HashedFile digests with MD5; this stub uses SHA-256, so its digests differ
     * from ones the library makes.
     */
    private static String sha256(Path file) throws IOException {
        try (DigestInputStream in = new DigestInputStream(Files.newInputStream(file), MessageDigest.getInstance("SHA-256"))) {
            in.transferTo(OutputStream.nullOutputStream());
            return HexFormat.of().formatHex(in.getMessageDigest().digest());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** STOP ends the whole walk. */
    public enum WalkAction { CONTINUE, STOP }

    public interface WalkCallback {
        WalkAction walked(String path, String name, HashedEntry entry);
    }

    public static final class Diff {
        public final HashedDir mismatch;
        public final HashedDir extra;

        public Diff(HashedDir mismatch, HashedDir extra) {
            this.mismatch = mismatch;
            this.extra = extra;
        }

        public boolean isSame() { return mismatch.map.isEmpty() && extra.map.isEmpty(); }
    }
}
