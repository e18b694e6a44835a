/*
 * Static helpers over the SDK that load entries by id or FQID, reclassify entries and items, build
 * infix and prefix search expressions, and follow entry tags (system labels on an entry's title
 * item) between entries. Search helpers add their expression to a JournalRequest and report a
 * SearchApplyResult, which tells callers whether a search was applied, skipped or failed. Tag and
 * reference lookups usually call copy() on the caller's request and put the index-type search on
 * the copy before querying the journal. SDL helpers bind an EntryCallback template to a
 * "*"-prefixed variable, evaluate the template, and collect the entries the evaluation reaches.
 */
package com.bralatix.sdk.util;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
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
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.IndexEntryTypeFactory;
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
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods built on top of the SDK.
 */
public final class SdkServiceUtil
{
    /** Thou shalt not construct. */
    private SdkServiceUtil()
    {
        // thou shalt not construct
    }



    /**
     * Convenience translation from SdlFactory to Context to SdlEvaluator.
     */
    public static final String getEvaluatedSdl(final Context context,
                                               final String sdlTemplateName,
                                               final Map<String,Object> variables)
    {
        // The evaluator is resolved by template name through the context's SDL factory. Variables
        // are set before eval() so the template can see them during evaluation. Unlike
        // getItemLabelsEvaluator, this method does not check isValid() first.
        final SdlEvaluator evaluator = context.getSdlFactory().createSdlEvaluator(context, sdlTemplateName);
        evaluator.setVariables(variables);
        return evaluator.eval();
    }



    /**
     * Reclassify the given entry.
     *
     * @param context
     *      The Context instance.
     * @param target
     *      The TractionId of the entry (or item) to reclassify.
     * @param remLabels
     *      A comma-separated list of labels to remove, in rapid selector format. May be
     *      empty or null.
     * @param addLabels
     *      A comma-separated list of labels to add, in rapid selector format. May be
     *      empty or null.
     * @param serviceName
     *      The name of the service through which the reclassify request is being submitted.
     *      Used only for logging.
     * @exception AuthenticationException
     * @exception JournalException
     * @exception UnrecognizedLabelException
     * @exception SubmitException
     *
     * @return
     *      The TractionId of the reclassified object.
     */
    public static final TractionId reclassify(final Context context,
                                              final TractionId target,
                                              final String remLabels,
                                              final String addLabels,
                                              final String serviceName)
                    throws AuthenticationException,
                           JournalException,
                           UnrecognizedLabelException,
                           SubmitException
    {
        // All lookups and label parsing happen in getReclassify, so a missing entry or item, or an
        // unknown label, throws before anything is submitted.
        final NewSingleReclassify reclassify = getReclassify(context, target, remLabels, addLabels);

        // The TractionId returned by submit() is what this method returns to its caller.
        final TractionId result = reclassify.submit();

        // The log line is written only after submit() returns without throwing; serviceName is
        // used only in this message.
        Debug.logInfo("Successfully submitted " + reclassify + " received via " + serviceName + ".");

        return result;
    }

    /**
     * Builds the reclassify request without submitting it, so a caller can inspect it or change it
     * before calling submit(). The entry is loaded with the context's default journal request, so
     * an id that cannot be loaded fails here with one of the declared exceptions before any labels
     * are parsed.
     */
    public static final NewSingleReclassify getReclassify(final Context context,
                                                          final TractionId target,
                                                          final String remLabels,
                                                          final String addLabels)
                            throws AuthenticationException,
                                   EntryOutOfRangeException,
                                   DraftNotVisibleException,
                                   JournalException,
                                   UnrecognizedLabelException
    {
        // Make sure this is something we can reclassify
        final Entry entry = context.getJournal().getEntry(target, context.getDefaultJournalRequest());

        // find the item ID
        int itemId;
        // A target whose getId() is -1 skips the item lookup, and item number 0 is used for every
        // add and remove below.
        if (target.getId() ==  -1)
        {
            // Reclassifying the entry
            itemId = 0;
        }
        else
        {
            // For any other id, the item must exist in the loaded entry; otherwise a
            // MessageException is thrown with the localized "no_such_item_error_message" text,
            // filled with target.toString().
            final Item item = entry.getItem(target);
            if (item == null)
            {
                throw new MessageException(i18n.core("no_such_item_error_message", new String[] { target.toString() }));
            }
            // The item number passed to remove and add is the target's own getId() value.
            itemId = target.getId();
        }

        // The reclassify object is created for the full target id, while the label changes below
        // are keyed by itemId.
        final NewSingleReclassify recat = context.getSdkFactory().createNewSingleReclassify(target, context);

        // Null, empty or whitespace-only removal text skips parsing entirely. Otherwise, names are
        // parsed in rapid selector form relative to the target's project.
        if (StringUtils.isBlank(remLabels) == false)
        {
            // Every parsed name is queued as a removal on the same itemId. Removals are queued
            // before the additions below.
            for (final LabelName rem : context.getRapidSelector().parseLabelNames(remLabels, target.getProject()))
            {
                recat.remove(itemId, rem);
            }
        }

        // Additions follow the same rule: blank text adds nothing, and every parsed name is queued
        // for the same itemId.
        if (StringUtils.isBlank(addLabels) == false)
        {
            for (final LabelName add : context.getRapidSelector().parseLabelNames(addLabels, target.getProject()))
            {
                recat.add(itemId, add);
            }
        }

        // The request is returned unsubmitted; only reclassify() calls submit().
        return recat;
    }



    /**
     * Returns the labels from the item's getNormal() iterator, or an empty list when anything
     * fails. The catch covers exceptions of every type, including the MessageException thrown
     * below for a missing item, so callers never see an exception from this lookup.
     */
    public static final List<Label> getItemLabelsSafe(final Context context, final TractionId id, NamedLogWriter debug)
    {
        try
        {
            // The item id is passed to getEntry unchanged, and getItem below picks the item out of
            // the loaded entry.
            final Entry entry = context.getJournal().getEntry(id, context.getDefaultJournalRequest());
            final Item item = entry.getItem(id);
            if (item == null)
            {
                // This MessageException is caught by the handler below and becomes a warning
                // followed by an empty list.
                throw new MessageException("The entry " + entry + " does not contain the item with ID " + id.getId());
            }

            // A new ArrayList is returned on success, while the failure path returns the immutable
            // Collections.emptyList().
            final ArrayList<Label> ret = new ArrayList<Label>();

            // Every label from the getNormal() iterator is copied into the list in the order the
            // iterator yields them.
            CollectionsUtil.addFromIterator(item.getLabels().getNormal(), ret);
            return ret;
        }
        catch (Exception e)
        {
            // Only the id goes into the warning; the caught exception is not passed to the log
            // call.
            Debug.logWarning(debug, "Failed to load the item labels for " + id);
            return Collections.<Label>emptyList();
        }
    }



    /**
     * The template spec comes from the current skin's view configuration, with a fixed fallback.
     * If the resulting evaluator reports itself invalid, a ConfigurationException naming the spec
     * is thrown instead of returning an unusable evaluator.
     */
    public static final SdlEvaluator getItemLabelsEvaluator(final Context context)
    {
        // The spec lookup never throws, so a failed view lookup still gives a spec to try here.
        final String sdlTemplateSpec = getItemLabelsSdlTemplateSpec(context);
        // The evaluator is created from the spec string, in the same way getEvaluatedSdl creates
        // one from a template name.
        SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(context, sdlTemplateSpec);
        if (eval.isValid())
        {
            return eval;
        }
        // Reached only when isValid() is false.
        throw new ConfigurationException("Failed to retrieve SdlEvaluator for '" + sdlTemplateSpec + "' to render item labels fragment.");
    }



    /**
     * Resolves which SDL template renders the item labels fragment: the "sdl" property of the
     * "itemlabels_" view configuration for the context's skin.
     */
    public static final String getItemLabelsSdlTemplateSpec(final Context context)
    {
        try
        {
            // The skin comes from the context's view assembly, so different skins can name
            // different templates.
            final Configuration viewConfig =
                    ServerConfiguration.getInstance().getViewFactory().getViewConfiguration(context.getViewAssembly().getSkin(),
                                                                                            "itemlabels_");

            // The third argument is the same spec string that the catch block below returns, so
            // both the normal path and the failure path can end with that template.
            return SimpleProperties.loadString(viewConfig,
                                               "sdl",
                                               "com.bralatix.sdl.edit.itemlabels_");
        }
        catch (Exception e)
        {
            // The view configuration could not be resolved for the current skin
            Debug.logWarning(Debug.sdk, e,
                             "Failed to look up " + "itemlabels_" + " view configuration for the current skin");

            // Any exception during the lookup, including one from getViewAssembly or getSkin,
            // falls back to this fixed spec after the warning is logged.
            return "com.bralatix.sdl.edit.itemlabels_";
        }
    }



