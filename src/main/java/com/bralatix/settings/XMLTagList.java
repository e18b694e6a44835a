package com.bralatix.settings;

import com.bralatix.sdk.Configuration;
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
 * property_type may be set to a subclass of ComplexProperty. defaults to GenericComplexProperty.
 */
@Deprecated
public class XMLTagList extends TextArea {
	
	/** optional; the type of property to use for the individual property sets in the list */
	public static final String PROP_NAME_PROPERTY_TYPE = "property_type";
	/** the name of the SDL variable holding the property list (default: "propertyList") */
	public static final String PROP_NAME_SDL_LIST_VARIABLE_NAME = "sdl_list_variable_name";
	/** the name to use when storing the list as sub or main node in an XML document */
	public static final String PROP_NAME_NODE_NAME = "nodename";
	
	/**
	 * Edits a list of complex properties. The submitted setting value is a String
	 * serialization of a list of properties of type <em>property_type</em>, which is
	 * stored as a list of XML tag properties named <em>nodename</em>.
	 * <p>
	 * For "modifyScope", "setting.value" is set to the serialization of the stored list,
	 * and the SDL variable specified by <em>sdl_list_variable_name</em> is set to the
	 * list itself.
	 *
	 */
	public static class Editor extends TextArea.Editor {

		protected Class<? extends ComplexProperty> propType;
		protected String sdlListVariableName;
		protected String nodeName;
		
		public Editor(final SettingContainer container, final Setting setting) {
			super(container, setting);
						
			// The value of property_type must be a subclass of ComplexProperty;
			// GenericComplexProperty is used when it is not set.
			propType = SimpleProperties.loadSubClass
			(
					setting.getConfiguration(),
					PROP_NAME_PROPERTY_TYPE,
					ComplexProperty.class,
					GenericComplexProperty.class
			);
			sdlListVariableName = SimpleProperties.loadString(setting.getConfiguration(), PROP_NAME_SDL_LIST_VARIABLE_NAME, "propertyList");
			// By default the node name is the same as the setting name.
			nodeName = SimpleProperties.loadString(setting.getConfiguration(), PROP_NAME_NODE_NAME, setting.getName());
		}

		@Override
		public boolean process(final GetProperty form, final GetPutProperty store) {
			
			// This bypasses TextArea processing entirely: no usedefault, validation, transform or
			// encryption is applied, and the list is saved through XMLTagPropertyList instead of
			// as a plain string.
			String serialization = SimpleProperties.loadString(form, null);
			// A form without this setting's field leaves the stored list as it is.
			if (serialization == null)
				return true;
			List<? extends ComplexProperty> propList = ComplexPropertyList.getListFromSerialization(serialization, propType);

			XMLTagPropertyList<XMLTagProperty> storePropList = XMLTagPropertyList.fromComplexPropertyList(
					propList, nodeName, XMLTagProperty.class);
			storePropList.saveInstance(store);

			return true;
		}

		@Override
		public boolean modifyScope(final Scope scope, final GetProperty store) {
			// This runs first and fills in the TextArea variables; "setting.value" is then
			// replaced with the serialized list.
			boolean ret = super.modifyScope(scope, store);
			if (ret) { //sets "setting.value" and the list variable
				ArrayList<XMLTagProperty> propList = new ArrayList<XMLTagProperty>();
				XMLTagPropertyList<XMLTagProperty> xmlTagListProp = new XMLTagPropertyList<XMLTagProperty>(
						propList, XMLTagProperty.class);
				// The stored XML tags are loaded, converted into propType objects and then
				// serialized again, so the template receives the same format that process() reads.
				xmlTagListProp.loadInstance(store);
				List<? extends ComplexProperty> xmlTagList = xmlTagListProp.
					toComplexPropertyList(propType).getList();
				scope.setVariable("setting.value", ComplexPropertyList.getSerializationFromList(xmlTagList));
				scope.setVariable(sdlListVariableName, xmlTagList);
			}
			return ret;
		}

	}

	public XMLTagList(Configuration config) {
		super(config);
	}

	@Override
	public SettingEditor getEditor(final SettingContainer container) {
		return new Editor(container, this);
	}
}
