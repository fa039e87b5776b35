// Stand-in for the pro.gravit launcher library: description of a Java runtime.
package pro.gravit.utils.helper;

import java.nio.file.Path;

public final class JavaHelper {
    private JavaHelper() {}

    public static final class JavaVersion {
        public final Path jvmDir;
        public final int version;
        public final int build;
        public final JVMHelper.ARCH arch;
        public final boolean enabledJavaFX;

        public JavaVersion(Path jvmDir, int version, int build, JVMHelper.ARCH arch, boolean enabledJavaFX) {
            this.jvmDir = jvmDir;
            this.version = version;
            this.build = build;
            this.arch = arch;
            this.enabledJavaFX = enabledJavaFX;
        }
    }
}
