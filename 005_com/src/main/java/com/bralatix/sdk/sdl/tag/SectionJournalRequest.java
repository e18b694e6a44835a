package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.view.Section;

/** 
 * Naive implementation for the <SectionJournalRequest> tag that has
 * nearly the same attributes as <SectionEntries>.   
 * <p>
 * However, applying locals needs to refer to local *parameters*
 * and not local *labels* so it's not simply a matter of delegation
 */
public final class SectionJournalRequest extends JournalRequestTag
{
  /**
   * This is a private helper that is never evaluated itself. It is kept in step through the
   * setters below, so its attribute lookups see the same attributes, children and configuration as
   * this tag.
   */
  private final SectionEntries sectionEntriesTag;

  /** Local attribute determines whether we should apply local labels.  This is a bit weird. */ 
  private static final String ATTR_LOCAL = "local"; 

  public SectionJournalRequest(Configuration config) {
    super(config);
    sectionEntriesTag = new SectionEntries(config);
    sectionEntriesTag.setConfiguration(config);
  }

  @Override
  public final void addAttribute(Attribute attribute)
  {
    // Every setter forwards to both objects; a setter added without forwarding would leave the
    // helper answering from stale or empty state.
    super.addAttribute(attribute);
    sectionEntriesTag.addAttribute(attribute);
  }

  @Override
  public final void addChild(Template template)
  {
    super.addChild(template);
    sectionEntriesTag.addChild(template);
  }

  @Override
  public final void setChildren(Template[] children)
  {
    super.setChildren(children);
    sectionEntriesTag.setChildren(children);
  }

  @Override
  public final void setFilename(String filename)
  {
    super.setFilename(filename);
    sectionEntriesTag.setFilename(filename);
  }

  @Override
  public final void setLineNumber(int lineNumber)
  {
    super.setLineNumber(lineNumber);
    sectionEntriesTag.setLineNumber(lineNumber);
  }

  /** Handles all the things that SectionEntries handles. */
  @Override
  protected final boolean modifyJournalRequest(Scope scope, JournalRequest jreq)
  {
    Section section = SectionsTag.getCurrentSection(scope);
    // Without a current section nothing is applied, and false is returned.
    if (section == null)
      return false;
    final String type = section.getType();
    // The section's type is passed so sticky attributes are filtered the same way as in
    // SectionEntries.
    boolean stickyAttrsOkay = Entries.applyStickyAttributesToJournalRequest(sectionEntriesTag, jreq, scope, scope, null, false, getTagAttributeFilterProvider(scope), type);
    // Local parameters are applied unless the "local" attribute is explicitly false; it is on by
    // default.
    boolean local = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_LOCAL, scope, null), true);
    if (local)
      Entries.applyLocalAttributesToJournalRequest(jreq, scope, type, sectionEntriesTag.getLocalParameters(scope));
    // Defaults are applied after the sticky and local values are set. The result reflects only the
    // sticky step.
    defaultModifyJournalRequest(scope, jreq);
    return stickyAttrsOkay;
  }
  
}
//EOF
