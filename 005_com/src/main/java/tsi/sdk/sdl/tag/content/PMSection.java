/*
 * Wraps a section journal request tag and a database connection tag behind one conditional tag
 * that loads both resources. Loading first resolves the current section's type to a
 * SupportedQueryType and stores it in the scope, where SectionPmEntries reads it to build its SQL.
 * The journal request resource loads first. If the database connection then fails, the journal
 * request resource is closed. Attributes are routed by name to one inner tag or the other, while
 * configuration, filename and line number go to both.
 */
package tsi.sdk.sdl.tag.content;

import com.google.common.collect.ImmutableList;
import com.bralatix.dbconnect.sdk.DbConnect;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.TextAttribute;
import com.bralatix.sdk.sdl.tag.content.SectionJournalRequest;
import com.bralatix.sdk.sdl.tag.lang.ConditionalWithResourcesTag;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.view.Section;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class PMSection extends ConditionalWithResourcesTag {

  /**
   * The supported query types. Each of these corresponds to a `com.bralatix.sdl.tasks.tasks`
   * function that generates the SQL query.
   */
  protected enum SupportedQueryType {
    /**
     * colType and colNames tell the entries tag how result rows identify entries. TASKS has no
     * all-projects variant, so it always evaluates plain "query".
     */
    TASKS("projidrecid", new String[] {"projid", "rec"}, "query", false),
    MILESTONES("fqid", new String[] {"msid"}, "milestones-query", true),
    GOALS("fqid", new String[] {"goalid"}, "goals-query", true),
    EVENTS("projidrecid", new String[] {"projid", "rec"}, "events-query", true),;

    public final String colType;
    public final String[] colNames;
    public final String baseSqlSdlFunctionSpec;
    public final boolean hasAllProjectsVersion;

    private SupportedQueryType(
        final String colType,
        final String[] colNames,
        final String baseSqlSdlFunctionSpec,
        final boolean hasAllProjectsVersion) {
      this.colType = colType;
      this.colNames = colNames;
      this.baseSqlSdlFunctionSpec = baseSqlSdlFunctionSpec;
      this.hasAllProjectsVersion = hasAllProjectsVersion;
    }

    /**
     * With GOALS and a request spanning all projects, this picks "goals-query-all-projects" in the
     * template container. Without that, it picks "goals-query".
     */
    private final String getSqlSdlSpec(final CJournalRequest jrequest) {
      if (this.hasAllProjectsVersion && jrequest.includesAllProjects()) {
        return getFqFunctionSpec(this.baseSqlSdlFunctionSpec + "-all-projects");
      } else {
        return getFqFunctionSpec(this.baseSqlSdlFunctionSpec);
      }
    }

    public final String sql(final Scope scope, final Section section) {
      final String sqlSdlSpec = getSqlSdlSpec(scope.getCurrentJournalRequest());
      final SdlEvaluator sdl = scope.getContext().getSdlFactory()
          .createSdlEvaluator(scope.getContext(), sqlSdlSpec);

      // An invalid evaluator means the template function couldn't be resolved. The message names
      // the type in lower case, for example "milestones".
      if (!sdl.isValid()) {
        final String name = this.name().toLowerCase();
        throw new ConfigurationException(
            "Couldn't find the SDL template " + sqlSdlSpec + " for the query of type " + name + ".");
      }
      
      Scope sdlScope = sdl.getScope();
      Map<String, String> tasksQueryParams = new HashMap<>();
      // status is "0" when the section shows completed items and "1" otherwise. The map must be on
      // the evaluator's scope before eval() runs, because the template reads it as
      // tasksQueryParameters.
      tasksQueryParams.put("status", section.showCompleted() ? "0" : "1");
      sdlScope.setVariable("tasksQueryParameters", tasksQueryParams);
      
      return sdl.eval();
    }
  }

  private static final String SQL_SDL_TEMPLATE_CONTAINER = "com.bralatix.sdl.tasks.tasks";

  /**
   * For example, "goals-query" becomes "com.bralatix.sdl.tasks.tasks#goals-query".
   */
  private static final String getFqFunctionSpec(final String functionSpec) {
    return SQL_SDL_TEMPLATE_CONTAINER + '#' + functionSpec;
  }

  private final SectionJournalRequest sectionJreqTag;

  private final DbConnect dbConnect;

  /**
   * Added in the constructor, so the journal request tag gets local=false ahead of any attribute
   * routed to it by addAttribute.
   */
  private static final TextAttribute NO_LOCAL_MODIFICATIONS_ATTR =
      new TextAttribute("local", NativeTypeConversion.booleanToString(false));

  public PMSection() {
    this.dbConnect = new DbConnect();
    this.sectionJreqTag = new SectionJournalRequest();
    this.sectionJreqTag.addAttribute(NO_LOCAL_MODIFICATIONS_ATTR);
  }

  @Override
  public final void setConfiguration(final Configuration config) {
    super.setConfiguration(config);
    // Each inner tag gets its own sub-namespace and a derived name. For example, a config named
    // "pm.section" yields "pm.section.db.connect-" and "pm.section.section.journalrequest-".
    this.dbConnect.setConfiguration(
        config.getNamespace("db.connect").withNewName(config.getName() + ".db.connect-"));
    this.sectionJreqTag.setConfiguration(
        config.getNamespace("section.journalrequest")
            .withNewName(config.getName() + ".section.journalrequest-"));
  }

  @Override
  public final void addAttribute(final Attribute attribute) {
    // A switch on a null String throws NullPointerException, so a null name is mapped to "" and
    // falls to default. Connection-related names go to dbConnect, and every other name goes to the
    // journal request tag.
    switch (StringUtils.defaultString(attribute.getName())) {
      case "driver":
      case "url":
      case "user":
      case "username":
      case "password":
      case "serial":
      case "transactionIsolationLevel":
      case "override":
        this.dbConnect.addAttribute(attribute);
        return;

      default:
        this.sectionJreqTag.addAttribute(attribute);
    }
  }

  @Override
  public final void setFilename(final String filename) {
    super.setFilename(filename);
    this.dbConnect.setFilename(filename);
    this.sectionJreqTag.setFilename(filename);
  }

  @Override
  public final void setLineNumber(final int lineNumber) {
    // Keeps both inner tags' line number in step with this tag's.
    super.setLineNumber(lineNumber);
    this.dbConnect.setLineNumber(lineNumber);
    this.sectionJreqTag.setLineNumber(lineNumber);
  }

  @Override
  public final Resource.LoadAttemptResult tryToLoadResource(final Scope scope) {
    // The journal request goes first because it also resolves and stores the query type that the
    // database side depends on.
    final Resource.LoadAttemptResult jreqResult = getSectionJournalRequestResource(scope);
    if (!jreqResult.wasSuccessful()) {
      return jreqResult;
    }

    final Resource.LoadAttemptResult dbResult = this.dbConnect.tryToLoadResource(scope);
    if (!dbResult.wasSuccessful()) {
      // Closes the already-loaded journal request resource, since the failed result returned here
      // doesn't carry it.
      jreqResult.getResource().close();
      return dbResult;
    }

    // On success both resources are returned in order: journal request first, then the database
    // connection.
    return ResourceUtil.createSuccessfulResult(
        ImmutableList.of(jreqResult.getResource(), dbResult.getResource()));
  }

  /**
   * Determines the type of query to use to display this section.
   *
   * <p>If the section type is not valid, this will throw a {@link ConfigurationException}.
   */
  private final SupportedQueryType getSupportedQueryType(
      final Scope scope, final Section section) {
    // A section type that matches no constant gives the null default, which becomes a
    // ConfigurationException below.
    final SupportedQueryType type = ObjectsUtil.enumFromString(
        SupportedQueryType.class, section.getType(), null);

    if (type == null) {
      throw new ConfigurationException(
          "The " + this.getName() + " tag requires a section of type tasks, goals or milestones.");
    }

    return type;
  }

  private final Resource.LoadAttemptResult getSectionJournalRequestResource(final Scope scope) {
    final Section section = scope.getCurrentSection();
    // Without a section, this records an error message in the scope and returns a SETUP failure
    // instead of throwing.
    if (section == null) {
      this.logMissingObjectWarning(scope, Section.class);

      final String message = "Failed to retrieve a section.";
      scope.setVariable("section.errormessage", message);
      return Resource.LoadErrorType.SETUP.createFailedAttemptResult(new ConfigurationException(message));
    }

    final SupportedQueryType type;
    try {
      type = this.getSupportedQueryType(scope, section);
    } catch (final ConfigurationException e) {
      final String message = "Failed to set up the query to display this section.";
      scope.setVariable("section.errormessage", message);
      // The type error is turned into a failed result, and the original exception is kept as the
      // cause.
      return Resource.LoadErrorType.SETUP.createFailedAttemptResult(new ConfigurationException(message, e));
    }

    // Must run before the journal request loads, so nested tags can read the type with
    // scope.getCurrent(SupportedQueryType.class).
    scope.setCurrent(SupportedQueryType.class, type);
    return this.sectionJreqTag.tryToLoadResource(scope);
  }
}
