// Stands in for the Jaxo HTML/SGML parser (com.jaxo.*, no Maven Central artifact), written from its callers.
// An HTML document read leniently into a W3C DOM: element names in upper case, void elements
// (BR, IMG, ...) without content, unclosed elements closed by the end tag of an enclosing element
// or at the end of the input. The document type (ODT) file is not read.
package com.jaxo.dom;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.jaxo.io.LogWriter;
import com.jaxo.jasp.ParserOptions;
import com.jaxo.jasp.element.Attr;
import com.jaxo.jasp.element.Tag;

public class Document {

    private static final Set<String> VOID_ELEMENTS = Set.of("AREA", "BASE", "BR", "COL", "EMBED", "HR", "IMG", "INPUT",
            "LINK", "META", "PARAM", "SOURCE", "TRACK", "WBR");

    private final org.w3c.dom.Document dom;

    public Document(InputStream input, LogWriter log, ParserOptions options, String encoding) {
        this(input, log, (options == null) ? null : options.getOdtPath(), encoding);
    }

    public Document(InputStream input, LogWriter log, String odtPath, String encoding) {
        final String text;
        try {
            text = new String(input.readAllBytes(), (encoding == null) ? Charset.defaultCharset() : Charset.forName(encoding));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try {
            this.dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        build(text, log);
    }

    /** The document as a W3C DOM. */
    public org.w3c.dom.Document getDomDocument() {
        return this.dom;
    }

    private void build(String text, LogWriter log) {
        final Element root = this.dom.createElement("HTML");
        this.dom.appendChild(root);
        final Deque<Element> open = new ArrayDeque<Element>();
        open.push(root);
        final int len = text.length();
        int textStart = 0;
        int pos = 0;
        while (pos < len) {
            if (text.charAt(pos) != '<') {
                pos++;
                continue;
            }
            if (text.startsWith("<!--", pos)) {
                final int close = text.indexOf("-->", pos + 4);
                final int end = (close < 0) ? len : (close + 3);
                addText(open.peek(), text.substring(textStart, pos));
                open.peek().appendChild(this.dom.createComment(text.substring(pos + 4, Math.max(pos + 4, end - 3))));
                pos = textStart = end;
                continue;
            }
            if (text.startsWith("<!", pos) || text.startsWith("<?", pos)) {
                final int close = text.indexOf('>', pos);
                addText(open.peek(), text.substring(textStart, pos));
                pos = textStart = (close < 0) ? len : (close + 1);
                continue;
            }
            final Tag tag = Tag.read(text, pos);
            if (tag == null) {
                pos++;
                continue;
            }
            addText(open.peek(), text.substring(textStart, pos));
            pos += tag.toStringAsIs().length();
            textStart = pos;
            final String name = tag.getName();
            if (tag.isEndTag()) {
                if (name.equals("HTML")) {
                    continue;
                }
                boolean found = false;
                for (Iterator<Element> it = open.iterator(); it.hasNext();) {
                    if (it.next().getTagName().equals(name)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    while (!open.peek().getTagName().equals(name)) {
                        open.pop();
                    }
                    open.pop();
                } else if (log != null) {
                    log.println("Ignoring unmatched end tag " + tag);
                }
                continue;
            }
            if (name.equals("HTML")) {
                copyAttributes(tag, root);
                continue;
            }
            final Element e;
            try {
                e = this.dom.createElement(name);
            } catch (org.w3c.dom.DOMException ex) {
                if (log != null) {
                    log.println("Ignoring tag with a bad name " + tag);
                }
                continue;
            }
            copyAttributes(tag, e);
            open.peek().appendChild(e);
            if (!tag.isEmptyElement() && !VOID_ELEMENTS.contains(name)) {
                open.push(e);
            }
        }
        addText(open.peek(), text.substring(textStart));
    }

    private static void copyAttributes(Tag tag, Element e) {
        for (int i = 0; i < tag.getAttlist().getCount(); i++) {
            final Attr a = tag.getAttlist().getAttr(i);
            try {
                e.setAttribute(a.getName().toLowerCase(), (a.getRawValue() == null) ? a.getName().toLowerCase() : a.getRawValue());
            } catch (org.w3c.dom.DOMException ex) {
                // an attribute name the DOM refuses is left out
            }
        }
    }

    private void addText(Element parent, String s) {
        if (!s.isEmpty()) {
            parent.appendChild(this.dom.createTextNode(s));
        }
    }

    /** The element tree, one node a line, indented by depth. */
    public String getTree() {
        final StringBuilder ret = new StringBuilder();
        appendTree(this.dom.getDocumentElement(), 0, ret);
        return ret.toString();
    }

    private static void appendTree(Node node, int depth, StringBuilder out) {
        for (int i = 0; i < depth; i++) {
            out.append("  ");
        }
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                out.append('<').append(node.getNodeName());
                for (int i = 0; i < node.getAttributes().getLength(); i++) {
                    final Node a = node.getAttributes().item(i);
                    out.append(' ').append(a.getNodeName()).append("=\"").append(a.getNodeValue()).append('"');
                }
                out.append(">\n");
                final NodeList children = node.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    appendTree(children.item(i), depth + 1, out);
                }
                break;
            case Node.TEXT_NODE:
                out.append('"').append(node.getNodeValue()).append("\"\n");
                break;
            case Node.COMMENT_NODE:
                out.append("<!--").append(node.getNodeValue()).append("-->\n");
                break;
            default:
                out.append(node.getNodeName()).append('\n');
        }
    }
}
