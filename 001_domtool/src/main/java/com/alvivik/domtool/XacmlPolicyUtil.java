package com.alvivik.domtool;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads identifiers out of XACML 3.0 policy and policy set specifications.
 */
public class XacmlPolicyUtil {
    private XacmlPolicyUtil() {}

    private static final String XACML3_NAMESPACE = "urn:oasis:names:tc:xacml:3.0:core:schema:wd-17";

    /**
     * @return the PolicyId of a root Policy or the PolicySetId of a root PolicySet, or null when
     *         the text is not an XML policy or policy set.
     */
    public static String getPolicyIdentifier(String specification) {
        return getPolicyIdentifier(parse(specification));
    }

    /**
     * @return the identifier of the one specification that no other one references through
     *         PolicyIdReference or PolicySetIdReference; null when the list is null or empty, or
     *         when none or several are unreferenced.
     */
    public static String inferIdentifier(List<String> specifications) {
        if (specifications == null) {
            return null;
        }
        Set<String> unreferenced = new LinkedHashSet<>();
        Set<String> referenced = new LinkedHashSet<>();
        for (String specification : specifications) {
            Document document = parse(specification);
            String identifier = getPolicyIdentifier(document);
            if (identifier != null) {
                unreferenced.add(identifier);
                addReferences(document, "PolicyIdReference", referenced);
                addReferences(document, "PolicySetIdReference", referenced);
            }
        }
        unreferenced.removeAll(referenced);
        return unreferenced.size() == 1 ? unreferenced.iterator().next() : null;
    }

    private static String getPolicyIdentifier(Document document) {
        if (document == null) {
            return null;
        }
        Element root = document.getDocumentElement();
        if (!XACML3_NAMESPACE.equals(root.getNamespaceURI())) {
            return null;
        }
        if ("Policy".equals(root.getLocalName())) {
            return root.getAttribute("PolicyId");
        }
        if ("PolicySet".equals(root.getLocalName())) {
            return root.getAttribute("PolicySetId");
        }
        return null;
    }

    private static void addReferences(Document document, String elementName, Set<String> references) {
        NodeList elements = document.getElementsByTagNameNS(XACML3_NAMESPACE, elementName);
        for (int i = 0; i < elements.getLength(); i++) {
            references.add(elements.item(i).getTextContent().strip());
        }
    }

    /**
     * @return the parsed document, or null when the text is not well-formed XML.
     */
    private static Document parse(String specification) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // DefaultHandler rethrows fatal errors instead of printing them to standard error.
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(new InputSource(new StringReader(specification)));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            return null;
        }
    }
}
