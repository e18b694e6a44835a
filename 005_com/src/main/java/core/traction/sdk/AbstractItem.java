package core.traction.sdk;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.CustomLabelActionSet;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelSet;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.SharedData;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.BasicTermHighlighter;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.SearchResultHighlighter;
import com.bralatix.sdk.util.SearchTermHighlighter;
import com.bralatix.sdk.util.SnippetSize;
import com.bralatix.sdk.util.SnippetUtil;
import com.bralatix.sdk.util.StandardSearchResultHighlighter;
import com.bralatix.sdk.util.StandardSnippetSize;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.atom.TractionId_;
import core.traction.sdk.edit.NewEntry_;
import core.traction.sdk.iter.SimpleLabelInstanceIterable;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.util.ContentRenderUtil;

public abstract class AbstractItem<I> implements Item {

    /**
     * Scope variable names used by the static start/stop methods; each start must be paired with
     * its stop, as the try/finally blocks below do, or the flag stays set for later rendering in
     * the same scope.
     */
    private static final String SCOPE_VAR_FOR_SNIPPET_ITEM = "item.forsnippet";
    private static final String SCOPE_VAR_FOR_FEED_SUMMARY_MODE = "feedSummary";
    private static final String SCOPE_VAR_FOR_FEED_SUMMARY_ITEM = "item.forfeedsummary";

    public static final void startSnippetMode(final Scope scope) {
        scope.putBooleanProperty(SCOPE_VAR_FOR_SNIPPET_ITEM, true);
    }

    public static final void stopSnippetMode(final Scope scope) {
        scope.clearLocalVariable(SCOPE_VAR_FOR_SNIPPET_ITEM);
    }

    /**
     * Feed summary mode sets two flags, the per-item one and the general mode one, and
     * stopFeedSummaryMode clears both.
     */
    public static final void startFeedSummaryMode(final Scope scope) {
        scope.putBooleanProperty(SCOPE_VAR_FOR_FEED_SUMMARY_ITEM, true);
        scope.putBooleanProperty(SCOPE_VAR_FOR_FEED_SUMMARY_MODE, true);
    }

    public static final void stopFeedSummaryMode(final Scope scope) {
        scope.clearLocalVariable(SCOPE_VAR_FOR_FEED_SUMMARY_ITEM);
        scope.clearLocalVariable(SCOPE_VAR_FOR_FEED_SUMMARY_MODE);
    }

    protected final I itm;
    protected final int id;
    protected final int num;
    protected boolean highlighted = false;
    /**
     * Filled in by callers through setSkippedItemId and returned unchanged by getEllipsesTargetId.
     */
    protected TractionId_ skippedItemId = null;
    /**
     * Built on the first getTractionId call and cached after that.
     */
    private TractionId_ tractionId;
    /**
     * A null value means not yet computed; fillInIsLabelMatch sets it once, so findLabelMatch runs
     * at most once per instance.
     */
    private Boolean isLabelMatch = null;
    /**
     * Loaded on first use by getLabelData and never reloaded.
     */
    private LabelData labelData = null;

    protected AbstractItem(final I itm, final int id, final int num) {
        this.itm = itm;
        this.id = id;
        this.num = num;
    }

    @Override
    public final TractionId getTractionId() {
        if (tractionId == null)
            tractionId = entryId().getItemId(getId());
        return tractionId;
    }

    @Override
    public final TractionId getTractionItemNumber() {
        return entryId().getItemNumber(getNumber());
    }

    @Override
    public final Entry getEntry() {
        return sdkEntryImpl();
    }

    @Override
    public final int getId() {
        return id;
    }

    @Override
    public final int getNumber() {
        return num;
    }

    @Override
    public boolean isTitle() {
        // Title-ness is decided by id 0, while isLead below is decided by item number 1, so the
        // two tests use different fields.
        return getId() == 0;
    }

    @Override
    public final boolean isLead() {
        return num == 1;
    }

