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

public final class ReferenceBucket_ extends ReferenceBucket {
	
	// ----------------------------------------------------------------------
	// --- matcher ----------------------------------------------------------
	// ----------------------------------------------------------------------
	
	//
	// a matcher is how we define what matches a given reference bucket, and
	// it's tasked with parsing the form fields, creating the string value
	// for the field from a set of relationships, parsing relationships from
	// a form field, and reporting options for links (targets of edges)
	//
	private static interface ReferenceMatcher {
		//
		// the identifier for our type
		//
		public String getType();

		//
		// get the reference type for this bucket, or null if there is none
		//
		public ReferenceType getReferenceType(Context context);
		
		//
		// check if the given reference should be displayed in the bucket
		//
		public boolean test(Reference reference);
		public boolean test(Context context, NewRelationship newRelationship, Project project);

		//
		// parse a set of new relationships from the given properties
		//
		public List<? extends NewRelationship> parseNewRelationships(Context context, GetProperty parameters);

		//
		// get the string representation of a target of a link (relationship edge)
		// that will tie back to a given reference
		//
		public String getValue(TractionId targetId);

		//
		// parse a set of readable tractionIds from a field string
		//
		public List<? extends TractionId> parseIds(Context_ context, String value);

		//
		// higher number is higher specificity. the idea is that if we want to
		// match a reference to a bucket, we can pick the most specific bucket.
		//
		public int getSpecificity();

		// are we working with a relationship edge to an entry (true) or an item (false)
		public boolean entryLevelOnly();

		// save the value of the field into the given form fieldValue
		public void saveToFormField(Context context, Collection<? extends NewRelationship> relationships, GetPutProperty parameters);
		
		// save the bucket type properties that forms use
		public void saveFormFieldProperties(GetPutProperty parameters);
		
		// save the instance of the bucket
		public void saveInstance(GetPutProperty parameters);
		
		//
		// get a list of entries that can be the target of an edge in this bucket
		//
		public EntryIterator getTargets(Context context, Project project);
		
		//
		// get the default value for verb
		//
		public String getDefaultVerb();
		
	} // end of ReferenceMatcher
	
	// ----------------------------------------------------------------------
	
	private final static CJournalRequest getJournalRequest(Context context) {
		// Copied so the changes below do not alter the context's default request.
		JournalRequest jrequest = context.getDefaultJournalRequest().copy();
		jrequest.setVolume('d');
		// maintain the mode, but allow drafts to be considered regardless
		jrequest.setDraftPreviewMode(true);
		// Draft preview and no active search let entryTypeMatches look up the target entry even
		// when it is only a draft.
		jrequest.setSearchActive(false);
		return jrequest;
	}

	/**
	 * Blank input, including null, is returned unchanged, so the result can still be null.
	 */
	private final static String getRawVerb(String verb) {
		if (StringUtils.isBlank(verb)) {
			return verb;
		}
		
		Matcher m = VERB_WITH_RESPONSE_PREFIX.matcher(verb);
		if (m.matches()) {
			// trim off the response prefix
			return m.group(1);
		}
		
		// leave it alone
		return verb;
	}
	
	/**
	 * An entry that can no longer be looked up counts as erased, so these references are filtered
	 * out the same way.
	 */
	public final static boolean isNotErased(Reference ref) {
		try {
			if (!Engine.meta.getEntryInfo(ref.getTractionId().getFqid(), true).isErased()) {
				// not erased yet
				return true;
			}
		}
		catch (EntryOutOfRangeException e) {
			// the entry is gone, surely erased
		}
		// the entry is likely erased, so filter it
		return false;
	}
	
	// ====================================================================
	// === matcher - rendering to fields ==================================
	// ====================================================================

	public final static String TYPE_NAME_RELATIONSHIPS = "relationships";

	// be careful to not reuse these types below
	private final static String TYPE_NAME_CLASSIC = "classic";
	
	private final static String TYPE_NAME_OTHER = "other";
	
	private final static String TYPE_NAME_ANY = "any";

