package com.bralatix.sdk.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.LabelsQuery;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.SearchExpressionBuilder;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.search.SimpleUserQuery;
import com.bralatix.sdk.search.TextSearchMatchType;
import com.bralatix.sdk.search.UserQuery;
import com.bralatix.sdk.search.UserQueryMatchField;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Utility methods to assist with PJ/web service operations.
 */
public final class SdkServiceUtil {
	private SdkServiceUtil() {
		// nop
	}

	/**
	 * Default SDL function name for entry callback functions.
	 */
	public static final String DEFAULT_FUNCTION_NAME_ENTRY_CALLBACK = "entry";

	/**
	 * Adapts an SDL template call into a per-entry Java callback. eval is final, so subclasses can
	 * only react to entries and never write output.
	 */
	private static abstract class EntryCallback implements Template {
		public abstract void onEntry(Entry entry);

		@Override
		public final void eval(Scope scope, PrintWriter out) throws IOException {
			// Calls without a current entry in scope are ignored rather than reported.
			Entry entry = scope.getCurrentEntry();
			if (entry != null) {
				onEntry(entry);
			}
			// ignore out
		}
	}

	private static class FqidCollector extends EntryCallback {
		private final List<Long> fqids = new ArrayList<>();

		@Override
		public void onEntry(Entry entry) {
			fqids.add(entry.getTractionId().getFqid());
		}

		@SuppressWarnings("unused")
		public final List<Long> getFqids() {
			return fqids;
		}
	}

	/**
	 * Adds every entry it receives to the given collection, duplicates included.
	 */
	private static abstract class EntryCollector<C extends Collection<? super Entry>> extends EntryCallback {
		final C results;

		EntryCollector(C results) {
			this.results = results;
		}

		@Override
		public final void onEntry(Entry entry) {
			results.add(entry);
		}
	}

	private static final class EntryIteratorCollector extends EntryCollector<List<Entry>> {
		EntryIteratorCollector() {
			super(new ArrayList<>());
		}

		public final EntryIterator getResultsAsIterator() {
			// Wraps the collected list, so the iterator is stable after SDL evaluation has
			// finished. The 100 is passed straight to CollectionEntryIterator.
			return new CollectionEntryIterator(results, 100);
		}
	}

	private static final class DefaultEntryCollector extends EntryCollector<Collection<? super Entry>> {
		DefaultEntryCollector(Collection<? super Entry> results) {
			super(results);
		}
	}

	/**
	 * Given a reference to an SDL template file, and a map of variables, return its evaluated result.
	 *
	 * @param context
	 * 			The context.
	 * @param sdlTemplateName
	 * 			The (unqualified) name of the SDL template file available on the SDL classpath.
	 * @param variables
	 * 			A set of local variables to be resolved during SDL evaluation.
	 * @return The evaluated result of the template provided.
	 */
	public static final String getEvaluatedSdl(Context context, String sdlTemplateName,
			Map<String,Object> variables) {
		SdlEvaluator evaluator = context.getSdlFactory().createSdlEvaluator(context, sdlTemplateName);
		evaluator.setVariables(variables);
		return evaluator.eval();
	}

	/**
	 * Convenience function for service methods expecting remove label name(s) and/or add label name(s) as parameters
	 * to be applied via a {@link NewSingleReclassify}. Input to this method consists of two comma-delimited strings
	 * representing label names, one representing label names to be removed via the reclassify instance, and the other
	 * representing labels to be added via that instance.
	 * <p>
	 * This method instantiates a new reclassify and applies each label to be removed to the draft, and then applies
	 * each label to be added, downgrading any content labels that are delivered with side tag status, and finally
	 * submits the reclassify.
	 * <p>
	 * A successful submit will result in an INFO level log statement which will include the
	 * 'motivating service' parameter.
	 * @param target
	 * 			An entry or entry item id.
	 * @param remLabels
	 * 			A comma-delimited series of label names to remove.
	 * @param addLabels
	 * 			A comma-delimited series of label names to add.
	 * @param serviceName
	 * 			The name of the service motivating this reclassify. Used for logging.
	 * @return
	 * 			The id of the item on which the entry label(s) would be placed.
	 * @throws AuthenticationException
	 * 			User as necessary privileges to create reclassify.
	 * @throws EntryOutOfRangeException
	 * 			Illegal item id provided.
	 * @throws DraftNotVisibleException
	 * 			User has an outstanding/conflicting reclassify draft.
	 * @throws JournalException
	 * 			Failed in load entry.
	 * @throws UnrecognizedLabelException
	 * 			A supplied label name is not recognized.
	 * @throws SubmitException
	 * 			Failed to submit due to conflict. An instance of {@link NewSingleReclassify} may be preserved for 
	 * 			later submission when the conflicting (draft) reclassify is submitted.
	 */
	public static final TractionId reclassify(Context context, TractionId target, String remLabels, String addLabels,
			String serviceName)
	throws AuthenticationException, JournalException, UnrecognizedLabelException, SubmitException {
		NewSingleReclassify recat = getReclassify(context, target, remLabels, addLabels);
		// The log line is written only after submit returns normally. A SubmitException propagates
		// with nothing logged.
		TractionId ret = recat.submit();
		Debug.logInfo("Successfully submitted " + recat + " received via " + serviceName + ".");
		return ret;
	}

	/**
	 * Convenience function for service methods expecting remove label name(s) and/or add label name(s) as parameters
	 * to be applied via a {@link NewSingleReclassify}. Input to this method consists of two comma-delimited strings
	 * representing label names, one representing label names to be removed via the reclassify instance, and the other
	 * representing labels to be added via that instance.
	 * <p>
	 * <strong>Note</strong>: This method does not submit the reclassify instantiated by this method.
	 * <p>
	 * This method instantiates a new reclassify and applies each label to be removed to the draft, and then applies
	 * each label to be added, downgrading any content labels that are delivered with side tag status.
	 * @param target
	 * 			An entry or entry item id.
	 * @param remLabels
	 * 			A comma-delimited series of label names to remove.
	 * @param addLabels
	 * 			A comma-delimited series of label names to add.
	 * @return A new reclassify, with the remove labels and add labels applied.
	 * @throws UnrecognizedLabelException
	 * 			A label name provided was not recognized.
	 * @throws DraftNotVisibleException
	 * 			User has an outstanding/conflicting reclassify draft.
	 * @throws AuthenticationException
	 * 			User lacks authorization to create reclassify instance.
	 * @throws EntryOutOfRangeException
	 * 			Illegal entry specified by supplied id.
	 * @throws JournalException
	 * 			Underlying persistence layer exception.
	 * @see #reclassify(Context, TractionId, String, String, String)
	 */
	public static final NewSingleReclassify getReclassify(Context context, TractionId target, String remLabels,
			String addLabels)
	throws AuthenticationException, EntryOutOfRangeException, DraftNotVisibleException, JournalException,
	UnrecognizedLabelException {
		Entry entry = context.getJournal().getEntry(target, context.getDefaultJournalRequest());
		final int itemId;
		// An id of -1 names the entry itself, and its labels are then applied to item 0. Any other
		// id must name an item of the loaded entry, or a MessageException is thrown.
		if (target.getId() == -1) {
			itemId = 0;
		} else {
			Item item = entry.getItem(target);
			if (item == null) {
				throw new MessageException(
						i18n.core("no_such_item_error_message", new String[] { target.toString() }));
			}
			itemId = target.getId();
		}
		NewSingleReclassify recat = context.getSdkFactory().createNewSingleReclassify(target);
		// All removals are applied before any additions. A blank string skips its side completely.
		// Names are parsed against the target's project.
		if (!StringUtils.isBlank(remLabels)) {
			for (LabelName rem : context.getRapidSelector().parseLabelNames(remLabels, target.getProject())) {
				recat.remove(itemId, rem);
			}
		}
		if (!StringUtils.isBlank(addLabels)) {
			for (LabelName add : context.getRapidSelector().parseLabelNames(addLabels, target.getProject())) {
				recat.add(itemId, add);
			}
		}
		return recat;
	}

	/**
	 * Utility method to retrieve the item's labels and return them in a list.
	 *
	 * @param context
	 * 			The context.
	 * @param id
	 *			The webservice id of the item.
	 * @param debug
	 * 			A named logging instance to which failures should be logged (non-null).
	 * @return A list of the item's normal labels; empty if they could not be loaded (non-null)
	 */
	public static final List<Label> getItemLabelsSafe(Context context, TractionId id, NamedLogWriter debug) {
		// Every failure is reduced to a warning and an empty list, including a missing item and a
		// null debug writer's own failures in lookup. Callers can never tell "no labels" from
		// "load failed".
		try {
			Entry entry = context.getJournal().getEntry(id, context.getDefaultJournalRequest());
			Item item = entry.getItem(id);
			if (item == null) {
				throw new MessageException("The entry " + entry + " does not contain the item with ID " + id.getId());
			}
			ArrayList<Label> ret = new ArrayList<>();
			// Only normal labels are copied. System labels are never included.
			CollectionsUtil.addFromIterator(item.getLabels().getNormal(), ret);
			return ret;
		} catch (Exception e) {
			Debug.logWarning(debug, "Failed to load the item labels for " + id);
			return Collections.emptyList();
		}
	}

	/**
	 * Returns an {@code SdlEvaluator} from the itemlabels_ view configuration.
	 *
	 * @param context
	 * 			The context.
	 * @return The SdlEvaluator used to render the itemlabels_ view fragment.
	 */
	public static final SdlEvaluator getItemLabelsEvaluator(Context context) {
		String sdlTemplateSpec = getItemLabelsSdlTemplateSpec(context);
		SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(context, sdlTemplateSpec);
		// The refreshBucket request parameter is exposed to the template only when it is
		// non-blank.
		String refreshBucketName = context.getRequest().getParameter("refreshBucket");
		if (StringUtils.isNotBlank(refreshBucketName)) {
			eval.getScope().setVariable("refreshBucketName", refreshBucketName);
		}
		// The parameter is set before the validity check. An invalid evaluator still throws
		// ConfigurationException rather than returning null.
		if (eval.isValid()) {
			return eval;
		}
		throw new ConfigurationException("Failed to retrieve SdlEvaluator for '" + sdlTemplateSpec
			+ "' to render item labels fragment.");
	}

