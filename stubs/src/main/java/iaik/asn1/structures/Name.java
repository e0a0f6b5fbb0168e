// Stand-in for IAIK-JCE iaik.asn1.structures.Name: only the members this project calls, handing the work on to Bouncy Castle.
package iaik.asn1.structures;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.security.Principal;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;

/** An X.500 distinguished name, built RDN by RDN or read from its DER encoding. */
public class Name implements Principal {

    private X500NameBuilder builder;
    private X500Name name;

    public Name() {
        builder = new X500NameBuilder(BCStyle.INSTANCE);
    }

    public Name(byte[] encoded) throws CodingException {
        try {
            name = X500Name.getInstance(encoded);
        } catch (RuntimeException e) {
            throw new CodingException("no valid Name: " + e.getMessage(), e);
        }
    }

    /** Wraps a Name read by Bouncy Castle. */
    public Name(X500Name name) {
        this.name = name;
    }

    /** Adds a one-attribute RDN after those already present. */
    public void addRDN(ObjectID type, String value) {
        if (builder == null) {
            builder = new X500NameBuilder(BCStyle.INSTANCE);
            for (org.bouncycastle.asn1.x500.RDN rdn : name.getRDNs()) {
                builder.addMultiValuedRDN(rdn.getTypesAndValues());
            }
        }
        builder.addRDN(type.toOid(), value);
        name = null;
    }

    public X500Name toX500Name() {
        if (name == null) {
            name = builder.build();
        }
        return name;
    }

    /** The DER encoding. */
    public byte[] getEncoded() {
        try {
            return toX500Name().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException("Name encoding failed: " + e.getMessage(), e);
        }
    }

    public String getName() {
        return toString();
    }

    /** The string form, RDNs in encoding order, e.g. "CN=NorriviaKey 1.0". */
    public String toString() {
        return BCStyle.INSTANCE.toString(toX500Name());
    }

    public boolean equals(Object other) {
        return other instanceof Name && toX500Name().equals(((Name) other).toX500Name());
    }

    public int hashCode() {
        return toX500Name().hashCode();
    }
}
