// Stand-in for the pro.gravit launcher library: the game (JDK only, no nested classes; goes into Launcher.jar).
package pro.gravit.launcher.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import pro.gravit.launcher.base.LauncherConfig;
import pro.gravit.launcher.core.serialize.HInput;

public final class ClientLauncherEntryPoint {
    private static final long CONNECT_WAIT_MS = 10_000;

    private ClientLauncherEntryPoint() {}

    public static void main(String[] args) throws Exception {
        LauncherConfig config;
        try (InputStream in = ClientLauncherEntryPoint.class.getResourceAsStream("/config.bin")) {
            if (in == null) {
                System.err.println("Не найден config.bin в classpath");
                System.exit(1);
                return;
            }
            config = new LauncherConfig(new HInput(in));
        }
        // The library's entry point goes on to start the game with these parameters; this stub
        // only prints them and then idles forever.
        String params = readParams(config.clientPort);
        System.out.println("Параметры запуска: " + params);
        System.out.flush();
        while (true) {
            Thread.sleep(60_000);
        }
    }

    /** Connects to the launcher (retrying up to 10 s) and reads everything it sends. */
    private static String readParams(int port) throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + CONNECT_WAIT_MS;
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
                socket.setSoTimeout((int) CONNECT_WAIT_MS);
                return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (ConnectException e) {
                if (System.currentTimeMillis() >= deadline) throw e;
                Thread.sleep(200);
            }
        }
    }
}
