// Stand-in for the pro.gravit launcher library: holder of the hardware info type.
package pro.gravit.launcher.base.request.secure;

public final class HardwareReportRequest {
    private HardwareReportRequest() {}

    /** Filled by HWIDProvider from the real machine. */
    public static final class HardwareInfo {
        public int processors;
        public long totalMemory;
        public String osName;
        public String osArch;
        public String osVersion;
        public String hostName;
        public String userName;
    }
}
