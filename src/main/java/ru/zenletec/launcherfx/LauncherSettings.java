/*
 * Stores launcher preferences as string pairs in one properties file in the app data directory.
 * Every getter re-reads the whole file. Every setter loads the file, changes one key and rewrites
 * it, so nothing is cached and two setters running at once can lose each other's change. Read and
 * write errors are swallowed, so getters fall back to their defaults and setters silently do
 * nothing.
 */
package ru.zenletec.launcherfx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Persists launcher preferences in the user's AppData directory.
 */
final class LauncherSettings {

    private static final Path FILE = AppDataDir.get().resolve("settings.properties");
    private static final int DEFAULT_RAM_MB = 4096;
    private static final double DEFAULT_UI_SCALE = 1.0;
    /**
     * Callers use these bounds. setUiScale itself stores any value as given.
     */
    static final double MIN_UI_SCALE = 0.7;
    static final double MAX_UI_SCALE = 2.0;

    private LauncherSettings() {}

    /**
     * A missing or unreadable file yields an empty Properties, so every getter falls back to its
     * own default.
     */
    private static Properties load() {
        Properties props = new Properties();
        if (Files.exists(FILE)) {
            try (InputStream in = Files.newInputStream(FILE)) {
                props.load(in);
            } catch (IOException ignored) {
                // Falling back to defaults on a broken settings file is acceptable.
            }
        }
        return props;
    }

    private static void save(Properties props) {
        try {
            // The directory is created first so that the first save on a new machine works.
            // newOutputStream truncates any existing file.
            Files.createDirectories(FILE.getParent());
            try (OutputStream out = Files.newOutputStream(FILE)) {
                props.store(out, "Zenletec Launcher settings");
            }
        } catch (IOException ignored) {
            // Persisting settings is best-effort; losing them only falls back to defaults.
        }
    }

    static int getRamMb() {
        try {
            // A stored value that is not an integer, such as "4g", throws NumberFormatException
            // and reads as 4096.
            return Integer.parseInt(load().getProperty("ram", String.valueOf(DEFAULT_RAM_MB)));
        } catch (NumberFormatException ignored) {
            return DEFAULT_RAM_MB;
        }
    }

    static void setRamMb(int mb) {
        Properties props = load();
        props.setProperty("ram", String.valueOf(mb));
        save(props);
    }

    static double getUiScale() {
        try {
            // A non-numeric stored value such as "big" reads as 1.0.
            return Double.parseDouble(load().getProperty("uiScale", String.valueOf(DEFAULT_UI_SCALE)));
        } catch (NumberFormatException ignored) {
            return DEFAULT_UI_SCALE;
        }
    }

    static void setUiScale(double scale) {
        Properties props = load();
        props.setProperty("uiScale", String.valueOf(scale));
        save(props);
    }

    /**
     * Whether a UI scale was explicitly chosen earlier (as opposed to falling back to {@link #DEFAULT_UI_SCALE}).
     */
    static boolean hasUiScale() {
        // Only the key's presence is checked, so an unparseable stored scale still counts as
        // chosen.
        return load().containsKey("uiScale");
    }

    static boolean isCloseAfterLaunch() {
        // parseBoolean gives true only for "true" in any letter case. A stored "yes" reads as
        // false, while a missing key reads as true.
        return Boolean.parseBoolean(load().getProperty("closeAfterLaunch", "true"));
    }

    static void setCloseAfterLaunch(boolean value) {
        Properties props = load();
        props.setProperty("closeAfterLaunch", String.valueOf(value));
        save(props);
    }

    static boolean isMinimizeAfterLaunch() {
        return Boolean.parseBoolean(load().getProperty("minimizeAfterLaunch", "false"));
    }

    static void setMinimizeAfterLaunch(boolean value) {
        Properties props = load();
        props.setProperty("minimizeAfterLaunch", String.valueOf(value));
        save(props);
    }

    static String getSelectedProfileTitle(String defaultTitle) {
        return load().getProperty("selectedProfile", defaultTitle);
    }

    static void setSelectedProfileTitle(String title) {
        Properties props = load();
        props.setProperty("selectedProfile", title);
        save(props);
    }

    static String getSavedNick() {
        // Returns null when no nick has been saved.
        return load().getProperty("savedNick");
    }

    static void setSavedNick(String nick) {
        Properties props = load();
        // Properties rejects null values with NullPointerException. To remove the nick, use
        // clearSavedNick.
        props.setProperty("savedNick", nick);
        save(props);
    }

    static void clearSavedNick() {
        Properties props = load();
        props.remove("savedNick");
        save(props);
    }

    /**
     * Выбор модов на самовыбор для профиля {@code profileDir}. {@code null} — выбор ещё ни разу
     * не сохранялся; иначе точно тот набор, который был сохранён, как есть.
     */
    static Set<String> getOptionalNames(String profileDir) {
        Properties props = load();
        // Each profile gets its own key, for example "optional.main" for profileDir "main".
        String key = "optional." + profileDir;
        if (!props.containsKey(key)) return null;
        String raw = props.getProperty(key, "");
        // A saved but blank value means the choice was saved with nothing selected. It yields an
        // empty mutable set, unlike the null returned for a choice never saved.
        if (raw.isBlank()) return new HashSet<>();
        // The value is split on commas without trimming, so "a.jar,b.jar" gives {a.jar, b.jar}.
        // The result is a new HashSet each time.
        return new HashSet<>(Arrays.asList(raw.split(",")));
    }

    static void setOptionalNames(String profileDir, Set<String> names) {
        Properties props = load();
        // The join order follows the set's iteration order, and an empty set stores "" so it later
        // reads back as an empty set.
        props.setProperty("optional." + profileDir, String.join(",", names));
        save(props);
    }

    static void resetAll() {
        try {
            // Only the settings file is deleted, so all getters return defaults until the next
            // setter writes the file again.
            Files.deleteIfExists(FILE);
        } catch (IOException ignored) {
            // Reset is best-effort.
        }
    }
}
