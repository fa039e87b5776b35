// Stand-in for the pro.gravit launcher library: launcher build variants.
package pro.gravit.launcher.core.api.features;

public interface CoreFeatureAPI {
    enum UpdateVariant { JAR, EXE_WINDOWS_X86_64, LINUX_X86_64, MACOS_ARM64 }
}
