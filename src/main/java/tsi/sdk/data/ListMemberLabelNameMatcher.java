/*
 * Matches label names against a fixed list read from the "list" configuration property. A prefix,
 * or a pattern together with a replace format, can be added to control display names and field
 * properties. createListMemberMatcher turns each entry into a list member: qualified specs are
 * kept as strings and parsed through the rapid selector on each use, while unqualified specs
 * become no-project label names at once. Matching lowercases a candidate's local name and its
 * rapid-selector form, runs both through stripPlusQuotesAndSpaces and compares them with each
 * member's comparison string, returning the first hit.
 */
package tsi.sdk.data;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.NoProjectLabelName;
import core.traction.journal.atom.User_;
import core.traction.sdk.OtherUserContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;
import tsi.sdk.RapidSelector_;
import tsi.util.ThreadLocalData_;

/**
 * A list member label name matcher is a label name matcher that matches only certain
 * label names -- those that are in the "list" property.
 */
public final class ListMemberLabelNameMatcher extends AbstractLabelNameMatcher {
	/**
	 * The type name for this LabelNameMatcher type, listed for reference.
	 */
	public static final String TYPE_NAME_LIST = "list";

	/**
	 * The configuration property that holds the list of label names that this LabelNameMatcher
	 * matches.
	 */
	public static final String PROP_NAME_LIST = TYPE_NAME_LIST;

	/**
	 * Names of the display names for labels in the "list" property; see {@link #PROP_NAME_LIST}.
	 * These are of the same cardinality as that list; they are put in order in the "list" property
	 * value.
	 */
	private static final String PROP_NAME_LIST_DISPLAY_NAMES = "list_display_names";

	/**
	 * Display names prefer the custom name from the provider. Equality, hashing and toString all
	 * use the base label name alone, so members with equal base names are equal whatever their
	 * subclass or display name.
	 */
	private abstract static class AbstractListMember implements ListMember {
		private final Supplier<String> displayNameProvider;

		public AbstractListMember(Supplier<String> displayNameProvider) {
			this.displayNameProvider = displayNameProvider;
		}

		@Override
		public final String getDisplayName(CJournalRequest jrequest) {
			// The provider is asked on every call, not cached. A null result falls back to the
			// label name resolved in the request's context, and an unresolvable name gives "".
			final String customDisplayName = displayNameProvider.get();
			if (customDisplayName != null) {
				return customDisplayName;
			}

			final LabelName ln = getLabelName(jrequest.getContext());
			if (ln == null) {
				return "";
			}
			
			return ln.getDisplayName(jrequest);
		}

		@Override
		public final String getLocalDisplayName(CJournalRequest jrequest) {
			// Same fallback order as getDisplayName, ending in the label name's local display name
			// instead.
			final String customDisplayName = displayNameProvider.get();
			if (customDisplayName != null) {
				return customDisplayName;
			}

			final LabelName ln = getLabelName(jrequest.getContext());
			if (ln == null) {
				return "";
			}
			
			return ln.getLocalDisplayName(jrequest);
		}

		@Override
		public final String getLabelNameStringForComparison() {
			final LabelName ln = getBaseLabelName();
			if (ln == null) {
				return "";
			}
			
			if (ln.getProject() == null) {
				String name = ln.getLocalName();
				if (!name.startsWith(":")) {
					name = ":"+name;
				}
				return LabelNameUtil.stripPlusQuotesAndSpaces(name.toLowerCase());
			} else { 
				// Project-bound names use getName(null) after the colon rather than the local
				// name.
				String name = ":" + ln.getName(null);
				return LabelNameUtil.stripPlusQuotesAndSpaces(name.toLowerCase());
			}
		}

		@Override
		public final boolean equals(Object other) {
			if (!(other instanceof ListMember)) {
				return false;
			}

			// Two members whose base names both fail to resolve compare equal, because
			// Objects.equals treats two nulls as equal.
			return Objects.equals(getBaseLabelName(), ((ListMember) other).getBaseLabelName());
		}

		@Override
		public final int hashCode() {
			final LabelName ln = getBaseLabelName();
			if (ln == null) {
				return 0;
			}
			// A missing base name hashes to 0, which keeps equal members (including two with null
			// base names) on equal hashes.
			return 7 * ln.hashCode();
		}