    @Override
    public final TractionId getEllipsesTargetId() {
        return skippedItemId;
    }

    @Override
    public final boolean showHighlighted() {
        return highlighted;
    }

    @Override
    public boolean isSynthetic() {
        return false;
    }

    @Override
    public final boolean isLabelMatch() {
        fillInIsLabelMatch();
        // fillInIsLabelMatch has set the field by this point, so unboxing cannot meet null.
        return isLabelMatch.booleanValue();
    }

    @Override
    public final boolean hasLabel() {
        if (getLabelData().labelNameIds.isEmpty())
            return false;
        return true;
    }

    public boolean includeInEditRendering() {
        return true;
    }

    public final I getRawItem() {
        return itm;
    }

    public final void setHighlighted(final boolean on) {
        this.highlighted = on;
    }

    public final void setSkippedItemId(final TractionId_ skippedItemId) {
        this.skippedItemId = skippedItemId;
    }

    public abstract long getApproximateRenderingByteSize();

    public final Iterable<SimpleLabelInstance> getLabelInstances() {
        return getLabelData().labelInstances();
    }

    public final Iterable<Long> getLabelInstanceNameIds() {
        return Collections.unmodifiableList(getLabelData().labelNameIds);
    }

    public final Iterable<Integer> getLabelInstanceStatuses() {
        return Collections.unmodifiableList(getLabelData().statuses);
    }

    private final LabelData getLabelData() {
        if (labelData == null)
            labelData = getInitLabelData();
        return labelData;
    }

    /**
     * Any RuntimeException from getContent is logged and replaced by an empty string, so one item
     * that fails to render yields blank content instead of an exception for the caller.
     */
    public final String getContentSafe() {
        try {
            return getContent();
        } catch (final RuntimeException e) {
            Debug.logWarning(Debug.sdk, e, "Failed to render item " + this);
            return "";
        }
    }

    /**
     * Snippet mode and fast mode are both undone however the call ends: try-with-resources closes
     * the fast-mode resource and the finally block clears the scope flag.
     */
    public final String getContentSafeForSnippet() {
        final Scope scope = ctx().getCurrentScope();
        startSnippetMode(scope);
        try (final Resource fastMode = ThreadLocalData.startFastMode()) {
            return getContentSafe();
        } finally {
            stopSnippetMode(scope);
        }
    }

    @Override
    public final String getContentText() {
        // The content is in the entry's rendering format, so plain text is returned as is and both
        // HTML-based formats are stripped to text.
        final var content = getContent();
        return switch (getRenderingFormat()) {
            case TEXT_ONLY -> content;
            case TEXT_ONLY_FOR_HTML, HTML -> Transformer.htmlToTextOnly().transform(content);
        };
    }

    /**
     * Dispatches on the requested format; the HTML case returns the raw rendering without
     * conversion.
     */
    @Override
    public final String getContent(final TextFormat format) {
        return switch (format) {
            case TEXT_ONLY -> this.getContentText();
            case TEXT_ONLY_FOR_HTML -> this.getContentHtmlText();
            case HTML -> this.getContent();
        };
    }

    @Override
    public final String getContentHtmlText() {
        final var content = getContent();
        return switch (getRenderingFormat()) {
            // Plain-text content is escaped into HTML-safe text, with line breaks kept.
            case TEXT_ONLY -> HtmlUtil.getLiteralTextWithLineBreaks(content);
            case TEXT_ONLY_FOR_HTML -> content;
            case HTML -> Transformer.htmlToTextOnlyForHtml().transform(getContent());
        };
    }

    /**
     * Cases are checked in order: a snippet item returns its whole content, a synthetic item
     * returns empty, a search hit gets a SHORTER highlighted snippet joined with " ... ", and
     * anything else gets whitespace-collapsed text truncated to the SHORTER length.
     */
    @Override
    public final String getSnippet() {
        if (isSnippetItem())
            return getContent();

        if (isSynthetic())
            return "";

        if (isSearchHit())
            return getSnippet(
                    StandardSnippetSize.SHORTER,
                    BasicTermHighlighter.DEFAULT_FOR_HTML, " ... ", getSnippetOutputFormat(),
                    Entry.COMPUTED_ITEM_SNIPPET_OPTIONS);

        return getSnippetFromTruncation(true, StandardSnippetSize.SHORTER.getMaxResultLength());
    }

