// Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.objects.GenericTemplate: only the members this project calls.
package iaik.pkcs.pkcs11.objects;

/** A template of freely chosen attributes (no class preset), e.g. for C_SetAttributeValue. */
public class GenericTemplate extends Object {

    public GenericTemplate() {
    }

    public void addAttribute(Attribute attribute) {
        add(attribute);
    }
}
