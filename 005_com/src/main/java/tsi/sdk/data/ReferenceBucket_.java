/*
 * ReferenceBucket_ sorts references and new relationships into named buckets, and hands every
 * decision to a ReferenceMatcher built from a Configuration. setConfiguration reads the "type"
 * property. classic, relationships, other and any all map to the one shared ANY matcher, which
 * accepts everything. configured, single_reference_type, any unrecognised type, or no type at all
 * build a SingleReferenceTypeMatcher from the verb, entrytype, item_level and options properties.
 * The matcher sits in a volatile field, so setConfiguration must run before the delegating
 * methods, which dereference it. Static helpers convert between "fqid" or "fqid.0item" strings and
 * TractionIds, and the form-field reading and writing uses them.
 */
package tsi.sdk.data;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.data.ReferenceGrouper;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.iter.CollectionReferenceIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringSplitUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;

/**
 *
 * A reference bucket identifies a class of references.
 *
 */
public final class ReferenceBucket_ extends ReferenceBucket {

	/**
	 * Values accepted in the "type" property. getMatcherForExplicitType maps each one either to
	 * the catch-all ANY matcher or to a configured single-verb matcher.
	 */
	public static final String TYPE_NAME_RELATIONSHIPS = "relationships";
	private static final String TYPE_NAME_CLASSIC = "classic";
	private static final String TYPE_NAME_OTHER = "other";
	/** Any type. */
	private static final String TYPE_NAME_ANY = "any";
	public static final String TYPE_NAME_SINGLE_REFERENCE_TYPE = "single_reference_type";
	/** Implicit configuration for single_reference_type (i.e. type not set). */
	private static final String TYPE_NAME_CONFIGURED = "configured";

	public static final String PROP_NAME_TYPE = "type";

	public static final String PROP_NAME_VERB = "verb";
	public static final String PROP_NAME_VERBS = "verbs";
	public static final String PROP_NAME_TARGETS = "targets";
	public static final String PROP_NAME_COUNT = "count";
	public static final String PROP_NAME_ENTRY_TYPE = "entrytype";
	public static final String PROP_NAME_ITEM_LEVEL = "item_level";
	public static final String PROP_NAME_OPTIONS = "options";

	/**
	 * Prepended to a raw verb whenever it is written out as a relationship or property. getRawVerb
	 * strips such a prefix again through VERB_WITH_RESPONSE_PREFIX.
	 */
	private static final String RESPONSE_TYPE_PREFIX_WITH_ADD = "+:" + LabelType.RESPONSE.name + ":";

	/**
	 * Strategy behind each bucket; every public bucket method forwards to one of these operations
	 * on the configured instance.
	 */
	private interface ReferenceMatcher {

		String getType();
		ReferenceType getReferenceType(Context context);
		boolean test(Reference reference);
		boolean test(Context context, NewRelationship newRelationship, Project project);
		List<? extends NewRelationship> parseNewRelationships(Context context, GetProperty store);
		String getValue(TractionId id);
		List<? extends TractionId> parseIds(Context_ ctx, String value);
		/**
		 * SingleReferenceTypeMatcher returns 95 and ANY returns 0.
		 */
		int getSpecificity();
		boolean entryLevelOnly();
		void saveToFormField(Context context, Collection<? extends NewRelationship> newRelationships, GetPutProperty store);
		void saveFormFieldProperties(GetPutProperty store);
		void saveInstance(GetPutProperty store);
		EntryIterator getTargets(Context context, Project project);
		String getDefaultVerb();

	}

	/**
	 *
	 * type: single_reference_type (the default if no type specified)
	 *
	 * <pre>
	 * type: configured         # default if omitted
	 * verb: the reference verb # required
	 *
	 * item_level: true     # default is false if omitted
	 *
	 * entrytype: only match these target entry types
	 *
	 * options: list of allowed target fqids
	 * </pre>
	 */
	private static final class SingleReferenceTypeMatcher implements ReferenceMatcher {

