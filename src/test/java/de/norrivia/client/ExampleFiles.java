package de.norrivia.client;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Copies example/ (coala.config and the Testfall files) into a folder and edits its coala.config. */
public class ExampleFiles {
	public static final Path EXAMPLE = Path.of(System.getProperty("basedir", ".."), "example");

	public static Path copyTo(Path dir) throws Exception {
		for (String name : new String[] {"coala.config", "Testfall.xml", "TestfallNoAuth.xml"}) {
			Files.copy(EXAMPLE.resolve(name), dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
		}
		return dir;
	}

	public static String read(Path file) throws Exception {
		return Files.readString(file, StandardCharsets.ISO_8859_1);
	}

	public static void write(Path file, String text) throws Exception {
		Files.writeString(file, text, StandardCharsets.ISO_8859_1);
	}

	/** replaces the line "KEY=..." of coala.config in dir by "KEY=value" */
	public static void setConfig(Path dir, String key, String value) throws Exception {
		Path config = dir.resolve("coala.config");
		write(config, read(config).replaceAll("(?m)^" + key + "=.*$", key + "=" + value));
	}
}
