package tsi.sdk.sdl.tag;

import com.bralatix.dbconnect.sdk.DbConnect;
import com.bralatix.dbconnect.sdk.DbEntries;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.db.AbstractSdlStatementFactory;
import com.bralatix.sdk.db.StatementFactory;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropNamespace;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.tag.content.SectionEntries;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.Section;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class SectionPmEntries extends Tag
{
    /**
     * Scope variable through which the nested entries tag learns which query type is running.
     */
    private static final String VAR_SUPPORTED_QUERY_TYPE = "current.SupportedQueryType";

    /**
     * Every query template name is looked up inside this template container.
     */
    private static final String SQL_SDL_TEMPLATE_CONTAINER = "com.bralatix.sdl.tasks.tasks";

    private static final String getFqFunctionSpec(String functionSpec) {
        return SQL_SDL_TEMPLATE_CONTAINER + "#" + functionSpec;
    }

    /**
     * The types of queries which are supported by this tag
     */
    protected static enum SupportedQueryType
    {
        /**
         * Task rows are identified by project id plus record id; milestones and goals by a single
         * fully qualified id column.
         */
        TASKS("projidrecid", new String[]{"projid", "rec"}, "query", false),
        MILESTONES("fqid", new String[]{"msid"}, "milestones-query", true),
        GOALS("fqid", new String[]{"goalid"}, "goals-query", true);

        public final String colType;
        public final String[] colNames;
        public final String baseSqlSdlFunctionSpec;
        public final boolean hasAllProjectsVersion;

        SupportedQueryType(String colType, String[] colNames, String baseSqlSdlFunctionSpec, boolean hasAllProjectsVersion) {
            this.colType = colType;
            this.colNames = colNames;
            this.baseSqlSdlFunctionSpec = baseSqlSdlFunctionSpec;
            this.hasAllProjectsVersion = hasAllProjectsVersion;
        }

        private final String getSqlSdlSpec(Section section) {
            // Milestones and goals switch to the "-all-projects" template when the section has no
            // project or uses "*"; tasks always use the plain query.
            if (hasAllProjectsVersion && isAllProjects(section)) {
                return getFqFunctionSpec(baseSqlSdlFunctionSpec + "-all-projects");
            }

            return getFqFunctionSpec(baseSqlSdlFunctionSpec);
        }

        private final boolean isAllProjects(Section section) {
            String sectionProj = section.getProj();
            if (sectionProj == null || "*".equals(sectionProj)) {
                return true;
            }

            return false;
        }

        /**
         * Generate the SQL to query the database.
         */
        public final String sql(Scope scope, Section section) {
            String sqlSdlSpec = getSqlSdlSpec(section);
            SdlEvaluator sdl =
                scope.getContext()
                   .getSdlFactory()
                   .createSdlEvaluator(scope.getContext(), sqlSdlSpec);

            // A missing template is a configuration error and throws ConfigurationException, which
            // eval turns into empty output.
            if (sdl.isValid()) {
                // add any values which need to be used by the sql
                // for the query
                scope = sdl.getScope();

                // set the tasks query parameters into the scope
                Map<String,String> tasksQueryParams =
                   new HashMap<String,String>();

                // status is "0" when completed items are shown and "1" when they are hidden.
                tasksQueryParams.put("status", section.showCompleted() ? "0" : "1");

                scope.setVariable("tasksQueryParameters", tasksQueryParams);

                return sdl.eval();
            } else {
                throw
                    new ConfigurationException("Couldn't find the SDL template " + sqlSdlSpec +
                                               " for the query of type " + this.name().toLowerCase() + ".");
            }
        }
    }

    /**
     * A {@link StatementFactory} implementation based upon the tasks query SDL.
     */
    private static final class PMDBStatementFactory extends
              AbstractSdlStatementFactory
    {
        private final Section section;

        private final SupportedQueryType type;

        protected PMDBStatementFactory(Tag container,
                                       Scope scope,
                                       PrintWriter out,
                                       Section section,
                                       SupportedQueryType type)
        {
            super(container, scope, out);
            this.section = section;
            this.type = type;
        }

        @Override
        protected final String getInitSql()
        {
            // The SQL is built from the template each time the factory is asked for it.
            return type.sql(scope, section);
        }

    }

    /**
     * Fetches the current value for the {@link #VAR_SUPPORTED_QUERY_TYPE}
     * variable in the specified scope
     */
    protected static final SupportedQueryType getCurrentSupportedQueryType(
                                                                        Scope scope)
    {
        return (SupportedQueryType)
                   scope.getVariable(VAR_SUPPORTED_QUERY_TYPE,
                                     SupportedQueryType.class);
    }

    /**
     * Sets the current value for the {@link #VAR_SUPPORTED_QUERY_TYPE}
     * variable in the specified scope
     */
    protected static final void setCurrentSupportedQueryType(Scope scope,
                                                             SupportedQueryType type)
    {
        scope.setVariable(VAR_SUPPORTED_QUERY_TYPE, type);
    }

    /**
     * Lets the composed SectionEntries use the same chunking decision as this tag.
     */
    private final class ModifiedSectionEntries extends SectionEntries
    {
        @Override
        protected final boolean supportschunking(Scope scope)
        {
            return SectionPmEntries.this.supportsChunking(scope);
        }

    }; // end class ModifiedSectionEntries

    /**
     * Lightly modifies {@link DbEntries} to implement the
     * modify* methods.
     */
    private final class SectionPmDbEntries extends DbEntries
    {
        protected final String getEntriesUrl(Scope scope)
        {
            Section section = section(scope);
            // Entry-bound sections link relative to the current or main entry; with no entry the
            // URL is empty.
            if (section.getPropertyType() == Section.PropertyType.Entry)
            {
                Entry entry = getEntry(scope);
                if (entry != null)
                {
                    return section.getUrl(scope.getCurrentUrlGenerator(),
                                          entry.getTractionId());
                }
                return "";
            }
            return section.getUrl(scope.getCurrentUrlGenerator());
        }

        private final Entry getEntry(Scope scope)
        {
            final Entry fromScope  = scope.getCurrentEntry();
            if(fromScope != null)
            {
                return fromScope;
            }
            // Falls back to the view's main entry when no entry is in scope.
            return scope.getContext().getTractionView().getMainEntry();
        }

        protected final String getEntriesType(Scope scope)
        {
            // Lower-case enum name, e.g. "milestones", as set on the scope by modifyScope.
            return getCurrentSupportedQueryType(scope).name().toLowerCase();
        }

        protected final void modifyJournalRequest(JournalRequest jreq,
                                                  Scope parentScope,
                                                  Scope scope)
        {
            // Add the query to the attributes that should be used with
            // the journal request.
            String       typeStr = getCurrentSupportedQueryType(parentScope).
                                   name().toLowerCase();
            Entries.applyLocalAttributesToJournalRequest(jreq, scope, typeStr, sectionEntries.getLocalParameters(parentScope));
            scope.setCurrentJournalRequest(jreq);
        }

        protected final String[] getEntryIdColNames(Scope scope)
        {
            return getCurrentSupportedQueryType(scope).colNames;
        }

        protected final String getEntryIdColType(Scope scope)
        {
            return getCurrentSupportedQueryType(scope).colType;
        }

        protected final boolean getObeySearchFilter(Scope scope)
        {
            // Consider using a configuration property here
            return true;
        }

        protected final boolean groupDueDateSortingInBuckets(Scope scope)
        {
            return true;
        }

        protected final boolean supportschunking(Scope scope)
        {
            return SectionPmEntries.this.supportsChunking(scope);
        }

        @Override
        protected final StatementFactory getStatementFactory(Scope scope,
                                                             PrintWriter out)
        {
            return new PMDBStatementFactory(this,
                                            scope,
                                            out,
                                            section(scope),
                                            getCurrentSupportedQueryType(scope));
        }

        @Override
        protected final void onBeforeEntriesLoop(Scope scope)
        {
            // give the section entries (which are constructed by
            // composition) a chance to set up stuff as well
            sectionEntries.onBeforeEval(scope);
        }

        @Override
        protected final boolean showDuplicates(Scope scope)
        {
            String type = getAttributeValue("duplicates", scope);

            return NativeTypeConversion.stringToBoolean(type,
                    sectionEntries.getDuplicates(scope));
        }

    } // end class SectionPmDbEntries

    /**
     * Tag tree: this tag wraps dbConnect, and dbConnect wraps dbEntries. sectionEntries is used
     * only by composition and is never a child.
     */
    private final DbConnect dbConnect = new DbConnect();

    private final DbEntries dbEntries = new SectionPmDbEntries();

    private final SectionEntries sectionEntries =
        new ModifiedSectionEntries();

    public SectionPmEntries()
    {
        super();
        // Only dbConnect is a direct child; eval delegates everything to it.
        super.addChild(dbConnect);
        // haven't addChild-ed dbEntries yet...
        dbConnect.addChild(dbEntries);
    }

    public final void setConfiguration(Configuration cfg)
    {
        super.setConfiguration(cfg);
        String sName = cfg.getName();

        // Each inner tag gets its own sub-namespace, named from this tag's name plus a suffix such
        // as "db.connect", so their properties don't clash.
        dbConnect.setConfiguration(cfg.getSubSpaceConfiguration("db.connect",
                                                                PropNamespace.ns(sName, "db.connect", '-')));

        sectionEntries.setConfiguration(cfg.getSubSpaceConfiguration("db.connect",
                                                           PropNamespace.ns(sName,
                                                                            "section.entries",
                                                                            '-')));

        dbEntries.setConfiguration(cfg.getSubSpaceConfiguration("db.connect",
                                                                PropNamespace.ns(sName, "db.entries", '-')));
    }  /* end setConfiguration() */

    public final void addAttribute(Attribute attrib)
    {
        // Attributes, file name and line number are copied to both inner tags so their attribute
        // lookups and error messages match this tag.
        super.addAttribute(attrib);
        // Kick all of the attributes on down.
        dbEntries.addAttribute(attrib);
        sectionEntries.addAttribute(attrib);
    }

    public final void setFilename(String s)
    {
        super.setFilename(s);
        dbEntries.setFilename(s);
        sectionEntries.setFilename(s);
    }  /* end setFilename() */

    public final void setLineNumber(int n)
    {
        super.setLineNumber(n);
        // kick it on down
        dbEntries.setLineNumber(n);
        sectionEntries.setLineNumber(n);
    }

    /**
     * Template children go under dbEntries so they run once per result row; this tag keeps no
     * children of its own.
     */
    public final void addChild(com.bralatix.sdk.sdl.Template kid)
    {
        // the children are passed to the dbEntries tag
       dbEntries.addChild(kid);
    }

    public final void setChildren(Template[] kids)
    {
        dbEntries.setChildren(kids);
    }

    public final void eval(Scope scope,
                           PrintWriter out)
      throws IOException
    {
        // The child scope is made before the type check, but nothing is printed if the check
        // fails.
        Scope          s       = scope.create(this);
        SupportedQueryType type;

        try
        {
            // A missing section or unsupported section type prints nothing, with a logged warning,
            // instead of failing the page.
            type = getSupportedQueryType(scope);
        }
        catch(ConfigurationException ex)
        {
            // The type of query that we need to run for this
            // section isn't supported.  Don't display anything
            Debug.logWarning(Debug.sdl, ex,
                             "Unable to evaluate "+getName()+"tag");

            return;
        }

        // The query type and journal request must be in the child scope before dbConnect runs,
        // because the inner tags read them from it.
        modifyScope(s, section(scope), type);

        dbConnect.eval(s, out);

    } /* end eval() */

    private final Section section(Scope s)
    {
        return SectionEntries.section(s);
    }

    /**
     * Returns the {@link SupportedQueryType} for the type
     * of section that we're about to render
     *
     * @throws ConfigurationException
     *         if there is no section or its type isn't supported
     */
    private final SupportedQueryType getSupportedQueryType(Scope scope)
    {
        Section section = section(scope);

        if(section == null)
        {
            // TODO: really should define a new RuntimeException to
            // be thrown in situations like these (ie: .xml
            // misconfiguration - not an internal error)
            throw new ConfigurationException(
                    "The section.pmentries tag requires a section to be in scope.");
        }

        // Section type names are matched to enum constants; an unknown type maps to null.
        SupportedQueryType supportedQueryType =
            ObjectsUtil.enumFromString(SupportedQueryType.class,
                                  section.getType(),
                                  null);

        if(supportedQueryType == null)
        {
            // TODO: really should define a new RuntimeException to
            // be thrown in situations like these (ie: .xml
            // misconfiguration - not an internal error)
            throw new ConfigurationException(
                    "The section.pmentries tag requires a section of type tasks, goals or milestones.");
        }

        return supportedQueryType;
    }

    /**
     * Allows sub-classes to make modifications to the scope and set in
     * values that need to be used for the actual query.
     *
     * @param s
     *        the scope for this evaluation
     * @param section
     *        the section that we are querying for
     * @param type
     *        the type of query that we're running
     */
    protected void modifyScope(Scope s,
                               Section section,
                               SupportedQueryType type)
    {
        setCurrentSupportedQueryType(s, type);

        // apply the sticky attributes to the journal request
        JournalRequest jreq =
          s.getCurrentJournalRequest().copy();

        String typeStr = type.name().toLowerCase();
        Entries.applyStickyAttributesToJournalRequest(sectionEntries,
                                                      jreq,
                                                      s,
                                                      s,
                                                      null,
                                                      false,
                                                      this.getTagAttributeFilterProvider(s),
                                                      typeStr);
        s.setCurrentJournalRequest(jreq);
    }

    /**
     * If the attribute is not explicitly set, uses the value of the current "expanded" property.
     */
    protected boolean supportsChunking(Scope scope)
    {
        // An explicit supportschunking attribute wins; otherwise the "expanded" property decides,
        // defaulting to false.
        return NativeTypeConversion.stringToBoolean(getAttributeValue("supportschunking", scope, null),
                                                    SimpleProperties.loadBoolean(scope, "expanded", false));
    }

} /* end class SectionPmEntries */
