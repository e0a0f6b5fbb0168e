/*
 * Covers the soft PSE file device. It tests registration on a new file, import of the issuer's
 * reply, signing and 2048-bit keys. It also tests an encryption round trip, a PIN change, PIN
 * refusal under both orders of the IAIK provider, and opening errors. Each test gets its own
 * temporary folder for the files it creates or changes, while one PSE made by ExamplePse.main
 * before all tests is only read. open sets up a device on an existing file and checks init's
 * result, so every call gives a freshly opened token.
 */
package de.norrivia.client.shared;

import static org.junit.jupiter.api.Assertions.*;

import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.NoSuchSecurityDeviceException;
import de.norrivia.client.shared.exceptions.PinIncorrectException;

import issuer.ExamplePse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoftTokenTest {

	static final String PIN = "123456";
	static final String CODE = "ABCD-EFGH-JKLM";
	static final byte[] DATA = "Nutzdaten".getBytes(StandardCharsets.ISO_8859_1);

	/**
	 * A new folder for each test, so files written in one test never reach another.
	 */
	@TempDir
	Path dir;

	/** a PSE the tests only read */
	@TempDir
	static Path shared;
	/**
	 * Made once; tests that change a PSE make their own.
	 */
	static String sharedPse;

	@BeforeAll
	static void sharedPse() throws Exception {
		sharedPse = pse(shared);
	}

	/** a registered soft PSE, made by the issuer stand-in's main */
	static String pse(Path dir) throws Exception {
		String file = dir.resolve("test.p12").toString();
		ExamplePse.main(new String[] {file, PIN});
		return file;
	}

	static SecurityDevice open(String file) throws Exception {
		SecurityDevice token = SecurityDeviceFactory.openSecurityDevice(SecurityDeviceFactory.ELSTERSOFTTOKEN);
		// A fully set-up PSE must make init return iDlg4All.
		assertEquals(SecurityDevice.iDlg4All, token.init(new TokenParamSpec(file)));
		return token;
	}

	@Test
	void registerImportReplyThenPkcs7SignVerifies() throws Exception {
		String file = dir.resolve("new.p12").toString();
		SecurityDevice token = SecurityDeviceFactory.createSecurityDevice(SecurityDeviceFactory.ELSTERSOFTTOKEN);
		token.init(new TokenParamSpec(file));
		// Takes surname, given name and member number; both requests name the holder as given name
		// and surname joined by an escaped comma.
		byte[] registration = token.registerNorriviaMember(CODE, PIN, "Mustermann", "Erika", "M0000002");

		// two signed PKCS#10 requests, then the MAC over them
		ByteArrayInputStream in = new ByteArrayInputStream(registration);
		for (int i = 0; i < 2; i++) {
			PKCS10CertificationRequest req = new PKCS10CertificationRequest(new ASN1InputStream(in).readObject().getEncoded());
			// Each request is signed by the key it carries.
			assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(req.getSubjectPublicKeyInfo())));
			assertEquals("CN=Erika\\,Mustermann", req.getSubject().toString());
		}
		// The bytes taken by the two requests: for example, a 1900-byte registration with 32 bytes
		// left unread gives 1868.
		int requests = registration.length - in.available();
		// The remainder must be the MAC that generateMac computes over those bytes with CODE.
		assertArrayEquals(GenericSecurityDevice.generateMac(Arrays.copyOf(registration, requests), CODE),
				Arrays.copyOfRange(registration, requests, registration.length));

		token.importReply(new ExamplePse().reply(registration), PIN);

		// Opened again from the file, so signing uses what importReply stored.
		CMSSignedData signed = new CMSSignedData(open(file).pkcs7Sign(DATA, PIN));
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder cert = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
		assertEquals("CN=Example Issuer", cert.getIssuer().toString());
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
		assertArrayEquals(DATA, (byte[]) signed.getSignedContent().getContent());
	}

	@Test
	void registrationMakesKeysOf2048Bits() throws Exception {
		SecurityDevice token = SecurityDeviceFactory.createSecurityDevice(SecurityDeviceFactory.ELSTERSOFTTOKEN);
		token.init(new TokenParamSpec(dir.resolve("new.p12").toString()));
		ByteArrayInputStream in = new ByteArrayInputStream(token.registerNorriviaMember(CODE, PIN, "Mustermann", "Erika", "M0000002"));
		for (int i = 0; i < 2; i++) {
			byte[] request = new ASN1InputStream(in).readObject().getEncoded();
			// Both the signing and the encryption key are RSA with a 2048-bit modulus.
			assertEquals(2048, ((RSAPublicKey) new JcaPKCS10CertificationRequest(request).getPublicKey()).getModulus().bitLength());
		}
	}

	@Test
	void encryptThenDecryptGivesTheData() throws Exception {
		SecurityDevice token = open(sharedPse);
		X509Certificate encrCert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(token.getEncrCert(PIN)));
		assertTrue(encrCert.getKeyUsage()[2]); // keyEncipherment

		// Encrypting to the token's own encryption certificate and then decrypting with the PIN
		// must give DATA back.
		assertArrayEquals(DATA, token.decrypt(token.encrypt(DATA, encrCert), PIN));
	}

	@Test
	void changePinOpensWithTheNewPinOnly() throws Exception {
		// A fresh PSE, since the PIN change rewrites the file.
		String file = pse(dir);
		open(file).changePin(PIN, "654321");

		// Each open reads the file again, so both checks see the stored PIN.
		assertThrows(PinIncorrectException.class, () -> open(file).pkcs7Sign(DATA, PIN));
		assertNotNull(open(file).pkcs7Sign(DATA, "654321"));
	}

	/** the token takes the last PKCS#12 key store provider: Bouncy Castle's (IAIK stand-in last) or the JDK's (IAIK first) */
	@Test
	void wrongPinIsPinIncorrectWithEitherKeyStore() throws Exception {
		Provider[] before = Security.getProviders();
		try {
			for (boolean iaikFirst : new boolean[] {false, true}) {
				Provider iaik = Security.getProvider("IAIK");
				Security.removeProvider("IAIK");
				// After the removal, position length plus 1 puts IAIK behind all other providers,
				// and position 1 puts it in front.
				Security.insertProviderAt(iaik, iaikFirst ? 1 : Security.getProviders().length + 1);
				// The message names the order that failed.
				assertThrows(PinIncorrectException.class, () -> open(sharedPse).pkcs7Sign(DATA, "999999"), "IAIK first: " + iaikFirst);
			}
		} finally {
			// All providers are removed and added back in the saved order, so later tests see the
			// original list.
			for (Provider p : before) {
				Security.removeProvider(p.getName());
			}
			for (Provider p : before) {
				Security.addProvider(p);
			}
		}
	}

	@Test
	void openingErrors() {
		// A missing file counts as an invalid device, not as an empty new one.
		assertThrows(InvalidDeviceException.class, () -> open(dir.resolve("missing.p12").toString()));
		assertThrows(NoSuchSecurityDeviceException.class,
				() -> SecurityDeviceFactory.openSecurityDevice(SecurityDeviceFactory.EXTERNMOBILTOKEN));
	}
}