		/*
		 * Raw verb without the response prefix
		 */
		private final String verb;
		/**
		 * Null or empty means entryTypeMatches applies no entry-type filter. getTargets, however,
		 * only checks for null.
		 */
		private final Set<String> entryTypes;
		private final boolean entryLevelOnly;
		/**
		 * Null means any target is allowed. Otherwise it is an immutable copy of the allowed fqid
		 * strings, compared against longToString of the target fqid.
		 */
		private final Set<String> options;

		/**
		 *
		 * @param verb
		 *            - verb (not the prefix)
		 * @param entryTypes
		 *            - entry type names
		 * @param entryLevelOnly
		 *            - target must not be an item
		 * @param options
		 *            - set of allowed fqids
		 */
		private SingleReferenceTypeMatcher(String verb, Set<String> entryTypes, boolean entryLevelOnly,
				Set<String> options) {

			this.verb = verb;
			this.entryTypes = entryTypes;
			this.entryLevelOnly = entryLevelOnly;
			// The copy keeps later changes to the caller's set out of the matcher.
			if(options == null) {
				this.options = null;
			} else {
				this.options = ImmutableSet.copyOf(options);
			}
		}

		@Override
		public final String toString() {

			StringBuilder ret = new StringBuilder();
			ret.append(super.toString());
			ret.append(":[");
			ret.append(verb);
			if(!CollectionsUtil.isNullOrEmpty(entryTypes)) {
				ret.append(" {entry types: ");
				ret.append(entryTypes);
				ret.append("}");
			}
			ret.append("]");
			return ret.toString();
		}

		@Override
		public final boolean equals(Object other) {

			// The verb is compared ignoring case. options take no part in equality, so matchers
			// that differ only in options are equal.
			if(other instanceof SingleReferenceTypeMatcher) {
				SingleReferenceTypeMatcher otherMatcher = (SingleReferenceTypeMatcher) other;
				if(StringUtils.equalsIgnoreCase(verb, otherMatcher.verb) &&
						Objects.equals(entryTypes, otherMatcher.entryTypes) &&
						entryLevelOnly == otherMatcher.entryLevelOnly) {
					return true;
				}
			}
			return false;
		}

		@Override
		public final int hashCode() {

			// The verb is lowercased so that verbs equal under equalsIgnoreCase hash the same,
			// which keeps hashCode consistent with equals.
			return Objects.hash(StringUtils.lowerCase(verb), entryTypes, entryLevelOnly);
		}

		@Override
		public final String getType() {

			return TYPE_NAME_CONFIGURED;
		}

		@Override
		public final ReferenceType getReferenceType(Context context) {

			try {
				// An unrecognised verb is logged and yields null rather than an exception.
				return context.getRapidSelector().parseReferenceType(verb, null);
			} catch(UnrecognizedLabelException e) {
				Debug.logInfo(Debug.forms, e, "failed to parse reference type for verb = " + verb);
				return null;
			}
		}

		@Override
		public final boolean test(Reference reference) {

			// The stored verb loses its leading ":" so it compares with the raw verb. The target
			// is reduced to its original id before the checks.
			return test(reference.getContext(),
					StringUtils.removeStart(reference.getType().getVerb(), ":"),
					reference.getTractionId().getOriginal());
		}

		@Override
		public final boolean test(Context context, NewRelationship newRelationship, Project project) {

			// An unparseable or invalid target never matches.
			TractionId targetId = context.getRapidSelector().parseTractionId(newRelationship.getTarget());
			if(targetId == null || !targetId.isValid()) {
				return false;
			}
			targetId = targetId.getOriginal();
			// getRawVerb strips any response prefix, e.g. "+:response:cites" is tested as "cites".
			return test(context, getRawVerb(newRelationship.getVerb()), targetId);
		}

		private final boolean test(Context context, String testVerb, TractionId targetId)
		{
			// The && short-circuits, so the journal lookup in entryTypeMatches runs only after the
			// verb and option checks pass.
			if(verbMatches(testVerb) &&
					targetAllowed(targetId) &&
					entryTypeMatches(context, targetId)) {

				return true;
			}

			return false;
		}

