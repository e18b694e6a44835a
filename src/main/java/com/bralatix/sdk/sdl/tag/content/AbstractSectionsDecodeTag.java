package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.query.tag.AbstractSectionsTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.SectionList;

public abstract class AbstractSectionsDecodeTag
  extends AbstractSectionsTag {

  /**
   * This attribute is used to indicate that the new {@code SectionList} object returned by
   * this tag should be set into the scope as a global variable with this key. (This makes
   * the tag have a side effect.)
   */
  public static final String ATTR_GLOBAL = "global";

  public AbstractSectionsDecodeTag(Configuration config) {
    super(config);
  }

  @Override
  protected final SectionList getSections(Scope scope) {
    return getSectionsFromSectionListSerialization(scope);
  }

  protected abstract String getSectionListSerialization(Scope scope);
  protected abstract SectionList.Type getSectionListType(Scope scope);

  protected Project getSectionListProject(Scope scope) {
    return getDefaultProject(this, scope);
  }

  protected User getSectionListUser(Scope scope) {
    return getDefaultUser(this, scope);
  }

  /**
   * The current entry's original id is used, not its own id. With no current entry the id is null.
   */
  protected TractionId getSectionListEntryId(Scope scope) {
    Entry fromScope = scope.getCurrentEntry();
    if (fromScope == null) {
      return null;
    } else {
      return fromScope.getOriginalId();
    }
  }

  /**
   * A null serialization means there is no section list. In that case nothing is created and no
   * global variable is set.
   */
  private final SectionList getSectionsFromSectionListSerialization(Scope scope) {
    String sectionListSerialization = getSectionListSerialization(scope);
    if (sectionListSerialization == null) {
      return null;
    } else {
      // Rebuild the SectionList from its serialized form.
      Context context = scope.getContext();
      SectionList sections = context.getSdkFactory().createSections(
          sectionListSerialization,
          getSectionListType(scope),
          getSectionListProject(scope),
          getSectionListUser(scope),
          getSectionListEntryId(scope));
      // The global variable is set only after the list is built, and only when the "global"
      // attribute names a key. That is this tag's side effect.
      String global = getAttributeValue(ATTR_GLOBAL, scope);
      if (global != null) {
        scope.setGlobalVariable(global, sections);
      }
      return sections;
    }
  }


}
