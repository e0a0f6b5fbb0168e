// Stand-in for IAIK-JCE iaik.asn1.ObjectID: only the members this project calls, handing the work on to Bouncy Castle.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/** An OBJECT IDENTIFIER with the constants the project uses. */
public class ObjectID extends ASN1Object {

    public static final ObjectID pkcs7_data = new ObjectID("1.2.840.113549.1.7.1");
    public static final ObjectID pkcs7_signedData = new ObjectID("1.2.840.113549.1.7.2");
    public static final ObjectID pkcs7_envelopedData = new ObjectID("1.2.840.113549.1.7.3");
    public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.3");
    public static final ObjectID messageDigest = new ObjectID("1.2.840.113549.1.9.4");
    public static final ObjectID signingTime = new ObjectID("1.2.840.113549.1.9.5");
    public static final ObjectID commonName = new ObjectID("2.5.4.3");
    public static final ObjectID uniqueIdentifier = new ObjectID("2.5.4.45");

    private final String id;

    public ObjectID(String id) {
        super(new ASN1ObjectIdentifier(id));
        this.id = id;
    }

    public ASN1ObjectIdentifier toOid() {
        return new ASN1ObjectIdentifier(id);
    }

    public boolean equals(Object other) {
        return other instanceof ObjectID && id.equals(((ObjectID) other).id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return id;
    }
}