		@Override
		public final List<? extends NewRelationship> parseNewRelationships(Context context, GetProperty store) {

			// The field value is kept under the unnamed (null) property and split on commas,
			// spaces and semicolons. An empty value gives an empty list.
			final List<String> fqidSpecList = StringSplitUtil.parseCommaSpaceSemicolonSeperatedList(
					SimpleProperties.loadString(store, null));
			if(fqidSpecList.isEmpty()) {
				return Collections.emptyList();
			}

			List<NewRelationship> ret = new ArrayList<>();
			// Each fqid spec is parsed at the matcher's item level. Specs that do not resolve to a
			// valid id are dropped, and each survivor becomes a relationship with the prefixed
			// verb and the id's name.
			fqidSpecList.stream().
			map(fqid2TractionIdConverter(entryLevelOnly())).
			filter(Objects::nonNull).
			map(id -> context.getSdkFactory().
					createNewRelationship(getVerbWithPrefix(), id.getName())).
			forEach(ret::add);
			return ret;
		}

		@Override
		public String getValue(TractionId id) {

			return tractionId2fqidConverter(entryLevelOnly()).apply(id);
		}

		@Override
		public List<? extends TractionId> parseIds(Context_ ctx, String value) {

			// Same parsing as parseNewRelationships. The ids are returned directly, and any the
			// context's security cannot read are dropped.
			final List<String> fqidSpecList = StringSplitUtil.parseCommaSpaceSemicolonSeperatedList(value);
			if(fqidSpecList.isEmpty()) {
				return Collections.emptyList();
			}

			List<TractionId> ret = new ArrayList<>();
			fqidSpecList.stream().
			map(fqid2TractionIdConverter(entryLevelOnly())).
			filter(Objects::nonNull).
			filter(id -> ctx.security().checkReadQ(id)).
			forEach(ret::add);
			return ret;
		}

		@Override
		public final boolean entryLevelOnly() {
			return entryLevelOnly;
		}

		@Override
		public final int getSpecificity() {

			// Fixed value, higher than the catch-all's 0.
			return 95;
		}

		@Override
		public final void saveToFormField(Context context, Collection<? extends NewRelationship> newRelationships, GetPutProperty store) {

			// Inverse of parseNewRelationships: target fqids joined with commas into the unnamed
			// property.
			store.putProperty(null,
					StringUtil.join(getRelationshipValues(context, newRelationships), ','));
		}

		@Override
		public final void saveFormFieldProperties(GetPutProperty store) {

			if(this.verb != null) {
				// The verb is written with the response prefix; getDefaultConfiguredMatcher strips
				// it on reload.
				store.putProperty(PROP_NAME_VERB, getVerbWithPrefix());
			}
			if(!CollectionsUtil.isNullOrEmpty(this.entryTypes)) {
				SimpleProperties.saveList(store, PROP_NAME_ENTRY_TYPE, this.entryTypes, 1);
			}
			// item_level is the negation of entryLevelOnly, mirroring how
			// getDefaultConfiguredMatcher reads it.
			SimpleProperties.saveBoolean(store, PROP_NAME_ITEM_LEVEL, !this.entryLevelOnly);
		}

		@Override
		public final void saveInstance(GetPutProperty store) {

			// Writes the type name and matcher settings in the property names getMatcher reads.
			SimpleProperties.saveString(store, PROP_NAME_TYPE, TYPE_NAME_SINGLE_REFERENCE_TYPE);
			SimpleProperties.saveString(store, PROP_NAME_VERB, getVerbWithPrefix());
			SimpleProperties.saveList(store, PROP_NAME_ENTRY_TYPE, this.entryTypes, 1);
			SimpleProperties.saveBoolean(store, PROP_NAME_ITEM_LEVEL, !this.entryLevelOnly);
		}

		/**
		 * Lazy view. Each iterator() call re-streams the relationships, so StringUtil.join sees
		 * the collection's current contents.
		 */
		private final Iterable<String> getRelationshipValues(final Context context, final Collection<? extends NewRelationship> newRelationships) {

			return new Iterable<String>() {

				@Override
				public final String toString() {

					return "relationship values for " + SingleReferenceTypeMatcher.this;
				}

				@Override
				public final Iterator<String> iterator() {

					// Relationships whose target resolves to no id are skipped. The rest are
					// formatted with tractionId2fqidConverter, e.g. "12345" or "12345.07".
					return newRelationships.
						stream().
						map(r -> r.getTargetId(context)).
						filter(Objects::nonNull).
						map(tractionId2fqidConverter(entryLevelOnly)).
						iterator();
				}
			};
		}