    /**
     * A null id returns null without touching the journal. Otherwise the entry is loaded through
     * the request's own context, with the request passed as is. Journal and authentication errors
     * are passed on to the caller.
     */
    public static final Entry getEntryOrNull(final TractionId id, final CJournalRequest jrequest)
                    throws AuthenticationException,
                           JournalException
    {
        if (id == null)
        {
            return null;
        }
        // The request is not copied, so any search or limits set on it apply to this load.
        return jrequest.getContext().getJournal().getEntry(id, jrequest);
    }



    /**
     * Same null handling as getEntryOrNull, but the entry loaded is the one for id.getOriginal()
     * rather than id itself.
     */
    public static final Entry getOriginalEntryOrNull(final TractionId id, final CJournalRequest jrequest)
                throws AuthenticationException,
                       JournalException
    {
        if (id == null)
        {
            return null;
        }
        return jrequest.getContext().getJournal().getEntry(id.getOriginal(), jrequest);
    }



    /**
     * The builder is bound to the given request, and every id in the set is added before build().
     */
    public static final EntrySet getEntrySet(final Set<TractionId> ids, final CJournalRequest jrequest)
    {
        return SimpleEntrySet.builder(jrequest).add(ids).build();
    }



    /**
     * Turns any collection of ids into a stream of distinct, valid entry-level ids, taking the
     * result of removeItem() for each id. A null or empty collection gives an empty stream.
     */
    public static final Stream<TractionId> validUniqueEntryIds(final Collection<? extends TractionId> ids)
    {
        if (CollectionsUtil.isNullOrEmpty(ids))
        {
            return Stream.empty();
        }
        // The order is map, then filter, then distinct, so ids that become equal after
        // removeItem() collapse into one. Because distinct() on an ordered stream keeps the first
        // occurrence, the input order is preserved; for example, ids [P, Q, P'] where P' equals P
        // after removeItem yield [P, Q].
        return ids.stream()
                  .map(TractionId::removeItem)
                  .filter(TractionId::isValid)
                  .distinct();
    }



    /**
     * Consumes at most one element from the iterator. It returns null when the iterator is already
     * exhausted, which is how the single-entry helpers below signal that nothing was found.
     */
    public static final Entry getNextEntry(final EntryIterator entries)
    {
        if (entries.hasNext())
        {
            return entries.next();
        }
        return null;
    }



    /**
     * Passing null index types means addConjunctionOrSetSearchForIndexTypes returns REQUEST_EMPTY,
     * so no index-type filter is added.
     */
    public static final EntryIterator getTaggedEntries(final CJournalRequest jrequest, final LabelName tag)
    {
        return getTaggedEntries(jrequest, tag, null);
    }



    public static final EntryIterator getTaggedEntries(final CJournalRequest jrequest,
                                                       final LabelName labelName,
                                                       final Set<String> searchIndexEntryTypes)
    {
        // A null label name returns the shared empty iterator, without copying the request or
        // querying the journal.
        if (labelName == null)
        {
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }

        // A single name is wrapped in an immutable one-element set so the collection overload can
        // handle it.
        return getTaggedEntries(jrequest, ImmutableSet.of(labelName), searchIndexEntryTypes);
    }



    public static final EntryIterator getTaggedEntries(final CJournalRequest jrequest,
                                                       final Collection<? extends LabelName> labelNames,
                                                       final Set<String> searchIndexEntryTypes)
    {
        // Only the argument order changes; all filtering happens in getTaggedEntriesImpl.
        return getTaggedEntriesImpl(labelNames, jrequest, searchIndexEntryTypes);
    }



    /**
     * Finds entries that carry this entry's own label name, with no index-type filter.
     */
    public static final EntryIterator getEntryTaggedEntries(final Entry entry, final CJournalRequest jrequest)
    {
        return getEntryTaggedEntries(entry, jrequest, null);
    }



    public static final EntryIterator getEntryTaggedEntries(final Entry entry,
                                                            final CJournalRequest jrequest,
                                                            final Set<String> searchIndexEntryTypes)
    {
        // Passing null system types skips the system-type filtering in the four-argument overload.
        // Guava's ImmutableSet.of rejects null, so entry.getLabelName() must not be null here.
        return getEntryTaggedEntries(jrequest, ImmutableSet.of(entry.getLabelName()), null, searchIndexEntryTypes);
    }



    public static final EntryIterator getEntryTaggedEntries(final CJournalRequest jrequest,
                                                            Collection<? extends LabelName> labelNames,
                                                            final Set<String> systemTypes,
                                                            final Set<String> searchIndexEntryTypes)
    {
        // When system types are given, only system label names whose getSystemType() is in the set
        // are kept. This can leave an empty collection, and getTaggedEntriesImpl then returns the
        // empty iterator.
        if (systemTypes != null)
        {
            labelNames = getMatchingEntryTagLabelNames(labelNames, systemTypes);
        }

        return getTaggedEntries(jrequest, labelNames, searchIndexEntryTypes);
    }



    public static final boolean hasEntryTaggedEntries(final Entry entry,
                                                      final Set<String> searchIndexEntryTypes)
    {
        // A fresh clean request is used, so the caller's filters do not apply. Capping it at one
        // result keeps the existence check to a single match.
        final JournalRequest jrequest = entry.getContext().createCleanJournalRequest();
        jrequest.setMaxResults(1);

        // True when the lookup yields at least one entry.
        return getEntryTaggedEntries(entry, jrequest, searchIndexEntryTypes).hasNext();
    }



    public static final Entry getEntryTaggedEntry(final Entry entry,
                                                  final CJournalRequest jrequest,
                                                  final Set<String> searchIndexEntryTypes)
    {
        // Takes only the first tagged entry, or null when there is none.
        return getNextEntry(getEntryTaggedEntries(entry, jrequest, searchIndexEntryTypes));
    }



    public static final EntryIterator getEntriesFromEntryTags(final Entry entry)
    {
        // A clean request from the entry's context means no caller search or limits apply.
        return getEntriesFromEntryTags(entry, entry.getContext().createCleanJournalRequest());
    }



    public static final EntryIterator getEntriesFromEntryTags(final Entry entry, final CJournalRequest jrequest)
    {
        // Null system types select every system label on the title item, and null index types add
        // no index filter.
        return getEntriesFromEntryTags(entry, jrequest, null, null);
    }



    public static final EntryIterator getEntriesFromEntryTags(final Context context,
                                                              final Collection<? extends LabelName> labelNames)
    {
        // The context only supplies a clean request; label filtering is done by the four-argument
        // overload.
        return getEntriesFromEntryTags(context.createCleanJournalRequest(), labelNames);
    }



    public static final EntryIterator getEntriesFromEntryTags(final CJournalRequest jrequest,
                                                              final Collection<? extends LabelName> labelNames)
    {
        // Null system types still keep only system labels, because the stream helper filters on
        // isSystem in every case.
        return getEntriesFromEntryTags(jrequest, labelNames, null, null);
    }



    public static final EntryIterator getEntriesFromEntryTags(final CJournalRequest jrequest,
                                                              final Collection<? extends LabelName> labelNames,
                                                              final Set<String> systemTypes,
                                                              final Set<String> searchIndexEntryTypes)
    {
        // With null systemTypes, non-system names are still dropped; with a set, only names whose
        // system type is in it remain. For example, names {system type t, system type u,
        // non-system} filtered by {t} leave just the t name.
        final Stream<? extends LabelName> filteredLabelNames = getMatchingEntryTagLabelNamesStream(labelNames, systemTypes);

        // The lazy stream is collected into a list before the impl walks it to build the id array.
        return getEntriesFromEntryTagsImpl(jrequest, filteredLabelNames.collect(Collectors.toList()), searchIndexEntryTypes);
    }



    public static final EntryIterator getEntriesFromEntryTags(final Entry entry,
                                                              final CJournalRequest jrequest,
                                                              final String systemType)
    {
        // The single type is wrapped in an immutable set; Guava's ImmutableSet.of throws if
        // systemType is null.
        return getEntriesFromEntryTags(entry, jrequest, ImmutableSet.of(systemType), null);
    }



    public static final EntryIterator getEntriesFromEntryTags(final Entry entry,
                                                              final CJournalRequest jrequest,
                                                              final Set<String> systemTypes,
                                                              final Set<String> searchIndexEntryTypes)
    {
        // Entry tags are read from the title item's labels, not from other items of the entry.
        final Item titleItem = entry.getTitleItem();

        final LabelIterator entryLabels;
        // Null systemTypes uses getSystem() with no argument; otherwise getSystem(systemTypes)
        // limits the labels to the given types.
        if (systemTypes == null)
        {
            entryLabels = titleItem.getLabels().getSystem();
        }
        else
        {
            entryLabels = titleItem.getLabels().getSystem(systemTypes);
        }

        // Each label is reduced to its LabelName; the impl uses the name's TractionId to find the
        // tagged entry.
        final Collection<LabelName> entryLabelNames = entryLabels.stream()
                                                                 .map(Label::getLabelName)
                                                                 .collect(Collectors.toList());

        // Index-type filtering and de-duplication of ids happen in getEntriesFromEntryTagsImpl.
        return getEntriesFromEntryTagsImpl(jrequest, entryLabelNames, searchIndexEntryTypes);
    }



