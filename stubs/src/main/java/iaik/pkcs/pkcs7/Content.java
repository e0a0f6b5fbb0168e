// Stand-in for IAIK-JCE iaik.pkcs.pkcs7.Content: only the members this project calls, handing the work on to Bouncy Castle.
package iaik.pkcs.pkcs7;

import iaik.pkcs.PKCSException;

import org.bouncycastle.asn1.ASN1Encodable;

/** The content of a ContentInfo: SignedData or EnvelopedData. */
public interface Content {

    /** The content as Bouncy Castle encodes it. */
    ASN1Encodable toContent() throws PKCSException;
}