		/**
		 * Case-insensitive; a null verb matches only a null test verb.
		 */
		private final boolean verbMatches(String testVerb) {
			if(StringUtils.equalsIgnoreCase(this.verb, testVerb)) {
				return true;
			}
			return false;
		}

		private final boolean targetAllowed(TractionId targetId) {
			if(this.options == null) {
				return true;
			}
			// The target fqid is converted to its string form, since options holds strings.
			return this.options.contains(NativeTypeConversion.longToString(targetId.getFqid()));
		}

		private final boolean entryTypeMatches(Context context, TractionId targetId)
		{
			// Without usable entry types, every target passes.
			Iterable<IndexEntryType> indexTypes = getIndexEntryTypes();
			if(indexTypes == null) {
				return true;
			}

			try {
				// Loads the target through the draft-preview request and accepts it if any
				// configured index entry type claims it. Journal or authentication failures are
				// printed and reject the target.
				return context.getJournal().
						getEntry(targetId, getJournalRequest(context)).
						isClaimedByAny(indexTypes);
			} catch(AuthenticationException|JournalException e) {
				Debug.forms.printStackTrace(e);
				return false;
			}
		}

		private final Iterable<IndexEntryType> getIndexEntryTypes() {

			if(CollectionsUtil.isNullOrEmpty(this.entryTypes)) {
				return null;
			}

			// Entry type names the index factory does not know yield nothing. An all-unknown set
			// is treated like no filter.
			Set<IndexEntryType> ret = ServerConfiguration.getInstance().getIndexEntryTypeFactory().getIndexEntryTypes(this.entryTypes);
			if(ret.isEmpty()) {
				return null;
			}

			return ret;
		}

		@Override
		public final EntryIterator getTargets(Context context, Project project) {

			// Candidate targets are listed only when entry types are configured. With a valid
			// project the search is limited to it; otherwise projects are cleared.
			if(this.entryTypes != null) {
				JournalRequest jrequest = context.createCleanJournalRequest();
				if(project != null && project.isValid()) {
					jrequest.setProject(project);
				} else {
					jrequest.setProjects(null);	// clear projects
				}
				jrequest.setRequestedIndexEntryTypeNames(this.entryTypes);
				jrequest.setSortOrder(3);
				return context.getJournal().getEntries(jrequest);
			}

			return EntryIterator.EMPTY_ENTRY_ITERATOR;
		}

		@Override
		public final String getDefaultVerb() {

			return this.verb;
		}

		private final String getVerbWithPrefix() {

			// e.g. verb "cites" becomes RESPONSE_TYPE_PREFIX_WITH_ADD followed by "cites".
			return RESPONSE_TYPE_PREFIX_WITH_ADD + this.verb;
		}
	}

	/**
	 * Create a CJournalRequest for use in draft preview mode.
	 */
	private static final CJournalRequest getJournalRequest(Context context) {

		// The context's default request is copied, so setting volume, draft preview and search
		// here leaves the default unchanged.
		JournalRequest jrequest = context.getDefaultJournalRequest().copy();
		jrequest.setVolume('d');
		jrequest.setDraftPreviewMode(true);
		jrequest.setSearchActive(false);
		return jrequest;
	}

	private static final String getRawVerb(String verb) {

		// Null and blank verbs pass through unchanged.
		if(StringUtils.isBlank(verb)) {
			return verb;
		}

		// The greedy ".*" makes the last ":response:" that is followed by at least one character
		// win, ignoring case. For example, "+:Response:cites" gives "cites", while "cites" matches
		// nothing and is returned as is.
		Matcher m = VERB_WITH_RESPONSE_PREFIX.matcher(verb);
		if(m.matches()) {
			return m.group(1);
		}

		return verb;
	}

	/**
	 * True only when the engine reports the reference's entry as not erased. An out-of-range fqid
	 * is treated like an erased one.
	 */
	public static final boolean isNotErased(Reference ref) {

		try {
			if(!Engine.meta.getEntryInfo(ref.getTractionId().getFqid(), true).isErased()) {
				return true;
			}
		} catch(EntryOutOfRangeException e) {
			/* no-op */
		}

		return false;
	}