    public static final Entry getEntryFromEntryTags(final Entry entry,
                                                    final CJournalRequest jrequest,
                                                    final String systemType)
    {
        // Wraps the single type in an immutable set; a null systemType throws from
        // ImmutableSet.of.
        return getEntryFromEntryTags(entry, jrequest, ImmutableSet.of(systemType), null);
    }



    public static final Entry getEntryFromEntryTags(final Entry entry,
                                                    final CJournalRequest jrequest,
                                                    final Set<String> systemTypes,
                                                    final Set<String> searchIndexEntryTypes)
    {
        // Only the first loaded entry is returned, or null when no tag leads to a loadable entry.
        return getNextEntry(getEntriesFromEntryTags(entry, jrequest, systemTypes, searchIndexEntryTypes));
    }



    public static final SearchExpression createSearchExpressionFromInfixSafe(final CJournalRequest jrequest,
                                                                             final String infixSearchExpressionText)
    {
        // Turns an invalid infix expression into a warning and a null result. Null is also
        // returned for blank text, so callers cannot tell the two cases apart from the return
        // value.
        try
        {
            return createSearchExpressionFromInfix(jrequest, infixSearchExpressionText);
        }
        catch (InvalidSearchException e)
        {
            Debug.logWarning(Debug.sdk,
                             e,
                             "The infix search expression " + infixSearchExpressionText + " does not seem to be valid");

            // Only InvalidSearchException is caught; the NullPointerException from a null request
            // still reaches the caller.
            return null;
        }
    }



    /**
     * @param jrequest
     *          Mandatory convenience reference to the {@link Context}
     *          impacting the creation of the search expression.
     * @param infixSearchExpressionText
     *          Infix-form search expression text to create the search
     *          expression for. Blank values yield <code>null</code>.
     *
     * @return
     *          An infix-form {@link SearchExpression} or <code>null</code>
     *          if the given {@link String} is blank. An exception is thrown
     *          if the given {@link String} does not represent a valid
     *          search expression.
     */
    public static final SearchExpression createSearchExpressionFromInfix(final CJournalRequest jrequest,
                                                                         final String infixSearchExpressionText)
                            throws InvalidSearchException
    {
        // A null request fails immediately with a NullPointerException whose message is
        // "CJournalRequest".
        Objects.requireNonNull(jrequest, "CJournalRequest");
        // The request's projects restrict the expression, and its context supplies the SDK
        // factory.
        return createSearchExpressionFromInfix(jrequest.getContext(), jrequest.getProjects(), infixSearchExpressionText);
    }



    public static final SearchExpression createSearchExpressionFromInfix(final Context context,
                                                                         final Project[] projects,
                                                                         final String infixSearchExpressionText)
                            throws InvalidSearchException
    {
        // The context is checked even for blank text, so a null context always throws.
        Objects.requireNonNull(context, "Context");

        // Blank text returns null before the factory is called, so blank text never leads to
        // InvalidSearchException.
        if (StringUtils.isBlank(infixSearchExpressionText))
        {
            return null;
        }

        // The text, the fixed value 2, the projects array (which may be null, as
        // getSearchForIndexTypes passes) and the context are passed straight to the SDK factory. A
        // parse failure arrives as InvalidSearchException.
        return context.getSdkFactory().createInfixExpression(infixSearchExpressionText,
                                                             2,
                                                             projects,
                                                             context);
    }



    public static final SearchExpression createSearchExpressionFromPrefixSafe(final CJournalRequest jrequest,
                                                                              final String prefixSearchExpressionText)
    {
        try
        {
            return createSearchExpressionFromPrefix(jrequest, prefixSearchExpressionText);
        }
        catch (InvalidSearchException e)
        {
            Debug.logWarning(Debug.sdk,
                             e,
                             "The prefix search expression " + prefixSearchExpressionText + " does not seem to be valid");

            return null;
        }
    }



    /**
     * @param jrequest
     *          Mandatory convenience reference to the {@link Context}
     *          impacting the creation of the search expression.
     * @param prefixSearchExpressionText
     *          Prefix-form search expression text to create the search
     *          expression for. Blank values yield <code>null</code>.
     *
     * @return
     *          A prefix-form {@link SearchExpression} or <code>null</code>
     *          if the given {@link String} is blank. An exception is thrown
     *          if the given {@link String} does not represent a valid
     *          search expression.
     */
    public static final SearchExpression createSearchExpressionFromPrefix(final CJournalRequest jrequest,
                                                                          final String prefixSearchExpressionText)
                            throws InvalidSearchException
    {
        // Blank text returns null before jrequest is read. Unlike the infix variant, there is no
        // explicit null check on the request.
        if (StringUtils.isBlank(prefixSearchExpressionText))
        {
            return null;
        }

        // Both the projects and the context come from the request, and the factory builds a
        // prefix-form expression from them.
        return jrequest.getContext()
                       .getSdkFactory()
                       .createPrefixExpression(prefixSearchExpressionText,
                                               jrequest.getProjects(),
                                               jrequest.getContext());
    }



    /**
     * Outcome of trying to add a search to a request. Exactly three states exist, each with a
     * fixed pair of flags: whether a search was applied, and whether an error occurred.
     */
    public static enum SearchApplyResult
    {
        /**
         * Nothing usable was given, so the request was left as it was; this is not an error.
         */
        REQUEST_EMPTY(false, false),
        /**
         * Building the expression failed; it is the only state whose hadError() is true.
         */
        ERROR(false, true),
        /**
         * The expression was added to the request and the search was marked active.
         */
        SUCCESS(true, false);



        /**
         * True only for SUCCESS.
         */
        private final boolean representsAppliedSearch;
        /**
         * True only for ERROR.
         */
        private final boolean representsError;



        private SearchApplyResult(final boolean representsAppliedSearch,
                                  final boolean representsError)
        {
            this.representsAppliedSearch = representsAppliedSearch;
            this.representsError = representsError;
        }



        /**
         * Callers such as getReferenceEntries and getTaggedEntriesImpl stop only when this returns
         * true, and treat REQUEST_EMPTY the same as SUCCESS.
         */
        public final boolean hadError()
        {
            return representsError;
        }



        /**
         * Lets callers tell SUCCESS apart from REQUEST_EMPTY, since both count as successful.
         */
        public final boolean didApplySearch()
        {
            return representsAppliedSearch;
        }



        /**
         * Interprets both {@link #REQUEST_EMPTY} and the {@link #SUCCESS}
         * states as successful outcomes.
         */
        public final boolean wasSuccessful()
        {
            // Worked through each state: REQUEST_EMPTY gives false || true = true, ERROR gives
            // false || false = false, and SUCCESS gives true. So the result is false only for
            // ERROR.
            return (representsAppliedSearch == true)
                           ||
                   representsError == false;
        }
    }



    /**
     * {@link SearchApplyResult#REQUEST_EMPTY} is returned if the given
     * index types are either invalid or empty.
     *
     * @see #addConjunctionOrSetSearchForIndexTypes(JournalRequest, Set, boolean)
     */
    public static final SearchApplyResult addConjunctionOrSetSearchForIndexTypes(final JournalRequest jreq,
                                                                                 final Set<String> indexTypes)
    {
        // Defaults negated to false, so the expression has no NOT prefix.
        return addConjunctionOrSetSearchForIndexTypes(jreq, indexTypes, false);
    }



