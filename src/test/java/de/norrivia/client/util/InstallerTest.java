package de.norrivia.client.util;

import static org.junit.jupiter.api.Assertions.*;

import de.norrivia.client.NorriviaCOALA;
import de.norrivia.util.data.FileAccess;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallerTest {
	static final String[] DLLS = { "CryptoSealPKCS11.dll", "PKCS11PinDialog.dll", "GsxPkcs11Wrapper.dll" };
	static final String[] POLICIES = { "local_policy.jar", "US_export_policy.jar" };
	static final long POLICY_DATE = new GregorianCalendar(2002, 6, 27).getTimeInMillis();

	// Installer takes its cso folder from NorriviaCOALA's home folder and JNI_Installer loads
	// eInstall.dll from user.home, both once, when the class loads: both point at this folder
	// before either class loads.
	@TempDir
	static Path home;
	static String oldUserHome;
	static String oldHomeDir;
	static NorriviaCOALA coala;

	@TempDir
	Path dir;

	@BeforeAll
	static void temporaryHome() throws Exception {
		oldUserHome = System.getProperty("user.home");
		oldHomeDir = NorriviaCOALA.getM_HOMEDIR();
		System.setProperty("user.home", home.toString());
		coala = new NorriviaCOALA();
		coala.setHomeDir(home + File.separator);
	}

	@AfterAll
	static void restoreHome() {
		System.setProperty("user.home", oldUserHome);
		coala.setHomeDir(oldHomeDir);
	}

	static byte[] resource(String name) throws Exception {
		try (InputStream in = InstallerTest.class.getClassLoader().getResourceAsStream(name)) {
			assertNotNull(in, name);
			return in.readAllBytes();
		}
	}

	// The folder eInstall's GET_SYSTEMPATH names: NORRIVIA_SYSTEMPATH, else TMPDIR, else /tmp.
	static Path systemPath() {
		for (String name : new String[] { "NORRIVIA_SYSTEMPATH", "TMPDIR" }) {
			String value = System.getenv(name);
			if (value != null && !value.isEmpty()) return Path.of(value);
		}
		return Path.of("/tmp");
	}

	@Test
	void csoThenDllsUpdaterInstallIntoHomeAndSystemFolder() throws Exception {
		String config = Files.writeString(dir.resolve("coala.config"), "[Info]\n").toString();
		Path sys = Files.createDirectories(systemPath());
		for (String dll : DLLS) Files.deleteIfExists(sys.resolve(dll));
		Installer installer = new Installer();

		// A failed cso install records no version, so the next run installs again.
		Path cso = home.resolve("cso");
		Files.writeString(cso, "a file where the folder belongs");
		NorriviaException e = assertThrows(NorriviaException.class, () -> installer.csoUpdater(config));
		assertEquals("03001001", e.getFehlerNr());
		assertEquals("", FileAccess.getIniValue("Version", "CSOFAKTUM", "", config));
		Files.delete(cso);

		installer.csoUpdater(config);
		installer.dllsUpdater(config);

		assertArrayEquals(resource("cso/eInstall.dll"), Files.readAllBytes(cso.resolve("eInstall.dll")));
		for (String dll : DLLS) {
			assertArrayEquals(resource("dlls/" + dll), Files.readAllBytes(sys.resolve(dll)), dll);
		}
		assertEquals("V3.0.4-20031107", FileAccess.getIniValue("Version", "CSOFAKTUM", "", config));
		assertEquals("V3.0.4-20031120", FileAccess.getIniValue("Version", "DLLFAKTUM", "", config));

		// With the version recorded, a second run leaves the DLLs as they are.
		Files.setLastModifiedTime(sys.resolve(DLLS[0]), FileTime.fromMillis(POLICY_DATE));
		installer.dllsUpdater(config);
		assertEquals(POLICY_DATE, Files.getLastModifiedTime(sys.resolve(DLLS[0])).toMillis());
	}

	// cryptoInstaller writes into <java.home>/lib/security: java.home points at a temporary folder
	// while it runs.
	static Path withJavaHome(Path javaHome, ThrowingRunnable run) throws Exception {
		Path security = Files.createDirectories(javaHome.resolve("lib").resolve("security"));
		String oldJavaHome = System.getProperty("java.home");
		System.setProperty("java.home", javaHome.toString());
		try {
			run.run();
		} finally {
			System.setProperty("java.home", oldJavaHome);
		}
		return security;
	}

	interface ThrowingRunnable {
		void run() throws Exception;
	}

	@Test
	void cryptoUpdaterInstallsPolicyFilesOnce() throws Exception {
		String config = Files.writeString(dir.resolve("coala.config"), "[Info]\n").toString();
		Installer installer = new Installer();
		Path security = withJavaHome(dir.resolve("jre"), () -> installer.cryptoUpdater(config));

		for (String policy : POLICIES) {
			Path file = security.resolve(policy);
			assertArrayEquals(resource("policy/" + policy), Files.readAllBytes(file), policy);
			assertEquals(POLICY_DATE, Files.getLastModifiedTime(file).toMillis(), policy);
		}
		assertEquals("V3.0.4-20031107", FileAccess.getIniValue("Version", "CRYPTO", "", config));

		// With the version recorded, a second run installs nothing, even where a file is missing.
		Files.delete(security.resolve(POLICIES[0]));
		withJavaHome(dir.resolve("jre"), () -> installer.cryptoUpdater(config));
		assertFalse(Files.exists(security.resolve(POLICIES[0])));
	}

	@Test
	void cryptoInstallerReplacesOnlyFilesOfOtherSizeOrEarlierDay() throws Exception {
		Installer installer = new Installer();
		Path security = dir.resolve("jre").resolve("lib").resolve("security");
		Files.createDirectories(security);
		// local_policy.jar: the expected size, modified later on the reference day: current.
		Path current = Files.write(security.resolve(POLICIES[0]), new byte[2621]);
		Files.setLastModifiedTime(current, FileTime.fromMillis(POLICY_DATE + 23 * 3600_000L));
		// US_export_policy.jar: the expected size, but modified the day before: replaced.
		Path old = Files.write(security.resolve(POLICIES[1]), new byte[2630]);
		Files.setLastModifiedTime(old, FileTime.fromMillis(POLICY_DATE - 3600_000L));
		Object[] installed = new Object[1];
		withJavaHome(dir.resolve("jre"), () -> installed[0] = installer.cryptoInstaller());

		assertEquals(List.of(old.toString()), installed[0]);
		assertArrayEquals(new byte[2621], Files.readAllBytes(current));
		assertArrayEquals(resource("policy/" + POLICIES[1]), Files.readAllBytes(old));

		// Of the expected day but another size: replaced.
		Files.write(current, new byte[2620]);
		Files.setLastModifiedTime(current, FileTime.fromMillis(POLICY_DATE));
		withJavaHome(dir.resolve("jre"), () -> installed[0] = installer.cryptoInstaller());
		assertTrue(((List<?>) installed[0]).contains(current.toString()));
		assertArrayEquals(resource("policy/" + POLICIES[0]), Files.readAllBytes(current));
	}
}
