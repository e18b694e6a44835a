package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.SectionsUtil;
import com.bralatix.sdk.view.Section;
import com.tractionsoftware.commons.util.ArraysUtil;

import java.util.Iterator;

/** 
 * This tag constructs the sections and provides them to the children.
 * <p>
 * If the configuration sets {@value #PROP_NAME_TYPE}, the sections are loaded
 * from the named property store, using the property named by
 * {@value #PROP_NAME_PROPERTY_NAME} (default "sections").  Otherwise the
 * sections are created from this tag's attributes.
 * @see SectionsDecode
 */
public final class SectionsFromStore extends SectionsTag
{
    public SectionsFromStore(Configuration config)
    {
        super(config);
    }
 
  /** 
   * Configuration property for the section property type; defaults to "other".
   */
  public static final String PROP_NAME_PROPERTY_TYPE = "property_type";
  
  /** 
   * Configuration property for the type of property store to use. 
   * <p> 
   * When this is not set, the attributes of this tag are used to create the sections. 
   * Otherwise the named property store will be used.
   */
  public static final String PROP_NAME_TYPE = "type";
  
  
  /**
   * Configuration property for the name of the property holding the section list data. 
   * Defaults to "sections". 
   */
  public static final String PROP_NAME_PROPERTY_NAME = "property_name";
  
  @Override
  protected final Iterator<? extends Section> getSections(Scope scope)
  {
    // The array may be empty; the iterator then yields nothing.
    return ArraysUtil.iterator(getSectionsFromStore(scope));
  }
  
  private final Section[] getSectionsFromStore(Scope scope)
  {
    final String storeType = getStoreType(scope);
    // Any non-null configured store type switches the source entirely. The tag's attributes are
    // then ignored for the section data, and only the configured property names are read.
    if (storeType != null)
    {
      // a store type is configured, so we load the sections from that property store
      return SectionsUtil.getSectionsFromStore(scope.getContext(),
          getPropertyType(scope),
          storeType,
          getSectionListPropertyName(scope),
          getDefaultProjectProvider(this, scope),
          getDefaultUserProvider(this, scope));
    }
    // otherwise the sections come from this tag's attributes
    return scope.getContext().getSdkFactory().createSections(
        scope.getContext(), getSectionProperties(scope), getPropertyType(scope),
        getDefaultProject(this, scope),
        getDefaultUser(this, scope));
  }
  
  private final ReadOnlyPropStore getSectionProperties(Scope scope)
  {
    return SimpleProperties.getPropertyAsReadOnlyPropStore(getAttributesAsGetProperty(this, scope));
  }

  private final String getStoreType(Scope scope)
  {
    // The store type is taken only from configuration. An attribute with the same name does not
    // select a store.
    return SimpleProperties.loadString(getConfiguration(), PROP_NAME_TYPE, null);
  }

  private final String getSectionListPropertyName(Scope scope)
  {
    return SimpleProperties.loadString(getConfiguration(), PROP_NAME_PROPERTY_NAME, "sections");
  }
  
  private final Section.PropertyType getPropertyType(Scope scope)
  {
    // A missing or unrecognised property_type gives Other, for both the store source and the
    // attribute source.
    return Section.PropertyType.fromNameOrMnemonic(
            SimpleProperties.loadString(getConfiguration(), PROP_NAME_PROPERTY_TYPE, null),
            Section.PropertyType.Other);
  }
}
//EOF
