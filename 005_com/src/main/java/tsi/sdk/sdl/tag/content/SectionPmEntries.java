/*
 * Lists entries for a PM section from the database. The SQL comes from the SupportedQueryType that
 * an enclosing PMSection stored in the scope, and that type also sets the entries type name and
 * the id columns. Section behaviour such as local journal request parameters, focus range, sort
 * and expanded state is delegated to an inner SectionEntries tag, which receives the same
 * configuration namespace, attributes, filename and line number as this tag. The current section's
 * hooks are called before and after the entries loop.
 */
package tsi.sdk.sdl.tag.content;

import com.bralatix.dbconnect.sdk.DbEntries;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateRange;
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

public class SectionPmEntries extends DbEntries {

  /**
   * Builds its initial SQL by evaluating the query type's template against the stored scope and
   * section, and reports time on the JDBC entries meter.
   */
  private static final class PMDBStatementFactory extends AbstractSdlStatementFactory {

    private final Section section;
    private final PMSection.SupportedQueryType type;

    private PMDBStatementFactory(
        final Tag tag,
        final Scope scope,
        final int maxResultsPerFetch,
        final Section section,
        final PMSection.SupportedQueryType type) {
      super(tag, scope, maxResultsPerFetch);
      this.section = section;
      this.type = type;
    }

    @Override
    protected final String getInitSql() {
      return this.type.sql(this.scope, this.section);
    }

    @Override
    public final Timer getOtherTimer() {
      return Meter.jdbcEntries.getTimer();
    }
  }

  /**
   * Sends the chunking decision back to the outer tag. getFocusRange only calls super, and being
   * public it can be called from the outer getFocusRange.
   */
  private final class ModifiedSectionEntries extends SectionEntries {

    @Override
    protected final boolean supportschunking(final Scope scope) {
      return SectionPmEntries.this.supportschunking(scope);
    }

    @Override
    public final DateRange getFocusRange(final Scope scope) {
      return super.getFocusRange(scope);
    }
  }

  // the section entries tag
  private final ModifiedSectionEntries sectionEntriesTag;

  public SectionPmEntries() {
    this.sectionEntriesTag = new ModifiedSectionEntries();
  }

  @Override
  public final void setConfiguration(final Configuration config) {
    super.setConfiguration(config);
    this.sectionEntriesTag.setConfiguration(
        config.getNamespace("section.entries").withNewName(config.getName() + ".section.entries-"));
  }

  @Override
  public final void addAttribute(final Attribute attribute) {
    // Every attribute goes to both this tag and the inner section entries tag.
    super.addAttribute(attribute);
    this.sectionEntriesTag.addAttribute(attribute);
  }

  @Override
  public final void setFilename(final String filename) {
    super.setFilename(filename);
    this.sectionEntriesTag.setFilename(filename);
  }

  @Override
  public final void setLineNumber(final int lineNumber) {
    super.setLineNumber(lineNumber);
    this.sectionEntriesTag.setLineNumber(lineNumber);
  }

  protected final String getEntriesUrl(final Scope scope) {
    final Section section = scope.getCurrentSection();
    // For entry-property sections, the URL is returned only when there is a current entry or a
    // view main entry. Otherwise the result is "".
    if (section.getPropertyType() == Section.PropertyType.ENTRY) {
      final Entry entry = this.getEntry(scope);

      if (entry != null) {
        return section.getUrl(scope.getCurrentUrlGenerator());
      } else {
        return "";
      }
    } else {
      return section.getUrl(scope.getCurrentUrlGenerator());
    }
  }

  protected final String getEntriesType(final Scope scope) {
    // For example, GOALS gives "goals".
    return this.getCurrentSupportedQueryType(scope).name().toLowerCase();
  }

  protected final String[] getEntryIdColNames(final Scope scope) {
    // For example, MILESTONES gives {"msid"} with col type "fqid", and TASKS gives {"projid",
    // "rec"} with "projidrecid".
    return this.getCurrentSupportedQueryType(scope).colNames;
  }