    @Override
    public String getSnippet(final SnippetSize snippetSize, final SearchTermHighlighter termHighlighter,
            final String betweenParts, final TextFormat outputFormat,
            final SearchResultHighlighter.Options options) {
        if (isSynthetic())
            return "";

        // With no search terms on the request, the result is the truncation fallback if the
        // options ask for output on no hits, and empty otherwise; a null snippetSize falls back to
        // SHORT in both branches.
        final List<String> terms = sdkEntryImpl().jreq().getSearchResultHighlighterTerms();
        if (CollectionsUtil.isNullOrEmpty(terms)) {
            if (options.shouldStillGenerateResultOnNoHits())
                return getSnippetFromTruncation(
                        options.collapseWhitespaceInInput(),
                        ObjectUtils.defaultIfNull(snippetSize, StandardSnippetSize.SHORT).getMaxResultLength());
            return "";
        }

        // Each null argument is replaced by a default: a term highlighter suited to the output
        // format, SHORT size, and " ... " between parts.
        final var highlighter = StandardSearchResultHighlighter.createInstance(
                terms,
                ObjectUtils.defaultIfNull(
                        termHighlighter,
                        SearchResultHighlighter.getDefaultSearchTermHighlighter(outputFormat)),
                ObjectUtils.defaultIfNull(snippetSize, StandardSnippetSize.SHORT),
                ObjectUtils.defaultIfNull(betweenParts, " ... "));

        return getSnippet(highlighter, outputFormat, options);
    }

    @Override
    public String getSnippet(
            SearchResultHighlighter highlighter,
            TextFormat outputFormat,
            final SearchResultHighlighter.Options options) {
        // A null output format is derived from the rendering format and a null highlighter is
        // taken from the request; the input handed to the highlighter is always plain text.
        if (outputFormat == null)
            outputFormat = getSnippetOutputFormat();
        if (highlighter == null)
            highlighter = jreq().getSearchHighlighter();

        return highlighter.getHighlightedText(getContentTextForSnippet(),
                TextFormat.TEXT_ONLY,
                outputFormat,
                ObjectUtils.defaultIfNull(options, Entry.COMPUTED_ITEM_SNIPPET_OPTIONS));
    }

    protected abstract AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> sdkEntryImpl();

    protected final JournalRequest_ jreq() {
        return sdkEntryImpl().jreq();
    }

    protected final Context_ ctx() {
        return sdkEntryImpl().ctx();
    }

    protected final TextFormat getRenderingFormat() {
        return sdkEntryImpl().getRenderingFormat();
    }

    /**
     * Snippets never default to HTML output: plain-text entries stay TEXT_ONLY, and both
     * HTML-based formats map to TEXT_ONLY_FOR_HTML.
     */
    protected final TextFormat getSnippetOutputFormat() {
        return switch (getRenderingFormat()) {
            case TEXT_ONLY -> TextFormat.TEXT_ONLY;
            case TEXT_ONLY_FOR_HTML, HTML -> TextFormat.TEXT_ONLY_FOR_HTML;
        };
    }

    protected abstract LabelData getInitLabelData();

    /**
     * Reflow the passed in rendered content and return the resulting String.
     *
     * @param rawRendering the rendered content
     * @return possibly reflowed version of the passed in String
     */
    protected final String getReflowedItemRendering(final String rawRendering) {
        return ContentRenderUtil.reflow(
                rawRendering,
                sdkEntryImpl().getTokenRendererSet(),
                sdkEntryImpl().getEntryInfo().getEntryProperties());
    }

