package de.norrivia.client.shared;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The SoftHSM2 device stand-in for the token tests: the module coala.config names, and an empty
 * token folder behind the softhsm2.conf that SOFTHSM2_CONF names (the build sets it for the tests;
 * SoftHSM reads it when the module is initialised).
 */
final class SoftHsmFolder {

    static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";

    private SoftHsmFolder() {
    }

    /** Writes the conf file and empties its token folder; no module may be initialised meanwhile. */
    static void makeEmpty() throws IOException {
        String conf = System.getenv("SOFTHSM2_CONF");
        assertNotNull(conf, "SOFTHSM2_CONF must name the test's softhsm2.conf (surefire environmentVariables)");
        Path tokens = Path.of(conf).toAbsolutePath().getParent().resolve("tokens");
        if (Files.exists(tokens)) {
            try (Stream<Path> all = Files.walk(tokens)) {
                all.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(tokens);
        Files.writeString(Path.of(conf), "directories.tokendir = " + tokens + "\n"
            + "objectstore.backend = file\n" + "log.level = ERROR\n");
    }
}
