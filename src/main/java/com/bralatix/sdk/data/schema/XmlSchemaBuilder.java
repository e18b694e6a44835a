/*
 * Parses an XML string into a Schema. build parses the text and requires exactly one form element
 * anywhere in the document. It then walks that element's direct children, turning each field
 * element into a SchemaField through XMLTagField and each group element into a SchemaFieldGroup of
 * its field children. The form element's attributes become the schema's configuration, named after
 * the form. SAX, I/O and parser setup failures are logged together with the raw XML and rethrown
 * as ConfigurationException. The cacheable flag is fixed by the caller of getInstance and passed
 * unchanged to the Schema.
 */
package com.bralatix.sdk.data.schema;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.util.JaxpUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import tsi.sdk.data.field.XMLTagField;

/**
 * A schema builder that loads the schema from XML data.
 */
public final class XmlSchemaBuilder implements SchemaBuilder {

    public static final XmlSchemaBuilder getInstance(final FormFactory form, final String xml,
            final boolean schemasAreCacheable) {
        // Each call returns a new builder; the SDL-driven builder passes false, so schemas from
        // evaluated templates are marked not cacheable.
        return new XmlSchemaBuilder(form, xml, schemasAreCacheable);
    }

    private final FormFactory form;
    private final String xml;
    private final boolean schemasAreCacheable;

    private XmlSchemaBuilder(final FormFactory form, final String xml, final boolean schemasAreCacheable) {
        this.form = form;
        this.xml = xml;
        this.schemasAreCacheable = schemasAreCacheable;
    }

    /**
     * Builds a schema.
     */
    public final Schema build() throws ConfigurationException {
        // A ConfigurationException from build_ (missing or repeated form element) is not caught
        // here, so it propagates without the XML being logged.
        try {
            return build_();
        } catch (SAXException e) {
            Debug.logWarning(Debug.forms, e,
                    "There was a problem handling the XML for the layout of the form '" + form.getName() + "'");
            Debug.forms.println("The schema XML was:\n", xml);
            throw new ConfigurationException(e);
        } catch (IOException e) {
            Debug.logWarning(Debug.forms, e,
                    "There was a problem handling the XML for the layout of the form '" + form.getName() + "'");
            Debug.forms.println("The schema XML was:\n", xml);
            throw new ConfigurationException(e);
        } catch (ParserConfigurationException e) {
            Debug.logWarning(Debug.forms, e,
                    "There was a problem handling the XML for the layout of the form '" + form.getName() + "'");
            Debug.forms.println("The schema XML was:\n", xml);
            throw new ConfigurationException(e);
        }
    }

    /**
     * Returns whether a schema built using this builder may have changed since
     * the provided date.
     * </p>
     * Currently always returns false.
     */
    public final boolean hasChangedSince(final Date date) {
        // The XML is fixed when the builder is created, so there is nothing here that could change
        // later.
        return false;
    }

    private final Schema build_() throws SAXException, IOException, ParserConfigurationException,
            ConfigurationException {
        // The form element is located first, so a structural error is reported before any field is
        // created.
        Element formElement = getFormElement(xml);
        List<SchemaElement> elements = new ArrayList<SchemaElement>();
        handleFormChildren(formElement, elements);
        // Each attribute of the form element becomes a property of the schema's configuration,
        // named after the form.
        return new Schema(ServerConfiguration.getInstance().createConfiguration(form.getName(),
                JaxpUtil.getAttributesAsMap(formElement)), elements, schemasAreCacheable);
    }

    /**
     * Loads the XML and returns the top-level form element, if exactly one
     * exists (otherwise an appropriate exception is thrown).
     */
    private final Element getFormElement(final String xml) throws SAXException, IOException,
            ParserConfigurationException, ConfigurationException {
        Document schemaDoc = JaxpUtil.getDocument(new StringReader(xml));
        // getElementsByTagName searches the whole document at any depth and matches the tag name
        // exactly, so a nested form element still counts toward the limit, and an uppercase FORM
        // is not found.
        NodeList formNodes = schemaDoc.getElementsByTagName("form");
        if (formNodes.getLength() == 0) {
            throw new ConfigurationException("Required form element is missing");
        } else if (formNodes.getLength() > 1) {
            throw new ConfigurationException("Only one form element is permitted");
        }
        // Reached only when the count is exactly one.
        return (Element) formNodes.item(0);
    }

    private final void handleFormChildren(final Element element, final List<SchemaElement> elements) {
        NodeList children = element.getChildNodes();
        int childCount = children.getLength();
        // Only direct children are examined; text, whitespace and comment nodes fail the Element
        // check and are skipped.
        for (int i = 0; i < childCount; i++) {
            Node node = children.item(i);
            if (node instanceof Element) {
                Element child = (Element) node;
                // Lower-casing makes the match case-insensitive, so FIELD and Field both become
                // fields; unknown elements are logged and skipped rather than failing the build.
                String nodeName = child.getNodeName().toLowerCase();
                if (nodeName.equals("field")) {
                    addField(child, elements);
                } else if (nodeName.equals("group")) {
                    addGroup(child, elements);
                } else {
                    Debug.logWarning("Unknown XML schema node name '" + nodeName + "'");
                }
            }
        }
    }

    /**
     * The lower-bounded list type lets this same method append to the top-level element list and
     * to a group's field list.
     */
    private final void addField(final Element element, final List<? super SchemaField> elements) {
        Field field = XMLTagField.createInstance(element);
        Debug.forms.println("Created ", field.getName(), " field (from XML element).");
        elements.add(new SchemaField(field));
    }

    private final void addGroup(final Element element, final List<SchemaElement> elements) {
        List<SchemaField> fields = new ArrayList<SchemaField>();
        NodeList children = element.getChildNodes();
        int childCount = children.getLength();
        for (int i = 0; i < childCount; i++) {
            Node node = children.item(i);
            if (node instanceof Element) {
                Element child = (Element) node;
                // A nested group element lands here and is dropped with a warning, consistent with
                // groups holding fields only.
                if (child.getNodeName().equalsIgnoreCase("field")) {
                    addField(child, fields);
                } else {
                    Debug.logWarning("Unexpected GROUP child node " + child);
                }
            }
        }
        // Every group's configuration is created with the name "field group", with the group
        // element's attributes as its properties.
        SchemaFieldGroup group = new SchemaFieldGroup(ServerConfiguration.getInstance().createConfiguration(
                "field group", JaxpUtil.getAttributesAsMap(element)), fields);
        Debug.forms.println("Created ", group.getProperties().getName(), " field group (from XML element).");
        elements.add(group);
    }

}