	/**
	 * type: relationships (one instance only)
	 */
	private static final ReferenceMatcher ANY = new ReferenceMatcher() {

		@Override
		public final String getType() {

			return TYPE_NAME_RELATIONSHIPS;
		}

		@Override
		public boolean test(Reference reference) {

			return true;
		}

		@Override
		public final boolean test(Context context, NewRelationship relationship, Project project) {

			return true;
		}

		@Override
		public final ReferenceType getReferenceType(Context context) {

			return null;
		}

		@Override
		public final List<? extends NewRelationship> parseNewRelationships(Context context, GetProperty store) {

			// verbs and targets are parallel lists paired by position. Entries beyond the shorter
			// list's length are dropped.
			Iterator<String> verbs = SimpleProperties.loadCommaSpaceSemicolonSeparatedList(store, PROP_NAME_VERBS).iterator();
			Iterator<String> targets = SimpleProperties.loadCommaSpaceSemicolonSeparatedList(store, PROP_NAME_TARGETS).iterator();
			List<NewRelationship> newRelationships = new ArrayList<>();
			while(verbs.hasNext() && targets.hasNext()) {
				newRelationships.add(
						context.getSdkFactory().createNewRelationship(verbs.next(), targets.next()));
			}
			return newRelationships;
		}

		@Override
		public final String getValue(TractionId id) {

			// Values are always entry-level: any item part of the id is removed before formatting.
			return id.removeItem().toString();
		}

		@Override
		public List<? extends TractionId> parseIds(Context_ ctx, String value) {

			final List<String> idSpecList = StringSplitUtil.parseCommaSpaceSemicolonSeperatedList(value);
			if(idSpecList.isEmpty()) {
				return Collections.emptyList();
			}

			List<TractionId> ret = new ArrayList<>();
			// Unlike the configured matcher, any id syntax the RapidSelector parses is accepted.
			// Invalid and unreadable ids are dropped.
			idSpecList.stream().
			map(idSpec -> ctx.getRapidSelector().parseTractionId(idSpec)).
			filter(Objects::nonNull).
			filter(TractionId::isValid).
			filter(id -> ctx.security().checkReadQ(id)).
			forEach(ret::add);

			return ret;
		}

		@Override
		public final boolean entryLevelOnly() {

			return false;
		}

		@Override
		public final int getSpecificity() {

			return 0;
		}

		@Override
		public final void saveToFormField(Context context, Collection<? extends NewRelationship> newRelationships, GetPutProperty store) {

			// Written as two parallel single-property lists plus a count, the layout
			// parseNewRelationships reads back.
			List<String> verbs = new ArrayList<>();
			List<String> targets = new ArrayList<>();
			for(NewRelationship newRelationship : newRelationships) {
				verbs.add(newRelationship.getVerb());
				targets.add(newRelationship.getTarget());
			}
			SimpleProperties.saveListSingleProperty(store, PROP_NAME_VERBS, verbs, true, false, " ");
			SimpleProperties.saveListSingleProperty(store, PROP_NAME_TARGETS, targets, true, false, " ");
			SimpleProperties.saveInt(store, PROP_NAME_COUNT, verbs.size());
		}

		@Override
		public void saveFormFieldProperties(GetPutProperty store) {
			// no properties needed
		}

		@Override
		public final void saveInstance(GetPutProperty store) {

			SimpleProperties.saveString(store, PROP_NAME_TYPE, TYPE_NAME_RELATIONSHIPS);
		}

		@Override
		public final EntryIterator getTargets(Context context, Project project) {

			return EntryIterator.EMPTY_ENTRY_ITERATOR;
		}

		@Override
		public final String getDefaultVerb() {

			return "relates";
		}

	};

	/**
	 * validateConfiguration returns true when it rejects a configuration, so a rejected
	 * configuration yields null. An accepted one yields a bucket configured from it.
	 */
	public static final ReferenceBucket_ createInstance(Configuration config) {

		ReferenceBucket_ ret = new ReferenceBucket_();
		if(!ret.validateConfiguration(config, Debug.forms)) {
			ret = new ReferenceBucket_();
			ret.setConfiguration(config);
			return ret;
		}

		return null;
	}

