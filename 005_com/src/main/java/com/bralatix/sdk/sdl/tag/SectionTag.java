/*
 * Builds a section from this tag's attributes and, when one is created, makes it the current
 * section so the scope tag evaluates its children. The section factory receives the attributes as
 * a read-only store, a property type from the type attribute, and a project and user chosen from
 * the scope with journal request fallbacks.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.Section;

/** Generic <Section> section tag.  This enters
 * the scope, evaluating children, only if the section tag
 * finds a section to return as current.
 */
public class SectionTag extends BooleanScopeTag
{
    public SectionTag(Configuration config)
    {
        super(config);
    }

  private static final String ATTR_TYPE = "type";

  public final boolean isTrue(Scope scope)
  {
    Section section = getSection(scope);
    if (section == null)
      return false;
    else
    {
      // Stored before returning true, so the children that run afterwards can find it as the
      // current section.
      SectionsTag.setCurrentSection(scope, section);
      return true;
    }
  }

  private final Section getSection(Scope scope)
  {
    Context context = scope.getContext();
    
    return context.getSdkFactory().createSection(context, 
        SimpleProperties.getPropertyAsReadOnlyPropStore(getSectionStore(scope)),
        getSectionPropertyType(scope),
        getSectionProject(scope),
        getSectionUser(scope));
  }
  
  /** Get the GetProperty obtained from this tag's attributes. */
  protected GetProperty getSectionStore(Scope scope)
  {
    return getAttributesAsGetProperty(this, scope);
  }

  protected Section.PropertyType getSectionPropertyType(Scope scope)
  {
    // Other is the default handed to the lookup when the type attribute gives no usable name.
    return Section.PropertyType.fromNameOrMnemonic(getAttributeValue(ATTR_TYPE, scope, null), Section.PropertyType.Other);
  }
  
  protected Project getSectionProject(Scope scope) 
  {
    // A project already in scope wins; otherwise the journal request's only project is used.
    Project fromScope = ProjectTag.getCurrentProject(scope);
    if (fromScope != null)
      return fromScope;
    else
      return scope.getCurrentJournalRequest().getOnlyProject();
  }

  protected User getSectionUser(Scope scope) 
  {
    // Order is scope user, then the journal request's target user if it has one, else null is
    // passed to the factory.
    User fromScope = scope.getCurrentUser(); 
    if (fromScope != null)
      return fromScope;
    else if (scope.getCurrentJournalRequest().hasTargetUser())
      return scope.getCurrentJournalRequest().getTargetUser();
    else 
      return null;
  }
}
//EOF