  protected final String getEntryIdColType(final Scope scope) {
    return this.getCurrentSupportedQueryType(scope).colType;
  }

  protected final boolean getObeyDateRange(final Scope scope) {
    return true;
  }

  protected final boolean getObeySearchFilter(final Scope scope) {
    return true;
  }

  protected final boolean groupDueDateSortingInBuckets(final Scope scope) {
    return true;
  }

  protected StatementFactory getStatementFactory(
      final Scope parentScope, final Scope scope) {
    // Section and query type are read from the parent scope, which is where PMSection stored the
    // type. The fetch size is computed from both scopes.
    return new PMDBStatementFactory(this,
        parentScope,
        this.getMaxResultsPerFetch(parentScope, scope),
        parentScope.getCurrentSection(),
        parentScope.getCurrent(PMSection.SupportedQueryType.class));
  }

  @Override
  protected void modifyLocalJournalRequest(
      final JournalRequest jreq, final Scope scope, final Scope localScope) {
    final Section section = localScope.getCurrentSection();
    // With no section, the default handling applies. Otherwise the inner section entries tag's
    // local parameters are applied to the request.
    if (section == null) {
      super.modifyLocalJournalRequest(jreq, scope, localScope);
      return;
    }

    QueryBuilder.applyLocalAttributesToJournalRequest(
        this.sectionEntriesTag.getLocalParameters(localScope), jreq, localScope);
  }

  protected final void onBeforeEntriesLoop(final Scope scope) {
    final Section section = scope.getCurrentSection();
    // A missing section is only logged here, and the loop goes on without the section hook. After
    // the loop, a missing section is skipped silently.
    if (section == null) {
      this.logMissingObjectWarning(scope, Section.class);
      return;
    }
    section.onBeforeSectionEntries(scope);
  }

  protected final void onAfterEntriesLoop(final Scope scope) {
    final Section section = scope.getCurrentSection();
    if (section != null) {
      section.onAfterSectionEntries(scope);
    }
  }

  protected final boolean showDuplicates(final Scope scope) {
    // The "duplicates" attribute wins when present. Otherwise the current section's duplicates
    // setting is used, so a section must be in scope.
    return NativeTypeConversion.stringToBoolean(
        this.getAttributeValue("duplicates", scope), scope.getCurrentSection().getDuplicates());
  }

  protected boolean defaultSupportsChunking(final Scope scope) {
    // chunking is supported only when the section entries are expanded
    return this.sectionEntriesTag.isExpanded(scope);
  }

  private final PMSection.SupportedQueryType getCurrentSupportedQueryType(final Scope scope) {
    final PMSection.SupportedQueryType queryType =
        scope.getCurrent(PMSection.SupportedQueryType.class);
    // A missing type is logged with a hint that this tag must sit inside a pm.section tag. It is
    // not thrown, and null is returned.
    if (queryType == null) {
      final MissingObjectException e =
          new MissingObjectException("Failed to set up this query due to missing data.");

      Debug.logError(e, "Is this " + this.getName() + " tag nested in a pm.section tag?");
    }

    return queryType;
  }

  protected DateRange getFocusRange(final Scope scope) {
    return this.sectionEntriesTag.getFocusRange(scope);
  }

  protected int getSort(final Scope scope, final int normalDefaultSort) {
    // The inner tag's "sort" attribute is used when present. Otherwise the current section's sort
    // applies.
    return NativeTypeConversion.string2int(
        this.sectionEntriesTag.getAttributeValue("sort", scope),
        scope.getCurrentSection().getSort());
  }

  private final Entry getEntry(final Scope scope) {
    // Prefers the entry in scope and falls back to the view's main entry, which getEntriesUrl uses
    // to decide whether to return a URL.
    Entry entryWithProject = scope.getCurrentEntry();
    if (entryWithProject != null) {
      return entryWithProject;
    }
    return scope.getContext().getTractionView().getMainEntry();
  }
}
