/*
 * Supplies a configuration source backed by the attributes of the current DOM node. getConfig
 * wraps the node's attribute map in a Get, which answers property lookups by attribute name and
 * lists the attribute names. When no node is current, it logs a warning through the calling tag
 * and returns null instead of a Get.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class XMLAttributeProvider implements ConfigProvider {
    public static final String ATTR_NAME = "name";
    public static final String ATTR_DEFAULT = "default";

    public static final class Get implements GetProperty {
        private final NamedNodeMap attrs;

        public Get(NamedNodeMap attrs) {
            this.attrs = attrs;
        }

        @Override
        public final String getProperty(String propertyName) {
            // A null map, which DOM gives for nodes without an attribute collection, reads as
            // empty, so every lookup gives null.
            if (attrs != null) {
                Node attr = attrs.getNamedItem(propertyName);
                if (attr != null)
                    return attr.getNodeValue();
            }
            return null;
        }

        @Override
        public final String[] getPropertyNames() {
            if (attrs == null)
                return ArrayUtils.EMPTY_STRING_ARRAY;
            final int len = attrs.getLength();
            // A LinkedHashSet keeps the map's item order while dropping any repeated name.
            final Set<String> names = new LinkedHashSet<>();
            for (int i = 0; i < len; i++)
                names.add(attrs.item(i).getNodeName());
            final String[] ret = new String[names.size()];
            names.toArray(ret);
            return ret;
        }
    }

    @Override
    public final GetProperty getConfig(Tag tag, Scope scope) {
        final Node node = scope.getCurrent(Node.class);
        if (node == null) {
            tag.logMissingObjectWarning(scope, Node.class);
            return null;
        }
        // The map is read once here, so a Get keeps answering for this node even after the current
        // node moves on.
        return new Get(node.getAttributes());
    }
}
