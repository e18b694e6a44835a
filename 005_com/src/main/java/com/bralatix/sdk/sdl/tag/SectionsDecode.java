/*
 * Supplies the Sections loop with sections decoded from a section list serialization, taken from
 * the serialization attribute or configuration property. The text, a property type, and a default
 * project and user go to the SDK factory's createSections, and the resulting array is iterated
 * over. A blank serialization logs a warning and yields no sections. When the global attribute
 * names a variable, the decoded array is also stored there as a global so other templates can
 * reach it.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.Section;
import com.tractionsoftware.commons.util.ArraysUtil;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

/**
 * More custom-tailored variant of <Sections> that parses the sectionlist format serialization
 * into a structured set of sections that will be provided to the children of the tag.
 * This keeps the "parsing" data format out of the hands of each of the calling code.
 */
public class SectionsDecode extends SectionsTag
{
    public SectionsDecode(Configuration config)
    {
        super(config);
    }

  public static final String ATTR_SECTION_LIST_TYPE = "sectionlisttype";
  public static final String ATTR_SERIALIZATION = "serialization";
  
  /**
   * Shares the value of ATTR_SERIALIZATION, so both names refer to the same attribute and
   * property.
   */
  public static final String ATTR_SECTION_LIST_DATA = "serialization";
  public static final String PROP_NAME_SECTION_LIST_TYPE = "sectionlisttype";
  public static final String PROP_NAME_SECTION_LIST_DATA = "serialization";
  
  public static final String ATTR_GLOBAL = "global";
  
  @Override
  protected final Iterator<? extends Section> getSections(Scope scope)
  {
    return ArraysUtil.iterator(getSectionsFromSectionListSerialization(scope));
  }
  
  private final Section[] getSectionsFromSectionListSerialization(Scope scope)
  {
    String sectionListSerialization = getSectionListSerialization(scope);
    if (StringUtils.isBlank(sectionListSerialization))
    {
      Debug.logWarning("SectionsDecode found no section list serialization data.");
      return new Section[0];
    }
    final Context context = scope.getContext();
    final Section[] sections = context.getSdkFactory().createSections(
        context, 
        sectionListSerialization, 
        getSectionListType(scope), 
        getSectionListProject(scope), 
        getSectionListUser(scope));
    // Runs after creation, so the global variable holds exactly the array this tag iterates;
    // nothing is stored when the serialization was blank.
    String global = getAttributeValue(ATTR_GLOBAL, scope, null);
    if (global != null)
      scope.setGlobalVariable(global, sections);
    return sections;
  }

  protected String getSectionListSerialization(Scope scope)
  {
    return getAttributeValueOrConfigurationProperty(scope, ATTR_SERIALIZATION, PROP_NAME_SECTION_LIST_DATA, "");
  }
  
  protected Section.PropertyType getSectionListType(Scope scope)
  {
    final String typeName = getAttributeValue(ATTR_SECTION_LIST_TYPE, scope, SimpleProperties.loadString(getConfiguration(), PROP_NAME_SECTION_LIST_TYPE, null));
    // Unlike SectionTag, the fallback type here is Entry; the attribute overrides the configured
    // sectionlisttype.
    return Section.PropertyType.fromNameOrMnemonic(typeName, Section.PropertyType.Entry);
  }
  
  protected Project getSectionListProject(Scope scope) 
  {
    return getDefaultProject(this, scope);
  }

  protected User getSectionListUser(Scope scope) 
  {
    return getDefaultUser(this, scope);
  }
}
//EOF
