/*
 * Builds label name buckets whose behaviour comes from a pluggable LabelNameMatcher chosen from
 * configuration properties, and offers static helpers that create category-style label names with
 * no project. A bucket is made through createInstance, which checks the configuration with
 * validateConfiguration and then calls setConfiguration. That call picks the matcher through
 * getMatcher, which uses the explicit "type" property or else infers a type from whichever known
 * property is set. From then on nearly every bucket method delegates to the single volatile
 * matcher field: matching, display text, form field options, field values, persistence and search
 * term parsing. Project-bound matchers receive a lazily resolving project supplier built from a
 * project name or a user id.
 */
package tsi.sdk.data;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.CollectionLabelNameIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.SearchFilterTerm;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.StringSplitUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.IllegalLabelNameException;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.NoProjectLabelName;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

import tsi.config.VirtualConfiguration;
import tsi.eval.LabelNameSearchTermInterpreter;
import tsi.sdk.Context_;
import tsi.sdk.RapidSelector_;
import tsi.sdk.TractionSecurityManager_;
import tsi.view.URLspec;

public final class LabelNameBucket_ extends LabelNameBucket implements LabelNameSearchTermInterpreter {

	/**
	 * "type"
	 */
	public static final String PROP_NAME_TYPE = "type";

	/**
	 * Type names
	 */
	public static final String 
	TYPE_NAME_OTHER = "other",
	TYPE_NAME_TAGS = "tags",
	TYPE_NAME_OTHER_SYSTEM = "other_system", 
	TYPE_NAME_ANY = "any",
	TYPE_NAME_ANY_SYSTEM = "any_system";

	/**
	 * Property key for a project name
	 */
	public static final String PROP_NAME_PROJECT_NAME = "project";

	/**
	 * Property key for user id to use for for looking up the user's profile
	 * project.
	 */
	private static final String PROP_NAME_USER_ID = "userid";

	/**
	 * Catch-all matcher: it accepts every label with specificity 0 and offers no options or label
	 * names. It reports type "other", so a saved instance reloads through getDefaultOtherInstance
	 * and comes back as this same object when no project or user id property is present.
	 */
	private static final LabelNameMatcher ANY = new AbstractLabelNameMatcher() {

		@Override
		protected final boolean matches(LabelName label, Project project) {
			return true;
		}

		@Override
		public final String getType() {
			return TYPE_NAME_OTHER;
		}

		@Override
		public Iterable<? extends LabelName> getLabelNameForFormFieldOptions(Context_ ctx, Project project) {
			return ImmutableList.of();
		}

		@Override
		public Iterable<? extends LabelName> getLabelNames(Context_ ctx, Project project) {
			return ImmutableList.of();
		}

		@Override
		public final String toString() {
			return "ANY";
		}

		@Override
		protected final int getSpecificityBase() {
			return 0;
		}

		@Override
		protected final int getSpecificityBonus() {
			return 0;
		}

		@Override
		public final void saveInstance(GetPutProperty store) {
			SimpleProperties.saveString(store, PROP_NAME_TYPE, getType());
		}

		@Override
		public final Set<? extends LabelName_> getSearchTermLabelNames(SearchFilterTerm term, URLspec url) {
			TractionSecurityManager_ security = url.getUserContext().getSecurityManager();
			// The URL's project is used as parsing context only if it is valid and the current
			// user can access it; otherwise each item is parsed with no project.
			Project_ project = Engine.atoms.getProjectFromIdOrName(url.getProj());
			if (!project.isValid() || !security.checkAccessQ(project)) {
				project = null;
			}

			/*
			 * Linked set keeps the parse order.
			 */
			Set<LabelName_> ret = new LinkedHashSet<>();
			// Each comma, space or semicolon separated item is parsed on its own. An item that
			// throws is logged and skipped, and null or invalid results are dropped, so one bad
			// item never fails the whole term; the set also collapses duplicates.
			for (String lnSpec : StringSplitUtil.parseCommaSpaceSemicolonSeperatedList(term.getValue())) {
				try {
					LabelName_ ln = RapidSelector_.parse_label_name(lnSpec, project, url, 256);
					if (ln != null && ln.isValid()) {
						ret.add(ln);
					}
				} catch (Exception e) {
					Debug.logInfo(Debug.forms, e, "Failed to parse " + lnSpec);
				}
			}
			return ret;
		}

	};