		@Override
		public final String toString() {
			final LabelName ln = getBaseLabelName();
			if (ln == null) {
				return "";
			}
			return ln.toString();
		}
	}

	/**
	 * Stores the raw qualified spec and parses it again on every call instead of holding a label
	 * name.
	 */
	private static final class ProjectQualifiedLabelNameListMember extends AbstractListMember {
		private final String lnSpec;

		public ProjectQualifiedLabelNameListMember(Supplier<String> displayNameProvider, String lnSpec) {
			super(displayNameProvider);
			this.lnSpec = lnSpec;
		}

		@Override
		public final LabelName getBaseLabelName() {
			try {
				// No context is available here, so parsing runs as the thread's user or the super
				// user. Any result count other than exactly one is logged and treated as no label
				// name.
				final SequencedSet<? extends LabelName> ret =
						RapidSelector_.parseLabelNames_(getUserContextForRsLookup(), lnSpec, null);
				if (ret.size() == 1) {
					return ret.getFirst();
				} else {
					Debug.logWarning("Parsing project-qualified label name specification '"+lnSpec+"' gave "+ret.size()+" results.");
					return null;
				}
			} catch (UnrecognizedLabelException e) {
				Debug.logWarning(Debug.forms, e, "Unable to parse project-qualified label name specification '"+lnSpec+"'");
				return null;
			}
		}

		@Override
		public final LabelName getLabelName(Context context) {
			return getLabelName(context, null);
		}

		@Override
		public final LabelName getLabelName(Context context, Project project) {
			// The project argument is ignored; the spec is always parsed with a null project,
			// using the caller's rapid selector.
			try {
				return context.getRapidSelector().parseLabelName(lnSpec, null);
			} catch (UnrecognizedLabelException e) {
				Debug.logWarning(Debug.forms, e, "Unable to parse project-qualified label name specification '"+lnSpec+"'");
				return null;
			}
		}
	}

	/**
	 * Holds a no-project label name fixed when the matcher is built. Resolution within a project
	 * delegates to getEquivalentInOtherProject.
	 */
	private static final class NoProjectLabelNameListMember extends AbstractListMember {
		private final NoProjectLabelName labelName;

		public NoProjectLabelNameListMember(Supplier<String> displayNameProvider, NoProjectLabelName labelName) {
			super(displayNameProvider);
			this.labelName = labelName;
		}

		@Override
		public final LabelName getBaseLabelName() {
			return labelName;
		}

		@Override
		public final LabelName getLabelName(Context context) {
			return labelName;
		}

		@Override
		public final LabelName getLabelName(Context context, Project project) {
			return labelName.getEquivalentInOtherProject(context, project);
		}

	}
	
	/**
	 * Immutable copy of the members in configuration order. That order decides which member wins
	 * when more than one matches.
	 */
	private final ImmutableList<? extends ListMember> list;
	/**
	 * Null when neither a prefix nor a pattern with a replace format was configured; display and
	 * save logic checks for that.
	 */
	private final PatternLabelNameMatcher.PatternWrapper pattern;
	
	private final static ListMemberLabelNameMatcher forPrefix(List<? extends ListMember> list, String prefix, boolean hierarchical) {
		return new ListMemberLabelNameMatcher(list,
				PatternLabelNameMatcher.PatternWrapper.forPrefix(prefix, hierarchical));
	}
	
	private final static ListMemberLabelNameMatcher forPattern(List<? extends ListMember> list, String patternSpec, String replaceFormat, boolean hierarchical) {
		return new ListMemberLabelNameMatcher(list,
				PatternLabelNameMatcher.PatternWrapper.forPattern(patternSpec, replaceFormat, hierarchical));
	}

