package com.bralatix.view.action;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.StringSplitUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.SequencedSet;

import org.apache.commons.lang3.StringUtils;

/**
 * As NewEntry, but creates topics
 */
public class NewTopicArticle extends NewArticle
{

    /**
     * Whether unqualified label names are parsed into label names
     */
    public enum UnqualifiedLabelNameParseMode
    {
        YES,
        NO,
        WITH_PROJECT_SCOPE_ONLY
    }

    /**
     * View types for which the label names present in the URL are used
     * to create the new entry URL.
     */
    public static final List<String> TOPIC_VIEW_TYPES =
        ImmutableList.of(
            "cat",
            "addcat",
            "addcatpresent");

    //
    // Entry creation view URL generator
    //

    public static String getAddNewArticleWithTopics(Context context)
    {
        // start with a copy, then update edit_labels
        final TractionUrl newUrl = context.getUrl().copy();

        // Returns null, so no redirect target, when the URL and search give no usable labels.
        final String topicStr = StringUtils.trimToNull(getAddNewArticleTopics(context));
        if (topicStr != null) {
            newUrl.setParameter("edit_labels", topicStr);
            newUrl.setParameter("refreshOpener", "true");
            return newUrl.getUrlGenerator().newentry();
        }

        return null;
    }

    public static String getAddNewArticleTopics(Context context)
    {
        ArrayList<String> labels = new ArrayList<>();
        // Reads the cat parameter from the request URL into labels.
        SimpleProperties.loadList(context.getUrl(), "cat", labels, 1);
        CJournalRequest jreq = context.getDefaultJournalRequest();
        // Search label terms are included only when the journal request has an active search.
        return getAddLabelsString(labels, jreq.getSearchActive() ? jreq.getSearch() : null, context, getLabelNameScopeProject(jreq), UnqualifiedLabelNameParseMode.WITH_PROJECT_SCOPE_ONLY);
    }

    /**
     * @return the project scope to use when parsing new topic label names -- the implicit project scope for the journal request, or null
     */
    public static final Project getLabelNameScopeProject(CJournalRequest jreq)
    {
        Project ret;

        // A request over all projects or several projects has no scope project, so unqualified
        // names are passed through as given.
        if (jreq.includesAllProjects()) {
            ret = null;
        } else if (jreq.isSingleProject()) {
            ret = jreq.getOnlyProject();
        } else {
            ret = null;
        }

        return ret;
    }

    /**
     * The fundamental cat/addcat logic. Just split into a separate method for
     * readability.
     */
    public static final String getAddLabelsString(ArrayList<String> labels, SearchExpression expr, Context context)
    {
        return getAddLabelsString(labels, expr, context, null, UnqualifiedLabelNameParseMode.NO);
    }

    /**
     * The fundamental cat/addcat logic. Just split into a separate method for
     * readability.
     */
    public static final String getAddLabelsString(ArrayList<String> labels, SearchExpression expr, Context context, Project labelNameScopeProject, UnqualifiedLabelNameParseMode mode)
    {
        // get a shortened view of labels
        HashSet<String> seen = new HashSet<>();
        StringBuilder ret = new StringBuilder();
        RapidSelector rs = context.getRapidSelector();
        TractionSecurityManager security = context.getSecurityManager();

        // from explicit cat parameters
        if (!labels.isEmpty()) {
            // Explicit cat labels are appended first, and the shared seen set keeps later search
            // terms from adding the same label twice.
            for (String cur : labels) {
                appendLabel(cur, ret, seen, security, rs, labelNameScopeProject, mode);
            }
        }

        // from global search terms
        if (expr != null) {
            for (String cur : expr.getLabelTerms()) {
                // Wildcard scope markers are removed before the term is passed on.
                cur = StringUtil.findReplace(cur, "::*:", "");
                cur = StringUtil.findReplace(cur, "::?:", "");
                appendLabel(cur, ret, seen, security, rs, labelNameScopeProject, mode);
            }
        }

        return ret.toString();
    }

    /*
     * Used by both portions of the cat/addcat logic
     */
    public static final void appendLabel(String cur, StringBuilder ret, HashSet<String> seen, TractionSecurityManager security, RapidSelector rs)
    {
        appendLabel(cur, ret, seen, security, rs, null, UnqualifiedLabelNameParseMode.NO);
    }

