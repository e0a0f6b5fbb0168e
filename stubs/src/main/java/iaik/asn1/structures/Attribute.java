// Stand-in for IAIK-JCE iaik.asn1.structures.Attribute: only the members this project calls, handing the work on to Bouncy Castle.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.pkcs.pkcs9.ExtensionRequest;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/** Attribute ::= SEQUENCE { type OBJECT IDENTIFIER, values SET OF ANY }. */
public class Attribute extends ASN1Object {

    public Attribute(ObjectID type, ASN1Object[] values) {
        super(build(type, values));
    }

    /** The PKCS#9 extensionRequest attribute. */
    public Attribute(ExtensionRequest extensionRequest) {
        super(new org.bouncycastle.asn1.pkcs.Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
            new DERSet(extensionRequest.toExtensions())));
    }

    private static org.bouncycastle.asn1.pkcs.Attribute build(ObjectID type, ASN1Object[] values) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (ASN1Object value : values) {
            v.add(value.toASN1Primitive());
        }
        return new org.bouncycastle.asn1.pkcs.Attribute(type.toOid(), new DERSet(v));
    }
}