	/**
	 * Returns a {@code String} spec representing the itemlabels_ view configuration retrieved from the {@code Context}
	 * variable.
	 *
	 * @param context
	 * 			The context.
	 * @return A {@code String} representing the SDL classpath resource for the itemlabels_ fragment.
	 */
	public static final String getItemLabelsSdlTemplateSpec(Context context) {
		// Any failure in looking up the skin's view configuration falls back to the built-in
		// template name after a warning. A missing "sdl" property falls back to the same value.
		try {
			Configuration viewConfig = ServerConfiguration.getInstance().getViewFactory()
				.getViewConfiguration(context.getViewAssembly().getSkin(), "itemlabels_");
			return SimpleProperties.loadString(viewConfig, "sdl", "com.bralatix.sdl.edit.itemlabels_");
		} catch (Exception e) {
			Debug.logWarning(Debug.sdk, e, "Failed to look up itemlabels_ view configuration for the current skin");
		}
		return "com.bralatix.sdl.edit.itemlabels_";
	}

	/**
	 * Utility method to retrieve an entry if the provided {@code TractionId} is non-{@code null}.
	 *
	 * @param id
	 * 			An entry or entry item {@code TractionId}.
	 * @param jrequest
	 * 			A valid {@code JournalRequest}.
	 * @return The entry if the provided {@code TractionId} is non-{@code null}; otherwise, {@code null}.
	 * @throws AuthenticationException
	 * @throws JournalException
	 */
	public static final Entry getEntryOrNull(TractionId id, CJournalRequest jrequest)
	throws AuthenticationException, JournalException {
		if (id == null) {
			return null;
		}
		return jrequest.getContext().getJournal().getEntry(id, jrequest);
	}

	/**
	 * Utility method to retrieve the "original" version of an entry if the provided {@code TractionId} is
	 * non-{@code null}, by returning the result of {@code #getEntryOrNull(id.getOriginal(), jrequest)}.
	 *
	 * @param id
	 * 			An entry or entry item {@code TractionId}.
	 * @param jrequest
	 * 			A valid {@code JournalRequest}.
	 * @return The entry if the provided {@code TractionId} is non-{@code null}; otherwise, {@code null}.
	 * @throws AuthenticationException
	 * @throws JournalException
	 */
	public static final Entry getOriginalEntryOrNull(TractionId id, CJournalRequest jrequest)
	throws AuthenticationException, JournalException {
		if (id == null) {
			return null;
		}
		// Loads the id's original, not the id itself. The null check covers only the given id, not
		// its original.
		return jrequest.getContext().getJournal().getEntry(id.getOriginal(), jrequest);
	}

	/**
	 * Utility method that creates an {@code EntrySet} for the provided {@code *Id} collection.
	 *
	 * @param ids
	 *            A collection of {@code TractionId} objects
	 * @param jrequest
	 *            A base journal request to be inherited by the new {@code EntrySet}
	 */
	public static final EntrySet getEntrySet(Set<? extends TractionId> ids, CJournalRequest jrequest) {
		return SimpleEntrySet.builder(jrequest).add(ids).build();
	}

	/**
	 * Returns a distinct {@code Stream<TractionId>} of valid, entry {@code TractionId} objects in the provided
	 * {@code Collection}.
	 * <p>
	 * {@link TractionId#removeItem()} and {@link TractionId#isValid()} will only be called once per
	 * {@code TractionId}; however, the result may not match the order of the input.
	 *
	 * @param ids
	 *        A {@code Collection} of {@code TractionId} objects, which may be {@code null}.
	 * @return A distinct {@code Stream<TractionId>} of valid, <strong>unordered</strong> entry {@code TractionId}
	 *         objects in the provided {@code Collection}.
	 */
	public static final Stream<TractionId> validUniqueEntryIds(Collection<? extends TractionId> ids) {
		// Each id is stripped to its entry id before validity is tested. Distinctness applies to
		// the stripped ids, so two items of one entry collapse to a single id.
		if (CollectionsUtil.isNullOrEmpty(ids)) {
			return Stream.empty();
		}
		return ids.stream()
			.map(TractionId::removeItem)
			.filter(TractionId::isValid)
			.distinct();
	}

