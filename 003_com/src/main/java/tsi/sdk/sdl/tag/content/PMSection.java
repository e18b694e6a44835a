/*
 * Sets up a project-management section: it works out which kind of query the current section needs
 * and loads two resources, a journal request and a database connection. Attributes set on this tag
 * go either to the inner DbConnect or to the inner SectionJournalRequest, depending on their name.
 * The query type is stored on the scope as the current SupportedQueryType so that nested tags can
 * read it. Later, SupportedQueryType.sql builds the query text by evaluating an SDL function from
 * a fixed template container.
 */
package tsi.sdk.sdl.tag.content;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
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

import org.apache.commons.lang3.StringUtils;

public final class PMSection extends ConditionalWithResourcesTag { 

  private static final String SQL_SDL_TEMPLATE_CONTAINER = "com.bralatix.sdl.tasks.tasks";
  
  /**
   * Each constant carries the entry id column type, the id column names, the base SDL function
   * name and whether an all-projects variant of that function exists.
   */
  protected static enum SupportedQueryType {
    TASKS("projidrecid", new String[] {"projid", "rec"}, "query", false),
    MILESTONES("fqid", new String[] {"msid"}, "milestones-query", true),
    GOALS("fqid", new String[] {"goalid"}, "goals-query", true),
    EVENTS("projidrecid", new String[] {"projid", "rec"}, "events-query", true);
    
    public final String colType;
    public final String[] colNames;
    public final String baseSqlSdlFunctionSpec;
    public final boolean hasAllProjectsVersion;
    
    private SupportedQueryType(String colType, String[] colNames,
        String baseSqlSdlFunctionSpec, boolean hasAllProjectsVersion) {
      this.colType = colType;
      this.colNames = colNames;
      this.baseSqlSdlFunctionSpec = baseSqlSdlFunctionSpec;
      this.hasAllProjectsVersion = hasAllProjectsVersion;
    }
    
    /**
     * Appends "-all-projects" only when the type has that variant and the request covers all
     * projects. For example, MILESTONES then gives
     * "com.bralatix.sdl.tasks.tasks#milestones-query-all-projects", while TASKS always gives
     * "...#query".
     */
    private final String getSqlSdlSpec(CJournalRequest jrequest) {
      if (hasAllProjectsVersion && jrequest.includesAllProjects()) {
        return getFqFunctionSpec(baseSqlSdlFunctionSpec + "-all-projects");
      } else {
        return getFqFunctionSpec(baseSqlSdlFunctionSpec);
      }
    }
    
    public final String sql(Scope scope, Section section) {
      String sqlSdlSpec = getSqlSdlSpec(scope.getCurrentJournalRequest());
      SdlEvaluator sdl = scope.getContext().getSdlFactory()
          .createSdlEvaluator(scope.getContext(), sqlSdlSpec);

      if (sdl.isValid()) {

        // The SDL function receives the parameter status="0" when the section shows completed
        // items and "1" when it doesn't.
        sdl.getScope().setVariable(
                "tasksQueryParameters",
                ImmutableMap.of("status", section.showCompleted() ? "0" : "1"));

        return sdl.eval();
      }
      // Reached when the evaluator for the resolved function spec is not valid.
      throw new ConfigurationException(
          "Failed to locate " + sqlSdlSpec + " for the query type " + this.name() + ".");
    }
  };

  /**
   * Joins the container and the function name with "#", the form passed to createSdlEvaluator.
   */
  private static final String getFqFunctionSpec(String functionSpec) {
    return SQL_SDL_TEMPLATE_CONTAINER + "#" + functionSpec;
  }
  
  /**
   * Added to the journal request tag in the constructor, before any attribute from the page is
   * routed to it.
   */
  private static final TextAttribute NO_LOCAL_MODIFICATIONS_ATTR =
      new TextAttribute("local", NativeTypeConversion.booleanToString(false));
  
  private final SectionJournalRequest sectionJreqTag;
  private final DbConnect dbConnect;
  
