/*
 * Tests the INI handling of FileAccess on files in a temporary folder. Section and key names match
 * regardless of case. An empty value, a key from another section and a missing file all give the
 * default. setIniValue replaces a key, adds a new key and adds a new section without touching the
 * others. A key before the first section header is an error, and an empty file reads as an empty
 * string.
 */
package de.norrivia.util.data;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileAccessTest {

	@Test
	void iniValuesAreFoundCaseInsensitivelyAndWrittenBack(@TempDir Path dir) throws Exception {
		Path ini = dir.resolve("coala.config");
		// DEBUG has spaces around the equals sign, EMPTY has no value, and PATH exists only in
		// [Data].
		Files.writeString(ini, "[Info]\nDEBUG = true\nEMPTY=\n[Data]\nPATH=Testfall.xml\n");
		String file = ini.toString();

		assertEquals("true", FileAccess.getIniValue("info", "debug", "x", file));
		// An empty value counts as absent and gives the default, not an empty string.
		assertEquals("dflt", FileAccess.getIniValue("Info", "EMPTY", "dflt", file));
		// PATH is in [Data], not [Info], so the lookup falls back to the default.
		assertEquals("dflt", FileAccess.getIniValue("Info", "PATH", "dflt", file));
		assertEquals("dflt", FileAccess.getIniValue("Info", "DEBUG", "dflt", dir.resolve("none").toString()));

		FileAccess.setIniValue("DATA", "path", "Other.xml", file);
		FileAccess.setIniValue("Data", "NEW", "1", file);
		// Transfer does not exist yet, so this write creates the section.
		FileAccess.setIniValue("Transfer", "ProxyPort", "8080", file);
		assertEquals("Other.xml", FileAccess.getIniValue("Data", "PATH", "", file));
		assertEquals("1", FileAccess.getIniValue("Data", "new", "", file));
		assertEquals("8080", FileAccess.getIniValue("Transfer", "ProxyPort", "", file));
		// The keys in [Info] survive the writes to other sections.
		assertEquals("true", FileAccess.getIniValue("Info", "DEBUG", "", file));
	}

	@Test
	void emptyIniGivesDefaultsAndTakesNewValues(@TempDir Path dir) throws Exception {
		String file = Files.createFile(dir.resolve("coala.config")).toString();
		assertEquals("dflt", FileAccess.getIniValue("Info", "DEBUG", "dflt", file));
		FileAccess.setIniValue("Info", "Status", "01001004", file);
		assertEquals("01001004", FileAccess.getIniValue("Info", "Status", "", file));
	}

	@Test
	void emptyFileIsReadAsEmptyString(@TempDir Path dir) throws Exception {
		assertEquals("", FileAccess.readFileToString2(Files.createFile(dir.resolve("empty.xml")).toString()));
	}

	@Test
	void iniWithoutLeadingSectionIsRejected(@TempDir Path dir) throws Exception {
		Path ini = dir.resolve("bad.config");
		Files.writeString(ini, "DEBUG=true\n[Info]\n");
		assertThrows(Exception.class, () -> FileAccess.getIniValue("Info", "DEBUG", "", ini.toString()));
	}
}