    /**
     * Looks up the index entry {@link IndexEntryType type} corresponding
     * with each given name and adds a search matching any of the valid
     * types, in the form <code>x(type_1,type_2)</code>, to the request.
     * Only valid index types are used; {@link SearchApplyResult#REQUEST_EMPTY}
     * is returned if the given set is <code>null</code> or empty or if none
     * of the given types were valid. If the negated flag is set then the
     * expression is prefixed with <code>NOT</code>.
     *
     * @param indexTypes
     *          The index type {@link ConfiguredElement#getName() names}
     *          to add to the request. The given set will not be re-ordered.
     *
     * @param negated
     *          If the index types elements should be negated.
     *
     * @return
     *          The apply result.
     *
     * @see ConfiguredElement#getName()
     * @see IndexEntryType
     * @see #addConjunctionOrSetSearchForIndexTypes(JournalRequest, Set)
     */
    public static final SearchApplyResult addConjunctionOrSetSearchForIndexTypes(final JournalRequest jreq,
                                                                                 final Set<String> indexTypes,
                                                                                 final boolean negated)
    {
        // A null or empty set returns REQUEST_EMPTY before the configuration is read, leaving the
        // request untouched.
        if (CollectionsUtil.isNullOrEmpty(indexTypes))
        {
            return SearchApplyResult.REQUEST_EMPTY;
        }
        // The index entry type factory comes from the server-wide configuration.
        final IndexEntryTypeFactory ietf = ServerConfiguration.getInstance().getIndexEntryTypeFactory();
        // Null names, and names for which the factory returns null, are dropped. Each remaining
        // type's own getName() value is used, not the caller's string, and the set's iteration
        // order is kept.
        final List<String> validIndexTypeNames = indexTypes.stream()
                                                           .filter(Objects::nonNull)
                                                           .map(ietf::getIndexEntryType)
                                                           .filter(Objects::nonNull)
                                                           .map(IndexEntryType::getName)
                                                           .collect(Collectors.toList());
        // If no name resolved to a type, nothing is added and REQUEST_EMPTY is returned.
        if (validIndexTypeNames.isEmpty())
        {
            return SearchApplyResult.REQUEST_EMPTY;
        }

        // For valid types named t1 and t2, the spec is "x(t1,t2)", or "NOT x(t1,t2)" when negated.
        // It then goes through the infix parser, so a parse failure returns ERROR.
        return addConjunctionOrSetSearch(jreq,
                                         (negated ? "NOT x(" : "x(") + StringUtil.join(validIndexTypeNames, ',') + ")");
    }



    /**
     * Resolves names the same way as addConjunctionOrSetSearchForIndexTypes, but returns the
     * expression instead of adding it to a request. A null or empty set, or names that all fail to
     * resolve, give null.
     */
    public static final SearchExpression getSearchForIndexTypeNames(final Context context,
                                                                    final Set<String> indexTypes,
                                                                    final boolean negated)
    {
        if (CollectionsUtil.isNullOrEmpty(indexTypes))
        {
            return null;
        }
        // Names that resolve to equal types keep only the first occurrence, because of the
        // LinkedHashSet; the set also keeps the input order.
        final Set<IndexEntryType> validTypes = indexTypes.stream()
                                                         .filter(Objects::nonNull)
                                                         .map(ServerConfiguration.getInstance().getIndexEntryTypeFactory()::getIndexEntryType)
                                                         .filter(Objects::nonNull)
                                                         .collect(Collectors.toCollection(LinkedHashSet::new));

        return getSearchForIndexTypes(context, validTypes, negated);
    }



    /**
     * @return
     *          Null if the given {@link IndexEntryType} set is empty.
     */
    public static final SearchExpression getSearchForIndexTypes(final Context context,
                                                                final Set<IndexEntryType> indexTypes,
                                                                final boolean negated)
    {
        // An empty set gives null instead of an empty "x()" expression.
        if (indexTypes.isEmpty())
        {
            return null;
        }
        // The spec is built like the request-based variant, for example "x(t1,t2)" or "NOT
        // x(t1,t2)", with names joined in the set's iteration order.
        final String exprSpec = (negated ? "NOT x(" : "x(") + StringUtil.join(indexTypes.stream().map(IndexEntryType::getName).iterator(), ',') + ")";
        try
        {
            // No projects are passed, so the expression is not tied to any project list.
            return createSearchExpressionFromInfix(context, null, exprSpec);
        }
        catch (InvalidSearchException e)
        {
            // A parse failure is logged and turned into null, so callers receive null both for
            // empty input and for this failure.
            Debug.logWarning(Debug.sdk, e, "Failed to create a search expression for index types search");
            return null;
        }
    }



    public static final SearchApplyResult addConjunctionOrSetSearchForAnyLabel(final JournalRequest jreq,
                                                                               final Set<? extends LabelName> labelNames)
    {
        // Non-negated form: matches entries carrying any of the labels.
        return addConjunctionOrSetSearchForAnyLabel(jreq, labelNames, false);
    }



    /**
     * An entry is returned if it has any one of the given label names.
     * Only valid and {@link LabelName#isNew() non-new} {@link LabelName}s
     * are used; {@link SearchApplyResult#REQUEST_EMPTY} is returned if
     * none of the given label names were valid.
     *
     * @see LabelName#getRapidSelectorFormat()
     */
    public static final SearchApplyResult addConjunctionOrSetSearchForAnyLabel(final JournalRequest jreq,
                                                                               final Set<? extends LabelName> labelNames,
                                                                               final boolean negated)
    {
        // Joins the formatted labels with OR.
        return addConjunctionOrSetSearchForLabelsImpl(jreq, labelNames, negated, "OR");
    }



    public static final SearchApplyResult addConjunctionOrSetSearchForAllLabels(final JournalRequest jreq,
                                                                                final Set<? extends LabelName> labelNames)
    {
        // Non-negated form: matches only entries carrying every label.
        return addConjunctionOrSetSearchForAllLabels(jreq, labelNames, false);
    }



    /**
     * An entry is returned only if it has all of the given label names.
     * Only valid and {@link LabelName#isNew() non-new} {@link LabelName}s
     * are used; {@link SearchApplyResult#REQUEST_EMPTY} is returned if
     * none of the given label names were valid.
     *
     * @see LabelName#getRapidSelectorFormat()
     */
    public static final SearchApplyResult addConjunctionOrSetSearchForAllLabels(final JournalRequest jreq,
                                                                                final Set<? extends LabelName> labelNames,
                                                                                final boolean negated)
    {
        // Joins the formatted labels with AND.
        return addConjunctionOrSetSearchForLabelsImpl(jreq, labelNames, negated, "AND");
    }



    /**
     * Shared builder for the any-label and all-label searches. Null, invalid and isNew() names are
     * dropped; the rest are written in rapid selector format, joined with the given keyword and
     * wrapped in parentheses.
     */
    public static final SearchApplyResult addConjunctionOrSetSearchForLabelsImpl(final JournalRequest jreq,
                                                                                 final Set<? extends LabelName> labelNames,
                                                                                 final boolean negated,
                                                                                 final String opKeyword)
    {
        if (CollectionsUtil.isNullOrEmpty(labelNames))
        {
            return SearchApplyResult.REQUEST_EMPTY;
        }
        // For two usable labels whose rapid selector forms are r1 and r2, with opKeyword "AND" and
        // negated true, the spec becomes "NOT (r1 AND r2)".
        final List<String> requiredRSFormatted = labelNames.stream()
                                                           .filter(Objects::nonNull)
                                                           .filter(LabelName::isValid)
                                                           .filter(labelName -> labelName.isNew() == false)
                                                           .map(LabelName::getRapidSelectorFormat)
                                                           .collect(Collectors.toList());
        // If every name was filtered out, the request is left unchanged.
        if (requiredRSFormatted.isEmpty())
        {
            return SearchApplyResult.REQUEST_EMPTY;
        }
        // The spec is parsed as infix by the string overload, so a badly formatted label yields
        // ERROR rather than an exception.
        return addConjunctionOrSetSearch(jreq,
                                         (negated ? "NOT (" : "(") + StringUtil.join(requiredRSFormatted, " " + opKeyword + " ") + ")");
    }



    public static final SearchApplyResult addConjunctionOrSetSearch(final JournalRequest jreq,
                                                                    final String searchExprSpec)
    {
        // Blank specs are treated as "no search" and leave the request unchanged.
        if (StringUtils.isBlank(searchExprSpec))
        {
            return SearchApplyResult.REQUEST_EMPTY;
        }
        final Context context = jreq.getContext();
        try
        {
            // The JournalRequest is passed to the CJournalRequest overload, so the request's
            // projects limit the parsed expression. The spec is not blank at this point, so the
            // result is not the blank-input null.
            SearchExpression search = createSearchExpressionFromInfix(jreq, searchExprSpec);
            // The request is changed only after parsing succeeds, so on ERROR this method has not
            // touched the request's search. The expression goes to the request's own
            // addConjunctionOrSetSearch, and only then is the search switched on.
            jreq.addConjunctionOrSetSearch(search);
            jreq.setSearchActive(true);

            return SearchApplyResult.SUCCESS;
        }
        catch (InvalidSearchException e)
        {
            // Failures here are logged as errors, while the "Safe" creators log them as warnings.
            Debug.logError(e, "Failed to set search expression " + searchExprSpec);
            return SearchApplyResult.ERROR;
        }
    }



