// Stand-in for the pro.gravit launcher library: hardware info of this machine.
package pro.gravit.launcher.runtime.utils;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;

import pro.gravit.launcher.base.request.secure.HardwareReportRequest;

public final class HWIDProvider {
    /** full: also host and user name. */
    public HardwareReportRequest.HardwareInfo getHardwareInfo(boolean full) {
        // This stub fills in only values the JVM and system properties expose, while the library's
        // provider reads hardware details through OSHI.
        HardwareReportRequest.HardwareInfo info = new HardwareReportRequest.HardwareInfo();
        info.processors = Runtime.getRuntime().availableProcessors();
        if (ManagementFactory.getOperatingSystemMXBean() instanceof com.sun.management.OperatingSystemMXBean os) {
            info.totalMemory = os.getTotalMemorySize();
        }
        info.osName = System.getProperty("os.name");
        info.osArch = System.getProperty("os.arch");
        info.osVersion = System.getProperty("os.version");
        if (full) {
            info.userName = System.getProperty("user.name");
            try {
                info.hostName = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                info.hostName = System.getenv("COMPUTERNAME");
            }
        }
        return info;
    }
}
