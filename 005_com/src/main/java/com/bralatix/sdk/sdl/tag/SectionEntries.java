package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.Section;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Generic Section Entries loop.  This detects the current section
 * by looking for "current.Section".  It overrides the abstract Entries
 * methods to return values coming from the current Section, except
 * allowing variables in the attributes to override when necessary.
 */
public class SectionEntries extends Entries
{
    public SectionEntries(Configuration config)
    {
        super(config);
    }

  /**
   * Scope flag set just before the loop runs; SectionShowTitle reads it to treat first and none
   * iterations differently inside section entries.
   */
  public static final String VAR_IN_SECTION_ENTRIES = "__in_section_entries";
  
  /**
   * Every getter below depends on this lookup, so the tag must sit where "current.Section" is set,
   * or each call fails on the cast result being null.
   */
  public static final Section section(Scope scope)
  {
    return (Section) scope.getVariable("current.Section");
  }

  @Override
  public String getTitle(Scope scope)
  {
    return getAttributeValue("title", scope, section(scope).getTitle());
  }

  @Override
  public final String getType(Scope scope)
  {
    // Unlike most getters, the type cannot be overridden by an attribute, because search and
    // journal-request handling branch on the section's own type.
    return section(scope).getType();
  }

  @Override
  public String getVolume(Scope scope)
  {
    return getAttributeValue("volume", scope, String.valueOf(section(scope).getVolume()));
  }

  @Override
  public String getSearch(Scope scope)
  {
    // search may be a filter or extsearch (which are incompatible)
    if ("extsearch".equals(section(scope).getType()))
      // return raw search when extsearch, never a filter
      return getAttributeValue("search", scope, null);
    else
      // otherwise, get from attribute (or, failing that, section)
      return getAttributeValue("search", scope, section(scope).getSearch(scope.getContext()));
  }

  @Override
  public String getSlice(Scope scope)
  {
    return getAttributeValue("slice", scope, getSliceFromSection(scope));
  }
  
  /** Called from {@link #getSlice(Scope)} to obtain the slice from the given section. */
  protected final String getSliceFromSection(Scope scope)
  {
    // Only an all-time section forces the "all" slice; otherwise null leaves the slice to the
    // surrounding defaults.
    return section(scope).getAllTime() ? "all" : null;
  }

  @Override
  public boolean getDuplicates(Scope scope)
  {
    // An attribute value wins; if it is absent or cannot be read as a boolean, the section's
    // duplicates setting is used.
    return NativeTypeConversion.stringToBoolean(getAttributeValue("duplicates", scope), section(scope).getDuplicates());
  }

  @Override
  public int getMin(Scope scope)
  {
    // The same fallback applies to min, max and sort: an attribute that will not convert yields
    // the section's number.
    return NativeTypeConversion.stringToInt(getAttributeValue("min", scope, null), section(scope).getMin());
  }

  @Override
  public int getMax(Scope scope)
  {
    return NativeTypeConversion.stringToInt(getAttributeValue("max", scope, null), section(scope).getMax());
  }

  /** Override to get the labels from the current section if not defined in attributes or children. */ 
  @Override
  public boolean getLabels(Scope scope, RapidSelector rs, Project curproj, ArrayList<LabelName> cats, StringBuffer catparam)
  {
    boolean hadLabels =  super.getLabels(scope, rs, curproj, cats, catparam);
    // Section labels are added only when neither attributes nor children supplied any. The method
    // then always reports labels present, even if the section list is empty.
    if (hadLabels == false)
    {
      addLabelsToList(section(scope).getLabels(), rs, curproj, cats, catparam);
      hadLabels = true;
    }
    return hadLabels;
  }

  @Override
  public String getCollection(Scope scope)
  {
    return section(scope).getCollection();
  }

  @Override
  public String getIncludeTypes(Scope scope)
  {
    return getAttributeValue("includetypes", scope, section(scope).getIncludeTypes());
  }

  @Override
  public String getExcludeTypes(Scope scope)
  {
    return getAttributeValue("excludetypes", scope, section(scope).getExcludeTypes());
  }

  @Override
  public String getProj(Scope scope)
  {
    return getAttributeValue("proj", scope, section(scope).getProj());
  }

  @Override
  public String getAuthorId(Scope scope)
  {
    return getAttributeValue("authorid", scope, section(scope).getAuthorId(scope.getContext()));
  }

  @Override
  public int getSort(Scope scope)
  {
    return NativeTypeConversion.string2int(getAttributeValue("sort", scope, null), section(scope).getSort());
  }

  /** Override to get the traction ids from the current section. */
  @Override
  public TractionId[] getTractionIds(Scope scope)
  {
    // No attribute override here; the ids always come from the section.
    return section(scope).getTractionIds();
  }

  /** Wrap the super eval by setting a variable during the loop. */
  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException
  {
    // The flag must be set before super.eval so that title tags nested in the loop body see it on
    // their first pass.
    onBeforeEval(scope);
    super.eval(scope, out);
  }
  
  /** Just before the eval starts, this is called. Sets a flag on the scope. */
  public void onBeforeEval(Scope scope)
  {
    SimpleProperties.saveBoolean(scope, VAR_IN_SECTION_ENTRIES, true);
  }

  @Override
  protected String getEntryTypeFilterSpecificTypes(Scope scope)
  {
    return getAttributeValue("entrytypesfilter", scope, section(scope).getEntryTypeFilterSpecificTypes());
  }

}
//EOF
