// Stand-in for IAIK-JCE iaik.security.rsa.RSAPrivateKey: only the members this project calls, handing the work on to the JDK.
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;

/** An RSA private key in CRT form that also yields its public key. */
public class RSAPrivateKey implements RSAPrivateCrtKey {

    private static final long serialVersionUID = 1L;

    private final RSAPrivateCrtKey key;

    /** Wraps an RSA CRT private key, e.g. one just made by a KeyPairGenerator. */
    public RSAPrivateKey(RSAPrivateCrtKey key) {
        this.key = key;
    }

    /** The matching public key (modulus and public exponent). */
    public PublicKey getPublicKey() {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("RSA public key cannot be made: " + e.getMessage(), e);
        }
    }

    public BigInteger getModulus() { return key.getModulus(); }
    public BigInteger getPrivateExponent() { return key.getPrivateExponent(); }
    public BigInteger getPublicExponent() { return key.getPublicExponent(); }
    public BigInteger getPrimeP() { return key.getPrimeP(); }
    public BigInteger getPrimeQ() { return key.getPrimeQ(); }
    public BigInteger getPrimeExponentP() { return key.getPrimeExponentP(); }
    public BigInteger getPrimeExponentQ() { return key.getPrimeExponentQ(); }
    public BigInteger getCrtCoefficient() { return key.getCrtCoefficient(); }
    public String getAlgorithm() { return "RSA"; }
    public String getFormat() { return key.getFormat(); }
    public byte[] getEncoded() { return key.getEncoded(); }
}
