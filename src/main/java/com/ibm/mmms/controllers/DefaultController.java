package com.ibm.mmms.controllers;

import com.ibm.mmms.models.ModelFactory;

import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A controller: its actions read the request's parameters and answer a Response.
 */
public abstract class DefaultController {
    protected Hashtable<String, String> params;
    protected ModelFactory modelFactory = new ModelFactory();

    public DefaultController(Hashtable<String, String> params) {
        this.params = params;
    }

    /**
     * The parameter's value, null when absent.
     */
    public String getParam(String name) {
        return params.get(name);
    }

    /**
     * The parsed document, null when the text does not parse.
     */
    protected Document loadXml(String xml) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The attribute's value, "" when absent.
     */
    protected String getAttributeText(Node node, String name) {
        return ((Element) node).getAttribute(name);
    }

    /**
     * The text of the node's first child element with the tag, "" when absent.
     */
    protected String getElementText(Node node, String childTag) {
        NodeList nl = ((Element) node).getElementsByTagName(childTag);
        return nl.getLength() > 0 ? nl.item(0).getTextContent() : "";
    }

    public abstract String identity();
}