	/**
	 * An explicit "type" property wins, otherwise the type is inferred. A null result means no
	 * matcher fits: the explicit branch reports an unknown type to errors, while the implicit
	 * branch returns null silently when no known property is set.
	 */
	private final static LabelNameMatcher getMatcher(Configuration config, PrintWriter errors) {
		String type = SimpleProperties.loadString(config, PROP_NAME_TYPE, null);
		if (type == null) {
			return getMatcherForImplicitType(config, errors);
		} else {
			return getMatcherForExplicitType(config, type, errors);
		}
	}

	private final static LabelNameMatcher getMatcherForExplicitType(Configuration config, String type, PrintWriter errors) {
		LabelNameMatcher matcher;
		// Maps each type name to a factory, with "other" and "tags" sharing one case. An unknown
		// type is reported and yields null, which validateConfiguration treats as an unusable
		// configuration.
		switch (type) {
		case "list":
			matcher = ListMemberLabelNameMatcher.createListMemberMatcher(config, errors);
			break;
		case "system":
			matcher = SystemTypeLabelNameMatcher.createInstance(config, errors);
			break;
		case "list_prefix":
			matcher = PatternLabelNameMatcher.forPrefixWithListOptions(config, errors);
			break;
		case "prefix":
			matcher = PatternLabelNameMatcher.forPrefix(config, errors);
			break;
		case "project":
			matcher = ProjectLabelNameMatcher.createInstance(config, errors);
			break;
		case "pattern":
			matcher = PatternLabelNameMatcher.forPattern(config, errors);
			break;
		case TYPE_NAME_OTHER:
		case TYPE_NAME_TAGS:
			matcher = getDefaultOtherInstance(config);
			break;
		case TYPE_NAME_OTHER_SYSTEM:
			matcher = getDefaultOtherSystemInstance(config);
			break;
		case TYPE_NAME_ANY:
			matcher = ANY;
			break;
		case TYPE_NAME_ANY_SYSTEM:
			matcher = SystemTypeLabelNameMatcher.ANY;
			break;
		default:
			errors.println("'" + type + "' does not correspond to known label name matcher type.");
			matcher = null;
			break;
		}
		return matcher;
	}

	/**
	 * With a "project" or "userid" property the catch-all is narrowed to TOPIC labels of that
	 * project. Without either, the shared ANY singleton is returned, which isCatchAll recognises
	 * by identity.
	 */
	private final static LabelNameMatcher getDefaultOtherInstance(Configuration config) {
		Supplier<? extends Project> projectProvider = getStaticProjectProvider(config);
		if (projectProvider == null) {
			return ANY;
		}
		return new ProjectLabelNameMatcher(projectProvider, LabelType.TOPIC);
	}

	/**
	 * Same rule as the "other" case, but for ENTRY labels, falling back to the
	 * SystemTypeLabelNameMatcher.ANY singleton.
	 */
	private final static LabelNameMatcher getDefaultOtherSystemInstance(Configuration config) {
		Supplier<? extends Project> projectProvider = getStaticProjectProvider(config);
		if (projectProvider == null) {
			return SystemTypeLabelNameMatcher.ANY;
		}
		return new ProjectLabelNameMatcher(projectProvider, LabelType.ENTRY);
	}

	/**
	 * Inference checks for non-blank properties in a fixed priority: list, system_type, prefix,
	 * pattern, then project. For example, a configuration with both "prefix" and "project" set
	 * yields the prefix matcher, which still receives the whole configuration.
	 */
	private final static LabelNameMatcher getMatcherForImplicitType(Configuration config, PrintWriter errors) {
		if (StringUtils.isNotBlank(SimpleProperties.loadString(config, "list"))) {
			return getMatcherForExplicitType(config, "list", errors);
		} else if (StringUtils.isNotBlank(SimpleProperties.loadString(config, "system_type"))) {
			return getMatcherForExplicitType(config, "system", errors);
		} else if (StringUtils.isNotBlank(SimpleProperties.loadString(config, "prefix"))) {
			return getMatcherForExplicitType(config, "prefix", errors);
		} else if (StringUtils.isNotBlank(SimpleProperties.loadString(config, "pattern"))) {
			return getMatcherForExplicitType(config, "pattern", errors);
		} else if (StringUtils.isNotBlank(SimpleProperties.loadString(config, PROP_NAME_PROJECT_NAME))) {
			return getMatcherForExplicitType(config, "project", errors);
		} else {
			return null;
		}
	}

