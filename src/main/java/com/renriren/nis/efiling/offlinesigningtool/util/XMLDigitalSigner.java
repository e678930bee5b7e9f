/*
 * Signs an XML document in memory and returns the signed bytes. The input is parsed into a DOM,
 * and a signature is built over one reference that covers the whole document. The signature is
 * inserted under the root element, and the DOM is then written back out. The class has no fields,
 * so nothing is kept between calls.
 */
package com.renriren.nis.efiling.offlinesigningtool.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.springframework.stereotype.Component;
import org.w3c.dom.Document;

@Component
public class XMLDigitalSigner {

    /**
     * Adds an enveloped XML signature (RSA-SHA256 over the whole document, SHA-256 digest) as the last
     * child of the root element, with the certificate in its KeyInfo.
     *
     * @return the signed document, serialised without re-indenting
     * @throws Exception if the file is not well-formed XML or the key is missing
     */
    public byte[] signDocument(byte[] file, Key privateKey, X509Certificate x509Certificate) throws Exception
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // The signature API works on namespaced DOM nodes, so the parse must keep namespaces; the
        // tests also look up the form's elements and the Signature element by namespace.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(file));

        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        // The empty URI selects the whole document. The enveloped transform drops the Signature
        // element before digesting, so inserting the signature does not change the digest it
        // carries.
        Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
                null, null);
        // SignedInfo is canonicalised with inclusive C14N without comments before the RSA-SHA256
        // signature is computed over it.
        SignedInfo signedInfo = fac.newSignedInfo(
                fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(ref));
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        KeyInfo keyInfo = kif.newKeyInfo(
                Collections.singletonList(kif.newX509Data(Collections.singletonList(x509Certificate))));
        // Signing fails here if the key does not suit RSA-SHA256.
        fac.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(privateKey, doc.getDocumentElement()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A default identity transformer copies the DOM as it stands, so the whitespace text nodes
        // that the digest covered stay unchanged; re-indenting would alter them and break
        // validation.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

}
