/*
 * Wraps one DOM node, usually an element, and gives access to its name, text value and attributes,
 * plus navigation and editing among its direct children and siblings. Lookups scan only the
 * immediate child list and skip non-element nodes, and each call returns new wrappers. Equality is
 * decided by the wrapped node, which lets the sibling lookups find the current tag in a rebuilt
 * list. Appending a tag from another document copies its elements, attributes and text into this
 * node's document instead of moving the node.
 */
package com.gallerex.whoisd.util.xml.parser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Tag {

    /**
     * Document reads this field directly; it can hold any node type, including the document node
     * that getParent wraps for a root element.
     */
    protected Node node;

    protected Tag(Node node) {
        this.node = node;
    }

    /**
     * Returns the value of the first text node in child order, so <a><b/>x</a> gives "x", while an
     * element that holds only CDATA or child elements gives null, because CDATA is a different
     * node type.
     */
    public String getValue() {
        switch (node.getNodeType()) {
        case Node.ELEMENT_NODE:
            NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.ATTRIBUTE_NODE &&
                    child.getNodeName().equalsIgnoreCase("value")) {
                    return child.getNodeValue();
                } else if (child.getNodeType() == Node.TEXT_NODE) {
                    return child.getNodeValue();
                }
            }
            break;
        case Node.TEXT_NODE:
            return node.getNodeValue();
        }
        return null;
    }

    /**
     * On an element this adds one more text node instead of replacing the text, so after
     * setValue("a") and then setValue("b"), getValue still returns "a"; other node types are
     * ignored.
     */
    public void setValue(String value) {
        switch (node.getNodeType()) {
        case Node.ELEMENT_NODE:
            node.appendChild(node.getOwnerDocument().createTextNode(value));
            break;
        case Node.TEXT_NODE:
            node.setNodeValue(value);
            break;
        }
    }
    
    /**
     * Null means either a non-element node or a missing attribute, while an attribute that is
     * present but empty gives an empty string.
     */
    public String getAttributeValue(String attributeName) {
        if (node.getNodeType() == Node.ELEMENT_NODE &&
                node.getAttributes().getNamedItem(attributeName) != null) {
            return node.getAttributes().getNamedItem(attributeName).getNodeValue();
        } else {
            return null;
        }
    }
    
    public void setAttributeValue(String attributeName, String attributeValue) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            ((Element)node).setAttribute(attributeName, attributeValue);
        }
    }

    public Tag getFirstChildTag(String tagName) {
        return getFirstChildTag(node, tagName);
    }

    public List getChildTags(String tagName) {
        return getChildTags(node, tagName);
    }

    public List getChildTags() {
        return getTags(node);
    }

    /**
     * Lists the parent's children that have this name and returns the entry after this one: for
     * children a1, b, a2 of one parent, a1 gives a2 and a2 gives null.
     */
    public Tag getNextSameTag() {
        Node parent = node.getParentNode();
        List neighbours = getChildTags(parent, getName());
        for (int i = 0; i < neighbours.size(); i++) {
            Tag tag = (Tag) neighbours.get(i);
            if (tag.equals(this) && i < neighbours.size() - 1) {
                return (Tag) neighbours.get(i + 1);
            }
        }
        return null;
    }

    /**
     * Walks all element children the same way, so in that example a1 gives b.
     */
    public Tag getNextTag() {
        Node parent = node.getParentNode();
        List neighbours = getTags(parent);
        for (int i = 0; i < neighbours.size(); i++) {
            Tag tag = (Tag) neighbours.get(i);
            if (tag.equals(this) && i < neighbours.size() - 1) {
                return (Tag) neighbours.get(i + 1);
            }
        }
        return null;
    }

    public String getName() {
        return node.getNodeName();
    }

    public Tag getParent() {
        Node parent = node.getParentNode();
        if (parent != null) {
            return new Tag(parent);
        } else {
            return null;
        }

    }

    public void remove() {
        Tag parent = getParent();
        if (parent != null) {
            parent.node.removeChild(node);
        }
    }

    /**
     * In the same document, the new node takes this one's place and is moved from wherever it was.
     * A tag from another document is handled differently: this tag is removed and a copy is added
     * at the end, so children x, y, z with y replaced become x, z, copy. Without a parent nothing
     * changes.
     */
    public void replaceTo(Tag tag) {
        Tag parent = getParent();
        if (parent != null) {
            if (node.getOwnerDocument() == tag.node.
                getOwnerDocument()) {
                parent.node.replaceChild(tag.node, node);
            } else {
                remove();
                parent.appendChild(tag);
            }
        }
    }

    public void appendChild(Tag child) {
        appendChild(node, child.node);
    }

    public Tag appendChild(String tagName) {
        return new Tag(node.appendChild(node.getOwnerDocument().
                                            createElement(tagName)));

    }

    /**
     * Checks direct children only, unlike Document.getFirstTag, which searches every depth.
     */
    private static Tag getFirstChildTag(Node node, String tagName) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE &&
                child.getNodeName().equals(tagName)) {
                return new Tag(child);
            }
        }
        return null;
    }

    private static List getChildTags(Node node, String tagName) {
        NodeList nodes = node.getChildNodes();
        List res = new ArrayList(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            Node child = nodes.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE &&
                child.getNodeName().equals(tagName)) {
                res.add(new Tag(child));
            }
        }
        return res;
    }

    private static List getTags(Node node) {
        NodeList nodes = node.getChildNodes();
        List res = new ArrayList(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            Node child = nodes.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                res.add(new Tag(child));
            }
        }
        return res;
    }

    /**
     * Copies are rebuilt by node name with createElement, so namespace URIs are not carried over,
     * and at every level any child other than an element or a text node, such as a comment or
     * CDATA, is dropped.
     */
    private static void appendChild(Node node, Node child) {
        // A document node has no owner document: it is its own.
        org.w3c.dom.Document document = node.getNodeType() == Node.DOCUMENT_NODE ?
                (org.w3c.dom.Document) node : node.getOwnerDocument();
        if (child.getOwnerDocument() == document) { // both nodes belong to
            // one document
            node.appendChild(child);
        } else { // the child has to be copied into this document

            Node newNode = null;
            switch (child.getNodeType()) {
            case Node.ELEMENT_NODE:
                Element newElement = document.createElement(child.getNodeName());
                if (child.hasAttributes()) {
                    NamedNodeMap attr = child.getAttributes();
                    for (int i = 0; i < attr.getLength(); i++) {
                        newElement.setAttribute(attr.item(i).getNodeName(),
                                                attr.item(i).getNodeValue());
                    }
                }
                if (child.hasChildNodes()) {
                    NodeList children = child.getChildNodes();
                    for (int i = 0; i < children.getLength(); i++) {
                        Node n = children.item(i);
                        // Each grandchild is copied into the new element by recursion before the
                        // element itself is attached.
                        appendChild(newElement, n);
                    }
                }
                newNode = newElement;
                break;
            case Node.TEXT_NODE:
                newNode = document.createTextNode(child.getNodeValue());
                break;
            }
            if (newNode != null) {
                node.appendChild(newNode);
            }
        }

    }

    public String toString() {
        return node.toString();
    }
    
    /**
     * Two wrappers made at different times for one node are equal, which the sibling lookups rely
     * on; hashCode scales the node's hash so that it stays consistent with this.
     */
    public boolean equals(Object o) {
        if (o instanceof Tag) {
            return node.equals(((Tag)o).node);
        } else {
            return super.equals(o);
        }
    }
    
    public int hashCode() {
        return node.hashCode()*255;
    }
}