    /**
     * Overload for an expression that is already built. It can return only REQUEST_EMPTY (for
     * null) or SUCCESS, never ERROR.
     */
    public static final SearchApplyResult addConjunctionOrSetSearch(final JournalRequest jreq, final SearchExpression expr)
    {
        if (expr == null)
        {
            return SearchApplyResult.REQUEST_EMPTY;
        }
        jreq.addConjunctionOrSetSearch(expr);
        jreq.setSearchActive(true);
        return SearchApplyResult.SUCCESS;
    }



    /**
     * Adds a search matching entries authored by any of the given valid
     * {@link User}s, in the form <code>a(name_1) OR a(name_2)</code>.
     * {@link SearchApplyResult#REQUEST_EMPTY} is returned if the given set
     * is <code>null</code> or empty or if none of the given users were valid.
     *
     * @return
     *          The apply result.
     */
    public static final SearchApplyResult addConjunctionOrSetSearchForAuthors(final JournalRequest jreq,
                                                                              final Set<User> authors)
    {
        // A null or empty set returns REQUEST_EMPTY before any user is examined.
        if (CollectionsUtil.isNullOrEmpty(authors))
        {
            return SearchApplyResult.REQUEST_EMPTY;
        }
        // Null and invalid users are skipped. Each remaining name becomes "a(name)", so users
        // named u1 and u2 give "a(u1) OR a(u2)". The iterator is lazy and is consumed by the join.
        final Iterator<String> validUserNameSearches = authors.stream()
                                                              .filter(Objects::nonNull)
                                                              .filter(User::isValid)
                                                              .map(User::getName)
                                                              .map(userName -> "a(" + userName + ")")
                                                              .iterator();

        // The joined text is parsed as infix, so a name that breaks the syntax returns ERROR.
        return addConjunctionOrSetSearch(jreq, StringUtil.join(validUserNameSearches, " OR "));
    }



    /**
     * Null entries fail the check. A null or blank required name accepts any entry. Otherwise the
     * entry class name must equal the required name exactly, with case counted.
     */
    public static final boolean checkRequiredEntryClass(final Entry entry, final String requiredEntryClassName)
    {
        if (entry == null)
        {
            return false;
        }
        if (StringUtils.isBlank(requiredEntryClassName))
        {
            return true;
        }
        return entry.getEntryClass().getName().equals(requiredEntryClassName);
    }



    /**
     * Null entries fail. A null or empty set accepts any entry. Otherwise the entry class name
     * must be one of the set's members.
     */
    public static final boolean checkRequiredEntryClass(final Entry entry, final Set<String> requiredEntryClassNames)
    {
        if (entry == null)
        {
            return false;
        }
        if (CollectionsUtil.isNullOrEmpty(requiredEntryClassNames))
        {
            return true;
        }
        return requiredEntryClassNames.contains(entry.getEntryClass().getName());
    }



    /**
     * Null entries fail. Only a null requirement, not a blank one, accepts any entry.
     */
    public static final boolean checkRequiredCustomEntryType(final Entry entry, final String requiredCustomEntryTypeName)
    {
        if (entry == null)
        {
            return false;
        }
        if (requiredCustomEntryTypeName == null)
        {
            return true;
        }
        else if (requiredCustomEntryTypeName.equals(StringUtils.defaultString(entry.getCustomEntryType())))
        {
            return true;
        }
        return false;
    }



    /**
     * Null entries fail, and a null or empty set accepts any entry. Otherwise the entry's custom
     * type, normalized with defaultString, must be one of the set's members.
     */
    public static final boolean checkRequiredCustomEntryType(final Entry entry, final Set<String> requiredCustomEntryTypeNames)
    {
        if (entry == null)
        {
            return false;
        }
        if (CollectionsUtil.isNullOrEmpty(requiredCustomEntryTypeNames))
        {
            return true;
        }
        if (requiredCustomEntryTypeNames.contains(StringUtils.defaultString(entry.getCustomEntryType())))
        {
            return true;
        }
        return false;
    }



    /**
     * A null or non-system tag always fails, even when no subtype is required. A blank requirement
     * accepts any system tag. Otherwise the tag's system type must equal the requirement;
     * Objects.equals also handles a null system type.
     */
    public static final boolean checkRequiredEntryLabelSubType(final LabelName entryTag,
                                                               final String requiredEntryTagSubtype)
    {
        if (entryTag == null || entryTag.isSystem() == false)
        {
            return false;
        }
        if (StringUtils.isBlank(requiredEntryTagSubtype))
        {
            return true;
        }
        if (Objects.equals(entryTag.getSystemType(), requiredEntryTagSubtype))
        {
            return true;
        }
        return false;
    }



    public static final EntryIterator getReferenceEntries(final Entry entry,
                                                          final CJournalRequest jrequest,
                                                          final String verbName,
                                                          final int direction,
                                                          final Set<String> searchIndexEntryTypes)
    {
        // The index-type search goes onto a copy, and the copy is the request the references are
        // turned into entries with.
        final JournalRequest jreq = jrequest.copy();
        // REQUEST_EMPTY, which includes null or unresolvable types, is not an error, so references
        // are returned unfiltered in that case. Only ERROR leads to the empty iterator.
        if (addConjunctionOrSetSearchForIndexTypes(jreq, searchIndexEntryTypes).hadError() == false)
        {
            // The verb name and direction are passed unchanged to the entry's references; the
            // matching references are then loaded through the copied request.
            return entry.getReferences().getReferences(verbName, direction).toEntryIterator(jreq);
        }
        else
        {
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }
    }



    /**
     * The {@link #getReferenceEntries(Entry, CJournalRequest, String, int, Set)}
     * method is invoked to look up entries then the first is returned.
     * If no entries are returned then <code>null</code> is returned.
     */
    public static final Entry getReferenceEntry(final Entry entry,
                                                final CJournalRequest jrequest,
                                                final String verbName,
                                                final int direction,
                                                final Set<String> searchIndexEntryTypes)
    {
        return getNextEntry(getReferenceEntries(entry, jrequest, verbName, direction, searchIndexEntryTypes));
    }



    /**
     * Useful for when you require a single label but do not care what it is
     * specifically and the label name bucket definition does not permit multiple
     * entries. "Expected" means this is not intended to be a sanity check
     * operation, and as such subsequent elements are discarded.
     *
     * @param entry
     *          The {@link Entry} to retrieve the label for. If <code>null</code>
     *          then <code>null</code> is returned.
     * @param labelNameBucketName
     *          The name of the {@link com.bralatix.sdk.data.LabelNameBucket} within the given
     *          entry's {@link Entry#getEntryClass() class} whose labels are matched.
     *          If there is no such bucket then <code>null</code> is returned.
     * @return
     *          The first {@link Label} found that matches the given bucket or
     *          <code>null</code> if there is no {@link Label} that does so.
     */
    public static final Label getExpectedSingleLabelForBucket(final Entry entry,
                                                              final String labelNameBucketName)
    {
        // A null entry returns null before the entry class is read.
        if (entry == null)
        {
            return null;
        }

        // The bucket is looked up by name on the entry's class, so the same name can resolve
        // differently for entries of different classes.
        final LabelNameBucket bucket = entry.getEntryClass().getLabelNameBucket(labelNameBucketName);
        if (bucket == null)
        {
            return null;
        }

        // Only labels on the title item are matched against the bucket. Just the first match is
        // returned; any others are not read.
        final LabelIterator labels = entry.getTitleItem().getLabels().getMatching(bucket);
        if (labels.hasNext())
        {
            return labels.next();
        }

        return null;
    }



    /**
     * @param entry
     *          The {@link Entry} to retrieve the label for. If <code>null</code>
     *          then <code>null</code> is returned.
     * @param labelNameBucketName
     *          See the label name bucket name argument
     *          {@link SdkServiceUtil#getExpectedSingleLabelForBucket(Entry, String) contract}.
     * @return
     *          The first {@link LabelName} found that matches the given bucket or
     *          <code>null</code> if there is no {@link Label} that does so.
     */
    public static final LabelName getExpectedSingleLabelNameForBucket(final Entry entry,
                                                                      final String labelNameBucketName)
    {
        // Null from the label lookup, whether from a null entry, a missing bucket or no match,
        // passes through as null.
        final Label label = getExpectedSingleLabelForBucket(entry, labelNameBucketName);
        if (label == null)
        {
            return null;
        }
        return label.getLabelName();
    }



