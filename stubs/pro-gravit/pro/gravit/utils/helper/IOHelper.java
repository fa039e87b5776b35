// Stand-in for the pro.gravit launcher library: file helpers.
package pro.gravit.utils.helper;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.security.CodeSource;

public final class IOHelper {
    private IOHelper() {}

    /** Jar file or classes folder the class was loaded from. */
    public static Path getCodeSource(Class<?> clazz) {
        CodeSource source = clazz.getProtectionDomain().getCodeSource();
        if (source == null) throw new IllegalStateException("Нет источника кода у " + clazz.getName());
        try {
            return Path.of(source.getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Некорректный путь к коду " + clazz.getName(), e);
        }
    }
}
