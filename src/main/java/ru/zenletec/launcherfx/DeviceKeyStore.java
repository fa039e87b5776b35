/*
 * Keeps a 32-byte SecureRandom key in a file under the app data directory. getOrCreate returns the
 * stored bytes as read, or writes and returns a new key. reset deletes the file so the next
 * getOrCreate makes a fresh one.
 */
package ru.zenletec.launcherfx;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;

/** Локальный ключ устройства. */
final class DeviceKeyStore {

    private static final Path FILE = AppDataDir.get().resolve("launcher-cef").resolve("devicekey");

    private DeviceKeyStore() {}

    /** Удаляет ключ устройства. */
    static void reset() {
        try { Files.deleteIfExists(FILE); } catch (IOException ignored) {}
    }

    static byte[] getOrCreate() throws IOException {
        if (Files.exists(FILE)) return Files.readAllBytes(FILE);
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        Files.createDirectories(FILE.getParent());
        Files.write(FILE, key);
        return key;
    }
}