	public static final Configuration createConfiguration(String name, String displayName, String typeName, Map<String, String> otherProps) {

		// Copied so the caller's map is not modified. A null type or display name is simply not
		// added.
		otherProps = new HashMap<String, String>(otherProps);
		CollectionsUtil.putIfNotNull(PROP_NAME_TYPE, typeName, otherProps);
		CollectionsUtil.putIfNotNull("display_name", displayName, otherProps);

		return ServerConfiguration.getInstance().createConfiguration(name, otherProps);

	}

	public static final ReferenceBucket_ createInstance(String name, String displayName, String typeName, Map<String, String> props) {

		return createInstance(createConfiguration(name, displayName, typeName, props));
	}

	public static final ReferenceBucket_ createOtherInstance(String name, String displayName) {

		return createInstance(
				createConfiguration(name, displayName, TYPE_NAME_OTHER, Collections.emptyMap()));
	}

	private static final ReferenceMatcher getMatcher(Configuration config, PrintWriter errors) {

		// A missing type property falls back to the configured single-verb matcher.
		final String type = SimpleProperties.loadString(config, PROP_NAME_TYPE, null);
		if(type == null) {
			return getMatcherForImplicitType(config, errors);
		}

		return getMatcherForExplicitType(config, type, errors);
	}

	private static final ReferenceMatcher getMatcherForExplicitType(Configuration config, String type, PrintWriter errors) {

		// Unknown type names fall through to the default branch and are treated as configured.
		switch(type) {
		case TYPE_NAME_CLASSIC:
		case TYPE_NAME_RELATIONSHIPS:
		case TYPE_NAME_OTHER:
		case TYPE_NAME_ANY:
			return ANY;

		case TYPE_NAME_SINGLE_REFERENCE_TYPE:
		case TYPE_NAME_CONFIGURED:
		default:
			return getDefaultConfiguredMatcher(config, errors);
		}
	}

	private static final ReferenceMatcher getMatcherForImplicitType(Configuration config, PrintWriter errors) {

		return getDefaultConfiguredMatcher(config, errors);
	}

	private static final ReferenceMatcher getDefaultConfiguredMatcher(Configuration config, PrintWriter errors) {

		// A true result from requireProperty ends with null, which validateConfiguration treats as
		// a rejected configuration.
		String verb = getRawVerb(SimpleProperties.loadString(config, PROP_NAME_VERB, ""));
		if(requireProperty(PROP_NAME_VERB, config, errors)) {
			return null;
		}

		Set<String> entryTypes = SimpleProperties.loadSet(config, PROP_NAME_ENTRY_TYPE);
		Set<String> options;
		// An absent options property leaves options null, so targetAllowed accepts every target.
		if(config.hasProperty(PROP_NAME_OPTIONS)) {
			options = SimpleProperties.loadSet(config, PROP_NAME_OPTIONS);
		} else {
			options = null;
		}
		/*
		 * Targets are entry-level unless item_level is set to true.
		 */
		boolean entryLevelOnly = !SimpleProperties.loadBoolean(config, PROP_NAME_ITEM_LEVEL, false);

		return new SingleReferenceTypeMatcher(verb, entryTypes, entryLevelOnly, options);
	}

	/**
	 * Case-insensitive, and group(1) is everything after the last usable ":response:".
	 */
	private static final Pattern VERB_WITH_RESPONSE_PREFIX = Pattern.compile(
			".*:response:(.+)",
			Pattern.CASE_INSENSITIVE);


	/**
	 * Post condition: group(1) must be numeric "fqid" digits (1 to n without leading zeros)
	 * <p>
	 * Post condition: group(2) must be optional item: ".0" followed by 1 to n digits
	 * <p>
	 * Post condition: group(3) must be the optional numeric "itemId"
	 */
	private static final Pattern FQID_DOT_ITEMID = Pattern.compile("([1-9][0-9]*)(\\.0([0-9]+))?");

	/**
	 * Null until setConfiguration runs. It also stays null when the configuration yields no
	 * matcher, and toString, equals and every delegating method then fail on it.
	 */
	private volatile ReferenceMatcher matcher;

