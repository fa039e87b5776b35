// Stand-in for the pro.gravit launcher library: a file or folder of a hashed tree.
package pro.gravit.launcher.core.hasher;

public abstract class HashedEntry {
    /** In a diff's extra tree: the whole folder is to be deleted. */
    public transient boolean flag;

    public abstract Type getType();

    public abstract long size();

    public enum Type { DIR, FILE }
}
