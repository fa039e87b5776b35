// Stand-in for the pro.gravit launcher library: "password" of hardware info + device key.
package pro.gravit.launcher.base.request.auth.password;

import pro.gravit.launcher.base.request.secure.HardwareReportRequest;

public final class AuthHwidPassword extends AuthPassword {
    public final HardwareReportRequest.HardwareInfo hardwareInfo;
    public final byte[] deviceKey;

    public AuthHwidPassword(HardwareReportRequest.HardwareInfo hardwareInfo, byte[] deviceKey) {
        this.hardwareInfo = hardwareInfo;
        this.deviceKey = deviceKey;
    }
}
