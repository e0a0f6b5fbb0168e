// Stand-in for IAIK-JCE iaik.pkcs.pkcs7.EnvelopedData: only the members this project calls, handing the work on to Bouncy Castle.
package iaik.pkcs.pkcs7;

import iaik.pkcs.PKCSException;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;

/** PKCS#7 EnvelopedData: recipient infos carrying the content key, and the encrypted content. */
public class EnvelopedData implements Content {

    private final RecipientInfo[] recipientInfos;
    private final EncryptedContentInfo encryptedContentInfo;

    public EnvelopedData(RecipientInfo[] recipientInfos, EncryptedContentInfo encryptedContentInfo) {
        this.recipientInfos = recipientInfos;
        this.encryptedContentInfo = encryptedContentInfo;
    }

    /** Reads a parsed EnvelopedData; only key transport recipients are kept. */
    EnvelopedData(org.bouncycastle.asn1.cms.EnvelopedData ed) {
        List<RecipientInfo> infos = new ArrayList<>();
        ASN1Set set = ed.getRecipientInfos();
        for (int i = 0; i < set.size(); i++) {
            org.bouncycastle.asn1.cms.RecipientInfo ri =
                org.bouncycastle.asn1.cms.RecipientInfo.getInstance(set.getObjectAt(i));
            if (ri.getInfo() instanceof KeyTransRecipientInfo) {
                infos.add(new RecipientInfo((KeyTransRecipientInfo) ri.getInfo()));
            }
        }
        recipientInfos = infos.toArray(new RecipientInfo[0]);
        encryptedContentInfo = new EncryptedContentInfo(ed.getEncryptedContentInfo());
    }

    public RecipientInfo[] getRecipientInfos() {
        return recipientInfos;
    }

    public EncryptedContentInfo getEncryptedContentInfo() {
        return encryptedContentInfo;
    }

    public ASN1Encodable toContent() throws PKCSException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (RecipientInfo r : recipientInfos) {
            v.add(r.toBC());
        }
        return new org.bouncycastle.asn1.cms.EnvelopedData(null, new DERSet(v),
            encryptedContentInfo.toBC(), (ASN1Set) null);
    }
}
