// Stand-in for IAIK-JCE iaik.pkcs.pkcs7.ContentInfo: only the members this project calls, handing the work on to Bouncy Castle.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.pkcs.PKCSException;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;

/** ContentInfo ::= SEQUENCE { contentType, [0] EXPLICIT content }, for SignedData and EnvelopedData. */
public class ContentInfo {

    private final ObjectID contentType;
    private Content content;

    public ContentInfo(ObjectID contentType) {
        this.contentType = contentType;
    }

    /** Reads a ContentInfo holding SignedData or EnvelopedData. */
    public ContentInfo(ASN1Object object) throws PKCSException {
        org.bouncycastle.asn1.cms.ContentInfo ci;
        try {
            ci = org.bouncycastle.asn1.cms.ContentInfo.getInstance(object.toASN1Primitive());
        } catch (RuntimeException e) {
            throw new PKCSException("no valid ContentInfo: " + e.getMessage(), e);
        }
        contentType = new ObjectID(ci.getContentType().getId());
        try {
            if (contentType.equals(ObjectID.pkcs7_signedData)) {
                content = new SignedData(org.bouncycastle.asn1.cms.SignedData.getInstance(ci.getContent()));
            } else if (contentType.equals(ObjectID.pkcs7_envelopedData)) {
                content = new EnvelopedData(org.bouncycastle.asn1.cms.EnvelopedData.getInstance(ci.getContent()));
            } else {
                // Only SignedData and EnvelopedData are read in this stub, and any other content
                // type ends in a PKCSException; IAIK-JCE's ContentInfo also reads further PKCS#7
                // content types such as data.
                throw new PKCSException("content type " + contentType + " is not supported");
            }
        } catch (RuntimeException e) {
            throw new PKCSException("no valid " + contentType + " content: " + e.getMessage(), e);
        }
    }

    public ObjectID getContentType() {
        return contentType;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public Content getContent() {
        return content;
    }

    /** The DER encoding. */
    public byte[] toByteArray() throws PKCSException {
        if (content == null) {
            throw new PKCSException("ContentInfo has no content");
        }
        try {
            return new org.bouncycastle.asn1.cms.ContentInfo(contentType.toOid(), content.toContent())
                .getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new PKCSException("ContentInfo cannot be encoded: " + e.getMessage(), e);
        }
    }
}
