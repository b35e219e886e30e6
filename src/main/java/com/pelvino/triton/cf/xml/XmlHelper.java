/*
 * Parses an XML string into a DOM Document and reads text from single nodes. parse disables
 * DOCTYPE declarations where the parser supports that feature, and returns null on any failure.
 * getNodeText reads only a node's first child, and getNodeBoolean builds on it. stripCdata is a
 * separate static string pass that never touches the DOM.
 */
package com.pelvino.triton.cf.xml;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XmlHelper {

    public XmlHelper(String rootName) {
    }

    // 去除多余的CDATA结构
    public static String stripCdata(String text){
        if (text == null)
            return null;

        // The markers are removed only when both the opening and the closing marker appear, and
        // then every occurrence of each is removed; "<![CDATA[a]]>" becomes "a".
        if (text.contains("<![CDATA[") && text.contains("]]>")) {
            text = text.replace("<![CDATA[", "");
            text = text.replace("]]>", "");
        }

        return text;
    }


    // XML解析录入
    public Document parse(String xml) {
        Document doc = null;

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // 禁止DOCTYPE声明，防止外部实体注入；解析器不支持时忽略
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) { }
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Any parse error, including a rejected DOCTYPE, lands in the outer catch, so the
            // caller gets null.
            doc = db.parse(new InputSource(new StringReader(xml)));
            // Adjacent Text nodes are merged, which matters because getNodeText reads only the
            // first child.
            doc.getDocumentElement().normalize();

        } catch (Exception ignored) { }

        return doc;
    }

    public String getNodeText(Node node) {
        // Element children have null node values, so <a>x<b/></a> yields "x" while <a><b>x</b></a>
        // yields "".
        if (node != null && node.getFirstChild() != null && node.getFirstChild().getNodeValue() != null) {

            return  node.getFirstChild().getNodeValue();
        }
        else {

            return "";
        }
    }

    public boolean getNodeBoolean(Node node) {
        String text = getNodeText(node);

        // Empty or whitespace-only text counts as false.
        if (text == null || text.trim().length() < 1)
            return false;

        // Only "false" (any case) and "0" give false; "true" and any other text such as "yes" give
        // true. The text is compared untrimmed, so " false" gives true.
        if (text.equalsIgnoreCase("false"))
            return false;
        else if (text.equalsIgnoreCase("true"))
            return true;
        else if (text.equalsIgnoreCase("0"))
            return false;
        else
            return true;
    }
}