	/**
	 *
	 * @see #tractionId2fqid(Context, String, boolean).
	 */
	public static final Function<String, TractionId> fqid2TractionIdConverter(final boolean entryLevelOnly) {

		// Wraps fqid2TractionId so it can be used in stream map steps.
		return  new Function<String, TractionId>() {

			@Override
			public final TractionId apply(String idSpec) {

				return fqid2TractionId(idSpec, entryLevelOnly);
			}
		};
	}

	/**
	 *
	 * @param entryLevelOnly
	 *            - true: use only entry-level key
	 * @return entry fqid or fqid.0item
	 */
	public static final Function<TractionId, String> tractionId2fqidConverter(final boolean entryLevelOnly) {

		// Ids of type 3 get ".0" and their id appended unless entryLevelOnly. For example, fqid
		// 12345 with id 7 gives "12345.07"; all others give just "12345".
		return new Function<TractionId, String>() {

			@Override
			public final String apply(TractionId id) {

				String fqidSpec = String.valueOf(id.getFqid());
				if(!entryLevelOnly && id.getType() == 3) {
					return fqidSpec + ".0" + id.getId();
				}

				return fqidSpec;
			}
		};
	}

	/**
	 *
	 * @param idSpec
	 *            - hopefully a fqid or fqid.0itemid
	 * @param entryLevelOnly
	 *            - true: use only entry-level key
	 * @return null for invalid strings or invalid ids
	 */
	public static final TractionId fqid2TractionId(String idSpec, boolean entryLevelOnly) {

		// The whole spec must parse as a long, and -1 is used when it does not. For example,
		// "12345.07" parses to -1 here, and any id that is not valid yields null.
		if(entryLevelOnly) {
			TractionId id = Engine.atoms.getEntryId(NativeTypeConversion.stringToLong(idSpec, -1L));
			if(id.isValid()) {
				return id;
			}
			return null;
		}

		// For example, "12345.07" looks up item 7 of fqid 12345 and "12345" looks up the entry.
		// "012" and "12345.7" do not match and give null.
		Matcher m = FQID_DOT_ITEMID.matcher(idSpec);
		if(m.matches()) {
			long fqid = NativeTypeConversion.stringToLong(m.group(1), Long.MIN_VALUE);
			String afterDot0 = m.group(3);
			TractionId id;
			if(afterDot0 != null) {
				id = Engine.atoms.getItemId(fqid, NativeTypeConversion.stringToInt(afterDot0, Integer.MIN_VALUE));
			} else {
				id = Engine.atoms.getEntryId(fqid);
			}
			if(id.isValid()) {
				return id;
			}
		}

		return null;
	}

	/**
	 * Parses with the RapidSelector, so any id syntax it accepts works. Unparseable or invalid ids
	 * give null.
	 */
	public static final String tractionId2fqid(Context context, String tractionIdStr, boolean entryLevelOnly) {

		RapidSelector rs = context.getRapidSelector();
		TractionId targetId = rs.parseTractionId(tractionIdStr);
		if(targetId == null || !targetId.isValid()) {
			return null;
		}

		/*
		 * Check if it's the right kind of fqid: entry or item.
		 */
		String fqidStr = String.valueOf(targetId.getFqid());
		int idType = targetId.getType();
		// Entry-level buckets and type 0 ids reduce to the bare fqid.
		if(entryLevelOnly || idType == 0) {
			return fqidStr;
		}
		// With fqid 12345 and id 7, type 1 gives "12345.7", type 3 gives "12345.07", and any other
		// type gives "12345".
		switch(idType) {

		default:
		case 0:
			return fqidStr;

		case 1:
			return fqidStr + "." + targetId.getId();

		case 3:
			return fqidStr + ".0" + targetId.getId();
		}
	}

	@Override
	public final String toString() {

		StringBuilder ret = new StringBuilder();
		ret.append(super.toString());
		ret.append(":[");
		ret.append(matcher.toString());
		ret.append("]");

		return ret.toString();
	}

