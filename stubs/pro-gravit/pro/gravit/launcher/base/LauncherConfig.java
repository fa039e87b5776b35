// Stand-in for the pro.gravit launcher library: launcher config from config.bin (JDK only, goes into Launcher.jar).
package pro.gravit.launcher.base;

import java.io.IOException;

import pro.gravit.launcher.core.serialize.HInput;

public final class LauncherConfig {
    public int clientPort;
    public String secretKeyClient;

    public LauncherConfig() {}

    public LauncherConfig(HInput in) throws IOException {
        clientPort = in.readInt();
        secretKeyClient = in.readString();
    }
}