	/**
	 * Returns a {@code SequencedSet<TractionId>} of valid, entry {@code TractionId} objects from the provided
	 * {@code Collection} in the order in which they would be encountered if the object was again provided as an
	 * {@code Iterator}.
	 * <p>
	 * {@link TractionId#removeItem()} and {@link TractionId#isValid()} will only be called once per
	 * {@code TractionId}; however, the result may not match the order of the input.
	 * <p>
	 * Elements in the returned {@code SequencedSet}'s iterator are ordered in the same manner as the stream produced by
	 * {@link #validUniqueEntryIds(Collection)}.
	 *
	 * @param ids
	 *        A {@code Collection} of {@code TractionId} objects, which may be {@code null}.
	 * @return A {@code SequencedSet<TractionId>} of valid, entry {@code TractionId} objects from the provided
	 *         {@code Collection} in the order in which they would be encountered if the object was again provided as
	 *         an {@code Iterator}
	 */
	public static final SequencedSet<? extends TractionId> getValidUniqueEntryIds(Collection<? extends TractionId> ids) {
		if (CollectionsUtil.isNullOrEmpty(ids)) {
			return SequencedSetUtil.emptySequencedSet();
		}
		// Nulls and invalid ids are removed before stripping to entry ids. The LinkedHashSet then
		// drops duplicate entries and keeps first-seen order; for example, items 3 and 5 of one
		// entry give one id.
		return ids.stream()
			.filter(Objects::nonNull)
			.filter(TractionId::isValid)
			.map(TractionId::removeItem)
			.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * Returns the next entry from an {@code EntryIterator}, if possible.
	 *
	 * @param entries
	 * 			An iterator, which may or may not have entries remaining.
	 * @return If any entries are remaining, the next entry; otherwise, {@code null}.
	 */
	public static final Entry getNextEntry(EntryIterator entries) {
		if (entries.hasNext()) {
			return entries.next();
		}
		return null;
	}

	/**
	 * Returns an {@code EntryIterator} over entries which have the provided label applied.
	 *
	 * @param jrequest
	 * 			A {@code JournalRequest} to be inherited by the iterator.
	 * @param tag
	 * 			The {@code Label} to be matched.
	 * @return An {@code EntryIterator} for current entries tagged with the label provided.
	 */
	public static final EntryIterator getTaggedEntries(CJournalRequest jrequest, LabelName tag) {
		return getTaggedEntries(jrequest, tag, null);
	}

	/**
	 * Returns an {@code EntryIterator} over entries which have the provided label applied.
	 *
	 * @param jrequest
	 * 			A {@code JournalRequest} to be inherited by the iterator.
	 * @param labelName
	 * 			The label to be matched, which may be {@code null}.
	 * @param searchIndexEntryTypes
	 * 			A set of valid {@code SearchIndexEntryTypes}, of which at least one must present for a given entry for
	 * 			an entry to be loaded. If null, entries are not filtered by this criterion.
	 * @return An {@code EntryIterator} for current entries tagged with the label provided.
	 */
	public static final EntryIterator getTaggedEntries(CJournalRequest jrequest, LabelName labelName,
			Set<String> searchIndexEntryTypes) {
		// A null label name gives the shared empty iterator without touching the journal.
		if (labelName == null) {
			return EntryIterator.EMPTY_ENTRY_ITERATOR;
		}
		return getTaggedEntries(jrequest, (ImmutableSet.of(labelName)), searchIndexEntryTypes);
	}

	/**
	 * Returns an {@code EntryIterator} over entries which have the provided label applied.
	 *
	 * @param jrequest
	 * 			A {@code JournalRequest} to be inherited by the iterator.
	 * @param labelNames
	 * 			A collection of {@code LabelName}s to be matched, which may be {@code null}.
	 * @param searchIndexEntryTypes
	 * 			A set of valid {@code SearchIndexEntryTypes}, of which at least one must present for a given entry for
	 * 			an entry to be loaded. If null, entries are not filtered by this criterion.
	 * @return An {@code EntryIterator} for current entries tagged with the label provided.
	 */
	public static final EntryIterator getTaggedEntries(CJournalRequest jrequest,
		Collection<? extends LabelName> labelNames, Set<String> searchIndexEntryTypes) {
		return getTaggedEntriesImpl(labelNames, jrequest, searchIndexEntryTypes);
	}

	/**
	 * Returns an {@code EntryIterator} over entries which have an active entry tag with name corresponding to the
	 * provided entry.
	 * <p>
	 * This method is functionally equivalent to {@link #getEntryTaggedEntries(Entry, CJournalRequest, Set)} with a
	 * {@code null} {@code Set}.
	 *
	 * @param entry
	 * 			An entry.
	 * @param jrequest
	 * 			A {@code JournalRequest} to be inherited by the iterator.
	 * @return An {@code EntryIterator} for current entries that have an active entry tag representing the provided
	 * 		entry. May be empty, in which case {@code EntryIterator#hasNext()} is {@code false}.
	 */
	public static final EntryIterator getEntryTaggedEntries(Entry entry, CJournalRequest jrequest) {
		return getEntryTaggedEntries(entry, jrequest, null);
	}

	/**
	 * Returns an {@code EntryIterator} over entries which have an active entry tag with name corresponding to the
	 * provided entry.
	 *
	 * @param entry
	 * 			An entry.
	 * @param jrequest
	 * 			A {@code JournalRequest} to be inherited by the iterator.
	 * @param searchIndexEntryTypes
	 * 			A set of valid {@code SearchIndexEntryTypes}, of which at least one must present for a given entry for
	 * 			an entry to be loaded. If null, entries are not filtered by this criterion.
	 * @return An {@code EntryIterator} for current entries that have an active entry tag representing the provided
	 * 		entry. May be empty, in which case {@code EntryIterator#hasNext()} is {@code false}.
	 */
	public static final EntryIterator getEntryTaggedEntries(Entry entry, CJournalRequest jrequest,
			Set<String> searchIndexEntryTypes) {
		// Always passes null system types, so the entry's own label name is used unfiltered.
		return getEntryTaggedEntries(jrequest, ImmutableSet.of(entry.getLabelName()), null, searchIndexEntryTypes);
	}

	/**
	 * @param jrequest
	 * 			A {@code JournalRequest} to be inherited by the iterator.
	 * @param labelNames
	 * 			A collection of entry tag label names.
	 * @param systemTypes
	 * 			The system types of the entry tags to keep. If {@code null}, label names are not filtered.
	 * @param searchIndexEntryTypes
	 * 			A set of valid {@code SearchIndexEntryTypes}, of which at least one must present for a given entry for
	 * 			an entry to be loaded. If null, entries are not filtered by this criterion.
	 * @return An {@code EntryIterator} for current entries that have an active entry tag with the provided system type.
	 */
	public static final EntryIterator getEntryTaggedEntries(CJournalRequest jrequest,
			Collection<? extends LabelName> labelNames, Set<String> systemTypes, Set<String> searchIndexEntryTypes) {
		// A null systemTypes keeps the label names unfiltered, non-system names included. A
		// non-null set keeps only matching system labels.
		if (systemTypes != null) {
			labelNames = getMatchingEntryTagLabelNames(labelNames, systemTypes);
		}
		return getTaggedEntries(jrequest, labelNames, searchIndexEntryTypes);
	}

	/**
	 * A convenience method returning whether a given entry has one or more entries that have an active entry tag
	 * referencing the provided entry.
	 * @param entry
	 * 			An entry.
	 * @param searchIndexEntryTypes
	 * 			A set of valid {@code SearchIndexEntryTypes}, of which at least one must present for a given entry for
	 * 			an entry to be loaded. If null, entries are not filtered by this criterion.
	 * @return If the provided entry is referenced by one or more other entries via an active entry tag, {@code true};
	 * 		otherwise, {@code false}
	 */
	public static final boolean hasEntryTaggedEntries(Entry entry, Set<String> searchIndexEntryTypes) {
		// A fresh request limited to one result is enough to answer "any exist?", and the caller's
		// request is left untouched.
		JournalRequest jrequest = entry.getContext().createCleanJournalRequest();
		jrequest.setMaxResults(1);
		return getEntryTaggedEntries(entry, jrequest, searchIndexEntryTypes).hasNext();
	}

	/**
	 * A method returning a single entry that has an active entry tag referencing the provided entry, if one exists.
	 * @param entry
	 * 			An entry.
	 * @param jrequest
	 * 			A {@code JournalRequest} to be inherited by the {@code EntryIterator} used to seed the return value.
	 * @param searchIndexEntryTypes
	 * 			A set of valid {@code SearchIndexEntryTypes}, of which at least one must present for a given entry for
	 * 			an entry to be loaded. If null, entries are not filtered by this criterion.
	 * @return An entry tagged entry, if one exists; otherwise, {@code null}.
	 * @see #getNextEntry(EntryIterator)
	 */
	public static final Entry getEntryTaggedEntry(Entry entry, CJournalRequest jrequest,
			Set<String> searchIndexEntryTypes) {
		return getNextEntry(getEntryTaggedEntries(entry, jrequest, searchIndexEntryTypes));
	}

	/**
	 * Retrieves an {@code EntryIterator} over entries that have an active entry tag that is contained in the labels
	 * on the given entry.
	 * @param entry
	 * 			An entry.
	 * @return An {@code EntryIterator} for entries representing zero or more of the entry tag labels on the given
	 * 		entry.
	 */
	public static final EntryIterator getEntriesFromEntryTags(Entry entry) {
		return getEntriesFromEntryTags(entry, entry.getContext().createCleanJournalRequest());
	}

	/**
	 * Retrieves an {@code EntryIterator} over a set of entries that have an active entry tag implicitly contained in
	 * the given entry tags, inheriting the provided {@code JournalRequest}.
	 * @param entry
	 * 			An entry.
	 * @param jrequest
	 * 			A {@code JournalRequest} inherited by the returned {@code EntryIterator}.
	 * @return An {@code EntryIterator} for entries representing zero or more of the entry tag labels on the given
	 * 		entry.
	 * @see {@link #getEntriesFromEntryTags(CJournalRequest, Collection)}
	 */
	public static final EntryIterator getEntriesFromEntryTags(Entry entry, CJournalRequest jrequest) {
		return getEntriesFromEntryTags(entry, jrequest, null, null);
	}

	/**
	 * Returns an {@code EntryIterator} over entries representing the entry tags defined by the given {@code Context}.
	 * @param context
	 * 			A context.
	 * @param labelNames
	 * 			A collection of {@code LabelName}s.
	 * @return An {@code EntryIterator} for entries representing the entry tags passed to the method.
	 */
	public static final EntryIterator getEntriesFromEntryTags(Context context,
		Collection<? extends LabelName> labelNames) {
		return getEntriesFromEntryTags(context.createCleanJournalRequest(), labelNames);
	}

	/**
	 * Returns an {@code EntryIterator} over entries representing the entry tags passed to the method.
	 * @param jrequest
	 * 			A {@code JournalRequest} inherited by the returned {@code EntryIterator}.
	 * @param labelNames
	 * 			A collection of {@code LabelName}s.
	 * @return An {@code EntryIterator} for entries representing the entry tags passed to the method.
	 */
	public static final EntryIterator getEntriesFromEntryTags(CJournalRequest jrequest,
		Collection<? extends LabelName> labelNames) {
		return getEntriesFromEntryTags(jrequest, labelNames, null, null);
	}

	/**
	 * Returns an {@code EntryIterator} over entries representing the entry tags passed to the method.
	 * @param jrequest
	 * 			A {@code JournalRequest} inherited by the returned {@code EntryIterator}.
	 * @param labelNames
	 * 			A collection of {@code LabelNames}.
	 * @param systemTypes
	 * 			A set of {@code String}s representing system types to be matched, of which at least one must be present
	 * 			on the entry tag. If {@code null}, the method checks for the presence of any system type label.
	 * @param searchIndexEntryTypes
	 * 			A set of valid {@code SearchIndexEntryTypes}, of which at least one must present for a given entry for
	 * 			an entry to be loaded. If null, entries are not filtered by this criterion.
	 * @return An {@code EntryIterator} for entries representing the entry tags passed to the method.
	 */
	public static final EntryIterator getEntriesFromEntryTags(CJournalRequest jrequest,
		Collection<? extends LabelName> labelNames, Set<String> systemTypes, Set<String> searchIndexEntryTypes) {
		// The filter is applied before collecting, so only system labels of the wanted types reach
		// the id lookup.
		Stream<? extends LabelName> filteredLabelNames = getMatchingEntryTagLabelNamesStream(labelNames, systemTypes);
		return getEntriesFromEntryTagsImpl(jrequest, filteredLabelNames.collect(Collectors.toList()),
			searchIndexEntryTypes);
	}

	/**
	 * Retrieves an {@code EntryIterator} over a set of entries that have an active entry tag in the given system
	 * category, inheriting the provided {@code JournalRequest}.
	 * @param entry
	 * 			An entry.
	 * @param jrequest
	 * 			A {@code JournalRequest} inherited by the returned {@code EntryIterator}.
	 * @param systemType
	 * 			The system type of the entry tag.
	 * @return An {@code EntryIterator} for entries representing the provided entry.
	 * @see {@link #getEntriesFromEntryTags(CJournalRequest, Collection)}
	 */
	public static final EntryIterator getEntriesFromEntryTags(Entry entry, CJournalRequest jrequest,
			String systemType) {
		return getEntriesFromEntryTags(entry, jrequest, ImmutableSet.of(systemType), null);
	}

	/**
	 * Retrieves an {@code EntryIterator} over a set of entries that have an active entry tag in one of the given system
	 * categories, inheriting the provided {@code JournalRequest}.
	 * @param entry
	 * 			An entry.
	 * @param jrequest
	 * 			A {@code JournalRequest} inherited by the returned {@code EntryIterator}.
	 * @param systemTypes
	 * 			A set of {@code String}s representing system types to be matched, of which at least one must be present
	 * 			on the entry tag. If {@code null}, the method checks for the presence of any system type label.
	 * @param searchIndexEntryTypes
	 * 			A set of valid {@code SearchIndexEntryTypes}, of which at least one must present for a given entry for
	 * 			an entry to be loaded. If null, entries are not filtered by this criterion.
	 * @return An {@code EntryIterator} for entries representing the provided entry.
	 * @see {@link #getEntriesFromEntryTags(CJournalRequest, Collection)}
	 */
	public static final EntryIterator getEntriesFromEntryTags(Entry entry, CJournalRequest jrequest,
			Set<String> systemTypes, Set<String> searchIndexEntryTypes) {
		Item titleItem = entry.getTitleItem();
		LabelIterator entryLabels;
		// A null systemTypes takes every system label on the title item. Otherwise only the listed
		// types are taken.
		if (systemTypes == null) {
			entryLabels = titleItem.getLabels().getSystem();
		} else {
			entryLabels = titleItem.getLabels().getSystem(systemTypes);
		}
		Collection<LabelName> entryLabelNames = entryLabels.stream()
			.map(Label::getLabelName)
			.collect(Collectors.toList());
		return getEntriesFromEntryTagsImpl(jrequest, entryLabelNames, searchIndexEntryTypes);
	}

	/**
	 * Retrieves using the provided {@code JournalRequest} the entry of the given system type reference by the tag.
	 * @param entry
	 * 			An entry.
	 * @param jrequest
	 * 			A {@code JournalRequest} inherited by the returned {@code EntryIterator}.
	 * @param systemType
	 * 			The desired system type.
	 * @return An entry, if the entry tag of given system type is referencing another entry; otherwise, {@code null}.
	 * @see #getExpectedSingleEntryFromEntryTag(Entry, CJournalRequest, String)
	 */
	public static final Entry getEntryFromEntryTags(Entry entry, CJournalRequest jrequest, String systemType) {
		return getEntryFromEntryTags(entry, jrequest, ImmutableSet.of(systemType), null);
	}

	/**
	 * Retrieves using the provided {@code JournalRequest} the entry of one of the given system types reference by
	 * the tag.
	 * @param entry
	 * 			An entry.
	 * @param jrequest
	 * 			A {@code JournalRequest} inherited by the returned {@code EntryIterator}.
	 * @param systemTypes
	 * 			A set of {@code String}s representing system types to be matched, of which at least one must be present
	 * 			on the entry tag. If {@code null}, the method checks for the presence of any system type label.
	 * @param searchIndexEntryTypes
	 * 			A set of valid {@code SearchIndexEntryTypes}, of which at least one must present for a given entry for
	 * 			an entry to be loaded. If null, entries are not filtered by this criterion.
	 * @return An entry, if the entry tag of given system types is referencing another entry; otherwise, {@code null}.
	 */
	public static final Entry getEntryFromEntryTags(Entry entry, CJournalRequest jrequest, Set<String> systemTypes,
			Set<String> searchIndexEntryTypes) {
		return getNextEntry(getEntriesFromEntryTags(entry, jrequest, systemTypes, searchIndexEntryTypes));
	}

	public static final SearchApplyResult addConjunctionOrSetSearchForIndexTypes(JournalRequest jreq,
			Set<String> indexTypes) {
		return addConjunctionOrSetSearchForIndexTypes(jreq, indexTypes, false);
	}

	public static final SearchApplyResult addConjunctionOrSetSearchForIndexTypes(final JournalRequest jreq,
			Set<String> indexTypeNames, boolean negated) {
		// A null expression means there are no index types to filter on. That is REQUEST_EMPTY,
		// not an error, so callers go on unfiltered.
		String expr = SearchExpressionBuilder.getIndexEntryTypesExpression((Collection) indexTypeNames, negated);
		if (expr == null) {
			return SearchApplyResult.REQUEST_EMPTY;
		}
		return addConjunctionOrSetSearch(jreq, expr);
	}

	/** The 7.0 place of {@link SearchExpressionBuilder#createSearchExpressionFromInfix(CJournalRequest, String)}. */
	public static final SearchExpression createSearchExpressionFromInfix(CJournalRequest jrequest, String infixSearchExpressionText)
			throws InvalidSearchException {
		return SearchExpressionBuilder.createSearchExpressionFromInfix(jrequest, infixSearchExpressionText);
	}

	public static final SearchExpression getSearchForIndexTypes(Context context, Set<IndexEntryType> indexTypes,
			boolean negated) {
		// An expression that fails to parse is logged and turned into null, the same result as "no
		// search".
		String expr = SearchExpressionBuilder.getIndexEntryTypesExpression(indexTypes, negated);
		try {
			return SearchExpressionBuilder.createSearchExpressionFromInfix(context, null, expr);
		} catch (InvalidSearchException e) {
			Debug.logWarning(Debug.sdk, e, "Failed to create a search expression for index types search");
		}
		return null;
	}

	/**
	 * Returns a {@link SearchExpression} representing a disjunction of the given set of {@code Label} objects (for
	 * use with an OR operation).
	 * @param context
	 * 			The context.
	 * @param labelNames
	 * 			A set of label names, which may be {@code null}.
	 * @return A {@code SearchExpression} representing an 'ORed' search for each label in the provided set.
	 */
	public static final SearchExpression createSearchForAnyLabel(Context context,
			Set<? extends LabelName> labelNames) {
		return createSearchForAnyLabel(context, labelNames, false);
	}

	/**
	 * Returns a {@link SearchExpression} representing a disjunction of the given set of {@link Label} objects (for
	 * use with an OR operation).
	 * @param context
	 * 			The context.
	 * @param labelNames
	 * 			A set of label names, which may be {@code null}.
	 * @param negated
	 * 			If {@code negated}, the search expression is negated.
	 * @return A {@code SearchExpression} representing an 'ORed' search for each label in the provided set
	 * 			(or 'not any' for the negated case).
	 */
	public static final SearchExpression createSearchForAnyLabel(Context context,
			Set<? extends LabelName> labelNames, boolean negated) {
		// Returns null, not an empty search, when no label survives filtering. Callers must check
		// for null.
		List<String> requiredRSFormatted = getRequiredRSFormattedLabelNames(labelNames);
		if (requiredRSFormatted.isEmpty()) {
			return null;
		}
		String searchExpressionText = SearchExpressionBuilder.getParenthesizedExpression(requiredRSFormatted,
				SearchExpressionBuilder.StandardBinaryOperator.OR, negated);
		try {
			// The expression is scoped to all projects visible in the context.
			return context.getSdkFactory().createInfixExpression(searchExpressionText, 2,
					context.getProjects().getAllVisibleProjects());
		} catch (InvalidSearchException e) {
			Debug.logError(e, "Failed to create any label names search expression for " + searchExpressionText);
		}
		return null;
	}

   /** Adds an OR set search specifying each of the provided labels.
	*
	* @param jreq A valid {@code JournalRequest}.
	* @param labelNames A set of label names.
	*/
	public static final SearchApplyResult addConjunctionOrSetSearchForAnyLabel(JournalRequest jreq,
			Set<? extends LabelName> labelNames) {
		return addConjunctionOrSetSearchForAnyLabel(jreq, labelNames, false);
	}

	/** Adds an OR set search specifying each of the provided labels.
	*
	* @param jreq A valid {@code JournalRequest}.
	* @param labelNames A set of label names.
	* @param negated Specifies whether the search is negated or not.
	*/
	public static final SearchApplyResult addConjunctionOrSetSearchForAnyLabel(JournalRequest jreq,
			Set<? extends LabelName> labelNames, boolean negated) {
		return addConjunctionOrSetSearchForLabels(jreq, labelNames, SearchExpressionBuilder.StandardBinaryOperator.OR,
				negated);
	}

	/**
	 * Adds an OR set search specifying all the label names matching a given project label name.
	 * @param jreq
	 * 			A valid {@code JournalRequest}.
	 * @param labelName
	 * 			A label name.
	 * @param negated
	 * 			Specifies if the search expression match results
	 * 			must be excluded or included.
	 * @see {@link LabelNameUtil#getRapidSelectorFormattedAllProjectsWildcardLabelName(LabelType, String)}
	 * @see #addConjunctionOrSetSearchForAllLabels(JournalRequest, Set, boolean)
	 */
	public static final SearchApplyResult addConjunctionOrSetSearchForAnyProjectLabel(JournalRequest jreq,
			String labelName, boolean negated) {
		// A blank name applies no search. Otherwise the name is matched as a topic label across
		// all projects.
		if (StringUtils.isBlank(labelName)) {
			return SearchApplyResult.REQUEST_EMPTY;
		}
		return addConjunctionOrSetSearch(jreq,
			SearchExpressionBuilder.applyNegationForInfixExpression(LabelNameUtil
				.getRapidSelectorFormattedAllProjectsWildcardLabelName(LabelType.TOPIC, labelName), negated));
	}

   /** Adds an AND set search specifying each of the provided labels.
	*
	* @param jreq A valid {@code JournalRequest}.
	* @param labelNames A set of labels.
	*/
	public static final SearchApplyResult addConjunctionOrSetSearchForAllLabels(JournalRequest jreq,
			Set<? extends LabelName> labelNames) {
		return addConjunctionOrSetSearchForAllLabels(jreq, labelNames, false);
	}

   /** Adds an AND set search specifying each of the provided labels.
	*
	* @param jreq A valid {@code JournalRequest}.
	* @param labelNames A set of labels.
	* @param negated Specifies whether the search is negated or not.
	*/
	public static final SearchApplyResult addConjunctionOrSetSearchForAllLabels(JournalRequest jreq,
			Set<? extends LabelName> labelNames, boolean negated) {
		return addConjunctionOrSetSearchForLabels(jreq, labelNames, SearchExpressionBuilder.StandardBinaryOperator.AND,
				negated);
	}

	/**
	 * Adds a set search joining each of the provided {@code LabelName} names or references with the given operator.
	 *
	 * @param jreq
	 *            A valid {@code JournalRequest}.
	 * @param labelNames
	 *            A set of labels.
	 * @param op
	 *            The operator joining the label searches.
	 * @param negated
	 *            Specifies whether the search is negated or not.
	 */
	public static final SearchApplyResult addConjunctionOrSetSearchForLabels(JournalRequest jreq,
		Set<? extends LabelName> labelNames, SearchExpressionBuilder.BinaryOperator op, boolean negated) {
		List<String> requiredRSFormatted = getRequiredRSFormattedLabelNames(labelNames);
		if (requiredRSFormatted.isEmpty()) {
			return SearchApplyResult.REQUEST_EMPTY;
		}
		return addConjunctionOrSetSearch(jreq,
			SearchExpressionBuilder.getParenthesizedExpression(requiredRSFormatted, op, negated));
	}

	/**
	 * A utility method to that adds a search expression described using {@code Infix} notation.
	 *
	 * @param jreq
	 * 			The journal request.
	 * @param searchExprSpec
	 * 			An expression, using {@code Infix} operators to represent a valid {@code SearchExpression}.
	 * @return {@link SearchApplyResult#SUCCESS} if successful; {@link SearchApplyResult#ERROR} if an error occurred.
	 */
	public static final SearchApplyResult addConjunctionOrSetSearch(JournalRequest jreq,
			String searchExprSpec) {
		// A blank spec is REQUEST_EMPTY and leaves the request unchanged. On success the request
		// is also marked search-active, so the added search is applied.
		if (StringUtils.isBlank(searchExprSpec)) {
			return SearchApplyResult.REQUEST_EMPTY;
		}
		Context context = jreq.getContext();
		try {
			SearchExpression search =
					SearchExpressionBuilder.createSearchExpressionFromInfix(jreq, searchExprSpec);
			jreq.addConjunctionOrSetSearch(search);
			jreq.setSearchActive(true);
			return SearchApplyResult.SUCCESS;
		} catch (InvalidSearchException e) {
			Debug.logError(e, "Failed to set search expression " + searchExprSpec);
			return SearchApplyResult.ERROR;
		}
	}

	/**
	 * A utility method to that adds a given search expression to the provided journal request,
	 * doing the null check for the given {@code SearchExpression}.
	 *
	 * @param jreq
	 * 			The journal request.
	 * @param expr
	 * 			The given {@code SearchExpression}, possibly null.
	 * @return {@link SearchApplyResult#SUCCESS} if successful; {@link SearchApplyResult#REQUEST_EMPTY} if no
	 * 			expression was given.
	 */
	public static final SearchApplyResult addConjunctionOrSetSearch(JournalRequest jreq,
			SearchExpression expr) {
		if (expr == null) {
			return SearchApplyResult.REQUEST_EMPTY;
		}
		// Marking the request search-active is required, or the added expression is not applied.
		jreq.addConjunctionOrSetSearch(expr);
		jreq.setSearchActive(true);
		return SearchApplyResult.SUCCESS;
	}

	/**
	 * Adds a conjunction or set search (logical OR of the members of the {@code Set} of authors) to the provided
	 * journal request, for each of the {@code User} objects in the provided set.
	 *
	 * @param jreq
	 *            The journal request.
	 * @param authors
	 *            A set of authors, presumed to be valid, but will be checked for this condition, which may be
	 *            {@code null}.
	 * @return {@link SearchApplyResult#SUCCESS} if successful; {@link SearchApplyResult#ERROR} if an error occurred;
	 *         {@link SearchApplyResult#REQUEST_EMPTY} if the provided set of authors was non-null, but contained no
	 *         valid users.
	 */
	public static final SearchApplyResult addConjunctionOrSetSearchForAuthors(JournalRequest jreq,
			Set<User> authors) {
		// Null and invalid users are dropped before joining. The expression for an all-invalid set
		// is passed to addConjunctionOrSetSearch, which treats a blank result as REQUEST_EMPTY.
		if (CollectionsUtil.isNullOrEmpty(authors)) {
			return SearchApplyResult.REQUEST_EMPTY;
		}
		Iterator<String> validUserNameSearches =
			authors.stream()
				.filter(Objects::nonNull)
				.filter(User::isValid)
				.map(User::getName)
				.map(SearchExpressionBuilder::getAuthorExpressionByNameOrEmail)
				.iterator();

		return addConjunctionOrSetSearch(jreq,
			SearchExpressionBuilder.getJoined(
				SearchExpressionBuilder.StandardBinaryOperator.OR, validUserNameSearches));
	}

	/**
	 * Checks if the provided entry's entry class is specified to the provided string corresponding to the entry class
	 * name constant.
	 *
	 * @param entry
	 *            The entry, which may be {@code null}.
	 * @param requiredEntryClassName
	 *            The entry class name, which may be blank, indicating that any entry should be matched.
	 * @return If the entry is {@code null}, {@code false}; otherwise, if no entry class name provided, {@code true};
	 *         otherwise, if its entry class has the following name {@link EntryClass#getName}, {@code true};
	 *         otherwise, {@code false}
	 */
	public static final boolean checkRequiredEntryClass(Entry entry, String requiredEntryClassName) {
		if (entry == null) {
			return false;
		}
		// A blank name matches every non-null entry.
		if (StringUtils.isBlank(requiredEntryClassName)) {
			return true;
		}
		// An exact, case-sensitive match on the entry class name.
		return entry.getEntryClass().getName().equals(requiredEntryClassName);
	}

	/**
	 * Checks if the provided entry's entry class is specified to the provided string corresponding to the entry class
	 * name constant.
	 *
	 * @param entry
	 *            The entry, which may be {@code null}.
	 * @param requiredEntryClassNames
	 *            A set of entry class names, which may be {@code null}, indicating that any entry should be matched.
	 * @return If the entry is {@code null}, {@code false}; otherwise, if no entry class name provided, {@code true};
	 *         otherwise, if its entry class has any of the names in the provided collection of names
	 *         {@link EntryClass#getName}, {@code true}; otherwise, {@code false}
	 */
	public static final boolean checkRequiredEntryClass(Entry entry, Set<String> requiredEntryClassNames) {
		if (entry == null) {
			return false;
		}
		if (CollectionsUtil.isNullOrEmpty(requiredEntryClassNames)) {
			return true;
		}
		return requiredEntryClassNames.contains(entry.getEntryClass().getName());
	}

	/**
	 * Checks if the provided entry's {@code CustomEntryType} name corresponds to the provided non-{@code null} name.
	 *
	 * @param entry
	 *            The entry, which may be {@code null}.
	 * @param requiredCustomEntryTypeName
	 *            A custom entry type name, which may be {@code null} indicating that any entry is matched.
	 * @return If the entry is non-{@code null} and either {@code requiredCustomEntryTypeName} is {@code null} or
	 *         matches that of the custom entry type defined by the provided entry, then {@code true}, otherwise,
	 *         {@code false}.
	 */
	public static final boolean checkRequiredCustomEntryType(Entry entry, String requiredCustomEntryTypeName) {
		if (entry == null) {
			return false;
		}
		// Only null matches everything here. An empty string matches just entries whose custom
		// type is null or empty, because a null type is compared as "".
		if (requiredCustomEntryTypeName == null) {
			return true;
		}
		if (requiredCustomEntryTypeName.equals(StringUtils.defaultString(entry.getCustomEntryType()))) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if the provided entry's {@code CustomEntryType} name corresponds to one of the provided names.
	 *
	 * @param entry
	 *            The entry, which may be {@code null}.
	 * @param requiredCustomEntryTypeNames
	 *            A set of custom entry type names, which may be {@code null} or empty indicating that any entry is
	 *            matched.
	 * @return If the entry is non-{@code null} and either {@code requiredCustomEntryTypeNames} is {@code null} or
	 *         empty, or contains the name of the custom entry type defined by the provided entry, then {@code true},
	 *         otherwise, {@code false}.
	 */
	public static final boolean checkRequiredCustomEntryType(Entry entry, Set<String> requiredCustomEntryTypeNames) {
		if (entry == null) {
			return false;
		}
		if (CollectionsUtil.isNullOrEmpty(requiredCustomEntryTypeNames)) {
			return true;
		}
		// A null custom entry type is compared as "", so a set containing "" matches entries
		// without one.
		if (requiredCustomEntryTypeNames.contains(StringUtils.defaultString(entry.getCustomEntryType()))) {
			return true;
		}
		return false;
	}

	/**
	 * Verifies that the given {@code LabelName} represents a system label with the given required entry tag sub type.
	 * @param entryTag
	 * 			A label name instance, which may be null.
	 * @param requiredEntryTagSubtype
	 * 			The required system type.
	 * @return If the given label is not a system label, {@code false}; if the system type expressed by the label is
	 * 			not equal to the given required sub type value, then {@code false}; otherwise, {@code true}.
	 */
	public static final boolean checkRequiredEntryLabelSubType(LabelName entryTag, String requiredEntryTagSubtype) {
		// Null and non-system labels never match, even when the subtype is blank. A blank subtype
		// then matches any system label.
		if (entryTag == null || !entryTag.isSystem()) {
			return false;
		}
		if (StringUtils.isBlank(requiredEntryTagSubtype)) {
			return true;
		}
		if (Objects.equals(entryTag.getSystemType(), requiredEntryTagSubtype)) {
			return true;
		}
		return false;
	}

	/**
	 * Retrieves entries by the given direction for the given verb.
	 *
	 * @param entry
	 *            The source entry.
	 * @param jrequest
	 *            A {@code JournalRequest} to inherit for {@code EntryIterator} values.
	 * @param verbName
	 *            The name of a verb.
	 * @param direction
	 *            IN or OUT references.
	 * @param searchIndexEntryTypes
	 * 			A set of valid {@code SearchIndexEntryTypes}, of which at least one must present for a given entry for
	 * 			an entry to be loaded. If null, entries are not filtered by this criterion.
	 * @return An {@code EntryIterator} for the verbs and direction given.
	 */
	public static final EntryIterator getReferenceEntries(Entry entry, CJournalRequest jrequest, String verbName,
			int direction, Set<String> searchIndexEntryTypes) {
		// The index-type search goes on a copy, and a malformed type set gives an empty result
		// rather than an unfiltered one.
		JournalRequest jreq = jrequest.copy();
		if (addConjunctionOrSetSearchForIndexTypes(jreq, searchIndexEntryTypes).hadError()) {
			return EntryIterator.EMPTY_ENTRY_ITERATOR;
		}
		return entry.getReferences().getReferences(verbName, direction).toEntryIterator(jreq);
	}

	/**
	 * Retrieves the first entry identified by the given parameters.
	 *
	 * @param entry
	 *            The source entry.
	 * @param jrequest
	 *            A {@code JournalRequest} to inherit for {@code EntryIterator} values.
	 * @param verbName
	 *            The name of a verb.
	 * @param direction
	 *            IN or OUT references.
	 * @param searchIndexEntryTypes
	 * 			A set of valid {@code SearchIndexEntryTypes}, of which at least one must present for a given entry for
	 * 			an entry to be loaded. If null, entries are not filtered by this criterion.
	 * @return If references /entries found, the first entry, otherwise, {@code null}.
	 */
	public static final Entry getReferenceEntry(Entry entry, CJournalRequest jrequest, String verbName, int direction,
			Set<String> searchIndexEntryTypes) {
		return getNextEntry(getReferenceEntries(entry, jrequest, verbName, direction, searchIndexEntryTypes));
	}

	/**
	 * Returns the expected {@code Label#getLabelName()} for the given label name bucket for the given entry, if one
	 * such label is defined.
	 *
	 * @param entry
	 * 			An entry, which may be {@code null}.
	 * @param labelNameBucketName
	 *            The label bucket name.
	 * @return If the {@code labelNameBucketName} is not defined by the entry class for the given entry, then
	 * 			{@code null}; otherwise, the first label on the title item matching the given bucket, or {@code null}
	 * 			if there is none.
	 */
	public static final Label getExpectedSingleLabelForBucket(Entry entry, String labelNameBucketName) {
		if (entry == null) {
			return null;
		}
		// A bucket the entry class does not define gives null, the same as a defined bucket with
		// no matching label.
		LabelNameBucket bucket = entry.getEntryClass().getLabelNameBucket(labelNameBucketName);
		if (bucket == null) {
			return null;
		}
		LabelIterator labels = entry.getTitleItem().getLabels().getMatching(bucket);
		// Only the first matching title-item label is returned. Any further matches are ignored.
		if (labels.hasNext()) {
			return labels.next();
		}
		return null;
	}

	public static final LabelName getExpectedSingleLabelNameForBucket(Entry entry, String labelNameBucketName) {
		Label label = getExpectedSingleLabelForBucket(entry, labelNameBucketName);
		if (label == null) {
			return null;
		}
		return label.getLabelName();
	}

	/**
	 * Retrieves the entry corresponding to the {@code JournalRequest} provided for the first active entry tag, if one
	 * exists.
	 * @param entry
	 * 			The {@code Entry} for which the search will be done.
	 * @param jrequest
	 * 			The entry tag scoped journal request. The search will not be preserved.
	 * @param systemType
	 * 			The system type of the entry tag.
	 * @return The entry corresponding to the {@code JournalRequest} provided for the entry tag tag; {@code null} if
	 * 		no such entry tag exists, or if problems were encountered during the retrieval process.
	 */
	public static final Entry getExpectedSingleEntryFromEntryTag(Entry entry, CJournalRequest jrequest,
			String systemType) {
		// The copy has its search cleared and disabled, so the caller's search cannot hide the
		// tagged entry. Only the first tag of the type is followed, and load failures are logged
		// and give null.
		LabelIterator sysLabels = entry.getTitleItem().getLabels().getSystem(ImmutableSet.of(systemType));
		if (sysLabels.hasNext()) {
			JournalRequest jreq = jrequest.copy();
			jreq.setSearch(null);
			jreq.setSearchActive(false);
			LabelName ln = sysLabels.next().getLabelName();
			try {
				return jreq.getContext().getJournal().getEntry(ln.getTractionId(), jreq);
			} catch (AuthenticationException | JournalException e) {
				Debug.logError(e, "Failed to load entry for entry tag " + ln);
			}
		}
		return null;
	}

	public static final User findUniqueUserByEmailAddress(Context context, String emailAddress) {
		return context.getJournal().getUsers().findUnique(getExactEmailAddressUserQuery(context, emailAddress));
	}

	/**
	 * Returns a {@code java.util.Function} representing the logical pipeline of operations that will result in a
	 * {@code TractionId} being created from a {@code String}-valued representation of an fqid.
	 *
	 * @param context
	 *            The context.
	 * @return A {@code java.util.Function} representing the (method instance sequenced, but not evaluated) operations
	 *         that will result in a {@code TractionId} being created from a {@code String}-valued representation of an
	 *         fqid.
	 */
	public static final Function<String, TractionId> fqidSpec2TractionId(Context context) {
		// Parsing is deferred until the function is applied. Whatever STRING2LONG does with bad
		// input happens at that point.
		return NativeTypeConversion.STRING2LONG.andThen(context.getSdkFactory()::createTractionId);
	}

	/**
	 * Returns a stable {@code EntryIterator} containing all entries identified by the provided SDL evaluation.
	 * <p>
	 * Note that the expectation is that a function named {@code entry} will be invoked for each unique entry returned
	 * by the SDL query. For transcluded SDL, the namespace for this invocation must match that which passed to this
	 * method; e.g. <code>*entry(current item)</code>.
	 *
	 * @param sdlEval
	 *            The SDL evaluator that handles the evaluation of the SDL query.
	 * @return A stable, {@code EntryIterator}; in the case of failure to resolve an {@code Entry}, that entry will be
	 *         skipped.
	 */
	public static final EntryIterator getEntriesFromSdlEvaluation(SdlEvaluator sdlEval) {
		return getEntriesFromSdlEvaluation(sdlEval, "*" + DEFAULT_FUNCTION_NAME_ENTRY_CALLBACK);
	}

	/**
	 * Returns a stable {@code EntryIterator} containing all entries identified by the provided SDL evaluation.
	 * <p>
	 * Note that the expectation is that a function named per the value provided to {@code customEntryCallbackFunctionName}
	 * will be located within the resolvable namespace that will be invoked for each unique entry returned by the SDL query. For transcluded SDL, the namespace for this invocation
	 * must match that which passed to this method; e.g. <code>*entry(current item)</code>.
	 *
	 * @param sdlEval
	 *            The SDL evaluator that handles the evaluation of the SDL query.
	 * @param customEntryCallbackFunctionName
	 * 			The value of the {@code <sdl:entryCallback> name} attribute, presuming that attribute has been set to a
	 * 			non-{@code null} and non-blank value, and that the resulting function is visible to the provided
	 * 			{@code SdlEvaluator}; otherwise, {@link #DEFAULT_FUNCTION_NAME_ENTRY_CALLBACK}.
	 * @return A stable, {@code EntryIterator}; in the case of failure to resolve an {@code Entry}, that entry will be
	 *         skipped.
	 */
	public static final EntryIterator getEntriesFromSdlEvaluation(SdlEvaluator sdlEval,
			String customEntryCallbackFunctionName) {
		// An invalid evaluator gives a logged warning and an empty result, not an exception.
		if (!sdlEval.isValid()) {
			Debug.logWarning(Debug.sdk, new ConfigurationException("Invalid SDL evaluator."), sdlEval + " is invalid");
			return EntryIterator.EMPTY_ENTRY_ITERATOR;
		}
		EntryIteratorCollector entries = new EntryIteratorCollector();
		forEachEntry(sdlEval, entries, customEntryCallbackFunctionName);
		return entries.getResultsAsIterator();
	}

	/**
	 * Retrieves a collection of entries identified by the provided SDL evaluation.
	 * <p>
	 * Note that the expectation is that a function named {@code entry} will be invoked for each unique entry returned
	 * by the SDL query. For transcluded SDL, the namespace for this invocation must match that which passed to this
	 * method; e.g. <code>*entry(current item)</code>.
	 *
	 * @param sdlEval
	 *            The SDL evaluator that handles the evaluation of the SDL query.
	 * @param results
	 *            A collection into which the {@code Entry} elements should be placed.
	 */
	public static final void collectEntriesFromSdlEvaluation(SdlEvaluator sdlEval,
		Collection<? super Entry> results) {
		collectEntriesFromSdlEvaluation(sdlEval, results, "*" + DEFAULT_FUNCTION_NAME_ENTRY_CALLBACK);
	}

	/**
	 * Retrieves a collection of entries identified by the provided SDL evaluation.
	 * <p>
	 * Note that the expectation is that a function named per the value provided to {@code customEntryCallbackFunctionName}
	 * will be located within the resolvable namespace that will be invoked for each unique entry returned by the SDL query. For transcluded SDL, the namespace for this invocation
	 * must match that which passed to this method; e.g. <code>*entry(current item)</code>.
	 *
	 * @param sdlEval
	 *            The SDL evaluator that handles the evaluation of the SDL query.
	 * @param results
	 *            A collection into which the {@code Entry} elements should be placed.
	 * @param customEntryCallbackFunctionName
	 * 			The value of the {@code <sdl:entryCallback> name} attribute, presuming that attribute has been set to a
	 * 			non-{@code null} and non-blank value, and that the resulting function is visible to the provided
	 * 			{@code SdlEvaluator}; otherwise, {@link #DEFAULT_FUNCTION_NAME_ENTRY_CALLBACK}.
	 */
	public static final void collectEntriesFromSdlEvaluation(SdlEvaluator sdlEval,
		Collection<? super Entry> results, String customEntryCallbackFunctionName) {
		// An invalid evaluator leaves the results collection untouched.
		if (!sdlEval.isValid()) {
			Debug.logWarning(Debug.sdk, new ConfigurationException("Invalid SDL evaluator."), sdlEval + " is invalid");
			return;
		}
		DefaultEntryCollector entries = new DefaultEntryCollector(results);
		forEachEntry(sdlEval, entries, customEntryCallbackFunctionName);
	}

	/**
	 * Returns a function that, given a {@code CJournalRequest}, retrieves an {@code EntryIterator} over entries which
	 * have an active entry tag corresponding to the specified label.
	 *
	 * @param labelName
	 * 			The desired label.
	 * @return A function that, given a {@code CJournalRequest}, will return an {@code EntryIterator} over entries
	 * 			which have the provided tag label.
	 */
	public static final Function<CJournalRequest, EntryIterator> getLabeledEntriesFunction(LabelName labelName) {
		return getLabeledEntriesFunction(ImmutableSet.of(labelName));
	}

	/**
	 * Returns a function that, given a {@code CJournalRequest}, retrieves an {@code EntryIterator} over entries which
	 * have one of the provided active entry tag corresponding to the specified labels.
	 *
	 * @param labelNames
	 * 			A set of {@code LabelNames} of desired labels, which may be {@code null}.
	 * @return A function that, given a {@code CJournalRequest}, will return an {@code EntryIterator} over entries
	 * 			which have the provided tag label.
	 */
	public static final Function<CJournalRequest, EntryIterator> getLabeledEntriesFunction(Set<? extends LabelName> labelNames) {
		return jrequest -> getTaggedEntries(jrequest, labelNames, null);
	}

	/**
	 * A convenience method returning the system label names among the provided label names that have the given
	 * system type, in iteration order of the provided labels.
	 *
	 * @param labelNames
	 *            A collection of {@code LabelName} elements; expressly non-null.
	 * @param systemType
	 *            A system type, which must be non-{@code null}.
	 * @return A {@code LinkedHashSet} containing the label names of elements referencing entries of type
	 *         {@code systemType}.
	 * @throws NullPointerException
	 *             If {@code labelNames} is {@code null}.
	 */
	public static final LinkedHashSet<LabelName> getMatchingEntryTagLabelNames(Collection<? extends LabelName> labelNames,
		String systemType) {
		return getMatchingEntryTagLabelNames(labelNames, (ImmutableSet.of(systemType)));
	}

	/**
	 * A convenience method returning the system label names among the provided label names that have one of the
	 * given system types, in iteration order of the provided labels.
	 *
	 * @param labelNames
	 *            A collection of {@code LabelName} elements; expressly non-null.
	 * @param systemTypes
	 *            A set of system types to be matched, of which at least one must be present
	 * 			  on the entry tag. If {@code null}, the method checks for the presence of any system type label.
	 * @return A {@code LinkedHashSet} containing the matching entry tag label names.
	 */
	public static final LinkedHashSet<LabelName> getMatchingEntryTagLabelNames(Collection<? extends LabelName> labelNames,
			Set<String> systemTypes) {
		return getMatchingEntryTagLabelNamesStream(labelNames, systemTypes)
		.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * A convenience method for the given entry for all system label names.
	 *
	 * @param entry
	 *            The entry.
	 * @return A {@code LinkedHashSet} containing the system label names on the title item of the given entry.
	 */
	public static final Set<LabelName> getEntryTagLabelNames(Entry entry) {
		return getEntryTagLabelNamesStream(entry).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * A convenience method returning the system label names of the given type on the given entry.
	 *
	 * @param entry
	 *            The entry.
	 * @param systemType
	 *            A system type, which must be non-{@code null}.
	 * @return A {@code LinkedHashSet} containing the label names of elements referencing entries of type
	 *         {@code systemType}.
	 */
	public static final LinkedHashSet<LabelName> getMatchingEntryTagLabelNames(Entry entry, String systemType) {
		return getMatchingEntryTagLabelNames(entry, (ImmutableSet.of(systemType)));
	}

	/**
	 * A convenience method returning the system label names of the given types on the given entry.
	 *
	 * @param entry
	 *            The entry.
	 * @param systemTypes
	 *            A collection of system types.
	 * @return A {@code LinkedHashSet} containing the label names of elements referencing entries of one of the
	 *         system types in the provided set.
	 */
	public static final LinkedHashSet<LabelName> getMatchingEntryTagLabelNames(Entry entry, Set<String> systemTypes) {
		return getMatchingEntryTagLabelNamesStream(entry, systemTypes)
		.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * A convenience method returning the ids of the system label names among the provided label names that have
	 * the given system type.
	 *
	 * @param labelNames
	 *            A collection of {@code LabelNames}.
	 * @param systemType
	 *            A system type, for which the matching TractionIds should be returned.
	 * @return A {@code LinkedHashSet} containing the ids of elements referencing entries of type
	 *         {@code systemType}.
	 */
	public static final LinkedHashSet<TractionId> getMatchingEntryTagIds(Collection<? extends LabelName> labelNames,
			String systemType) {
		return getMatchingEntryTagIds(labelNames, (ImmutableSet.of(systemType)));
	}

	/**
	 * A convenience method returning the ids of the system label names among the provided label names that have
	 * one of the given system types.
	 *
	 * @param labelNames
	 *            A collection of {@code LabelName} elements; expressly non-null.
	 * @param systemTypes
	 *            A collection of system types; if {@code null}, any system label name matches.
	 * @return A {@code LinkedHashSet} containing the ids of elements referencing entries of one of the given
	 *         system types.
	 * @throws NullPointerException
	 *             If {@code labelNames} is {@code null}.
	 */
	public static final LinkedHashSet<TractionId> getMatchingEntryTagIds(Collection<? extends LabelName> labelNames,
			Set<String> systemTypes) {
		return getMatchingEntryTagLabelNamesStream(labelNames, systemTypes)
		.map(LabelName::getTractionId)
		.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * A convenience method returning the ids of the system label names of the given type on the given entry.
	 *
	 * @param entry
	 *            The entry.
	 * @param systemType
	 *            A system type for which the matching TractionIds should be returned.
	 * @return A {@code LinkedHashSet} containing the ids of elements referencing entries of type
	 *         {@code systemType}.
	 */
	public static final LinkedHashSet<TractionId> getMatchingEntryTagIds(Entry entry, String systemType) {
		return getEntryTagIdsForMatchingTypes(entry, (ImmutableSet.of(systemType)));
	}

	/**
	 * A convenience method returning the ids of the system label names of the given types on the given entry.
	 * @param entry
	 * 			The entry for for which label names should be retrieved.
	 * @param systemTypes
	 *            A collection of system types.
	 * @return A {@code LinkedHashSet} containing the ids of elements referencing entries of one of the given
	 *         system types.
	 */
	public static final LinkedHashSet<TractionId> getEntryTagIdsForMatchingTypes(Entry entry, Set<String> systemTypes) {
		return getMatchingEntryTagLabelNamesStream(entry, systemTypes)
		.map(LabelName::getTractionId)
		.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * Returns a map representing all provided label names and system label names collected per system type.
	 *
	 * @param labelNames
	 *            An iterable of {@code LabelName} elements; expressly non-null.
	 * @return If no matching elements are found, an emtpy map; otherwise, a map containing all system label names
	 *         represented per system type.
	 * @throws NullPointerException
	 *             If any label name elements in the provided collection are {@code null}.
	 */
	public static final Map<String, Set<LabelName>> getEntryTagNamesBySystemType(
			Iterable<? extends LabelName> labelNames) {
		Map<String, Set<LabelName>> systemType2labelName = new LinkedHashMap<>();
		buildSystemTypeMap(labelNames, systemType2labelName, labelName -> labelName);
		return systemType2labelName;
	}

	/**
	 * Returns a map representing all provided label name ids collected per system type.
	 *
	 * @param labelNames
	 *            An iterable of {@code LabelName} elements; expressly non-null.
	 * @return If no matching elements are found, an emtpy map; otherwise, a map containing all system label names
	 *         represented per system type.
	 * @throws NullPointerException
	 *             If any label name elements in the provided collection are {@code null}.
	 */
	public static final Map<String, Set<TractionId>> getEntryTagIdsBySystemType(
			Iterable<? extends LabelName> labelNames) {
		Map<String, Set<TractionId>> systemType2id = new LinkedHashMap<>();
		buildSystemTypeMap(labelNames, systemType2id, LabelName::getTractionId);
		return systemType2id;
	}

	/**
	 * Returns a map representing all label names for the given entry collected per system type.
	 *
	 * @param entry
	 *            An entry; expressly non-null.
	 * @return If no matching elements are found, an empty map; otherwise, a map containing all system label names
	 *         represented per system type.
	 */
	public static final Map<String, Set<LabelName>> getEntryTagNamesBySystemType(Entry entry) {
        return getEntryTagNamesBySystemType(getEntryTagLabelNamesStream(entry)::iterator);
	}

	/**
	 * Returns a map representing all label name ids for the given entry collected per system type.
	 *
	 * @param entry
	 *            An entry; expressly non-null.
	 * @return If no matching elements are found, an emtpy map; otherwise, a map containing all system label names
	 *         represented per system type.
	 */
	public static final Map<String, Set<TractionId>> getEntryTagIdsBySystemType(Entry entry) {
        return getEntryTagIdsBySystemType(getEntryTagLabelNamesStream(entry)::iterator);
	}

	/**
	 * Loads the entry with the given fqid, with exception handling.
	 *
	 * @param context
	 *            The context.
	 * @param fqid
	 *            A fully qualified id.
	 * @return An entry, if found; otherwise, {@code null}.
	 * @see {@link #getEntryFromFqid(CJournalRequest, long)}
	 */
	public static final Entry getEntryFromFqid(Context context, long fqid) {
		return getEntryFromFqid(context.createCleanJournalRequest(), fqid);
	}

	/**
	 * Loads the entry with the given fqid using a clean journal request of the request's context, with exception
	 * handling.
	 *
	 * @param jrequest
	 *            A journal request providing the context.
	 * @param fqid
	 *            A fully qualified id.
	 * @return An entry, if found; otherwise, {@code null}.
	 */
	public static final Entry getEntryFromFqid(CJournalRequest jrequest, long fqid) {
		// get the context, embedded in the journal request
		Context context = jrequest.getContext();

		// create an entry id from the fqid
		TractionId id = context.getSdkFactory().createTractionId(fqid);

		// get the entry from the journal
		try {
			// The entry is loaded with a clean request from the context, so settings on the given
			// request do not apply. Load failures give null.
			return context.getJournal().getEntry(id, context.createCleanJournalRequest());
		} catch (AuthenticationException|JournalException ee) {
			return null;
		}
	}

	/**
	 * Retrieves an {@code EntryIterator} for entries with corresponding fqids.
	 *
	 * @param context
	 *            The context.
	 * @param fqids
	 *            A collection of fqids, which may be empty or {@code null}.
	 * @return An {@code EntryIterator} with all visible entries in the supplied collection of fqids.
	 * @see #getEntriesFromFqids(CJournalRequest, Collection)
	 */
	public static final EntryIterator getEntriesFromFqids(final Context context, final Collection<Long> fqids) {
		return getEntriesFromFqids(context.createCleanJournalRequest(), fqids);
	}

	/**
	 * Retrieves an {@code EntryIterator} for entries with corresponding fqids inheriting the provided
	 * {@code JournalRequest}.
	 *
	 * @param jrequest
	 *            The base journal request, which must be non-{@code null}.
	 * @param fqids
	 *            A collection of fqids, which may be empty or {@code null}.
	 * @return An {@code EntryIterator} with all visible entries in the supplied collection of fqids.
	 */
	public static final EntryIterator getEntriesFromFqids(CJournalRequest jrequest,
			final Collection<Long> fqids) {
		// A null or empty fqid collection gives an empty iterator that keeps the request's sort
		// order.
		if (CollectionsUtil.isNullOrEmpty(fqids)) {
			return EntryIterator.EmptyEntryIterator.withSortOrder(jrequest.getSortOrder());
		}
		final Context context = jrequest.getContext();
		// Invalid ids are dropped. Duplicate fqids load once, in first-seen order.
		final SequencedSet<? extends TractionId> ids =
				fqids.stream()
					.mapToLong(Long::longValue)
					.mapToObj(context.getSdkFactory()::createTractionId)
					.filter(TractionId::isValid)
					.collect(Collectors.toCollection(LinkedHashSet::new));
		return context.getJournal().getEntries(ids, jrequest);
	}

	/**
	 * Adds a content search with the provided search text.
	 *
	 * @param jreq
	 *            The journal request.
	 * @param queryText
	 *            A query text, which may be blank, in which case no search is applied.
	 * @param wildcardMode
	 *            A wildcard mode to apply for text search, such as prefix, postfix, both prefix and postfix or none.
	 *            If {@code null}, prefix mode is used.
	 * @param searchFieldName
	 *            The name of the search field name whithin the index (e.g., mytext)
	 * @param caseSensitive
	 *            If <code>true</code> the query text is processed case-sensitive.
	 * @return {@link SearchApplyResult#SUCCESS} if successful; {@link SearchApplyResult#REQUEST_EMPTY} if the provided
	 *         parameters contained no valid search params; {@link SearchApplyResult#ERROR} if an erro occured.
	 */
	public static final SearchApplyResult addConjunctionOrSetContentSearch(final JournalRequest jreq,
			final String queryText, final SearchQuery.WildcardMode wildcardMode, final String searchFieldName,
			boolean caseSensitive) {

		if (StringUtils.isNotBlank(queryText)) {
			// A null wildcard mode falls back to PREFIX.
			final String fulltextQuerySpec = NativeFulltextSearchUtil.createContentSearchExpressionString(queryText,
					wildcardMode != null ? wildcardMode : SearchQuery.WildcardMode.PREFIX, searchFieldName,
					caseSensitive);
			return SdkServiceUtil.addConjunctionOrSetSearch(jreq, fulltextQuerySpec);
		} else {
			return SearchApplyResult.REQUEST_EMPTY;
		}
	}

	public static final SearchApplyResult addConjunctionOrSetIncompleteStatusFilterSearch(final JournalRequest jreq) {
		return SdkServiceUtil.addConjunctionOrSetSearch(jreq, SearchExpressionBuilder
				.getIncompleteStatusFilterSearchExpression());
	}

	/**
	 * Returns whether the given {@link Function} can retrieve at least one {@link Entry} when provided a
	 * {@link CJournalRequest} having a max response value of 1.
	 * <p>
	 * This method is useful in circumstances where a check for entries is needed, but retrieval of those entries is
	 * not.
	 *
	 * @param context
	 *            The {@link Context} object providing a fresh {@link JournalRequest}.
	 * @param getEntries
	 *            A {@link Function} that provides the {@code CJournalRequest} and returns an {@code EntryIterator}.
	 *            Must not be {@code null}.
	 * @return {@code true} if the returned {@code EntryIterator} is not empty; {@code false} otherwise.
	 */
	public static final boolean hasAtLeastOneResult(final Context context,
			final Function<CJournalRequest, EntryIterator> getEntries) {
		final JournalRequest jreq = context.createCleanJournalRequest();
		// A limit of one result is enough to test for emptiness without loading more.
		jreq.setMaxResults(1);
		return !getEntries.apply(jreq).isEmpty();
	}

	/**
	 * Returns an {@code EntryIterator} containing all current entries for each entry tag defined.
	 *
	 * @param entryTags A collection of tag labels.
	 */
	private static final EntryIterator getTaggedEntriesImpl(Collection<? extends LabelName> entryTags,
			CJournalRequest jrequest, Set<String> searchIndexEntryTypes) {
		// Only labels with CURRENT status are matched. A query built from a null or empty tag
		// collection is empty, and the journal is not queried at all.
		LabelsQuery query = jrequest.getContext()
			.getSdkFactory()
			.createLabeledEntryQueryBuilder(Label.Status.CURRENT)
			.addAll(entryTags)
			.build();
		if (query.isEmpty()) {
			// The empty iterator keeps the caller's sort order, so callers that read the order
			// from the result still see it.
			return EntryIterator.EmptyEntryIterator.withSortOrder(jrequest.getSortOrder());
		}
		// The copy keeps the added index-type search off the caller's request.
		final JournalRequest jreq = jrequest.copy();
		if (addConjunctionOrSetSearchForIndexTypes(jreq, searchIndexEntryTypes).hadError()) {
			return EntryIterator.EmptyEntryIterator.withSortOrder(jrequest.getSortOrder());
		}
		return jreq.getContext().getJournal().getEntries(query, jreq);
	}

	private static final EntryIterator getEntriesFromEntryTagsImpl(CJournalRequest jrequest,
			Collection<? extends LabelName> entryLabelNames, Set<String> searchIndexEntryTypes) {

		// Works on a copy, so the index-type search added here never changes the caller's request.
		final JournalRequest jreq = jrequest.copy();
		// Only a parse error gives an empty result. A null or empty type set is REQUEST_EMPTY and
		// leaves the request unfiltered.
		if (addConjunctionOrSetSearchForIndexTypes(jreq, searchIndexEntryTypes).hadError()) {
			return EntryIterator.EMPTY_ENTRY_ITERATOR;
		}

		// Entry tags whose label name carries no id are dropped. The LinkedHashSet keeps
		// first-seen order and loads each id only once.
		final Set<? extends TractionId> ids =
				entryLabelNames.stream()
					.map(LabelName::getTractionId)
					.filter(Objects::nonNull)
					.collect(Collectors.toCollection(LinkedHashSet::new));
		return jrequest.getContext().getJournal().getEntries(ids, jreq);
	}

	/**
	 * An exact match against any email address field of users, whether active or not.
	 */
	private static final UserQuery getExactEmailAddressUserQuery(Context context, String emailAddress) {
		// @formatter:off
		return SimpleUserQuery.createInstance(context, emailAddress,
			TextSearchMatchType.EXACT,
			EnumSet.of(UserQueryMatchField.EMAIL_ADDRESS_ANY),
			2,
			SimpleProperties.emptyGetProperty(),
			true,
			ActiveStatusFilter.EITHER,
			false,
			null);
		// @formatter:on
	}

	/**
	 * Binds the callback under the starred function reference before evaluating, so each SDL call
	 * of that function reaches the collector. Output is discarded, and an IOException is rethrown
	 * unchecked so callers need no throws clause.
	 */
	private static final void forEachEntry(SdlEvaluator sdlEval, Template callback,
			String customEntryCallbackFunctionName) {

		Scope scope = sdlEval.getScope();
		sdlEval.setVariable(getEntryCallbackFunctionReference(customEntryCallbackFunctionName), callback);

		try {
			sdlEval.evalIgoringOutput();
		} catch (IOException e) {
			throw new TractionRuntimeException();
		}
	}

	/**
	 * A blank name falls back to "*entry". Other names get a leading "*" only when it is missing,
	 * so "entry" and "*entry" both yield "*entry".
	 */
	private static final String getEntryCallbackFunctionReference(String customEntryCallbackFunctionName) {
		if (StringUtils.isBlank(customEntryCallbackFunctionName)) {
			return "*" + DEFAULT_FUNCTION_NAME_ENTRY_CALLBACK;
		} else {
			return Strings.CS.prependIfMissing(customEntryCallbackFunctionName, "*");
		}
	}

	private static final Stream<? extends LabelName> getMatchingEntryTagLabelNamesStream(Collection<? extends LabelName> labelNames,
			String systemType) {
		return getMatchingEntryTagLabelNamesStream(labelNames, (ImmutableSet.of(systemType)));
	}

	/**
	 * Non-system label names are always removed. A null systemTypes keeps every system label. A
	 * system type is matched by exact set membership.
	 */
	private static final Stream<? extends LabelName> getMatchingEntryTagLabelNamesStream(Collection<? extends LabelName> labelNames,
			Set<String> systemTypes) {
		// filter on the provided label names
		Stream<? extends LabelName> ret = labelNames.stream().filter(LabelName::isSystem);
		if (systemTypes != null) {
			ret = ret.filter(labelName -> systemTypes.contains(labelName.getSystemType()));
		}
		return ret;
	}

	private static final Stream<LabelName> getMatchingEntryTagLabelNamesStream(Entry entry, String systemType) {
		return getMatchingEntryTagLabelNamesStream(entry, (ImmutableSet.of(systemType)));
	}

	private static final Stream<LabelName> getMatchingEntryTagLabelNamesStream(Entry entry, Set<String> systemTypes) {
		return entry.getTitleItem()
			.getLabels()
			.getSystem(systemTypes)
			.stream()
			.map(Label::getLabelName);
	}

	private static final Stream<LabelName> getEntryTagLabelNamesStream(Entry entry) {
		return entry.getTitleItem()
			.getLabels()
			.getSystem()
			.stream()
			.map(Label::getLabelName);
	}

	/** {@code <T>} type, presumed to be an value extracted from a system type label name. */
	private static final <T> void buildSystemTypeMap(Iterable<? extends LabelName> labelNames,
			final Map<String, Set<T>> systemType2labelName,
			final Function<? super LabelName, ? extends T> getValue) {
		forEachSystemLabelName(labelNames, systemTypeMapper(systemType2labelName, getValue));
	}

	private static final <T> Consumer<LabelName>
	systemTypeMapper(final Map<String, Set<T>> systemType2labelName,
			final Function<? super LabelName, ? extends T> getValue) {
		// Groups values by system type. Both the map and each bucket are linked, so keys and
		// values keep first-seen order. A repeated value within one type is stored once.
		return systemLabelName -> {
			systemType2labelName.computeIfAbsent(systemLabelName.getSystemType(), key -> new LinkedHashSet<>()).add(
					getValue.apply(systemLabelName));
		};
	}

	private static final void
	forEachSystemLabelName(Iterable<? extends LabelName> labelNames, Consumer<? super LabelName> callback) {
		// Non-system label names are skipped. A null element throws NullPointerException here.
		for (LabelName labelName : labelNames) {
			if (!labelName.isSystem()) {
				continue;
			}
			callback.accept(labelName);
		}
	}

	/**
	 * Null, invalid and new label names are dropped, so the result can be empty even when the
	 * input is not. Callers treat an empty list as "no search".
	 */
	private static final List<String> getRequiredRSFormattedLabelNames(Set<? extends LabelName> labelNames) {
		if (CollectionsUtil.isNullOrEmpty(labelNames)) {
			return ImmutableList.of();
		}
		// The order of the set decides the order of the terms in the built expression.
		return labelNames.stream()
			.filter(Objects::nonNull)
			.filter(LabelName::isValid)
			.filter(labelName -> !labelName.isNew())
			.map(LabelName::getRapidSelectorFormat)
			.collect(Collectors.toList());
	}
}