	/**
	 * Uses the list_display_names list, indexed like the label names, when loadList reports it
	 * loaded. Otherwise each index is looked up on demand as a display_name property namespaced
	 * under "list" followed by the index.
	 */
	private final static Function<Integer, String> getLabelNameListDisplayNameProvider(final Configuration config) {
		final List<String> displayNames = new ArrayList<>();
		if (SimpleProperties.loadList(config, PROP_NAME_LIST_DISPLAY_NAMES, displayNames, 1)) {
			return CollectionsUtil.getListIndex2ListValueFunction(displayNames);
		}

		return new Function<Integer, String>() {

			@Override
			public final String toString() {
				return "LabelName display name provider from "+config;
			}

			@Override
			public final String apply(Integer t) {
				return SimpleProperties.loadString(config, SimplePropertyNameMapper.ns(PROP_NAME_LIST+t.toString(), "display_name"), null);
			}
		};
	}
	
	/**
	 * Throws ConfigurationException when the list cannot be loaded, when any entry is blank, or
	 * when no members result. A prefix takes precedence over a pattern, and a pattern is used only
	 * when replace_format is also set.
	 */
	public final static ListMemberLabelNameMatcher createListMemberMatcher(Configuration config) {
		final List<String> providedList = new ArrayList<>();
		if (!SimpleProperties.loadList(config, PROP_NAME_LIST, providedList, 1)) {
			throw new ConfigurationException(PROP_NAME_LIST+" property was missing or empty.");
		}
		
		final Function<Integer, String> displayNameProvider = getLabelNameListDisplayNameProvider(config);
		
		String prefix = SimpleProperties.loadString(config, "prefix", null);
		final String pattern = SimpleProperties.loadString(config, "pattern");
		final String replaceFormat = SimpleProperties.loadString(config, "replace_format");
		
		if (CollectionsUtil.isNullOrEmpty(providedList)) {
			Debug.logWarning("LabelNameBucket_.getListMemberMatcher: null/empty "+PROP_NAME_LIST+".");
		}
		
		// Trimming and then defaulting means a prefix of "   " counts as no prefix, both when
		// members are built and when the wrapper is chosen.
		prefix = StringUtils.defaultIfEmpty(StringUtils.trim(prefix), null);
		
		final List<ListMember> members = new ArrayList<>();
		// The zero-based position is passed to the display name lookup and appears in blank-entry
		// errors.
		int i = 0;
		for (String lnSpec : providedList) {
			members.add(getListMember(lnSpec, prefix, displayNameProvider, i));
			i++;
		}
		
		if (members.isEmpty()) {
			throw new ConfigurationException("There were no label names specified for this list-based label name matcher.");
		}
		
		final boolean hierarchical = SimpleProperties.loadBoolean(config, "hierarchical");

		// Prefix "x" combined with a pattern and replace format still produces a prefix wrapper;
		// the pattern is ignored.
		if (prefix != null) {
			return forPrefix(members, prefix, hierarchical);
		} else if (pattern != null && replaceFormat != null) {
			return forPattern(members, pattern, replaceFormat, hierarchical);
		} else {
			return new ListMemberLabelNameMatcher(members, null);
		}
	}

	/**
	 * Captures the index now so each member later asks the shared function for its own display
	 * name.
	 */
	private final static Supplier<String> displayNameProvider(final Function<Integer, String> displayNameProvider, final int i) {
		return new Supplier<String>() {
			@Override
			public final String toString() {
				return "Custom numeric index based display name provider";
			}

			@Override
			public final String get() {
				return displayNameProvider.apply(i);
			}
		};
	}
	
	private final static ListMember getListMember(String lnSpec, String prefix, Function<Integer, String> displayNameProvider, int i) {
		if (StringUtils.isBlank(lnSpec)) {
			throw new ConfigurationException("No label name string was specified for list element "+i+".");
		}
		// Qualified specs keep the raw string for later parsing. Unqualified ones are resolved
		// immediately by LabelNameBucket_.getValidNewActiveNoProjectLabelName from the spec and
		// the prefix.
		if (LabelNameUtil.labelNameIsQualified(lnSpec)) {
			return new ProjectQualifiedLabelNameListMember(displayNameProvider(displayNameProvider, i), lnSpec);
		} else {
			return new NoProjectLabelNameListMember(displayNameProvider(displayNameProvider, i), LabelNameBucket_.getValidNewActiveNoProjectLabelName(lnSpec, prefix));
		}
	}