    /*
     * Used by both portions of the cat/addcat logic
     */
    public static final void appendLabel(String cur, StringBuilder ret, HashSet<String> seen, TractionSecurityManager security, RapidSelector rs, Project labelNameScopeProject, UnqualifiedLabelNameParseMode mode)
    {
        cur = LabelNameUtil.getNormalizedLabelName(cur);

        boolean append = false;
        // The lower-case key makes duplicate detection case-insensitive, for example "Bug" and
        // "bug" count as one label.
        String rememberLabel = cur.toLowerCase();

        if (!seen.contains(rememberLabel)) {

            // Unqualified names are appended unparsed unless mode is YES, or
            // WITH_PROJECT_SCOPE_ONLY with a non-null scope project.
            if (!LabelNameUtil.labelNameIsQualified(cur) && mode != UnqualifiedLabelNameParseMode.YES && !(mode == UnqualifiedLabelNameParseMode.WITH_PROJECT_SCOPE_ONLY && labelNameScopeProject != null)) {
                // unqualified label names are passed through as given, unless the mode asks for parsing
                // (or for parsing with a known project scope)
                append = true;
            }
            else {
                try {
                    final SequencedSet<? extends LabelName> matches = rs.parseLabelNames(cur, labelNameScopeProject);
                    // Ambiguous or empty matches are dropped; only a single match the user may use
                    // is appended, in its rapid selector form.
                    if (matches.size() == 1) {
                        final LabelName ln = matches.getFirst();
                        if (LabelNameUtil.checkUseLabelName(ln, security)) {
                            cur = ln.getRapidSelectorFormat();
                            append = true;
                        }
                    }
                }
                catch (UnrecognizedLabelException e) {
                    // An unrecognized label is logged and skipped rather than failing the whole
                    // string.
                    final String dmsg = "Failed to parse label name specification " + cur;
                    Debug.logInfo(Debug.sdk, e, dmsg);

                    // do nothing
                }
            }
        }

        if (append) {
            // include it in the output
            ret.append(cur);
            // Each label is followed by a space, so the result has a trailing space; callers trim
            // or blank-check it.
            ret.append(" ");

            // remember that it's already there (so that we don't over-add it)
            // NOTE: always remember a lower-case copy of every label, so duplicates are detected case-insensitively
            seen.add(rememberLabel);
        }
    }

    //
    // View Action Handler
    //

    /**
     * A redirect handler for the new entry with topics
     */
    private final class NewEntryWithTopicViewRedirectHandler extends ViewAction.RedirectViewActionHandler
    {

        /** Constructor */
        public NewEntryWithTopicViewRedirectHandler(Context context)
        {
            super(context);
        }

        @Override
        protected final String getRedirectUrl()
        {
            return getAddNewArticleWithTopics(context);
        }
    }

    //
    // Action Display
    //

    /**
     * The View Action display for NewTopicArticle
     */
    protected class NewTopicArticleDisplay extends NewArticleDisplay
    {

        /** Lazy cache of getAddLabelsString() */
        private String topicStr = null;
        /**
         * -1 means the label count has not been computed yet.
         */
        private int topicCount = -1;

        /** Constructor */
        protected NewTopicArticleDisplay(Context context)
        {
            super(context);
        }

        @Override
        public int showToolMode()
        {
            int ret = super.showToolMode();

            // -1 shows the tool, 0 hides it
            if (ret == -1) {
                     // The tool stays visible only in cat, addcat or addcatpresent views that also
                     // yield labels; any other inherited mode is returned unchanged.
                     final boolean isTopicViewType = NewTopicArticle.TOPIC_VIEW_TYPES.contains(context.getUrl().getType());
                     final boolean hasTopics = StringUtils.isNotBlank(getAddLabelsString());
                     if (isTopicViewType && hasTopics) {
                         return -1;
                     }
                     else {
                         return 0;
                     }
            }
            else {
                return ret;
            }
        }

        /**
         * Cache the topic string to minimize repeated label name parsing operations
         */
        private final String getAddLabelsString()
        {
            // An empty string is cached as well, so it is not recomputed; only null triggers the
            // lookup.
            if (topicStr == null) {
                topicStr = getAddNewArticleTopics(context);
            }

            return topicStr;
        }

        /**
         * Lazily determine from the current cat and addcat aspects of the URL if the action will create one or more than one {@link LabelName},
         * which in turn selects the tool display name for NewTopicArticle
         */
        private final boolean isMultipleLabels(Context context)
        {
            if (topicCount < 0) {
                ArrayList<String> tokens = new ArrayList<>();
                // The count decides between the singular and plural tool names; two or more tokens
                // give the plural.
                StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(getAddLabelsString(), tokens);
                topicCount = tokens.size();
            }

            return topicCount > 1;
        }

        @Override
        public String getToolDisplayName()
        {
            final String ret = i18n.core(isMultipleLabels(context) ? "action_NewTopicArticle_tool_plural" : "action_NewTopicArticle_tool_singular");
            return ret;
        }

        @Override
        protected void modifyNormalNewUrl(TractionUrl url)
        {
            // The topics are recomputed here rather than taken from the display's cached copy.
            String topicStr = getAddNewArticleTopics(context);
            if (StringUtils.isNotBlank(topicStr)) {
                url.setParameter("edit_labels", topicStr);
                url.setParameter("refreshOpener", "true");
            }

        }

        @Override
        protected void modifyNormalGwtActionProperties(GetPutProperty gwtActionProps)
        {
            setPMEntryTagDefaults(gwtActionProps);

            String topicStr = getAddNewArticleTopics(context);
            if (!StringUtils.isBlank(topicStr)) {
                // The refresh-on-save flag is set only when tags were stored.
                SimpleProperties.saveString(AbstractFormLauncherViewAction.getGwtActionPropertiesFormDefaults(gwtActionProps), "tags", topicStr);
                // tell client to refresh on save
                SimpleProperties.saveString(gwtActionProps, "onsave", "rv");
            }
        }
    }

    //
    // View Action boilerplate
    //

    /**
     * Standard constructor for reflective configuration
     */
    public NewTopicArticle(Configuration config)
    {
        super(config);
    }

    @Override
    public ViewActionDisplay createActionDisplay(Context context)
    {
        return new NewTopicArticleDisplay(context);
    }

    /** New Topic Entry uses a redirect handler instead of the default */
    @Override
    public ViewActionHandler createActionHandler(Context context)
    {
        return new NewEntryWithTopicViewRedirectHandler(context);
    }

}
