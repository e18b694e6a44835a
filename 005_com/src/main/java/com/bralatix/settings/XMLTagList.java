/*
 * Converts between a serialized list of complex properties edited in a text area and a stored list
 * of XML tag properties. When a form is submitted, process parses the text into the configured
 * property type, turns each element into an XMLTagProperty tagged with nodeName, and saves that
 * list. For display, modifyScope reverses this: it loads the stored tag list, converts it back to
 * the configured type, and hands the template both the re-serialized text and the list itself.
 * init must run before either call, because both depend on propType and nodeName.
 */
package com.bralatix.settings;

import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GenericComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.XMLTagProperty;
import com.bralatix.sdk.props.XMLTagPropertyList;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;

import java.util.ArrayList;
import java.util.List;

/**
 * Setting for a list of properties stored as simple XML tag objects.
 *
 */
@Deprecated
public class XMLTagList extends TextArea {

    /** Setting editor for {@link XMLTagList} objects. */
    public static class Editor extends TextArea.Editor {

        /**
         * Class used to parse the submitted text and to convert stored tags back; falls back to
         * GenericComplexProperty when property_type is not configured.
         */
        protected Class<? extends ComplexProperty> propType = null;
        public static final String PROP_NAME_PROPERTY_TYPE = "property_type";

        protected String sdlListVariableName = null;
        public static final String PROP_NAME_SDL_LIST_VARIABLE_NAME = "sdl_list_variable_name";

        protected String nodeName = null;
        public static final String PROP_NAME_NODE_NAME = "nodename";

        @Override
        public void init(Setting setting) {
            super.init(setting);
            propType = SimpleProperties.loadSubClass(setting.getConfiguration(), PROP_NAME_PROPERTY_TYPE, ComplexProperty.class, GenericComplexProperty.class);
            sdlListVariableName = SimpleProperties.loadString(setting.getConfiguration(), PROP_NAME_SDL_LIST_VARIABLE_NAME, "propertyList");
            // The tag name falls back to the inherited name field when nodename is absent.
            nodeName = SimpleProperties.loadString(setting.getConfiguration(), PROP_NAME_NODE_NAME, name);
        }

        @Override
        public boolean process(GetProperty form, GetPutProperty store) {
            // Reads the form's unnamed property; a null value means nothing was submitted, so the
            // store is left untouched and the call still succeeds.
            String serialization = SimpleProperties.loadString(form, null, null);
            if (serialization == null)
                return true;
            List<? extends ComplexProperty> propList = ComplexPropertyList.getListFromSerialization(serialization, propType);
            // Each parsed element becomes one XMLTagProperty whose tag name is nodeName.
            XMLTagPropertyList<XMLTagProperty> storePropList = XMLTagPropertyList.fromComplexPropertyList(propList, nodeName, XMLTagProperty.class);
            storePropList.saveInstance(store);
            return true;
        }

        @Override
        public boolean modifyScope(Scope scope, GetProperty store) {
            boolean ret = super.modifyScope(scope, store);
            // The list is loaded only when the superclass succeeds; its result is returned
            // unchanged either way.
            if (ret) {
                ArrayList<XMLTagProperty> propList = new ArrayList<XMLTagProperty>();
                XMLTagPropertyList<XMLTagProperty> xmlTagListProp = new XMLTagPropertyList<XMLTagProperty>(propList, XMLTagProperty.class);
                xmlTagListProp.loadInstance(store);
                List<? extends ComplexProperty> xmlTagList = xmlTagListProp.toComplexPropertyList(propType).getList();
                // The text area shows the stored list re-serialized, so a later submit parses back
                // into the same elements.
                scope.setVariable("setting.value", ComplexPropertyList.getSerializationFromList(xmlTagList));
                scope.setVariable(sdlListVariableName, xmlTagList);
            }
            return ret;
        }
    }

    @Override
    public SettingEditor getEditor(SettingContainer container) {
        // Each call builds a new editor, which reads its configuration in init.
        Editor ret = new Editor();
        ret.init(this);
        return ret;
    }
}