	/**
	 * Gets properties for a label name matcher that matches on list exact matches.
	 * 
	 * @param labelNames the label names to match
	 * @param displayNames optional display names for the label names to match
	 * @return a map containing properties for a LabelNameMatcher_ to be used in configuration
	 */
	public final static Map<String, String> getConfigurationProperties(List<String> labelNames, List<String> displayNames) {
		// A null label name list is logged and yields null rather than a map. Display names are
		// still saved when their count differs from the label names, after a warning.
		if (labelNames == null) {
			Debug.logWarning(Debug.forms, new NullPointerException(PROP_NAME_LIST), "no "+PROP_NAME_LIST);
			return null;
		}

		final Map<String, String> map = new HashMap<>();
		final GetPutProperty props = SimpleProperties.asGetPutProperty(map);

		SimpleProperties.saveString(props, "type", TYPE_NAME_LIST);

		SimpleProperties.saveList(props, PROP_NAME_LIST, labelNames, 1, true);
		
		if (displayNames != null) {
			if (labelNames.size() != displayNames.size()) {
				Debug.logWarning("Configuration properties for list member LabelName matcher: display names size ("+displayNames.size()+") doesn't match label names size ("+labelNames.size()+").");
			}
			SimpleProperties.saveList(props, PROP_NAME_LIST_DISPLAY_NAMES, displayNames, 1, false);
		}
		
		return map;
	}
	
	/**
	 * Falls back to the super user when no user is bound to the current thread, so base name
	 * parsing also works outside a request.
	 */
	private final static OtherUserContext getUserContextForRsLookup() {
		User_ user = ThreadLocalData_.getUser();
		if (user == null) {
			user = Engine.atoms.getSuperUser();
		}
		return OtherUserContext.forUser(user);
	}

	private ListMemberLabelNameMatcher(List<? extends ListMember> list, PatternLabelNameMatcher.PatternWrapper pattern) {
		this.list = ImmutableList.copyOf(list);
		this.pattern = pattern;
	}

	@Override
	public final String getType() {
		return TYPE_NAME_LIST;
	}

	@Override
	public final Iterable<? extends LabelName> getLabelNameForFormFieldOptions(
			Context_ ctx, Project project) {
		// Form options resolve each member without a project and keep only names the user may use
		// in the given project. getLabelNames resolves within the project and keeps nulls.
		return getLabelNames(ctx, project, member->member.getLabelName(ctx), true);
	}

	@Override
	public final Iterable<? extends LabelName> getLabelNames(Context_ ctx, Project project) {
		return getLabelNames(ctx, project, member -> member.getLabelName(ctx, project), false);
	}

	private final List<? extends LabelName> getLabelNames(Context_ ctx, Project project, Function<ListMember, ? extends LabelName> mapper, boolean requirePermissionToUse) {
		Stream<? extends LabelName> stream = list.stream().map(mapper);

		if (requirePermissionToUse) {
			// Null resolutions are dropped before the permission check, which dereferences the
			// label name.
			stream = stream.filter(ln -> ln != null && canUseLabelNameInProject(ctx, project, ln));
		}
		
		return stream.collect(Collectors.toList());
	}