	/**
	 * A "project" property takes precedence over "userid". The user id defaults to -1, so a
	 * missing or negative id gives no provider, and null comes back when neither property is set.
	 * The returned suppliers look up their project on every get() call rather than once.
	 */
	public final static Supplier<? extends Project> getStaticProjectProvider(GetProperty props) {
		String projectName = SimpleProperties.loadString(props, PROP_NAME_PROJECT_NAME, null);
		if (projectName != null) {
			return getStaticProjectProviderForProjectName(projectName);
		}
		int userId = SimpleProperties.loadInt(props, LabelNameBucket_.PROP_NAME_USER_ID, -1);
		if (userId >= 0) {
			return getStaticProjectProviderForUserProfileProject(userId);
		}
		return null;
	}

	private final static Supplier<? extends Project> getStaticProjectProviderForUserProfileProject(int userId) {
		return new Supplier<Project_>() {

			@Override
			public final String toString() {
				return "static project provider for user profile for " + getUser();
			}

			@Override
			public final Project_ get() {
				// Accounts that are not named accounts give null, so callers of get() must handle
				// a missing project.
				User_ user = getUser();
				if (user.isNamedAccount()) {
					return user.getUserDataInterpreter().getProfileProject();
				} else {
					return null;
				}
			}

			private final User_ getUser() {
				return Engine.atoms.getUser(userId);
			}

		};
	}

	private final static Supplier<? extends Project> getStaticProjectProviderForProjectName(String projectName) {
		return new Supplier<Project_>() {

			@Override
			public final String toString() {
				return "static project provider for " + projectName;
			}

			@Override
			public final Project_ get() {
				Project_ project = getProject();
				// A name that does not resolve to a valid project yields null instead of the
				// invalid project object.
				return project.isValid() ? project : null;
			}

			private final Project_ getProject() {
				return Engine.atoms.getProject(projectName);
			}
		};
	}

	public static final NoProjectLabelName getValidNewActiveNoProjectLabelName(String lnSpec, String prefix)
			throws IllegalLabelNameException {
		// After cleaning, a spec that is not a valid category name gives null rather than an
		// exception; IllegalLabelNameException can still come from creating the instance.
		lnSpec = getCleanLabelNameSpecForNoProjectLabelName(lnSpec);
		NoProjectLabelName ret;
		// If this passes, the category by definition has a valid name
		if (LabelNameUtil.isValidCategoryName(lnSpec)) {
			/*
			 * The prefix is omitted for the display name so that it is not
			 * prepended to it.
			 */
			ret = NoProjectLabelName.createInstanceWithOmittedPrefixForDisplayName(
					/* name */lnSpec,
					/* type */LabelType.TOPIC,
					/* addToIndex */true,
					/* activate */true,
					/* projectProvider */null,
					/* customValidatorOrNull */null,
					/* prefix = app prefix */prefix);
		} else {
			ret = null;
		}
		return ret;
	}

	/**
	 * Creates a label name whose display name comes from the given provider.
	 */
	public static final LabelName getValidNewActiveNoProjectLabelName(
			String lnSpec,
			BiFunction<String, CJournalRequest, String> displayNameProvider)
			throws IllegalLabelNameException {
		// Unlike the prefix overload, this one skips the category name check and leaves validation
		// to NoProjectLabelName.createInstance.
		lnSpec = getCleanLabelNameSpecForNoProjectLabelName(lnSpec);
		return NoProjectLabelName.createInstance(
				/* name */lnSpec,
				/* type */LabelType.TOPIC,
				/* addToIndex */true,
				/* activate */true,
				/* projectProvider */null,
				/* customValidatorOrNull */null,
				displayNameProvider);
	}

	/**
	 * Removes all double quotes, then at most one leading "+:" or ":". For example, +:Sales
	 * wrapped in quotes becomes Sales, and ::x becomes :x. A null spec throws
	 * NullPointerException.
	 */
	private static final String getCleanLabelNameSpecForNoProjectLabelName(String lnSpec) {
		// sometimes there are "'s here - it's bogus
		lnSpec = lnSpec.replaceAll("\"", "");

		/*
		 * Strip off the +: and : prefixes so that only the bare category name
		 * remains.
		 */
		if (lnSpec.startsWith("+:")) {
			lnSpec = lnSpec.substring(2);
		} else if (lnSpec.startsWith(":")) {
			lnSpec = lnSpec.substring(1);
		}

		return lnSpec;
	}

	public static final NoProjectLabelName getValidNewActiveNoProjectLabelName(
			String lnSpec,
			String prefix,
			PrintWriter errors) {
		// This variant never throws. An IllegalLabelNameException is written to errors as a
		// localized message with the exception text appended, and null is returned, the same
		// result as an invalid category name.
		try {
			return getValidNewActiveNoProjectLabelName(lnSpec, prefix);
		} catch (IllegalLabelNameException e) {
			errors.println(i18n.core("psetup_categories_invalid_label_name_error_message", new String[] { lnSpec }) + " (" + e.getMessage() + ")");
			return null;
		}
	}