    /**
     * Takes plain text rendered in snippet mode and optionally applies normalizeSpace, which trims
     * and collapses whitespace runs, so "a \n  b " becomes "a b". It then truncates on token
     * boundaries to maxLength with a "..." marker, and finally formats the result as
     * text-for-HTML.
     */
    protected final String getSnippetFromTruncation(final boolean collapseWhitespace, final int maxLength) {
        String result = getContentTextForSnippet();
        if (collapseWhitespace)
            result = StringUtils.normalizeSpace(result);
        result = SnippetUtil.truncateTokenized(result, maxLength, "...");
        return TextFormat.TEXT_ONLY_FOR_HTML.getFormattedOutput(result);
    }

    protected boolean isSnippetItem() {
        return false;
    }

    /**
     * Returns false unless the entry has a label request in effect and this item has labels;
     * otherwise returns true as soon as any requested label is present with a matching status.
     */
    protected final boolean findLabelMatch() {
        if (!sdkEntryImpl().labelRequestInEffect())
            return false;
        if (!hasLabel())
            return false;
        for (final LabelName cur : sdkEntryImpl().labelRequest.getRequestedLabels())
            if (labelIsPresentAndMatchesStatus(cur.getId(), sdkEntryImpl().labelRequest.getLabelStatus()))
                return true;
        return false;
    }

    /**
     * Same snippet-mode and fast-mode bracketing as getContentSafeForSnippet, but without catching
     * exceptions, so rendering failures reach the snippet callers.
     */
    private final String getContentTextForSnippet() {
        final Scope scope = ctx().getCurrentScope();
        startSnippetMode(scope);
        try (final Resource fastMode = ThreadLocalData.startFastMode()) {
            return getContentText();
        } finally {
            stopSnippetMode(scope);
        }
    }

    @Override
    public final LabelSet getLabels() {
        // Synthetic items never report labels.
        if (isSynthetic())
            return LabelSet.EMPTY;
        return LabelInstancesLabelSet.createInstanceForItem(this, false);
    }

    @Override
    public final LabelSet getProxyLabels() {
        // Only the title item of a proxy entry has proxy labels; the true argument marks the set
        // as proxy labels.
        if (isProxyTitleItem())
            return LabelInstancesLabelSet.createInstanceForItem(this, true);
        return LabelSet.EMPTY;
    }

    @Override
    public final boolean showCheckbox(Scope scope) {
        // Items that do not exist never show a checkbox and write nothing into the scope.
        if (!exists()) return false;
        return showCheckboxImpl(scope);
    }

    @Override
    public final NewEntry createNewComment(final Project postProject) throws AuthenticationException {
        return NewEntry_.createNewCommentEntry(this, postProject);
    }

    private final TractionId_ entryId() {
        return (TractionId_) sdkEntryImpl().getTractionId();
    }

    private final boolean isProxyTitleItem() {
        return isTitle() && sdkEntryImpl().isProxy();
    }

    private final void fillInIsLabelMatch() {
        if (isLabelMatch == null)
            isLabelMatch = Boolean.valueOf(findLabelMatch());
    }

    /**
     * labelNameIds and statuses are parallel lists, so the index of the label id also locates its
     * status. A requested status of 0 accepts any status. Otherwise a present label matches when
     * its stored status is nonzero, and a null status list never matches.
     */
    private final boolean labelIsPresentAndMatchesStatus(final long labelNameId, final int requestedStatus) {
        final LabelData data = getLabelData();
        final int idx = data.labelNameIds.indexOf(labelNameId);
        if (idx == -1)
            return false;

        // if ANY
        if (0 == requestedStatus)
            return true;

        if (data.statuses == null)
            return false;

        if (0 != data.statuses.get(idx).intValue())
            return true;

        return false; // status didn't match
    }

