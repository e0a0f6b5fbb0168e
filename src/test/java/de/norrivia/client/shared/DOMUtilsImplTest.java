/*
 * Checks that DOMUtilsImpl validates an element against an extra schema given per call and does
 * not keep that schema afterwards. It runs after IXSILInit has read a properties file that names a
 * local signature schema. The schemas and properties are written into a class-wide temporary
 * folder before the single instance is built.
 */
package de.norrivia.client.shared;

import static org.junit.jupiter.api.Assertions.*;

import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/** DOMUtilsImpl with local schemas: urn:sig (a Signature needs its SignedInfo) as the signature schema, urn:x as an extra one. */
class DOMUtilsImplTest {

	/**
	 * The first %s is the target namespace and the second the element declarations; qualified form
	 * makes local elements carry the namespace.
	 */
	static final String XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"%s\" elementFormDefault=\"qualified\">%s</xs:schema>";

	@TempDir
	static Path dir;

	static DOMUtilsImpl utils;

	@BeforeAll
	static void schemas() throws Exception {
		Files.writeString(dir.resolve("sig.xsd"), String.format(XSD, "urn:sig", "<xs:element name=\"Signature\"><xs:complexType><xs:sequence>"
				+ "<xs:element name=\"SignedInfo\" type=\"xs:string\"/></xs:sequence></xs:complexType></xs:element>"));
		Files.writeString(dir.resolve("x.xsd"), String.format(XSD, "urn:x", "<xs:element name=\"a\" type=\"xs:string\"/>"));
		// SignatureSchema names sig.xsd, and the two ErrorHandler switches turn on reporting of
		// errors and fatal errors.
		Files.writeString(dir.resolve("init.properties"), "DOMUtils.SignatureSchema=sig.xsd\nDOMUtils.ErrorHandler.reportErrors=true\n"
				+ "DOMUtils.ErrorHandler.reportFatalErrors=true\n");
		IXSILInit.init(new URI(dir.resolve("init.properties").toUri().toString()));
		// Built after init so that it reads the settings just written.
		utils = new DOMUtilsImpl();
	}

	static Element element(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness gives elements the namespace and local name that the schemas match
		// on.
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	@Test
	void extraSchemaOfAFailedValidationIsNotKept() throws Exception {
		String extra = dir.resolve("x.xsd").toUri().toString();
		assertEquals("a", utils.schemaValidateSignatureElement(element("<x:a xmlns:x=\"urn:x\"/>"), extra, null).getLocalName());
		// A Signature without its required SignedInfo fails the signature schema.
		assertThrows(DOMUtilsException.class,
				() -> utils.schemaValidateSignatureElement(element("<s:Signature xmlns:s=\"urn:sig\"/>"), extra, null));

		// Without an extra schema the same element no longer validates, so neither the successful
		// call nor the failed one left x.xsd registered.
		assertThrows(DOMUtilsException.class, () -> utils.schemaValidateSignatureElement(element("<x:a xmlns:x=\"urn:x\"/>"), null, null));
	}
}