	/**
	 * Request factory method.
	 */
	public final static LabelNameBucket_ createInstance(Configuration config) {
		// validateConfiguration returns true when the configuration is unusable, so the negated
		// test is the success path. Validation runs on a throwaway instance; a fresh instance then
		// receives the configuration, which resolves the matcher a second time. Rejected
		// configurations give null, with reasons logged to Debug.forms.
		if (config == null) {
			return null;
		}
		LabelNameBucket_ ret = new LabelNameBucket_();
		if (!ret.validateConfiguration(config, Debug.forms)) {
			ret = new LabelNameBucket_();
			ret.setConfiguration(config);
			return ret;
		} else {
			return null;
		}
	}

	/**
	 * Convenience method for factory method for request scoped instances.
	 * 
	 * @return null if the input map is null
	 */
	public final static Configuration createConfiguration(String name, String displayName, Map<String, String> mainProps) {
		// A null map gives null, and createInstance maps a null configuration to null, so the
		// convenience factories below return null rather than throw when their properties map is
		// null.
		if (mainProps == null) {
			return null;
		}
		return VirtualConfiguration.createInstance(name, displayName, mainProps);
	}

	/**
	 * Convenience method for catch-all buckets.
	 */
	public final static LabelNameBucket_ createOtherInstance(String name, String displayName) {
		// Type "tags" goes through the same case as "other". Because this map has no project or
		// user id, the bucket gets the ANY matcher and reports itself as catch-all.
		return createInstance(
				createConfiguration(name, displayName, ImmutableMap.of(PROP_NAME_TYPE, TYPE_NAME_TAGS)));
	}

	/**
	 * Convenience method for system type buckets.
	 */
	public final static LabelNameBucket_ createSystemTypeInstance(String name, String displayName, String systemType) {
		return createInstance(
				createConfiguration(name, displayName, SystemTypeLabelNameMatcher.getConfigurationProperties(systemType)));
	}

	/**
	 * Convenience method for list-member matching buckets.
	 */
	public final static LabelNameBucket_ createListInstance(String name, String displayName, List<String> labelNames, List<String> displayNames) {
		return createInstance(
				createConfiguration(
						name,
						displayName,
						ListMemberLabelNameMatcher.getConfigurationProperties(labelNames, displayNames)));
	}

	/**
	 * Convenience method for project matching buckets.
	 */
	public final static LabelNameBucket_ createProjectInstance(String name, String displayName, String projectName) {
		return createInstance(
				createConfiguration(
						name,
						displayName,
						ProjectLabelNameMatcher.getConfigurationProperties(projectName)));
	}

	/**
	 * Convenience method for prefix matching buckets.
	 */
	public final static LabelNameBucket_ createPrefixInstance(String name, String displayName, String prefix, String projectName) {
		return createInstance(
				createConfiguration(
						name,
						displayName,
						PatternLabelNameMatcher.getConfigurationPropertiesForPrefix(prefix, projectName)));
	}

	/**
	 * Convenience method for prefix+list matching buckets.
	 */
	public final static LabelNameBucket_ createListPrefixInstance(String name, String displayName, List<String> labelNames, String prefix) {
		return createInstance(
				createConfiguration(
						name,
						displayName,
						PatternLabelNameMatcher.getConfigurationPropertiesForListPrefix(labelNames, prefix)));
	}

	/**
	 * Only setConfiguration assigns this field, and the methods below dereference it without a
	 * null check, so a bucket must be configured before use. Instances from createInstance meet
	 * this because their configuration was already checked to yield a matcher.
	 */
	private volatile LabelNameMatcher matcher;

	@Override
	public final String toString() {
		StringBuilder ret = new StringBuilder();
		ret.append(super.toString());
		ret.append(":[");
		ret.append(this.matcher.toString());
		ret.append("]");
		return ret.toString();
	}