    private final boolean showCheckboxImpl(Scope scope) {
        // Anonymous objects with a mutable field serve as local holders for flags updated inside
        // the loop.
        final var ret = new Object() {boolean enabled = false;};
        final Context_ ctx = ctx();
        final SharedData shared = ctx.getSharedData();
        String todoActionId = shared.get("__todo_action_id", String.class);
        String doneActionId;
        if (todoActionId == null) {
            final CustomLabelActionSet actions = ctx.getJournal().getJournalProperties().getCustomLabelActionSet(ctx);
            final CustomLabelAction todoAction = actions.getTodoAction();
            final CustomLabelAction doneAction = actions.getDoneAction();
            todoActionId = todoAction == null ? "" : todoAction.getUniqueId();
            doneActionId = doneAction == null ? "" : doneAction.getUniqueId();
        } else {
            doneActionId = shared.get("__done_action_id", String.class);
        }
        if (!todoActionId.isEmpty())
        {
            final var hasTodo = new Object() { boolean value = false; };
            final var hasDone = new Object() { boolean value = false; };
            final var hasPermission = new Object() { boolean value = true; };
            final TractionSecurityManager security = ctx.getSecurityManager();
            LabelIterator labels = getLabels().getNormal();
            while (labels.hasNext()) {
                final Label curLabel = labels.nextLabel();
                final int status = curLabel.getStatus();
                LabelName cur = curLabel.getLabelName();
                final String curSN = cur.getShortName();
                if ((status == 0 || status == 1 || status == 101)) {
                    if ("todo".equalsIgnoreCase(curSN) || "to do".equalsIgnoreCase(curSN)) {
                        hasTodo.value = true;
                        if (hasPermission.value && !security.checkReclassifyQ(cur.getProject()))
                            hasPermission.value = false;
                    } else if (("done".equalsIgnoreCase(curSN))) {
                        hasDone.value = true;
                        if (hasPermission.value && !security.checkReclassifyQ(cur.getProject()))
                            hasPermission.value = false;
                    }
                }
            }
            if (hasTodo.value || hasDone.value) {
                ret.enabled = true;
                // These four scope properties are written only when a checkbox will show;
                // otherwise the scope is left untouched.
                SimpleProperties.saveBoolean(scope, "readonly", !hasPermission.value);
                SimpleProperties.saveString(scope, "state", getState(hasTodo.value, hasDone.value));
                SimpleProperties.saveString(scope, "todoaction", todoActionId);
                SimpleProperties.saveString(scope, "doneaction", doneActionId);
            }
        }
        return ret.enabled;
    }

    private static final String getState(boolean hasTodo, boolean hasDone) {
        if (hasTodo) {
            if (hasDone)
                return "mixed";
            else
                return "todo";
        } else {
            return "done";
        }
    }

    /**
     * Holds label name ids and their statuses as parallel lists indexed alike; statuses may be
     * null, in which case every label is treated as having status 0.
     */
    public final class LabelData {

        public final List<Long> labelNameIds;

        public final List<Integer> statuses;

        public LabelData(final List<Long> labelNameIds, final List<Integer> statuses) {
            this.labelNameIds = labelNameIds;
            this.statuses = statuses;
        }

        /**
         * Maps each stored id to a label name lazily, as the returned iterable is walked.
         */
        private final <L extends LabelName> Iterable<L> labelNames(final Function<Long, L> id2ln) {
            return Iterables.transform(labelNameIds, id2ln::apply);
        }

        /**
         * A null status list becomes an endless run of 0, so pairing statuses with names never
         * runs short.
         */
        private final Iterable<Integer> statuses() {
            if (statuses == null)
                return CollectionsUtil.infiniteSingleValueIterable(0);
            return statuses;
        }

        /**
         * Pairs this item, repeated without end, with each label name resolved through the entry's
         * atoms and with its status, position by position.
         */
        private final Iterable<SimpleLabelInstance> labelInstances() {
            return new SimpleLabelInstanceIterable(
                    CollectionsUtil.infiniteSingleValueIterable(AbstractItem.this),
                    labelNames(sdkEntryImpl().atoms()::getLabelName),
                    statuses());
        }
    }

}