	/**
	 * The catch-all matcher. It accepts every reference and relationship, reports no reference
	 * type and has specificity 0, so any configured bucket ranks above it. isCatchAll compares
	 * against this one instance by identity.
	 */
	private final static ReferenceMatcher ANY = new ReferenceMatcher() {
				
		@Override
		public final String getType() {
			// All four catch-all type names report "relationships", so only that name is written
			// back by saveInstance.
			return TYPE_NAME_RELATIONSHIPS;
		}
		
		@Override
		public boolean test(Reference reference) {
			return true;
		}
		
		@Override
		public final boolean test(Context context, NewRelationship newRelationship, Project project) {
			return true;
		}
		
		@Override
		public final ReferenceType getReferenceType(Context context) {
			return null;
		}
		
		@Override
		public final List<? extends NewRelationship> parseNewRelationships(
				Context context, GetProperty parameters) {
			
			Iterator<String> verbs = SimpleProperties.loadCommaSpaceSemicolonSeparatedList(parameters, PROP_NAME_VERBS);
			Iterator<String> targets = SimpleProperties.loadCommaSpaceSemicolonSeparatedList(parameters, PROP_NAME_TARGETS);
			
			List<NewRelationship> newRelationships = new ArrayList<NewRelationship>();
			
			// Verbs and targets are paired by position; any surplus in the longer list is dropped.
			while (verbs.hasNext() && targets.hasNext()) {
				newRelationships.add(context.getSdkFactory().createNewRelationship(verbs.next(), targets.next()));
			}
			
			return newRelationships;
		}
		
		@Override
		public final String getValue(TractionId id) {
			// Always renders at entry level, dropping any item part.
			return id.removeItem().toString();
		}
		
		@Override
		public List<? extends TractionId> parseIds(Context_ ctx, String value) {
			List<String> idSpecList = StringSplitUtil.parseCommaSpaceSemicolonSeperatedList(value);
			if (idSpecList.isEmpty()) {
				return Collections.emptyList();
			}
			else {
				List<TractionId> ret = new ArrayList<TractionId>();
				// Specs that fail to parse, are invalid or cannot be read in the current mode are
				// silently dropped rather than reported.
				idSpecList.stream()
					.map(idSpec -> ctx.getRapidSelector().parseTractionId(idSpec))
					.filter(Objects::nonNull)
					.filter(TractionId::isValid)
					.filter(id -> ctx.security().checkReadInModeQ(id))
					.forEach(ret::add);
				return ret;
			}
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
		public final void saveToFormField(Context context, Collection<? extends NewRelationship> newRelationships, GetPutProperty parameters) {
			List<String> verbs = new ArrayList<String>();
			List<String> targets = new ArrayList<String>();
			
			for (NewRelationship newRelationship : newRelationships) {
				verbs.add(newRelationship.getVerb());
				targets.add(newRelationship.getTarget());
			}
			
			SimpleProperties.saveListSingleProperty(parameters, PROP_NAME_VERBS, verbs, true, false, " ");
			SimpleProperties.saveListSingleProperty(parameters, PROP_NAME_TARGETS, targets, true, false, " ");
			// The count is taken from the verbs list, which always has the same length as the
			// targets list here.
			SimpleProperties.saveInt(parameters, PROP_NAME_COUNT, verbs.size());
		}
		
		@Override
		public void saveFormFieldProperties(GetPutProperty store) {
			// nothing to save
		}
		
		@Override
		public final void saveInstance(GetPutProperty parameters) {
			SimpleProperties.saveString(parameters, PROP_NAME_TYPE, TYPE_NAME_RELATIONSHIPS);
		}
		
		@Override
		public final EntryIterator getTargets(Context context, Project project) {
			// no target options for this matcher
			return EntryIterator.EMPTY_ENTRY_ITERATOR;
		}
		
		@Override
		public final String getDefaultVerb() {
			return "relates";
		}
	};

	// described in the PROP_NAME_*
	public final static String TYPE_NAME_SINGLE_REFERENCE_TYPE = "single_reference_type";
	private final static String TYPE_NAME_CONFIGURED = "configured";
	public final static String PROP_NAME_TYPE = "type";
	public final static String PROP_NAME_VERB = "verb";
	public final static String PROP_NAME_VERBS = "verbs";
	public final static String PROP_NAME_TARGETS = "targets";
	public final static String PROP_NAME_COUNT = "count";
	public final static String PROP_NAME_ENTRY_TYPE = "entrytype";
	public final static String PROP_NAME_ITEM_LEVEL = "item_level";
	public final static String PROP_NAME_OPTIONS = "options";

	// -----------
	
	// this matcher matches edges with one configured verb, optionally restricted
	// to target entry types and to a set of allowed target fqids. targets can be
	// entries or, when entryLevelOnly is false, items.
	//
	private static final class SingleReferenceTypeMatcher implements ReferenceMatcher {

		// expect the raw verb
		private final String verb;

		// could be null, could be empty
		private final Set<String> entryTypes;
		
		/**
		 * When false, targets may be items as well as entries, and values carry the ".0Y" item
		 * suffix.
		 */
		private final boolean entryLevelOnly;

		// allowed target fqids, or null for any
		private final Set<String> options;
		
		private SingleReferenceTypeMatcher(String verb, Set<String> entryTypes, boolean entryLevelOnly, 
				Set<String> options) {
			
			this.verb = verb;
			this.entryTypes = entryTypes;
			this.entryLevelOnly = entryLevelOnly;
			
			if (options == null) {
				this.options = null;
			}
			else {
				// The options are copied, so later changes to the caller's set do not alter what
				// targetAllowed accepts.
				this.options = ImmutableSet.copyOf(options);
			}
		}
		
		@Override
		public final String toString() {
			StringBuilder ret = new StringBuilder();
			ret.append(super.toString());
			ret.append(":[");
			ret.append(verb);
			if (!CollectionsUtil.isNullOrEmpty(entryTypes)) {
				ret.append(" {entry types: ");
				ret.append(entryTypes);
				ret.append("}");
			}
			ret.append("]");
			return ret.toString();
		}
		
		@Override
		public final boolean equals(Object other) {
			// options is left out of equals and hashCode, so matchers that differ only in their
			// allowed targets compare equal.
			if (other instanceof SingleReferenceTypeMatcher) {
				SingleReferenceTypeMatcher otherMatcher = (SingleReferenceTypeMatcher) other;
				if (   StringUtils.equalsIgnoreCase(this.verb, otherMatcher.verb)
					&& Objects.equals(this.entryTypes, otherMatcher.entryTypes)
					&& this.entryLevelOnly == otherMatcher.entryLevelOnly
				) {
					return true;
				}
			}
			return false;
		}
		
		@Override
		public final int hashCode() {
			// verb is lowercased to agree with the case insensitive equals
			return Objects.hash(StringUtils.lowerCase(verb), entryTypes, entryLevelOnly);
		}
		
		@Override
		public final String getType() {
			// signals that it's this style of rendering
			return TYPE_NAME_CONFIGURED;
		}
		
		@Override
		public final ReferenceType getReferenceType(Context context) {
			try {
				// must not include the ":" prefix
				return context.getRapidSelector().parseReferenceType(verb, null);
			}
			catch (UnrecognizedLabelException e) {
				Debug.logInfo(Debug.forms, e, "failed to parse reference type for verb = " + verb);
				return null;
			}
		}
		
		@Override
		public final boolean test(Reference reference) {
			return test(
				reference.getContext(), 
				StringUtils.removeStart(reference.getType().getVerb(), ":"), // remove the initial ':' (could be none)
				reference.getTractionId().getOriginal() // convert item to entry id, if it is an item
			);
		}
		
		@Override
		public final boolean test(Context context, NewRelationship newRelationship, Project project) {
			// The verb on a new relationship may carry the response prefix, so it is reduced to
			// the raw verb before comparing. A target that cannot be parsed never matches.
			TractionId targetId = context.getRapidSelector().parseTractionId(newRelationship.getTarget());
			if (targetId != null && targetId.isValid()) {
				targetId = targetId.getOriginal(); // convert to original entry id, if it is an item.
				return test(context, getRawVerb(newRelationship.getVerb()), targetId);
			}
			else {
				return false;
			}
		}
		
		private final boolean test(Context context, String testVerb, TractionId targetId) {
			// The checks run in order of cost, so the journal lookup in entryTypeMatches happens
			// only for a matching verb and an allowed target.
			if (verbMatches(testVerb)
				&& targetAllowed(targetId)
				&& entryTypeMatches(context, targetId)
			) {
				return true;
			}
			else {
				return false;
			}
		}
		
		@Override
		public final List<? extends NewRelationship> parseNewRelationships(Context context, GetProperty parameters) {
			// we look at the value, not the parameters ...
			List<String> fqidSpecList = StringSplitUtil.parseCommaSpaceSemicolonSeperatedList(SimpleProperties.loadString(parameters, null));
			if (fqidSpecList.isEmpty()) {
				return Collections.emptyList();
			}
			else {
				List<NewRelationship> ret = new ArrayList<NewRelationship>();
				fqidSpecList.stream()
					.map(fqid2TractionIdConverter(entryLevelOnly()))
					.filter(Objects::nonNull)
					.map(id -> context.getSdkFactory().createNewRelationship(getVerbWithPrefix(), id.getName()))
					.forEach(ret::add);
				return ret;
			}
		}
		
		@Override
		public String getValue(TractionId id) {
			return tractionId2fqidConverter(entryLevelOnly()).apply(id);
		}
		
		@Override
		public List<? extends TractionId> parseIds(Context_ ctx, String value) {
			List<String> fqidSpecList = StringSplitUtil.parseCommaSpaceSemicolonSeperatedList(value);
			if (fqidSpecList.isEmpty()) {
				return Collections.emptyList();
			}
			else {
				List<TractionId> ret = new ArrayList<TractionId>();
				fqidSpecList.stream()
					.map(fqid2TractionIdConverter(entryLevelOnly()))
					.filter(Objects::nonNull)
					.filter(id -> ctx.security().checkReadInModeQ(id))
					.forEach(ret::add);
				return ret;
			}
		}
		
		@Override
		public final boolean entryLevelOnly() {
			return this.entryLevelOnly;
		}
		
		@Override
		public final int getSpecificity() {
			// Above the catch-all's 0, so a configured bucket is preferred when both match.
			return 95;
		}
		
		@Override
		public final void saveToFormField(Context context, Collection<? extends NewRelationship> newRelationships, GetPutProperty parameters) {
			// this is the value of the field, a simple list
			parameters.putProperty(null, StringUtil.join(getRelationshipValues(context, newRelationships), ','));
		}
		
		@Override
		public final void saveFormFieldProperties(GetPutProperty parameters) {
			if (verb != null) {
				parameters.putProperty(PROP_NAME_VERB, getVerbWithPrefix());
			}
			if (!CollectionsUtil.isNullOrEmpty(entryTypes)) {
				SimpleProperties.saveList(parameters, PROP_NAME_ENTRY_TYPE, entryTypes, 1);
			}
			SimpleProperties.saveBoolean(parameters, PROP_NAME_ITEM_LEVEL, !entryLevelOnly);
		}
		
		@Override
		public final void saveInstance(GetPutProperty parameters) {
			SimpleProperties.saveString(parameters, PROP_NAME_TYPE, TYPE_NAME_SINGLE_REFERENCE_TYPE);
			SimpleProperties.saveString(parameters, PROP_NAME_VERB, getVerbWithPrefix());
			SimpleProperties.saveList(parameters, PROP_NAME_ENTRY_TYPE, entryTypes, 1);
			SimpleProperties.saveBoolean(parameters, PROP_NAME_ITEM_LEVEL, !entryLevelOnly);
		}
		
		private final Iterable<String> getRelationshipValues(Context context, Collection<? extends NewRelationship> newRelationships) {
			return new Iterable<String>() {
				
				@Override
				public final String toString() {
					return "relationship values for " + SingleReferenceTypeMatcher.this;
				}
				
				@Override
				public final Iterator<String> iterator() {
					//
					// each value is an edge target specifier as one of:
					// 
					// - entry-id
					// - entry-id.0item-id
					//
					return newRelationships.stream()
								.map(r -> r.getTargetId(context))
								.filter(Objects::nonNull)
								.map(tractionId2fqidConverter(entryLevelOnly))
								.iterator();
				}
			};
		}

		// ----------------------------------------------------------------
		// --- utilities --------------------------------------------------
		// ----------------------------------------------------------------
		
		//
		// case insensitive check of the verb against the configured verb
		//
		private final boolean verbMatches(String testVerb) {
			if (StringUtils.equalsIgnoreCase(verb, testVerb)) {
				// the verbs match
				return true;
			}
			else {
				return false;
			}
		}
		
		//
		// restricts the targets to the configured option fqids, if any
		//
		private final boolean targetAllowed(TractionId targetId) {
			if (options == null) {
				// anything allowed
				return true;
			}
			// Options hold the fqid as a decimal string, so only the entry part of the target is
			// compared, never the item.
			return options.contains(NativeTypeConversion.longToString(targetId.getFqid()));
		}

		//
		// this is for checking if the entry type of the target matches the entrytypes
		// configuration.
		//
		private final boolean entryTypeMatches(Context context, TractionId targetId) {
			Iterable<IndexEntryType> indexTypes = getIndexEntryTypes();
			
			if (indexTypes == null) {
				// no filtering
				return true;
			}
			
			try {
				return context.getJournal().getEntry(targetId, ReferenceBucket_.getJournalRequest(context)).isClaimedByAny(indexTypes);
			}
			catch (AuthenticationException | JournalException e) {
				Debug.forms.printStackTrace(e);
				return false;
			}
		}
		
		private final Iterable<IndexEntryType> getIndexEntryTypes() {
			if (CollectionsUtil.isNullOrEmpty(entryTypes)) {
				// no filtering on entry types
				return null;
			}
			else {
				Set<IndexEntryType> ret = ServerConfiguration.getInstance().getIndexEntryTypeFactory().getIndexEntryTypes(entryTypes);
				// Entry type names that resolve to nothing disable filtering instead of rejecting
				// every target.
				if (ret.isEmpty()) {
					// no filtering ...
					return null;
				}
				else {
					return ret;
				}
			}
		}
		
		@Override
		public final EntryIterator getTargets(Context context, Project project) {
			
			// An empty set still runs the query here, although entryTypeMatches does no filtering
			// for it; only null yields no options.
			if (entryTypes != null) {
				final JournalRequest jrequest = context.createCleanJournalRequest();	
				
				if (project != null && project.isValid()) {
					jrequest.setProject(project);
				}
				else {
					// Without a valid project the query is not limited to any project.
					jrequest.setProjects(null);
				}
	
				// echo back the specified entry type names
				jrequest.setRequestedIndexEntryTypeNames(entryTypes);
				
				jrequest.setSortOrder(CJournalRequest.SORT_ALPHABETICAL);
	
				return context.getJournal().getEntries(jrequest);
			}
			else {
				return EntryIterator.EMPTY_ENTRY_ITERATOR;
			}
		}
		
		@Override
		public final String getDefaultVerb() {
			return verb;
		}

		// ----------------------------------------------------------------
		// --- configuration handling -------------------------------------
		// ----------------------------------------------------------------

		private final String getVerbWithPrefix() {
			return RESPONSE_TYPE_PREFIX_WITH_ADD + verb;
		}
	} // end of SingleReferenceTypeMatcher

	// ----------------------------------------------------------------------

	public final static ReferenceBucket_ createInstance(Configuration config) {
		// A configuration without a name yields no bucket at all.
		if (config.getName() == null) {
			return null;
		}
		else {
			return new ReferenceBucket_(config);
		}
	}
	
	public final static Configuration createConfiguration(String name, String displayName, String typeName, Map<String, String> otherProps) {
		// Copied so the caller's map is never modified. The type and display name override any
		// entries with the same keys already in the map.
		otherProps = new HashMap<>(otherProps);
		CollectionsUtil.putIfNotNull(PROP_NAME_TYPE, typeName, otherProps);
		CollectionsUtil.putIfNotNull("display_name", displayName, otherProps);
		
		return ServerConfiguration.getInstance().createConfiguration(name, otherProps);
	}
	
	public final static ReferenceBucket_ createInstance(String name, String displayName, String typeName, Map<String, String> props) {
		return createInstance(createConfiguration(name, displayName, typeName, props));
	}
	
	public final static ReferenceBucket_ createOtherInstance(String name, String displayName) {
		return createInstance(createConfiguration(name, displayName, TYPE_NAME_OTHER, Collections.emptyMap()));
	}

	// ---
	
	private final static ReferenceMatcher getMatcher(Configuration config) {
		String type = SimpleProperties.loadString(config, PROP_NAME_TYPE);
		if (type == null) {
			return getMatcherForImplicitType(config);
		}
		else {
			return getMatcherForExplicitType(config, type);
		}
	}
	
	private final static ReferenceMatcher getMatcherForExplicitType(Configuration config, String type) {
		final ReferenceMatcher matcher;
		// Any unrecognised type name falls through to the configured matcher, which needs a
		// non-blank verb property.
		switch (type) {
			// these type names all map to the catch-all matcher
			case TYPE_NAME_CLASSIC:
			case TYPE_NAME_RELATIONSHIPS:
			case TYPE_NAME_OTHER:
			case TYPE_NAME_ANY:
				matcher = ANY;
				break;
				
			case TYPE_NAME_SINGLE_REFERENCE_TYPE:
			default:
				matcher = getDefaultConfiguredMatcher(config);
				break;
		}
		return matcher;
	}

	private final static ReferenceMatcher getMatcherForImplicitType(Configuration config) {
		return getDefaultConfiguredMatcher(config);
	}
	
	private final static ReferenceMatcher getDefaultConfiguredMatcher(Configuration config) {
		//
		// default configuration based on the payload properties
		//
		String verb = getRawVerb(getRequiredNonBlankProperty(config, PROP_NAME_VERB));
		
		Set<String> entryTypes = (SimpleProperties.loadSet(config, PROP_NAME_ENTRY_TYPE)); 
		Set<String> options = null; // default to null
		// A missing options property means any target is allowed, while an empty option list lets
		// none through.
		if (config.hasProperty(PROP_NAME_OPTIONS)) {
			// do we have an option list?
			options = SimpleProperties.loadSet(config, PROP_NAME_OPTIONS);
		}

		// defaults to entry level unless item_level is set
		boolean entryLevelOnly = !SimpleProperties.loadBoolean(config, PROP_NAME_ITEM_LEVEL, false);

		return new SingleReferenceTypeMatcher(verb, entryTypes, entryLevelOnly, options);
	}
	
	// ====================================================================
	// === end matcher - rendering to fields  =============================
	// ====================================================================

	private final static String RESPONSE_TYPE_PREFIX_WITH_ADD = "+:" + LabelType.RESPONSE.name + ":";

	/**
	 * Case insensitive and greedy, so whatever precedes the last ":response:" is dropped. For
	 * example "+:Response:blocks" yields "blocks", and a verb ending in ":response:" with nothing
	 * after it does not match.
	 */
	private final static Pattern VERB_WITH_RESPONSE_PREFIX = Pattern.compile(".*:response:(.+)", Pattern.CASE_INSENSITIVE);
	/**
	 * Accepts "X" or "X.0Y" with X a positive fqid without a leading zero; group 1 is the fqid and
	 * group 3 the item id, null when absent. For example "123.045" gives fqid 123 and item id 45,
	 * while "0123" and "123.45" do not match.
	 */
	private final static Pattern FQID_DOT_ITEMID = Pattern.compile("([1-9][0-9]*)(\\.0([0-9]+))?");

	// ====================================================================
	// === id parsing and converting ======================================
	// ====================================================================
	
	public final static Function<String, TractionId> fqid2TractionIdConverter(boolean entryLevelOnly) {
		return idSpec -> fqid2TractionId(idSpec, entryLevelOnly);
	}
	
	public final static Function<TractionId, String> tractionId2fqidConverter(boolean entryLevelOnly) {
		return id -> {
			String fqidSpec = String.valueOf(id.getFqid());
			// Only ids of type 3 carry the ".0Y" item suffix; every other type, or any id when
			// entryLevelOnly is set, is written as the bare fqid. For example an item 7 on entry
			// 42 gives "42.07".
			if (entryLevelOnly || id.getType() != 3) {
				// just the entry part
				return fqidSpec;
			}
			else {
				// include the entry part "X" and the ".0Y" part for the item id
				return fqidSpec + ".0" + id.getId();
			}
		};
	}
	
	/**
	 * Returns null rather than throwing when the spec cannot be turned into a valid id. In entry
	 * level mode any item part such as "12.05" fails the long conversion, falls back to -1 and so
	 * yields an id that must then fail the validity check.
	 */
	public final static TractionId fqid2TractionId(String idSpec, boolean entryLevelOnly) {
		if (entryLevelOnly) {
			TractionId id = Engine.atoms.getEntryId(NativeTypeConversion.stringToLong(idSpec, -1L));
			if (id.isValid()) {
				return id;
			}
		}
		else {
			Matcher m = FQID_DOT_ITEMID.matcher(idSpec);
			if (m.matches()) {
				// The regex already guarantees digits, but a long overflow would fall back to
				// Long.MIN_VALUE, which is passed on and left for the isValid check below to
				// reject.
				final long fqid = NativeTypeConversion.stringToLong(m.group(1), Long.MIN_VALUE);
				final String afterDot0 = m.group(3);
				final TractionId id;
				if (afterDot0 == null) {
					id = Engine.atoms.getEntryId(fqid);
				}
				else {
					id = Engine.atoms.getItemId(
						fqid,
						NativeTypeConversion.stringToInt(afterDot0, Integer.MIN_VALUE)
					);
				}
				if (id.isValid()) {
					return id;
				}
			}
		}
		
		return null;
	}

	// non-streaming form of the conversion, starting from a tractionId string
	public final static String tractionId2fqid(Context context, String tractionIdStr, boolean entryLevelOnly) {
		RapidSelector rs = context.getRapidSelector();
		TractionId targetId = rs.parseTractionId(tractionIdStr);
		if (targetId != null && targetId.isValid()) {
			String fqidStr = String.valueOf(targetId.getFqid());
			int idType = targetId.getType();
			// Type 0 and entry level output are the bare fqid. Unlike the streaming converter,
			// type 1 also gets a ".Y" suffix without the zero, and FQID_DOT_ITEMID cannot parse
			// that form back.
			if (entryLevelOnly || idType == 0) {
				return fqidStr;
			}
			else {
				switch (idType) {
					case 1: {
						// include the entry part "X" and the ".Y" part
						return fqidStr + "." + targetId.getId();
					}
					
					case 3: {
						// include the entry part "X" and the ".0Y" part for the item id
						return fqidStr + ".0" + targetId.getId();
					}
					
					default: {
						return fqidStr;
					}
				}
			}
		}
		
		// Returns null for an unparseable or invalid id string.
		return null;
	}

	// ====================================================================
	
	private final ReferenceMatcher matcher;
	
	public ReferenceBucket_(Configuration config) {
		super(config);
		this.matcher = getMatcher(config);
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
		if (other instanceof ReferenceBucket_) {
			ReferenceBucket_ otherBucket = (ReferenceBucket_) other;
			// Buckets are equal only when both the name and the matcher configuration agree.
			if (   this.matcher.equals(otherBucket.matcher)
				&& Objects.equals(this.getName(), otherBucket.getName())
			) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final int hashCode() {
		return Objects.hash(matcher, getName());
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
		return matcher == ANY;
	}

	@Override
	public final boolean entryLevelOnly() {
		return matcher.entryLevelOnly();
	}
	
	@Override
	public final void saveToFieldValue(Context context, Collection<? extends NewRelationship> newRelationships, GetPutProperty parameters) {
		matcher.saveToFormField(context, newRelationships, parameters);
	}
	
	@Override
	public final void saveFormFieldProperties(Context context, GetPutProperty parameters) {
		matcher.saveFormFieldProperties(parameters);
	}
	
	@Override
	public final List<? extends NewRelationship> parseNewRelationships(Context context, GetProperty parameters) {
		return matcher.parseNewRelationships(context, parameters);
	}
	
	@Override
	public final int getSpecificity() {
		return matcher.getSpecificity();
	}
	
	@Override
	public final ReferenceIterator getMatchingReferences(Entry entry, ReferenceIterator references) {
		List<Reference> matches = new ArrayList<Reference>();
		ReferenceGrouper grouper = entry.getReferenceGrouper();
		// When the entry's grouper knows this bucket it decides the split among all buckets, which
		// avoids assigning one reference to several buckets. Otherwise this bucket's matcher alone
		// is applied.
		if (grouper.hasBucket(this)) {
			// let the grouper separate the non-erased references
			List<Reference> allReferences = new ArrayList<Reference>();
			while (references.hasNext()) {
				Reference ref = references.next();
				if (isNotErased(ref)) {
					// not erased
					allReferences.add(ref);
				}
			}
			
			// The grouper may return nothing for this bucket, in which case the result is empty.
			CollectionsUtil.addFromIterable(grouper.separateReferences(allReferences).get(this), matches);
		}
		else {
			// we process all the references in the iterator and accumulate them
			while (references.hasNext()) {
				Reference ref = references.next();
				if (isNotErased(ref) && matches(ref)) {
					// not erased and matches this bucket
					matches.add(ref);
				}
			}
		}
		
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
		// The cast assumes every context passed in is a Context_, and it throws otherwise.
		return matcher.parseIds((Context_) context, value);
	}

	@Override
	public final String getDefaultVerb() {
		return matcher.getDefaultVerb();
	}

	// ----------------------------------------------------------------------
	// --- db side of configuration -----------------------------------------
	// ----------------------------------------------------------------------
	
	//
	// saves the name, display name and matcher configuration of this bucket
	//
	public final void saveInstance(GetPutProperty parameters) {
		// A null name or display name is passed through with a null default.
		SimpleProperties.saveString(parameters, "name", this.getName(), null);
		SimpleProperties.saveString(parameters, "display_name", this.getDisplayName(), null);
		
		matcher.saveInstance(parameters);
	}
	
}
