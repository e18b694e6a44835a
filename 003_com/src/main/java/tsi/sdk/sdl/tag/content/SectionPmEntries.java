/*
 * Lists database entries for the current section in the scope, building its SQL from a query type
 * that an enclosing tag stores in the scope. An inner section-entries tag receives the same
 * attributes, filename and line number as this tag. It then supplies the focus range, the sort,
 * the expansion state that decides chunking, and the local journal parameters. The statement
 * factory is built from the parent scope's section and query type. The section is notified before
 * and after the entries loop.
 */
package tsi.sdk.sdl.tag.content;

import com.bralatix.dbconnect.sdk.DbEntries;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.EnableFeatureMode;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.db.AbstractSdlStatementFactory;
import com.bralatix.sdk.db.StatementFactory;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.content.SectionEntries;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.SectionList;

public class SectionPmEntries extends DbEntries {

  /**
   * Builds its initial SQL by passing the scope and section given at construction to the query
   * type, and reports timing to the JDBC entries meter.
   */
  private static final class PMDBStatementFactory extends AbstractSdlStatementFactory {
    
    private final Section section;
    private final PMSection.SupportedQueryType type;
    
    private PMDBStatementFactory(Tag tag, Scope scope, int maxResultsPerFetch, Section section,
        PMSection.SupportedQueryType type) {
      super(tag, scope, maxResultsPerFetch);
      
      this.section = section;
      this.type = type;
    }

    @Override
    protected final String getInitSql() {
      return type.sql(scope, section);
    }

    @Override
    public final Timer getOtherTimer() {
      return Meter.jdbcEntries.getTimer();
    }
    
  }
  
  /**
   * Section-entries tag that takes its chunk support mode from the outer tag; its focus range is
   * the inherited one, re-declared as public and final.
   */
  private final class ModifiedSectionEntries extends SectionEntries {

    public ModifiedSectionEntries(Configuration config) {
      super(config);
    }

    @Override
    protected final EnableFeatureMode getChunkSupportMode(Scope scope) {
      return SectionPmEntries.this.getChunkSupportMode(scope);
    }
    
    @Override
    public final DateRange getFocusRange(Scope scope) {
      return super.getFocusRange(scope);
    }
    
  };
  
  /**
   * Kept in step with this tag by the three setters below, so that attribute lookups on it, such
   * as "sort", see the same values as this tag.
   */
  private final ModifiedSectionEntries sectionEntriesTag;
  
  public SectionPmEntries(Configuration config) {
    super(config);
    // Configured from the "section.entries" namespace and named after this tag with
    // ".section.entries-" appended.
    this.sectionEntriesTag = new ModifiedSectionEntries(
        config.getNamespace("section.entries").withNewName(config.getName() + ".section.entries-"));
  }
  
  @Override
  public final void addAttribute(Attribute attribute) {
    super.addAttribute(attribute);
    sectionEntriesTag.addAttribute(attribute);
  }
  
  @Override
  public final void setFilename(String filename) {
    super.setFilename(filename);
    sectionEntriesTag.setFilename(filename);
  }
  
  @Override
  public final void setLineNumber(int lineNumber) {
    super.setLineNumber(lineNumber);
    sectionEntriesTag.setLineNumber(lineNumber);
  }

  /**
   * For an ENTRY list, the section URL is returned only when an entry is found, either the scope's
   * current entry or the view's main entry; otherwise an empty string. Other list types always get
   * the section URL. A current section must be present.
   */
  protected final String getEntriesUrl(Scope scope) {
    final Section section = scope.getCurrentSection();
    if (section.getListType() == SectionList.Type.ENTRY) {
      final Entry entry = this.getEntry(scope);
      return entry != null ? section.getUrl(scope.getCurrentUrlGenerator()) : "";
    } else {
      return section.getUrl(scope.getCurrentUrlGenerator());
    }
  }

  /**
   * Lower-cases the query type's constant name; like the two column getters below, it throws
   * IllegalStateException when the scope holds no query type.
   */
  protected final String getEntriesType(Scope scope) {
    return getCurrentSupportedQueryType(scope).name().toLowerCase();
  }

