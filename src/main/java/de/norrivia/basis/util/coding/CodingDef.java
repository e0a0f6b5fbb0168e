package de.norrivia.basis.util.coding;

import iaik.asn1.structures.AlgorithmID;
import iaik.security.provider.IAIK;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Fixed values and helpers shared by the coding classes: the IAIK provider, Base64, GZIP and the
 * reading of certificates and keys from their Base64 forms.
 */
public class CodingDef {

    /** Name of the security provider the coding relies on. */
    public static final String PROVIDER_IAIK = "IAIK";

    /** Verschluesselungsverfahren und -version, wie sie im TransferHeader stehen. */
    public static final String VERSCHLUESSELUNG = "PKCS#7v1.5";
    public static final String VERSCHLUESSELUNG_VERSION = "1.0";

    /** Kompressionsverfahren und -version, wie sie im TransferHeader stehen. */
    public static final String KOMPRESSION = "GZIP";
    public static final String KOMPRESSION_VERSION = "1.0";

    /** Content encryption of the EnvelopedData: DES-EDE3-CBC with PKCS#5 padding. */
    public static final AlgorithmID DES_EDE3_CBC =
        new AlgorithmID("1.2.840.113549.3.7", "DESede", "DESede/CBC/PKCS5Padding");

    /** Key transport to the recipient: RSA with PKCS#1 v1.5 padding. */
    public static final AlgorithmID RSA_ENCRYPTION = AlgorithmID.rsaEncryption;

    /** Class path resource (next to this class) holding the clearing server's certificate. */
    public static final String SERVER_CERTIFICATE = "clearing-server.pem";

    private CodingDef() {
    }

    /**
     * Installs the IAIK provider at the end of the provider list unless a provider of that name is
     * present. SecurityProviderWorkaround then moves it to the front.
     */
    public static void addProviderIAIK(boolean debug) throws CodingException {
        try {
            if (Security.getProvider(PROVIDER_IAIK) == null) {
                int position = Security.addProvider(new IAIK());
                if (debug) {
                    System.out.println("CodingDef: IAIK provider added at position " + position);
                }
            } else if (debug) {
                System.out.println("CodingDef: IAIK provider already installed");
            }
        } catch (RuntimeException e) {
            throw new CodingException("IAIK provider cannot be installed: " + e.getMessage(), e);
        }
        if (debug) {
            Provider[] providers = Security.getProviders();
            for (int i = 0; i < providers.length; i++) {
                System.out.println("CodingDef: provider " + (i + 1) + ": " + providers[i].getName());
            }
        }
    }

    /** Base64 without line breaks. */
    public static byte[] encodeB64(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    /** Decodes Base64; line breaks and other characters outside the alphabet are skipped. */
    public static byte[] decodeB64(byte[] base64) throws CodingException {
        try {
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new CodingException("Base64 decoding failed: " + e.getMessage(), e);
        }
    }

    /** Decodes Base64 text, also when it is PEM armoured ("-----BEGIN ...-----" lines are skipped). */
    public static byte[] decodeB64(String base64) throws CodingException {
        if (base64 == null) {
            throw new CodingException("Base64 text is missing");
        }
        StringBuffer text = new StringBuffer();
        String[] lines = base64.split("\r?\n|\r");
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].trim().startsWith("-----")) {
                text.append(lines[i].trim());
            }
        }
        return decodeB64(text.toString().getBytes());
    }

    public static byte[] gzip(byte[] data) throws CodingException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(bytes);
            gz.write(data);
            gz.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new CodingException("GZIP compression failed: " + e.getMessage(), e);
        }
    }

    public static byte[] gunzip(byte[] data) throws CodingException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new CodingException("GZIP decompression failed: " + e.getMessage(), e);
        }
    }

    /** Reads a certificate from its DER bytes or PEM text. */
    public static X509Certificate readCertificate(byte[] encoded) throws CodingException {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
        } catch (GeneralSecurityException e) {
            throw new CodingException("certificate cannot be read: " + e.getMessage(), e);
        }
    }

    /** Reads an RSA private key from its PKCS#8 DER bytes. */
    public static PrivateKey readPrivateKey(byte[] pkcs8) throws CodingException {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        } catch (GeneralSecurityException e) {
            throw new CodingException("private key cannot be read: " + e.getMessage(), e);
        }
    }

    /** The clearing server's certificate, shipped as a class path resource. */
    public static X509Certificate getServerCertificate() throws CodingException {
        InputStream in = CodingDef.class.getResourceAsStream(SERVER_CERTIFICATE);
        if (in == null) {
            throw new CodingException("server certificate " + SERVER_CERTIFICATE + " not on the class path");
        }
        try (in) {
            return readCertificate(in.readAllBytes());
        } catch (IOException e) {
            throw new CodingException("server certificate cannot be read: " + e.getMessage(), e);
        }
    }
}
