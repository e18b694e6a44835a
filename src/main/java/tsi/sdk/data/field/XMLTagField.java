package tsi.sdk.data.field;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GenericComplexProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JaxpUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds a {@link Field} from an XML FIELD tag; the tag's child elements become the field's
 * children (namespace {@link Field#PROP_NAMESPACE_CHILD} of its configuration).
 */
public final class XMLTagField {
  
  
  /**
   * Builds a field from an XML FIELD tag; the name attribute is required, and a missing or empty
   * type is filled in before the configuration is built.
   */
  public static final Field createInstance(Element elem) throws ConfigurationException {
    // important to use a copy of the attributes since we may fill-in missing values.
    Map<String, String> attrs = JaxpUtil.getAttributesAsMap(elem);
    String name = attrs.get("name");
    if (StringUtils.isBlank(name)) {
      throw new ConfigurationException(
          "The XML FIELD tag did not have a name= attribute specifying the field name.");
    }
    // A missing type becomes "" here, so the comparisons below never see null.
    String typeName = StringUtils.defaultString(attrs.get("type"));
    // "todo" may still declare the old "checkbox" type instead of "entryclass_checkbox_label", and "project"
    // may declare "select" instead of "projectselect". These old types are mapped to the current ones,
    // with a warning.
    if ("todo".equals(name) && typeName.equals("checkbox")) {
      Debug.logWarning("Mapping 'todo' field type 'checkbox' field type to 'entryclass_checkbox_label'. Support for this " +
          "conversion will be removed in a future release. Please update your form schema to use the type " +
          "'entryclass_checkbox_label' for this field (" + elem + ").");
      attrs.put("type", "entryclass_checkbox_label");
      
    } else if ("project".equals(name) && typeName.equals("select")) {
      Debug.logWarning("Mapping 'project' field type 'select' field type to 'projectselect'. Support for this " +
          "conversion will be removed in a future release. Please update your form schema to use the type " +
          "'projectselect' for this field (" + elem + ") (or use type=project).");
      attrs.put("type", "projectselect");
      
    } else if (typeName.isEmpty()) {
      Debug.forms.println("Defaulting '" + name + "' field to type='text'.");
      attrs.put("type", "text");
    }
    
    ComplexPropertyList.saveList(Field.PROP_NAMESPACE_CHILD, SimpleProperties.asGetPutProperty(attrs),
        GenericComplexProperty.class, getChildren(elem));
    // Attributes from the tag take precedence; the data factory's per-name field defaults only
    // fill what the tag leaves out.
    Configuration config = getCombinedConfiguration(name, attrs);
    return new Field(config);
  }
  
  private static final Configuration getCombinedConfiguration(String name, Map<String, String> attrs) {
    return ServerConfiguration.getInstance().createConfiguration(name, attrs)
        .withDefaults(ServerConfiguration.getInstance().getDataFactory().getDefaultFieldProperties(name));
  }

  
  
  private XMLTagField() {
  }

  private static final List<GenericComplexProperty> getChildren(Element elem) {
    List<GenericComplexProperty> ret = new ArrayList<>();
    NodeList nodes = elem.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node child = nodes.item(i);
      if (child instanceof Element) {
        GetPutProperty store = JaxpUtil.getAttributesAsGetPutProperty((Element) child);
        String text = child.getTextContent();
        if (text != null) {
          store.putProperty("text", text);
        }
        // Field.getChildren(name) looks children up by their "name" property: the tag name, as
        // in <option value="...">, unless the element names itself.
        if (store.getProperty("name") == null) {
          store.putProperty("name", ((Element) child).getTagName());
        }
        GenericComplexProperty prop = new GenericComplexProperty();
        prop.loadInstance(store);
        ret.add(prop);
      }
    }
    return ret;
  }

}