  public PMSection(Configuration config) {
    super(config);
    // Each inner tag gets its own configuration namespace and a name derived from this tag's name.
    dbConnect = new DbConnect(config.getNamespace("db.connect").withNewName(
        config.getName() + ".db.connect-"));
    sectionJreqTag = new SectionJournalRequest(
        config.getNamespace("section.journalrequest").withNewName(
            config.getName() + ".section.journalrequest-"));
    sectionJreqTag.addAttribute(NO_LOCAL_MODIFICATIONS_ATTR);
  }
  
  @Override
  public final void addAttribute(Attribute attribute) {
    // defaultString turns a null name into "", which falls to the default branch; switching on a
    // null String would throw NullPointerException.
    switch(StringUtils.defaultString(attribute.getName())) {
    case "driver":
    case "url":
    case "user":
    case "username":
    case "password":
    case "serial":
    case "transactionIsolationLevel":
    case "override":
      // Connection settings go to DbConnect, and every other attribute goes to the journal
      // request.
      dbConnect.addAttribute(attribute);
      break;
    default:
      sectionJreqTag.addAttribute(attribute);
      break;
    }
  }

  @Override
  public final void setFilename(String filename) {
    // Keeps the inner tags' file and line in step with this tag's.
    super.setFilename(filename);
    dbConnect.setFilename(filename);
    sectionJreqTag.setFilename(filename);
  }

  @Override
  public final void setLineNumber(int lineNumber) {
    super.setLineNumber(lineNumber);
    dbConnect.setLineNumber(lineNumber);
    sectionJreqTag.setLineNumber(lineNumber);
  }
  
  @Override
  public final Resource.LoadAttemptResult tryToLoadResource(Scope scope) {
    // The journal request is loaded first because it also resolves and stores the query type. A
    // failure here stops the method before any database connection is attempted.
    final Resource.LoadAttemptResult jreqResult = getSectionJournalRequestResource(scope);
    if (!jreqResult.wasSuccessful()) {
      return jreqResult;
    }
    final Resource.LoadAttemptResult dbResult = dbConnect.tryToLoadResource(scope);
    if (!dbResult.wasSuccessful()) {
      // The journal request resource is already open, so it is closed before the connection
      // failure is returned.
      jreqResult.getResource().close();
      return dbResult;
    }
    // On success both resources are returned together, journal request first.
    return ResourceUtil.createSuccessfulResult(ImmutableList.of(
        jreqResult.getResource(), dbResult.getResource()));
  }
  
  private final SupportedQueryType getSupportedQueryType(Scope scope, Section section) {
    // Uses a null default, so a section type that matches no constant gives null instead of an
    // exception.
    final SupportedQueryType type = ObjectsUtil.enumFromString(
        SupportedQueryType.class, section.getType(), null);
    if (type == null) {
      throw new ConfigurationException("The " + this.getName() +
          " tag requires a section of type tasks, goals or milestones.");
    } 
    return type;
  }
  
  private final Resource.LoadAttemptResult getSectionJournalRequestResource(Scope scope) {
    final Section section = scope.getCurrentSection();
    if (section == null) {
      logMissingObjectWarning(scope, Section.class);
      String message = "Failed to retrieve a section.";
      // Failures put a message in "section.errormessage" on the scope and return a SETUP failure
      // rather than throwing.
      scope.setVariable("section.errormessage", message);
      return Resource.LoadErrorType.SETUP.createFailedAttemptResult(
          new ConfigurationException(message));
    } else {
      final SupportedQueryType type;
      try {
        type = getSupportedQueryType(scope, section);
      } catch (ConfigurationException e) {
        String message = "Failed to set up the query to display this section.";
        scope.setVariable("section.errormessage", message);
        return Resource.LoadErrorType.SETUP.createFailedAttemptResult(
            new ConfigurationException(message, e));
      }
      // Must happen before the journal request load so that nested tags, and SectionPmEntries
      // later, can read the type from the scope.
      scope.setCurrent(SupportedQueryType.class, type);
      return this.sectionJreqTag.tryToLoadResource(scope);
    }
	}

}