	@Override
	public final boolean equals(Object other) {
		// Two buckets are equal when their matchers are equal and their names match, with two null
		// names counting as a match. hashCode uses the same two values, keeping the
		// equals/hashCode contract.
		if (other instanceof LabelNameBucket_) {
			LabelNameBucket_ otherBucket = (LabelNameBucket_) other;
			if (this.matcher.equals(otherBucket.matcher) &&
					Objects.equals(this.getName(), otherBucket.getName())) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public final int hashCode() {
		return Objects.hash(
				this.matcher,
				this.getName());
	}

	@Override
	public final boolean validateConfiguration(Configuration testConfig, PrintWriter errors) {
		// Returns true to signal a problem, not success: a configuration is rejected when it has
		// no name or when no matcher can be built from it. Building the matcher here also writes
		// any error messages to the given writer.
		if (testConfig.getName() == null) {
			return true;
		}
		if (getMatcher(testConfig, errors) == null) {
			return true;
		}
		return false;
	}

	@Override
	public final void setConfiguration(Configuration config) {
		super.setConfiguration(config);
		this.matcher = getMatcher(config, Debug.forms);
	}

	@Override
	public final String getType() {
		return this.matcher.getType();
	}

	@Override
	public final boolean matches(Context context, LabelName label, Project project) {
		return this.matcher.test(label, project);
	}

	@Override
	public final String getLabelNameDisplayText(LabelName label, CJournalRequest jrequest) {
		return this.matcher.getDisplayName(label, jrequest);
	}

	@Override
	public final String getLabelNameLocalDisplayText(LabelName label, CJournalRequest jrequest) {
		return this.matcher.getLocalDisplayName(label, jrequest);
	}

	@Override
	public final boolean isSystem() {
		if (this.matcher instanceof SystemTypeLabelNameMatcher) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final boolean isCatchAll() {
		// Identity test against the two singleton catch-alls. A "tags" bucket bound to a project
		// gets a ProjectLabelNameMatcher, so it is not catch-all even though it comes from the
		// same type name.
		if (this.matcher == ANY || this.matcher == SystemTypeLabelNameMatcher.ANY) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final LabelNameIterator getLabelNamesForFormFieldOptions(Context context, Project currentlySelectedProject) {
		// The context is cast to Context_, so any other Context implementation throws
		// ClassCastException; the same holds for both getLabelNames overloads.
		return new CollectionLabelNameIterator(this.matcher.getLabelNameForFormFieldOptions((Context_) context, currentlySelectedProject));
	}

	@Override
	public final LabelNameIterator getLabelNames(Context context, Project project) {
		return new CollectionLabelNameIterator(this.matcher.getLabelNames((Context_) context, project));
	}

	@Override
	public final List<LabelName> getLabelNames(Context context, String value, Project contextProject) {
		return this.matcher.parseLabelNames((Context_) context, value, contextProject);
	}

	@Override
	public final int getSpecificity() {
		return this.matcher.getSpecificity();
	}

	public final void saveInstance(GetPutProperty store) {
		// Writes the bucket's own name properties first, then lets the matcher add its type and
		// settings, so the stored properties can rebuild an equivalent bucket through
		// createConfiguration and createInstance.
		SimpleProperties.saveString(store, "name", this.getName(), null);
		SimpleProperties.saveString(store, "display_name", this.getDisplayName(), null);
		SimpleProperties.saveString(store, "display_name_short", this.getShortDisplayName(), null);
		this.matcher.saveInstance(store);
	}

	@Override
	public final void saveToFormField(Context context, Collection<? extends LabelName> labelNames, GetPutProperty store) {
		// The joined field value is stored under a null key.
		store.putProperty(null, getFieldValue(labelNames));
	}

	@Override
	public final void saveFormFieldProperties(Context context, GetPutProperty store) {
		this.matcher.savePropertiesForField(store);
	}

	private final Iterable<String> getLabelNameValues(Collection<? extends LabelName> labelNames) {
		// A null or empty collection gives an empty list. Otherwise the returned iterable is lazy:
		// each iteration maps the current contents of labelNames through the current matcher, so
		// later changes to either are visible.
		if (CollectionsUtil.isNullOrEmpty(labelNames)) {
			return ImmutableList.of();
		} else {
			return new Iterable<String>() {

				@Override
				public final String toString() {
					return "label name field value mapper for " + LabelNameBucket_.this;
				}

				@Override
				@Nonnull
				public final Iterator<String> iterator() {
					return labelNames.stream().map(LabelNameBucket_.this.matcher::getFieldValue).iterator();
				}
			};
		}
	}

	public final String getFieldValue(Collection<? extends LabelName> labelNames) {
		// Each label becomes its matcher-specific field value, and the values are joined with the
		// matcher's separator. This is the counterpart of getLabelNames(Context, String, Project),
		// which hands a stored value to the matcher's parseLabelNames.
		return StringUtil.join(getLabelNameValues(labelNames), this.matcher.getFieldValueSeparator());
	}
	
	public final String getPrefix() {
		return this.matcher.getPrefix();
	}

	@Override
	public final Set<? extends LabelName_> getSearchTermLabelNames(SearchFilterTerm term, URLspec url) {
		return this.matcher.getSearchTermLabelNames(term, url);
	}
	
}