  protected final String[] getEntryIdColNames(Scope scope) {
    return getCurrentSupportedQueryType(scope).colNames;
  }

  protected final String getEntryIdColType(Scope scope) {
    return getCurrentSupportedQueryType(scope).colType;
  }

  protected final boolean getObeyDateRange(Scope scope) {
    return true;
  }

  protected final boolean getObeySearchFilter(Scope scope) {
    return true;
  }

  protected final boolean groupDueDateSortingInBuckets(Scope scope) {
    return true;
  }
  
  /**
   * Section and query type come from the parent scope, not the local scope, and are passed on as
   * found.
   */
  protected StatementFactory getStatementFactory(Scope parentScope, Scope scope) {
    return new PMDBStatementFactory(this, parentScope,
        this.getMaxResultsPerFetch(parentScope, scope),
        parentScope.getCurrentSection(), 
        parentScope.getCurrent(PMSection.SupportedQueryType.class));
  }
  
  @Override
  protected void modifyLocalJournalRequest(JournalRequest jreq, Scope scope, Scope localScope) {
    final Section section = localScope.getCurrentSection();
    // Without a section the inherited handling applies; with one, the local parameters come from
    // the inner tag rather than from this tag.
    if (section == null) {
      super.modifyLocalJournalRequest(jreq, scope, localScope);
    } else {
      QueryBuilder.applyLocalAttributesToJournalRequest(
          sectionEntriesTag.getLocalParameters(localScope), jreq, localScope); 
    }
  }

  protected final void onBeforeEntriesLoop(Scope scope) {
    final Section section = scope.getCurrentSection();
    // A missing section only logs a warning before the loop, and the after-loop hook silently
    // skips it.
    if (section == null) {
      this.logMissingObjectWarning(scope, Section.class);
    } else {
      section.onBeforeSectionEntries(scope);
    }
  }
  
  protected final void onAfterEntriesLoop(Scope scope) {
    final Section section = scope.getCurrentSection();
    if (section != null) {
      section.onAfterSectionEntries(scope);
    }
  }
	
  /**
   * The section's duplicates setting is the default for the "duplicates" attribute, so a current
   * section is required.
   */
  protected final boolean showDuplicates(Scope scope) {
    return NativeTypeConversion.stringToBoolean(getAttributeValue("duplicates", scope), 
        scope.getCurrentSection().getDuplicates());
  }
  
  protected EnableFeatureMode getDefaultChunkSupportChunking(Scope scope) {
    // Chunking is on only while the inner tag is expanded.
    return sectionEntriesTag.isExpanded(scope) ? EnableFeatureMode.YES : EnableFeatureMode.NO;
  }
  
  private final PMSection.SupportedQueryType getCurrentSupportedQueryType(Scope scope) {
    final PMSection.SupportedQueryType queryType = scope.getCurrent(PMSection.SupportedQueryType.class);
    // The error is logged and then thrown, so callers never receive a null query type.
    if (queryType == null) {
      final MissingObjectException e = new MissingObjectException(
          "Failed to set up this query due to missing data.");
      Debug.logError(e, "Is this " + this.getName() + " tag nested in a pm.section tag?");
      throw new IllegalStateException(e.getMessage(), e);
    } 
    return queryType;
  }

  protected DateRange getFocusRange(Scope scope) {
    return sectionEntriesTag.getFocusRange(scope);
  }
  
  protected int getSort(Scope scope, int normalDefaultSort) {
    // Reads "sort" from the inner tag with the section's sort as the default; normalDefaultSort is
    // not used.
    return NativeTypeConversion.string2int(sectionEntriesTag.getAttributeValue("sort", scope), 
        scope.getCurrentSection().getSort());
  }
  
  /**
   * The scope's current entry wins; the view's main entry is only a fallback.
   */
  private final Entry getEntry(Scope scope) {
    final Entry fromScope = scope.getCurrentEntry();
    if (fromScope != null) {
      return fromScope;
    } else {
      return scope.getContext().getTractionView().getMainEntry();
    }
  }
  
}
