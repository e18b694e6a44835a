/*
 * Prepares a section for display in two stages. First the current section is found and its type is
 * mapped to a SupportedQueryType, which is placed in the scope. Then the section journal request
 * and the database connection are loaded, and both are handed back as resources. Tag attributes,
 * configuration, filename and line number are forwarded to two inner tags. Connection attributes
 * go to a DbConnect, and all other attributes go to a SectionJournalRequest. Each query type can
 * render its SQL from an SDL function in one template container.
 */
package tsi.sdk.sdl.tag;

import com.google.common.collect.ImmutableList;
import com.bralatix.dbconnect.sdk.DbConnect;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.ConditionalWithResourcesTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.TextAttribute;
import com.bralatix.sdk.sdl.tag.content.SectionJournalRequest;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.view.Section;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * This tag sets up the task model used to generate HTML that displays a
 * section. You can use it to build customized pages that display a section the
 * way it would display on a project page.
 * 
 */
public final class PMSection extends ConditionalWithResourcesTag {

	/**
	 * Every query template is addressed as this container plus "#" plus a function name.
	 */
	private static final String SQL_SDL_TEMPLATE_CONTAINER = "com.bralatix.sdl.tasks.tasks";

	// sdl-managed-vars: driver,url,username,password,serial,override
	private final SectionJournalRequest sectionJreqTag;
	
	/**
	 * Receives the connection attributes sorted out in addAttribute, and loads the database
	 * resource second in tryToLoadResource.
	 */
	private final DbConnect dbConnect = new DbConnect();

	/**
	 * Each constant names the SDL function that renders its query, and says whether an
	 * "-all-projects" variant exists. Constants are matched against the section's type string in
	 * getSupportedQueryType.
	 */
	protected static enum SupportedQueryType {
		TASKS("projidrecid", new String[] { "projid", "rec" }, "query", false), 
		MILESTONES("fqid", new String[] { "msid" }, "milestones-query", true), 
		GOALS("fqid", new String[] { "goalid" }, "goals-query", true), 
		EVENTS("projidrecid", new String[] { "projid", "rec" }, "events-query", true);

		public final String colType;
		public final String[] colNames;
		public final String baseSqlSdlFunctionSpec;
		public final boolean hasAllProjectsVersion;

		private SupportedQueryType(final String colType, final String[] colNames, final String sqlSdlFunctionSpec,
				final boolean hasAllProjectsVersion) {
			this.colType = colType;
			this.colNames = colNames;
			this.baseSqlSdlFunctionSpec = sqlSdlFunctionSpec;
			this.hasAllProjectsVersion = hasAllProjectsVersion;
		}
		
		/**
		 * Builds the template spec from the request. For example, MILESTONES with a request that
		 * includes all projects gives
		 * "com.bralatix.sdl.tasks.tasks#milestones-query-all-projects". TASKS always gives
		 * "com.bralatix.sdl.tasks.tasks#query", because it has no all-projects variant.
		 */
		private final String getSqlSdlSpec(final CJournalRequest jrequest) {
			if (this.hasAllProjectsVersion && jrequest.includesAllProjects()) {
				return getFqFunctionSpec(baseSqlSdlFunctionSpec + "-all-projects");
			} else {
				return getFqFunctionSpec(baseSqlSdlFunctionSpec);
			}
		}

		/**
		 * Renders the query text by evaluating the type's SDL template. It throws
		 * ConfigurationException when the template cannot be found.
		 */
		public final String sql(Scope scope, final Section section) {
			final String sqlSdlSpec = getSqlSdlSpec(scope.getCurrentJournalRequest());
			final SdlEvaluator sdl = scope.getContext().getSdlFactory().createSdlEvaluator(scope.getContext(), sqlSdlSpec);
			if (!sdl.isValid()) {
				throw new ConfigurationException("Couldn't find the SDL template " + sqlSdlSpec + " for the query of type " + name().toLowerCase() + ".");
			} else {
				// From here on, scope refers to the evaluator's own scope. The query parameters
				// are therefore visible to the template, not to the caller.
				scope = sdl.getScope();
			}
			final Map<String,String> tasksQueryParams = new HashMap<>();
			// The status parameter is "0" when the section shows completed items and "1"
			// otherwise.
			tasksQueryParams.put("status", section.showCompleted() ? "0" : "1");
			scope.setVariable("tasksQueryParameters", tasksQueryParams);
			return sdl.eval();
		}

	}
	
	private static final String getFqFunctionSpec(final String functionSpec) {
		return SQL_SDL_TEMPLATE_CONTAINER + "#" + functionSpec;
	}