	/**
	 * A no-project name with no scope project needs permission to see no-project labels. In a
	 * scope project, its rapid-selector form must parse as valid there. A project-bound name needs
	 * permission to see that label. Formatting or parsing failures are logged and deny use.
	 */
	private final boolean canUseLabelNameInProject(Context_ ctx, Project scopeProject, LabelName ln) {
		final Project lnProj = ln.getProject();
		if (lnProj == null) {
			if (scopeProject == null) {
				if (ctx.getSecurityManager().checkSeeLabelsQ(null)) {
					return true;
				} else {
					return false;
				}
			} else {
				String lookupName;
				try {
					lookupName = ln.getType().getRapidSelectorFormattedLabelName(null, ln.getShortName(), true);
				} catch (IllegalArgumentException e) {
					Debug.logInfo(Debug.forms, e, "This user won't be able to use the label name "+ln.getShortName()+" in "+scopeProject);
					return false;
				}
				try {
					if (ctx.getRapidSelector().parseLabelName(lookupName, scopeProject).isValid()) {
						return true;
					} else {
						return false;
					}
				} catch (UnrecognizedLabelException e) {
					Debug.logInfo(Debug.forms, e, "This user won't be able to use the label name "+lookupName+" in "+scopeProject);
					return false;
				}
			}
		} else {
			if (ctx.security().checkSeeLabelQ(ln)) {
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	public final String toString() {
		StringBuilder ret = new StringBuilder();
		ret.append(NativeTypeConversion.listToString(list, true));
		if (pattern != null) {
			ret.append(' ');
			ret.append(pattern);
		}
		return ret.toString();
	}
	
	@Override
	public final boolean equals(Object other) {
		// Ignores member order: the patterns must be equal and the lists must have the same size,
		// with each containing the other's members.
		if (other instanceof ListMemberLabelNameMatcher otherMatcher) {
			return Objects.equals(pattern, otherMatcher.pattern) &&
					list.containsAll(otherMatcher.list) &&
					list.size() == otherMatcher.list.size();
		} else {
			return false;
		}
	}

	@Override
	public final int hashCode() {
		// Hashes a set of the members so that order does not affect the hash, in line with equals.
		return Objects.hash(new HashSet<>(list), pattern);
	}

	@Override
	protected final int getSpecificityBase() {
		return 95;
	}

	@Override
	protected final boolean matches(LabelName labelName, Project project) {
		// The project plays no part; any member match counts.
		if (getMatchingListMember(labelName) == null) {
			return false;
		}

		return true;
	}

	private final ListMember getMatchingListMember(LabelName labelName) {
		if (labelName == null) {
			return null;
		}

		final String n1 = getLocalNormalized(labelName);
		final String n2 = getRsNormalized(labelName);
		
		for (final ListMember m : list) {
			final String comp = m.getLabelNameStringForComparison();
			if (n1.equals(comp) || n2.equals(comp)) {
				return m;
			}
		}
		
		return null;
	}

	private final String getLocalNormalized(LabelName labelName) {
		return ":"+LabelNameUtil.stripPlusQuotesAndSpaces(labelName.getLocalName().toLowerCase());
	}
	
	private final String getRsNormalized(LabelName labelName) {
		return LabelNameUtil.stripPlusQuotesAndSpaces(labelName.getRapidSelectorFormat().toLowerCase());
	}
	
	@Override
	public final String getDisplayName(LabelName labelName, CJournalRequest jrequest) {
		// Unmatched label names keep their own display name. Matched ones use the pattern when
		// there is one, ahead of any configured custom name.
		final ListMember matching = getMatchingListMember(labelName);
		if (matching == null) {
			return labelName.getDisplayName(jrequest);
		}
		
		if (pattern != null) {
			return pattern.getDisplayName(labelName);
		} else {
			return matching.getDisplayName(jrequest);
		}
	}

	@Override
	public final String getLocalDisplayName(LabelName labelName, CJournalRequest jrequest) {
		// Same precedence as getDisplayName, with local display names as the fallbacks.
		final ListMember matching = getMatchingListMember(labelName);
		if (matching == null) {
			return labelName.getLocalDisplayName(jrequest);
		}
		
		if (pattern != null) {
			return pattern.getDisplayName(labelName);
		} else {
			return matching.getLocalDisplayName(jrequest);
		}
	}

	@Override
	public final void saveInstance(GetPutProperty store) {
		SimpleProperties.saveString(store, "type", TYPE_NAME_LIST);
		// Custom display names are not written here, only the type, the list and any pattern
		// settings.
		SimpleProperties.saveList(store, PROP_NAME_LIST, list, 1);
		
		if (pattern != null) {
			pattern.saveInstance(store);
		}
	}

	@Override
	public void savePropertiesForField(PutProperty fieldProps) {
		// Without a pattern, there is nothing field-specific to save.
		if (pattern != null) {
			pattern.savePropertiesForField(fieldProps);
		}
	}

	/**
	 * The base label name drives equality and comparison strings. The context and project variants
	 * resolve a name for option lists, and the two display name methods serve the matcher's
	 * display name methods.
	 */
	private interface ListMember {
		LabelName getBaseLabelName();
		
		LabelName getLabelName(Context context);
		
		LabelName getLabelName(Context context, Project project);
		
		String getLabelNameStringForComparison();
		
		String getDisplayName(CJournalRequest jrequest);

		String getLocalDisplayName(CJournalRequest jrequest);
	}
}
