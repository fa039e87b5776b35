// Stand-in for the pro.gravit launcher library: a hashed file (size, SHA-256, download path).
package pro.gravit.launcher.core.hasher;

public final class HashedFile extends HashedEntry {
    public long size;
    /** SHA-256 hex or null. */
    public String digest;
    /** Download path relative to the update url; null = the file's own path. */
    public String url;

    public HashedFile() {}

    public HashedFile(long size, String digest) {
        this.size = size;
        this.digest = digest;
    }

    @Override
    public Type getType() { return Type.FILE; }

    @Override
    public long size() { return size; }

    /** Same size, and same digest when both have one. */
    public boolean isSame(HashedFile other) {
        if (size != other.size) return false;
        return digest == null || other.digest == null || digest.equalsIgnoreCase(other.digest);
    }
}