    /**
     * Useful for when you require a single entry tag but do not care what it is
     * specifically. "Expected" means this is not intended to be a sanity check
     * operation, and as such subsequent tags are discarded.
     *
     * @param entry
     *          The {@link Entry} whose labels will be searched for an entry tag.
     * @param systemType
     *          The type of entry tag to search for.
     * @param jrequest
     *          The {@link CJournalRequest} used to load the entry; its search
     *          is cleared on a copy before loading.
     *
     * @return
     *          The entry of the first tag of the given type present in the given
     *          entry, or <code>null</code> if there is no such tag or the entry
     *          could not be loaded.
     */
    public static final Entry getExpectedSingleEntryFromEntryTag(final Entry entry,
                                                                 final CJournalRequest jrequest,
                                                                 final String systemType)
    {
        // No null check is made on the entry. Only system labels of the single given type on the
        // title item are considered, and only the first is used.
        final LabelIterator sysLabels = entry.getTitleItem().getLabels().getSystem(ImmutableSet.of(systemType));
        if (sysLabels.hasNext())
        {
            // The request is copied and its search cleared only when a tag exists. This keeps the
            // caller's filters from hiding the tagged entry, and the caller's request is never
            // changed by these setters.
            final JournalRequest jreq = jrequest.copy();
            jreq.setSearch(null);
            jreq.setSearchActive(false);

            // The label name's own TractionId identifies the entry to load.
            final LabelName ln = sysLabels.next().getLabelName();
            try
            {
                return jreq.getContext().getJournal().getEntry(ln.getTractionId(), jreq);
            }
            catch (AuthenticationException | JournalException e)
            {
                // Only authentication and journal failures are caught here; other runtime
                // exceptions propagate.
                Debug.logError(e, "Failed to load entry for entry tag " + ln);
                return null;
            }
        }
        return null;
    }



    /**
     * Searches the journal's users with an exact match on any email address field. The result is
     * whatever findUnique returns for that query.
     */
    public static final User findUniqueUserByEmailAddress(final Context context, final String emailAddress)
    {
        return context.getJournal().getUsers(context).findUnique(getExactEmailAddressUserQuery(context, emailAddress));
    }



    /**
     * The returned function captures the context. Each call passes the string and -1L to
     * NativeTypeConversion.string2long, then passes the resulting long to createTractionId.
     */
    public static final Function<String, TractionId> fqidSpec2TractionId(final Context context)
    {
        return (fqidSpec) ->
               {
                   return context.getSdkFactory().createTractionId(context, NativeTypeConversion.string2long(fqidSpec, -1L));
               };
    }



    public static final EntryIterator getEntriesFromSdlEvaluation(final SdlEvaluator sdlEval)
    {
        // Uses the default callback variable name "*entry".
        return getEntriesFromSdlEvaluation(sdlEval, "*entry");
    }



    public static final EntryIterator getEntriesFromSdlEvaluation(final SdlEvaluator sdlEval,
                                                                  final String onEntryFunctionName)
    {
        // An invalid evaluator does not throw. A ConfigurationException is created only as the
        // logged cause, and an empty iterator is returned.
        if (sdlEval.isValid() == false)
        {
            Debug.logWarning(Debug.sdk,
                             new ConfigurationException("Invalid SDL evaluator."),
                             sdlEval + " is invalid");
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }

        // Every entry reached is buffered in an ArrayList during evaluation. The iterator is built
        // only after evaluation completes.
        final EntryIteratorCollector entries = new EntryIteratorCollector();
        // The evaluation runs to completion here, calling the collector for each entry the
        // template passes to the named function.
        forEachEntry(sdlEval, entries, onEntryFunctionName);

        // The entries come back in the order the SDL evaluation reached them.
        return entries.getResultsAsIterator();
    }



    public static final void collectEntriesFromSdlEvaluation(final SdlEvaluator sdlEval,
                                                             final Collection<? super Entry> results)
    {
        // Uses the default callback variable name "*entry".
        collectEntriesFromSdlEvaluation(sdlEval, results, "*entry");
    }



    public static final void collectEntriesFromSdlEvaluation(final SdlEvaluator sdlEval,
                                                             final Collection<? super Entry> results,
                                                             final String onEntryFunctionName)
    {
        // With an invalid evaluator, the method logs a warning and returns without adding anything
        // to the caller's collection.
        if (sdlEval.isValid() == false)
        {
            Debug.logWarning(Debug.sdk,
                             new ConfigurationException("Invalid SDL evaluator."),
                             sdlEval + " is invalid");
            return;
        }

        // Entries are added straight to the caller's collection, so whatever it already holds is
        // kept, and duplicates follow that collection's own rules.
        final DefaultEntryCollector entries = new DefaultEntryCollector(results);
        forEachEntry(sdlEval, entries, onEntryFunctionName);
    }



    public static final Function<CJournalRequest,EntryIterator> getLabeledEntriesFunction(final LabelName labelName)
    {
        // Guava's ImmutableSet.of throws on null, so unlike getTaggedEntries, a null label name is
        // not turned into an empty result.
        return getLabeledEntriesFunction(ImmutableSet.of(labelName));
    }



    public static final Function<CJournalRequest,EntryIterator> getLabeledEntriesFunction(final Set<? extends LabelName> labelNames)
    {
        // The query is deferred until a request is supplied, so the same function can be run
        // against different requests, as hasAtLeastOneResult does.
        return (jrequest) ->
               {
                   return SdkServiceUtil.getTaggedEntries(jrequest, labelNames, null);
               };
    }



    /**
     * Wraps the single type in an immutable set; a null systemType throws from ImmutableSet.of.
     */
    public static final LinkedHashSet<LabelName> getMatchingEntryTagLabelNames(final Collection<? extends LabelName> labelNames,
                                                                               final String systemType)
    {
        return getMatchingEntryTagLabelNames(labelNames, ImmutableSet.of(systemType));
    }



    public static final LinkedHashSet<LabelName> getMatchingEntryTagLabelNames(final Collection<? extends LabelName> labelNames,
                                                                               final Set<String> systemTypes)
    {
        // Only system label names are kept, filtered by type when types are given. The
        // LinkedHashSet drops equal names and keeps the first-seen order.
        return getMatchingEntryTagLabelNamesStream(labelNames, systemTypes).collect(Collectors.toCollection(LinkedHashSet::new));
    }



    public static final Set<LabelName> getEntryTagLabelNames(final Entry entry)
    {
        // Every system label of the title item, reduced to names in label order, with equal names
        // collapsed.
        return getEntryTagLabelNamesStream(entry).collect(Collectors.toCollection(LinkedHashSet::new));
    }



    /**
     * @param entry
     *          The {@link Entry} whose labels will be searched.
     * @param systemType
     *          The type of entry tag to return.
     *
     * @return
     *          The entry's matching tags.
     */
    public static final LinkedHashSet<LabelName> getMatchingEntryTagLabelNames(final Entry entry,
                                                                               final String systemType)
    {
        // A single type is wrapped in a set; the title item's getSystem(Set) lookup does the
        // filtering.
        return getMatchingEntryTagLabelNames(entry, ImmutableSet.of(systemType));
    }



    /**
     * @param entry
     *          The {@link Entry} whose labels will be searched.
     * @param systemTypes
     *          The type(s) of entry tag to return.
     *
     * @return
     *          The entry's matching tags.
     */
    public static final LinkedHashSet<LabelName> getMatchingEntryTagLabelNames(final Entry entry,
                                                                               final Set<String> systemTypes)
    {
        // The title item's system labels are limited to the given types, then collected in order
        // without duplicates.
        return getMatchingEntryTagLabelNamesStream(entry, systemTypes).collect(Collectors.toCollection(LinkedHashSet::new));
    }



    public static final LinkedHashSet<TractionId> getMatchingEntryTagIds(final Collection<? extends LabelName> labelNames,
                                                                         final String systemType)
    {
        // A null systemType throws from ImmutableSet.of.
        return getMatchingEntryTagIds(labelNames, ImmutableSet.of(systemType));
    }



    public static final LinkedHashSet<TractionId> getMatchingEntryTagIds(final Collection<? extends LabelName> labelNames,
                                                                         final Set<String> systemTypes)
    {
        // The names are filtered like getMatchingEntryTagLabelNames, then mapped to their
        // TractionIds. Two names with the same id collapse into one entry of the set.
        return getMatchingEntryTagLabelNamesStream(labelNames, systemTypes).map(LabelName::getTractionId)
                                                                           .collect(Collectors.toCollection(LinkedHashSet::new));
    }



    /**
     * @see SdkServiceUtil#getMatchingEntryTagLabelNames(Entry, String)
     */
    public static final LinkedHashSet<TractionId> getMatchingEntryTagIds(final Entry entry,
                                                                         final String systemType)
    {
        // The single type is wrapped in a set for the title-item lookup.
        return getEntryTagIdsForMatchingTypes(entry, ImmutableSet.of(systemType));
    }



    /**
     * @see SdkServiceUtil#getMatchingEntryTagLabelNames(Entry, Set)
     */
    public static final LinkedHashSet<TractionId> getEntryTagIdsForMatchingTypes(final Entry entry,
                                                                                 final Set<String> systemTypes)
    {
        // The title item's system labels of the given types are mapped to ids, keeping first-seen
        // order.
        return getMatchingEntryTagLabelNamesStream(entry, systemTypes).map(LabelName::getTractionId)
                                                                      .collect(Collectors.toCollection(LinkedHashSet::new));
    }



