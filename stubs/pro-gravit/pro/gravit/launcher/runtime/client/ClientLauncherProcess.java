// Stand-in for the pro.gravit launcher library: starts the game JVM and hands it the launch parameters.
package pro.gravit.launcher.runtime.client;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import pro.gravit.launcher.base.profiles.ClientProfile;
import pro.gravit.launcher.base.profiles.PlayerProfile;
import pro.gravit.launcher.base.profiles.optional.OptionalFile;
import pro.gravit.launcher.base.profiles.optional.OptionalView;
import pro.gravit.launcher.base.profiles.optional.actions.OptionalAction;
import pro.gravit.launcher.base.request.Request;
import pro.gravit.launcher.core.hasher.HashedDir;
import pro.gravit.utils.helper.JVMHelper;
import pro.gravit.utils.helper.JavaHelper;

public final class ClientLauncherProcess {
    public static final String MAIN_CLASS = "pro.gravit.launcher.client.ClientLauncherEntryPoint";
    private static final int ACCEPT_TIMEOUT_MS = 10_000;

    public final Params params = new Params();
    public final List<String> systemClassPath = new ArrayList<>();
    private final Path clientDir;
    private final JavaHelper.JavaVersion javaVersion;
    private Process process;

    /**
     * resourcePackDir and the three HashedDir arguments are ignored in this stub, while the
     * library's class keeps the hashed directories in its launch parameters.
     */
    public ClientLauncherProcess(Path clientDir, Path assetDir, JavaHelper.JavaVersion javaVersion, Path resourcePackDir,
                                 ClientProfile profile, PlayerProfile playerProfile, OptionalView view,
                                 String accessToken, HashedDir clientHDir, HashedDir assetHDir, HashedDir jvmHDir) {
        this.clientDir = clientDir;
        this.javaVersion = javaVersion;
        params.clientDir = clientDir.toAbsolutePath().toString();
        params.assetDir = assetDir.toAbsolutePath().toString();
        params.profileTitle = profile.getTitle();
        params.playerName = playerProfile.username;
        params.uuid = String.valueOf(playerProfile.uuid);
        params.accessToken = accessToken;
        if (view != null) {
            params.actions.addAll(view.getEnabledActions());
            for (OptionalFile f : view.enabled) params.optionalNames.add(f.name);
        }
    }

    /** Waits (at most 10 s) for the game to connect, sends it the params as JSON and closes. */
    public void runWriteParams(InetSocketAddress address) throws IOException {
        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            server.bind(address);
            server.setSoTimeout(ACCEPT_TIMEOUT_MS);
            try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                out.write(Request.GSON.toJson(params).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** pipeOutput=false: the game's output goes to this process's console. */
    public void start(boolean pipeOutput) throws IOException {
        // The command holds only the java binary, the heap limit, the class path and the main
        // class; the library's process also adds the profile's JVM arguments.
        List<String> cmd = new ArrayList<>();
        cmd.add(javaExecutable().toString());
        if (params.ram > 0) cmd.add("-Xmx" + params.ram + "M");
        cmd.add("-cp");
        cmd.add(String.join(File.pathSeparator, systemClassPath));
        cmd.add(MAIN_CLASS);
        ProcessBuilder builder = new ProcessBuilder(cmd);
        if (Files.isDirectory(clientDir)) builder.directory(clientDir.toFile());
        if (pipeOutput) builder.redirectErrorStream(true);
        else builder.inheritIO();
        process = builder.start();
    }

    public Process getProcess() { return process; }

    private Path javaExecutable() {
        String exe = JVMHelper.OS_TYPE == JVMHelper.OS.WINDOWS ? "java.exe" : "java";
        if (javaVersion != null && javaVersion.jvmDir != null) {
            Path own = javaVersion.jvmDir.resolve("bin").resolve(exe);
            if (Files.isRegularFile(own) && Files.isExecutable(own)) return own;
        }
        return Path.of(System.getProperty("java.home"), "bin", exe);
    }

    /** Launch parameters the game receives. */
    public static final class Params {
        public String authId;
        public int ram;
        public String playerName;
        public String uuid;
        public String accessToken;
        public String profileTitle;
        public String clientDir;
        public String assetDir;
        public final List<String> optionalNames = new ArrayList<>();
        public final List<OptionalAction> actions = new ArrayList<>();
    }
}
