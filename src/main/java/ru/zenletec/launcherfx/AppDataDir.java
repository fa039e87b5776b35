package ru.zenletec.launcherfx;

import java.nio.file.Path;

/** Каталог данных лаунчера: %APPDATA%\Zenletec на Windows, иначе ~/.zenletec. */
final class AppDataDir {

    private AppDataDir() {}

    static Path get() {
        String appData = System.getenv("APPDATA");
        if (appData != null && !appData.isBlank()) return Path.of(appData, "Zenletec");
        return Path.of(System.getProperty("user.home"), ".zenletec");
    }
}