    /**
     * Groups system label names by getSystemType(). Keys appear in the order their first name is
     * seen, and non-system names are skipped. For example, names A(t), B(u), C(t) give {t: [A, C],
     * u: [B]}.
     */
    public static final Map<String,Set<LabelName>> getEntryTagNamesBySystemType(final Iterable<? extends LabelName> labelNames)
    {
        final Map<String,Set<LabelName>> systemType2labelName = new LinkedHashMap<String,Set<LabelName>>();
        // The identity mapping stores the names themselves as values.
        buildSystemTypeMap(labelNames, systemType2labelName, labelName -> labelName);
        return systemType2labelName;
    }



    /**
     * Same grouping as the name variant, but the values are TractionIds, so names sharing an id
     * appear once under their type.
     */
    public static final Map<String,Set<TractionId>> getEntryTagIdsBySystemType(final Iterable<? extends LabelName> labelNames)
    {
        final Map<String,Set<TractionId>> systemType2id = new LinkedHashMap<String,Set<TractionId>>();
        buildSystemTypeMap(labelNames, systemType2id, LabelName::getTractionId);
        return systemType2id;
    }



    public static final Map<String,Set<LabelName>> getEntryTagNamesBySystemType(final Entry entry)
    {
        // stream::iterator serves as a one-shot Iterable. This works because buildSystemTypeMap
        // walks it only once; a second walk would fail, since a stream's iterator can be taken
        // only once.
        return getEntryTagNamesBySystemType(getEntryTagLabelNamesStream(entry)::iterator);
    }



    public static final Map<String,Set<TractionId>> getEntryTagIdsBySystemType(final Entry entry)
    {
        // Same one-shot Iterable over the title item's system label names, grouped into ids.
        return getEntryTagIdsBySystemType(getEntryTagLabelNamesStream(entry)::iterator);
    }



    /**
     * Queries the journal for entries labeled with any of the given tags, after removing names
     * where isNew() is true.
     */
    private static final EntryIterator getTaggedEntriesImpl(final Collection<? extends LabelName> entryTags,
                                                            final CJournalRequest jrequest,
                                                            final Set<String> searchIndexEntryTypes)
    {
        // Names with isNew() true are removed before the query. An element that is itself null
        // would throw here.
        final LabelName[] entryTagsArray = entryTags.stream()
                                                    .filter(labelName -> labelName.isNew() == false)
                                                    .toArray(LabelName[]::new);
        // If nothing is left, the empty iterator is returned before the request is copied.
        if (entryTagsArray.length == 0)
        {
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }

        // The index-type search is added to a copy, and that copy is what the journal query runs
        // with.
        final JournalRequest jreq = jrequest.copy();
        // Only ERROR stops the lookup; REQUEST_EMPTY leaves the copy without an index-type filter.
        if (addConjunctionOrSetSearchForIndexTypes(jreq, searchIndexEntryTypes).hadError())
        {
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }

        // The copied request carries the index-type search, if one was added, into the
        // labeled-entries query.
        return jreq.getContext().getJournal().getLabeledEntries(entryTagsArray, jreq);
    }



    private static final EntryIterator getEntriesFromEntryTagsImpl(final CJournalRequest jrequest,
                                                                   final Collection<? extends LabelName> entryLabelNames,
                                                                   final Set<String> searchIndexEntryTypes)
    {
        // The copy gets the index-type search before any ids are built, and ERROR ends the lookup
        // with an empty iterator.
        final JournalRequest jreq = jrequest.copy();
        if (addConjunctionOrSetSearchForIndexTypes(jreq, searchIndexEntryTypes).hadError())
        {
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }

        // Each tag is reduced to its TractionId. Null ids are dropped, and repeated ids are loaded
        // once, in first-seen order.
        final TractionId[] ids = entryLabelNames.stream()
                                                .map(LabelName::getTractionId)
                                                .filter(Objects::nonNull)
                                                .distinct()
                                                .toArray(TractionId[]::new);
        // An empty id array is still passed to getEntries; the early return for empty input exists
        // only in getTaggedEntriesImpl.
        return jrequest.getContext().getJournal().getEntries(ids, jreq);
    }



    private static final UserQuery getExactEmailAddressUserQuery(final Context context, final String emailAddress)
    {
        // Exact text match on any email address field. The remaining arguments, including 2 and
        // ActiveStatusFilter.EITHER, are passed to SimpleUserQuery.createInstance as fixed values.
        return SimpleUserQuery.createInstance(context,
                                              emailAddress,
                                              TextSearchMatchType.EXACT,
                                              EnumSet.of(UserQueryMatchField.EMAIL_ADDRESS_ANY),
                                              2,
                                              SimpleProperties.emptyGetProperty(),
                                              true,
                                              ActiveStatusFilter.EITHER,
                                              false,
                                              null);
    }



    /**
     * Binds the callback template to an SDL variable, then evaluates the template only for its
     * side effects. Every entry the template hands to that function reaches the callback.
     */
    private static final void forEachEntry(final SdlEvaluator sdlEval,
                                           final Template callback,
                                           final String onEntryFunctionName)
    {
        final Scope scope = sdlEval.getScope();

        final String functionName;
        // Normalizes the variable name so it always starts with "*": blank gives "*entry",
        // "*entry" stays as it is, and "entry" becomes "*entry".
        if (StringUtils.isBlank(onEntryFunctionName))
        {
            functionName = "*entry";
        }
        else if (onEntryFunctionName.startsWith("*"))
        {
            functionName = onEntryFunctionName;
        }
        else
        {
            functionName = "*" + onEntryFunctionName;
        }

        // The variable must be set before evaluation, so that calls to the function during
        // evaluation reach the callback.
        sdlEval.setVariable(functionName, callback);
        try
        {
            // Any output the template produces is discarded; only the callback's effects matter.
            sdlEval.evalIgoringOutput();
        }
        catch (IOException e)
        {
            // The IOException becomes an unchecked TractionRuntimeException, so callers of the
            // public collectors do not have to declare IOException.
            throw new TractionRuntimeException();
        }
    }



    private static final Stream<? extends LabelName> getMatchingEntryTagLabelNamesStream(final Collection<? extends LabelName> labelNames,
                                                                                         final String systemType)
    {
        // Wraps the single type in an immutable set, which rejects a null type.
        return getMatchingEntryTagLabelNamesStream(labelNames, ImmutableSet.of(systemType));
    }



    private static final Stream<? extends LabelName> getMatchingEntryTagLabelNamesStream(final Collection<? extends LabelName> labelNames,
                                                                                         final Set<String> systemTypes)
    {
        // Non-system names are always dropped. The filter is lazy, so nothing is evaluated until a
        // terminal operation runs.
        Stream<? extends LabelName> ret = labelNames.stream().filter(LabelName::isSystem);
        if (systemTypes != null)
        {
            // A type filter is applied only when a set is given; a null set keeps every system
            // name.
            ret = ret.filter(labelName -> systemTypes.contains(labelName.getSystemType()));
        }
        return ret;
    }



    private static final Stream<LabelName> getMatchingEntryTagLabelNamesStream(final Entry entry,
                                                                               final String systemType)
    {
        // Wraps the single type in an immutable set for the title-item lookup.
        return getMatchingEntryTagLabelNamesStream(entry, ImmutableSet.of(systemType));
    }



    private static final Stream<LabelName> getMatchingEntryTagLabelNamesStream(final Entry entry,
                                                                               final Set<String> systemTypes)
    {
        // The title item's getSystem(Set) does the type filtering, and each label is then reduced
        // to its name.
        return entry.getTitleItem().getLabels().getSystem(systemTypes).stream().map(Label::getLabelName);
    }



    private static final Stream<LabelName> getEntryTagLabelNamesStream(final Entry entry)
    {
        // Every system label on the title item, reduced to its name.
        return entry.getTitleItem().getLabels().getSystem().stream().map(Label::getLabelName);
    }



    /**
     * Shared grouping loop: each system name's type becomes a key, and getValue decides what is
     * stored under it.
     */
    private static final <T> void buildSystemTypeMap(final Iterable<? extends LabelName> labelNames,
                                                     final Map<String,Set<T>> systemType2labelName,
                                                     final Function<? super LabelName,? extends T> getValue)
    {
        forEachSystemLabelName(labelNames,
                               systemLabelName ->
                               {
                                   // computeIfAbsent creates an ordered set the first time a type
                                   // is seen, so later names of that type are appended to it.
                                   // Values that are equal are stored only once.
                                   systemType2labelName.computeIfAbsent(systemLabelName.getSystemType(),
                                                                        (k) -> new LinkedHashSet<>())
                                                       .add(getValue.apply(systemLabelName));
                               });
    }