	@Override
	public final boolean equals(Object other) {

		if (!(other instanceof ReferenceBucket_)) {
			return false;
		}

		ReferenceBucket_ otherBucket = (ReferenceBucket_) other;
		// Buckets are equal when both matcher and name agree. For ANY this means the same
		// singleton, which has no equals override.
		if (this.matcher.equals(otherBucket.matcher) && Objects.equals(this.getName(), otherBucket.getName())) {
			return true;
		}

		return false;
	}

	@Override
	public final int hashCode() {

		return Objects.hash(matcher, getName());
	}

	@Override
	public final boolean validateConfiguration(Configuration testConfig, PrintWriter errors) {

		// Returns true to reject: either no name, or no matcher could be built (for example, a
		// missing verb).
		if(testConfig.getName() == null) {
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
		// The matcher is rebuilt on every configuration change, with problems logged to
		// Debug.forms. A rejected configuration leaves it null.
		this.matcher = getMatcher(config, Debug.forms);
	}

	@Override
	public final String getType() {

		return matcher.getType();
	}

	@Override
	public final ReferenceType getReferenceType(Context context) {

		return matcher.getReferenceType(context);
	}

	@Override
	public final boolean matches(Reference reference) {

		return matcher.test(reference);
	}

	@Override
	public final boolean matches(Context context, NewRelationship newRelationship, Project project) {

		return matcher.test(context, newRelationship, project);
	}

	@Override
	public final boolean isCatchAll() {

		// Identity comparison with the ANY singleton.
		if(this.matcher == ANY) {
			return true;
		}

		return false;
	}

	@Override
	public final boolean entryLevelOnly() {

		return matcher.entryLevelOnly();
	}

	@Override
	public final void saveToFieldValue(Context context, Collection<? extends NewRelationship> newRelationships, GetPutProperty store) {

		matcher.saveToFormField(context, newRelationships, store);
	}

	@Override
	public final void saveFormFieldProperties(Context context, GetPutProperty store) {

		matcher.saveFormFieldProperties(store);
	}

	@Override
	public final List<? extends NewRelationship> parseNewRelationships(Context context, GetProperty store) {

		return matcher.parseNewRelationships(context, store);
	}

	@Override
	public final int getSpecificity() {

		return matcher.getSpecificity();
	}

	/**
	 * @param references - may contain erased references; they are ignored
	 */
	@Override
	public final ReferenceIterator getMatchingReferences(Entry entry, ReferenceIterator references) {

		List<Reference> matches = new ArrayList<Reference>();
		ReferenceGrouper grouper = entry.getReferenceGrouper();
		// When the entry's grouper knows this bucket, the grouper's split across all buckets
		// decides membership instead of this bucket's own test. Erased references are left out in
		// both branches.
		if (grouper.hasBucket(this)) {
			List<Reference> allReferences = new ArrayList<Reference>();
			while (references.hasNext()) {
				Reference ref = references.next();
				if(isNotErased(ref)) {
					allReferences.add(ref);
				}
			}
			CollectionsUtil.addFromIterable(grouper.separateReferences(allReferences).get(this), matches);
		} else {
			while(references.hasNext()) {
				Reference ref = references.next();
				if(isNotErased(ref) && matches(ref)) {
					matches.add(ref);
				}
			}
		}

		// The iterator carries the matcher's reference type, which is null for ANY or for an
		// unrecognised verb.
		return new CollectionReferenceIterator(matches, getReferenceType(entry.getJournalRequest().getContext()));
	}

	@Override
	public final EntryIterator getTargetOptions(Context context, Project project) {

		return matcher.getTargets(context, project);
	}

	@Override
	public final String getReferenceValue(Reference reference) {

		return matcher.getValue(reference.getTractionId());
	}

	@Override
	public final List<? extends TractionId> getTargetIds(Context context, String value) {

		// The context must be a Context_, or the cast throws ClassCastException.
		return matcher.parseIds((Context_) context, value);
	}

	@Override
	public final String getDefaultVerb() {

		return matcher.getDefaultVerb();
	}

	public final void saveInstance(GetPutProperty store) {

		// Name and display name are written with a null default, followed by the matcher's own
		// type and settings.
		SimpleProperties.saveString(store, "name", getName(), null);
		SimpleProperties.saveString(store, "display_name", getDisplayName(), null);
		matcher.saveInstance(store);
	}

}