	/**
	 * Added to the inner journal request in the constructor, so that request is always built with
	 * "local" set to false.
	 */
	private static final TextAttribute NO_LOCAL_MODIFICATIONS_ATTR = new TextAttribute("local", NativeTypeConversion.booleanToString(false));
	
	public PMSection(Configuration config) {
		super(config);
		this.sectionJreqTag = new SectionJournalRequest(config);
		this.sectionJreqTag.addAttribute(NO_LOCAL_MODIFICATIONS_ATTR);
	}

	@Override
	public final void setConfiguration(final Configuration config) {
		super.setConfiguration(config);
		// Each inner tag gets its own sub-namespace and a derived name, for example "<tag
		// name>.db.connect-".
		dbConnect.setConfiguration(config.getNamespace("db.connect").withNewName(config.getName() + ".db.connect-"));
		sectionJreqTag.setConfiguration(config.getNamespace("section.journalrequest").withNewName(config.getName() + ".section.journalrequest-"));
	}

	@Override
	public final void addAttribute(final Attribute attr) {
		// defaultString maps a null attribute name to the empty string. A switch on a null String
		// would throw NullPointerException, so a nameless attribute goes to the journal request
		// instead.
		switch (StringUtils.defaultString(attr.getName())) {
		case "driver":
		case "url":
		case "username":
		case "password":
		case "eclipselink.jdbc.driver":
		case "eclipselink.jdbc.url":
		case "eclipselink.jdbc.user":
		case "eclipselink.jdbc.password":
		case "serial":
		case "transactionIsolationLevel":
		case "override":
			dbConnect.addAttribute(attr);
			break;
		default:
			sectionJreqTag.addAttribute(attr);
			break;
		}
	}

	@Override
	public final void setFilename(final String name) {
		// The filename and line number are passed on to both inner tags, so their messages point
		// at this tag's source position.
		super.setFilename(name);
		dbConnect.setFilename(name);
		sectionJreqTag.setFilename(name);
	}

	@Override
	public final void setLineNumber(final int lineNumber) {
		super.setLineNumber(lineNumber);
		dbConnect.setLineNumber(lineNumber);
		sectionJreqTag.setLineNumber(lineNumber);
	}
	
	/**
	 * Attempts to set up the task model with the database connection and all
	 * details in it.
	 */
	@Override
	public final Resource.LoadAttemptResult tryToLoadResource(final Scope scope) {
		// The journal request is loaded first, because it checks the section and sets the query
		// type in the scope. If it fails, no database connection is attempted.
		final Resource.LoadAttemptResult jreqResult = getSectionJournalRequestResource(scope);
		if (!jreqResult.wasSuccessful()) {
			return jreqResult;
		}
		final Resource.LoadAttemptResult dbResult = dbConnect.tryToLoadResource(scope);
		if (!dbResult.wasSuccessful()) {
			// The journal request has already loaded, so it is closed before the database failure
			// is returned.
			jreqResult.getResource().close();
			return dbResult;
		}
		// On success the resources come back in a fixed order: the journal request first, then the
		// database connection.
		return ResourceUtil.createSuccessfulResult(ImmutableList.of(jreqResult.getResource(), dbResult.getResource()));
	}

	private final SupportedQueryType getSupportedQueryType(final Scope scope, final Section section) {
		// A section type that matches no constant gives null here, and so does a null type.
		final SupportedQueryType type = ObjectsUtil.enumFromString(SupportedQueryType.class, section.getType(), null);
		if (type == null) {
			throw new ConfigurationException("The " + getName() + " tag requires a section of type tasks, goals or milestones.");
		} else {
			return type;
		}
	}

	/**
	 * Looks up the current section, makes its query type current in the scope
	 * and loads the section journal request.
	 */
	private final Resource.LoadAttemptResult getSectionJournalRequestResource(final Scope scope) {
		final Section section = scope.getCurrentSection();
		// With no current section, an error message is set for the template and a SETUP failure is
		// returned without throwing.
		if (section == null) {
			logMissingObjectWarning(scope, Section.class);
			final String message = "Failed to retrieve a section.";
			scope.setVariable("section.errormessage", message);
			return Resource.LoadErrorType.SETUP.createFailedAttemptResult(new ConfigurationException(message));
		}
		final SupportedQueryType type;
		try {
			type = getSupportedQueryType(scope, section);
		} catch (final ConfigurationException e) {
			final String message = "Failed to set up the query to display this section.";
			scope.setVariable("section.errormessage", message);
			return Resource.LoadErrorType.SETUP.createFailedAttemptResult(new ConfigurationException(message, e));
		}
		// The type is stored in the scope before the journal request is loaded, making it
		// available to later steps through that scope.
		scope.setCurrent(SupportedQueryType.class, type);
		return sectionJreqTag.tryToLoadResource(scope);
	}

}