    /**
     * Calls the callback for system names only, in iteration order.
     */
    private static final void forEachSystemLabelName(final Iterable<? extends LabelName> labelNames,
                                                     final Consumer<? super LabelName> callback)
    {
        for (final LabelName labelName : labelNames)
        {
            if (labelName.isSystem() == false)
            {
                continue;
            }
            callback.accept(labelName);
        }
    }



    /**
     * @return
     *          The entry with the given FQID, or <code>null</code> if it
     *          could not be loaded.
     */
    public static final Entry getEntryFromFqid(final Context context, final long fqid)
    {
        // A clean request from the context is used; only its context is read later.
        return getEntryFromFqid(context.createCleanJournalRequest(), fqid);
    }



    /**
     * The entry is loaded with a clean request of the given request's
     * {@link Context}.
     *
     * @return
     *          The entry with the given FQID, or <code>null</code> if it
     *          could not be loaded.
     */
    public static final Entry getEntryFromFqid(final CJournalRequest jrequest, final long fqid)
    {
        // The given request only supplies the context. The entry is loaded with a fresh clean
        // request, so search and limits on the given request do not apply.
        final Context context = jrequest.getContext();
        // The FQID becomes a TractionId through the context's SDK factory.
        final TractionId id = context.getSdkFactory().createTractionId(context, fqid);

        try
        {
            return context.getJournal().getEntry(id, context.createCleanJournalRequest());
        }
        catch (AuthenticationException | JournalException e)
        {
            // Authentication and journal failures both give null, and nothing is logged.
            return null;
        }
    }



    public static final EntryIterator getEntriesFromFqids(final Context context, final Collection<Long> fqids)
    {
        // A clean request means no search or limits from elsewhere are applied.
        return getEntriesFromFqids(context.createCleanJournalRequest(), fqids);
    }



    /**
     * The given request is used as is, without being copied, so settings
     * on it (e.g., a search provided by the caller) still apply.
     */
    public static final EntryIterator getEntriesFromFqids(final CJournalRequest jrequest, final Collection<Long> fqids)
    {
        // Null or empty input returns an empty iterator that still reports the request's sort
        // order.
        if (CollectionsUtil.isNullOrEmpty(fqids))
        {
            return EntryIterator.EmptyEntryIterator.withSortOrder(jrequest.getSortOrder());
        }
        final Context context = jrequest.getContext();
        // Each FQID is turned into a TractionId, and ids for which isValid() is false are dropped
        // without notice. The rest keep the input order.
        final TractionId[] ids = fqids.stream()
                                      .map(fqid -> context.getSdkFactory().createTractionId(context, fqid))
                                      .filter(TractionId::isValid)
                                      .toArray(TractionId[]::new);
        // Filters and limits already set on the request apply to this load.
        return context.getJournal().getEntries(ids, jrequest);
    }



    /**
     * Blank {@link String}s are interpreted to mean that a search should
     * not be added, otherwise see the API of {@link #addConjunctionOrSetSearch(JournalRequest, String)}.
     */
    public static final SearchApplyResult addConjunctionOrSetContentSearch(final JournalRequest jreq,
                                                                         final String queryText,
                                                                         final SearchQuery.WildcardMode wildcardMode,
                                                                         final String searchFieldName,
                                                                         final boolean caseSensitive)
    {
        // Blank query text returns REQUEST_EMPTY before the full-text spec is built.
        if (StringUtils.isNotBlank(queryText))
        {
            // The wildcard mode, field name and case flag shape the spec string, which is then
            // parsed as infix, so an unparsable result returns ERROR.
            String fulltextQuerySpec = NativeFulltextSearchUtil.createContentSearchExpressionString(queryText,
                                                                                                    wildcardMode,
                                                                                                    searchFieldName,
                                                                                                    caseSensitive);
            return addConjunctionOrSetSearch(jreq, fulltextQuerySpec);
        }

        return SearchApplyResult.REQUEST_EMPTY;
    }



    /**
     * @return
     *          An infix-format search expression that matches entries (tasks)
     *          whose completion status field value is the "todo" option; in
     *          other words, the not completed state.
     */
    public static final String getIncompleteStatusFilterSearchExpressionInfixFormat()
    {
        return "f(tododone:"
               + i18n.core("taskform_completion_status_label_option_text_todo")
               + ")";
    }



    /**
     * @see #getIncompleteStatusFilterSearchExpressionInfixFormat()
     */
    public static final SearchApplyResult addConjunctionOrSetIncompleteStatusFilterSearch(final JournalRequest jreq)
    {
        // Parsed as infix like any other string spec, so a text that does not parse returns ERROR.
        return addConjunctionOrSetSearch(jreq, getIncompleteStatusFilterSearchExpressionInfixFormat());
    }



    /**
     * The given function is invoked with a clean {@link CJournalRequest}
     * created from the given {@link Context}, with its maximum number of
     * results limited to <code>1</code>.
     *
     * @param context
     *          The context from which the request passed to the given
     *          function is created.
     *
     * @param getEntries
     *          Function that returns the entry iterator used to determine
     *          if there is at least one result. Returning an empty iterator
     *          from this function is the same as not having a result.
     *
     * @return
     *          Whether the entries generated by the given function includes
     *          at least one result.
     */
    public static final boolean hasAtLeastOneResult(final Context context,
                                                    final Function<CJournalRequest,EntryIterator> getEntries)
    {
        // The function gets a clean request, not one from the caller, so only the filters the
        // function adds itself apply.
        final JournalRequest jreq = context.createCleanJournalRequest();
        // Limiting the request to one result keeps the check from loading more than needed.
        jreq.setMaxResults(1);
        // The answer comes from isEmpty() on the returned iterator.
        return getEntries.apply(jreq).isEmpty() == false;
    }






    // nested class ============================================================



    /**
     * SDL template that passes the current entry of the evaluation scope,
     * if any, to {@link #onEntry(Entry)}.
     */
    private static abstract class EntryCallback
                       implements Template
    {
        /**
         * Called by the SDL evaluation in place of a template. It ignores the output writer, and
         * each call results in at most one onEntry.
         */
        @Override
        public final void eval(final Scope scope,
                               final PrintWriter out)
                        throws IOException
        {
            // The entry is taken from the scope at the moment of the call. When the scope has no
            // current entry, the call does nothing.
            final Entry entry = scope.getCurrentEntry();

            if (entry != null)
            {
                onEntry(entry);
            }
        }



        /**
         * Subclasses decide what to do with each entry reached.
         */
        public abstract void onEntry(Entry entry);
    }



    //-------------------------------------------------------------------------


    /**
     * Collects the FQIDs of the entries reached during an SDL evaluation.
     */
    private static class FqidCollector
                            extends EntryCallback
    {
        /**
         * FQIDs in the order onEntry was called; repeated entries are recorded again.
         */
        private final List<Long> fqids = new ArrayList<Long>();



        @Override
        public void onEntry(Entry entry)
        {
            // Only the FQID of the entry's TractionId is kept, not the entry itself.
            fqids.add(entry.getTractionId().getFqid());
        }



        public final List<Long> getFqids()
        {
            // Returns the internal list itself, not a copy, so changes made through it change the
            // collector's own state.
            return fqids;
        }
    }



    //-------------------------------------------------------------------------



    /**
     * Collects the entries reached during an SDL evaluation into a collection.
     */
    private static abstract class EntryCollector<C extends Collection<? super Entry>>
                               extends EntryCallback
    {
        /**
         * The target collection, shared with subclasses that hand the results back to callers.
         */
        final C results;



        EntryCollector(C results)
        {
            // The collection is kept as given, so the collector fills the caller's own object.
            this.results = results;
        }



        @Override
        public final void onEntry(final Entry entry)
        {
            // Every non-null entry passed on by EntryCallback is added to the collection, in the
            // order the evaluation reaches it.
            results.add(entry);
        }
    }



    //-------------------------------------------------------------------------



    private static final class EntryIteratorCollector
                               extends EntryCollector<List<Entry>>
    {
        EntryIteratorCollector()
        {
            // A new ArrayList owned by the collector holds the entries.
            super(new ArrayList<>());
        }



        public final EntryIterator getResultsAsIterator()
        {
            // The buffered list is wrapped in a CollectionEntryIterator, with 100 passed through
            // unchanged.
            return new CollectionEntryIterator(results, 100);
        }
    }



    //-------------------------------------------------------------------------



    private static final class DefaultEntryCollector
                               extends EntryCollector<Collection<? super Entry>>
    {
        DefaultEntryCollector(final Collection<? super Entry> results)
        {
            // Adds entries directly into the caller-supplied collection instead of keeping its
            // own.
            super(results);
        }
    }



    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------
}
