// Stand-in for the pro.gravit launcher library: OS and CPU architecture of this JVM.
package pro.gravit.utils.helper;

import java.util.Locale;

public final class JVMHelper {
    public static final OS OS_TYPE = OS.byName(System.getProperty("os.name", ""));

    private JVMHelper() {}

    public enum OS {
        WINDOWS("windows"), LINUX("linux"), MACOS("macos"), OTHER("other");

        public final String name;

        OS(String name) { this.name = name; }

        /**
         * An unrecognised os.name gives OTHER in this stub, while the library's lookup throws
         * instead.
         */
        static OS byName(String osName) {
            String n = osName.toLowerCase(Locale.ROOT);
            if (n.startsWith("windows")) return WINDOWS;
            if (n.contains("linux")) return LINUX;
            if (n.contains("mac") || n.contains("darwin")) return MACOS;
            return OTHER;
        }
    }

    public enum ARCH {
        X86("x86"), X86_64("x86-64"), ARM64("arm64"), ARM32("arm32"), OTHER("other");

        public final String name;

        ARCH(String name) { this.name = name; }
    }
}
