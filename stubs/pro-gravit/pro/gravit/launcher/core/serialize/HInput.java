// Stand-in for the pro.gravit launcher library: reads config.bin values (JDK only, goes into Launcher.jar).
package pro.gravit.launcher.core.serialize;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class HInput {
    private static final int MAX_STRING = 1 << 20;
    private final InputStream in;

    public HInput(InputStream in) {
        this.in = in;
    }

    /** 4 bytes, big-endian. */
    public int readInt() throws IOException {
        byte[] b = readBytes(4);
        return (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
    }

    /** int length + UTF-8 bytes. */
    public String readString() throws IOException {
        int length = readInt();
        if (length < 0 || length > MAX_STRING) throw new IOException("Некорректная длина строки: " + length);
        return new String(readBytes(length), StandardCharsets.UTF_8);
    }

    private byte[] readBytes(int n) throws IOException {
        byte[] b = in.readNBytes(n);
        if (b.length != n) throw new EOFException("Неожиданный конец данных");
        return b;
    }
}
