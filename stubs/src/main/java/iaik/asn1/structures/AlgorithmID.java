// Stand-in for IAIK-JCE iaik.asn1.structures.AlgorithmID: only the members this project calls, handing the work on to Bouncy Castle.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/** An algorithm: its OID, its JCA name and the transformation that implements it. */
public class AlgorithmID {

    public static final AlgorithmID sha1 =
        new AlgorithmID("1.3.14.3.2.26", "SHA-1", "SHA-1");
    public static final AlgorithmID rsaEncryption =
        new AlgorithmID("1.2.840.113549.1.1.1", "RSA", "RSA/ECB/PKCS1Padding");
    public static final AlgorithmID sha1WithRSAEncryption =
        new AlgorithmID("1.2.840.113549.1.1.5", "SHA1withRSA", "SHA1withRSA");

    private final ObjectID algorithm;
    private final String name;
    private final String implementationName;

    public AlgorithmID(String objectId, String name, String implementationName) {
        this.algorithm = new ObjectID(objectId);
        this.name = name;
        this.implementationName = implementationName;
    }

    /** The JCA algorithm name, e.g. "DESede". */
    public String getName() {
        return name;
    }

    /** The JCA transformation, e.g. "DESede/CBC/PKCS5Padding". */
    public String getImplementationName() {
        return implementationName;
    }

    /** The AlgorithmIdentifier with NULL parameters, as PKCS#1 and PKCS#7 write them. */
    public AlgorithmIdentifier toAlgorithmIdentifier() {
        return new AlgorithmIdentifier(algorithm.toOid(), DERNull.INSTANCE);
    }

    /** The AlgorithmIdentifier with the given parameters (e.g. an IV). */
    public AlgorithmIdentifier toAlgorithmIdentifier(ASN1Encodable parameters) {
        return new AlgorithmIdentifier(algorithm.toOid(), parameters);
    }

    public boolean equals(Object other) {
        return other instanceof AlgorithmID && algorithm.equals(((AlgorithmID) other).algorithm);
    }

    public int hashCode() {
        return algorithm.hashCode();
    }

    public String toString() {
        return name;
    }
}
