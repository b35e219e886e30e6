/*
 * Small DOM helpers: parseXml builds a Document from a string and returns null on any parse or
 * configuration error. getAttribute and getNodeText read an attribute value or a node's
 * first-child value, returning an empty string instead of null whenever any piece is missing.
 */
package com.pelvino.triton.apputils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XmlUtils
{
    public static String getAttribute(Node node, String attributeName)
    {
        String value = "";
        // Each link is checked in turn (node, attribute map, named attribute), so a null node or a
        // non-element node yields "".
        if (node != null && node.getAttributes() != null && node.getAttributes().getNamedItem(attributeName) != null)
        {
            value = node.getAttributes().getNamedItem(attributeName).getNodeValue();

        }
        if (value != null)
        {
            return value;
        }

        return "";
    }

    public static Document parseXml(final String xml)
    {
        Document doc = null;

        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities where the parser supports it
            try
            {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (Exception ignored)
            {
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xml));
            doc = db.parse(is);
            // normalize merges adjacent text nodes, so getNodeText finds an element's whole text
            // in its first child.
            doc.getDocumentElement().normalize();

        }
        catch (Exception e)
        {
        }

        return doc;
    }

    public static String getNodeText(Node node)
    {
        String value = "";

        // Only the first child's value is read. For example, a text-only element with "hi" gives
        // "hi", while an element whose first child is another element gives "", because element
        // nodes have a null value.
        if(node != null && node.getFirstChild() != null && node.getFirstChild().getNodeValue() != null) {
            value = node.getFirstChild().getNodeValue();
        }

        if (value != null)
        {
            return value;
        }

        return "";
    }
}
