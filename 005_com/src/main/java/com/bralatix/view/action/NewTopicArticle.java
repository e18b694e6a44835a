package com.bralatix.view.action;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.CJournalRequest;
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
import com.bralatix.sdk.view.RedirectViewActionHandler;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

// new add page opened with the current topics.
public class NewTopicArticle extends NewArticle {

    /**
     * used when converting human-typed labels to tag labels.
     */
    public enum UnqualifiedLabelNameParseMode {
        // assume all label names without project scopes are relative to the scope project
        YES, //NOPMD
        // assume none of the label names without project scopes are relative to the scope project
        NO, //NOPMD
        // parse the unqualified project scopes as label names in the scope project (using normal rapid selector semantics)
        // but if there is no scope project, assume that none are relative to the scope project
        WITH_PROJECT_SCOPE_ONLY //NOPMD
    }

    /**
     * Redirects to the new-article page with the current topics, which may be a null url when
     * there are no topics.
     */
    private static final class NewEntryWithTopicViewRedirectHandler extends RedirectViewActionHandler {
        @Override
        protected final String getRedirectUrl() {
            return getAddNewArticleWithTopics(this.context);
        }
    }

    /**
     * Display that adds the current topics to the new article.
     */
    protected class NewTopicArticleDisplay extends NewArticleDisplay {

        // lazily computed values for this display
        private String topicStr = null;
        /**
         * A value of -1 means the count has not been computed yet. It is cached once, and so is
         * topicStr.
         */
        private int topicCount = -1;

        protected NewTopicArticleDisplay() {
            super();
        }

        // only shown as enabled on topic views that have topics to add,
        // unless showToolMode returns something else already.
        @Override
        public int showToolMode() {
            final int ret = super.showToolMode();
            // Topics can only turn an enabled tool (-1) into a hidden one (0). Any other mode from
            // the parent is passed through unchanged.
            if (ret == -1) {

                // only if this view type can use topics, and if an add url with topics is constructable will we return that this tool is enabled.
                if (NewTopicArticle.TOPIC_VIEW_TYPES.contains(this.context.getUrl().getType())) {

                    // A blank label string means none of the labels could be used, so the tool
                    // stays hidden.
                    final String addStr = getAddLabelsString();
                    if (StringUtils.isNotBlank(addStr)) {

                        // we are on a topic view and will be able to add a new topic with a correctly formed label.
                        return -1;
                    }
                }
                return 0;
            }
            return ret;
        }

        private final String getAddLabelsString() {
            // Computed once for each display. Because the helper always returns a string and never
            // null, the cache takes effect after the first call.
            if (this.topicStr == null) {
                this.topicStr = getAddNewArticleTopics(this.context);
            }
            return this.topicStr;
        }

        /**
         * The context argument is not used. The count comes from the cached label string split on
         * commas, spaces and semicolons, with quoted parts kept whole. For example, "a b" c gives
         * 2 tokens, which is plural.
         */
        private final boolean isMultipleLabels(Context context) {
            if (this.topicCount < 0) {
                final ArrayList<String> tokens = new ArrayList<String>();
                StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(this.getAddLabelsString(), tokens);
                this.topicCount = tokens.size();
            }
            return this.topicCount > 1;
        }

        @Override
        public String getToolDisplayName() {
            // localized singular or plural, depending on whether or not we have multiple topics.
            return i18n.core(this.isMultipleLabels(this.context) ? "action_NewTopicArticle_tool_plural" : "action_NewTopicArticle_tool_singular");
        }

        // this is the normal new article - add entry, but first updated with topics and a request to refresh the original window
        @Override
        protected void modifyNormalNewUrl(TractionUrl url) {

            // This is recomputed rather than read from the cache. The url is changed only when
            // there are topics.
            String topicStr = getAddNewArticleTopics(this.context);
            if (StringUtils.isNotBlank(topicStr)) {
                // add with topics:
                url.setParameter("edit_labels", topicStr);
                url.setParameter("refreshOpener", "true");
            }
        }

        @Override
        protected void modifyNormalGwtActionProperties(GetPutProperty gwtActionProps) {
            // The entry tag defaults are set first, so that topic tags and the refresh-on-save
            // setting are applied after them.
            this.setPMEntryTagDefaults(gwtActionProps);
            String topicStr = getAddNewArticleTopics(this.context);
            if (StringUtils.isNotBlank(topicStr)) {
                // add with topics:
                SimpleProperties.saveString(AbstractFormLauncherViewAction.getGwtActionPropertiesFormDefaults(gwtActionProps), "tags", topicStr);
                SimpleProperties.saveString(gwtActionProps, "onsave", "rv");
            }
        }

    }

    @Override
    public ViewActionDisplay createActionDisplay() {
        return new NewTopicArticleDisplay();
    }

    @Override
    public ViewActionHandler createActionHandler() {
        return new NewEntryWithTopicViewRedirectHandler();
    }

    /**
     * The url types where the topic add tool can be enabled.
     */
    public static final List<String> TOPIC_VIEW_TYPES = ImmutableList.of("cat", "addcat", "addcatpresent");

    /**
     * Use this url to add a new article with topics added to it.
     *
     * @return
     *     a link to a new article page initialized with topic values from the current context,
     *     or <code>null</code> if there are no topics.
     */
    public static String getAddNewArticleWithTopics(Context context) {

        // A copy is made, so the request's own url is left unchanged.
        TractionUrl newUrl = context.getUrl().copy();

        // Whitespace-only or empty topic strings give null, which means a normal add without a
        // topic url.
        String topicStr = StringUtils.trimToNull(getAddNewArticleTopics(context));
        if (topicStr != null) {
            // add with topics:
            newUrl.setParameter("edit_labels", topicStr);
            newUrl.setParameter("refreshOpener", "true");

            return newUrl.getUrlGenerator().newentry();
        } else {
            // normal add
            return null;
        }
    }

    /**
     * Topic labels to add to a new article from the current context.
     * This includes the labels of the active search and the 'cat' url parameters.
     * It returns a single string with the label names separated by whitespace.
     */
    public static String getAddNewArticleTopics(Context context) {

        // get top 'cat' parameters:
        ArrayList<String> labels = new ArrayList<String>();
        // The values of the "cat" url parameter come first. The final argument is passed to
        // loadList as it stands.
        SimpleProperties.loadList(context.getUrl(), "cat", labels, 1);

        // look for labels present in the search expression:
        CJournalRequest jreq = context.getDefaultJournalRequest();
        // Search labels are only used while a search is active, and unqualified names are only
        // parsed when the filter narrows things to exactly one project.
        return getAddLabelsString(
            labels,
            (jreq.getSearchActive() ? jreq.getSearch() : null),
            context,
            getLabelNameScopeProject(jreq), // FIXME: what if there is no scope project defined by the current filter?
            UnqualifiedLabelNameParseMode.WITH_PROJECT_SCOPE_ONLY
        );
    }

    /**
     * Finds the project that unqualified label names (that is, label names that do not themselves specify a project scope)
     * are scoped to. If there is none, then they are assumed to refer to
     * all label names in all projects.
     *
     * @param jreq
     *     A Journal request to pull the scope project (if any) from.
     * @return
     *     The single project scoped to, or <code>null</code> if it isn't.
     */
    public static final Project getLabelNameScopeProject(CJournalRequest jreq) {
        final Project scopeProj;
        // Returns a project only when the request covers exactly one project. Both all projects
        // and several projects give null.
        if (jreq.includesAllProjects()) {
            scopeProj = null;
        } else {
            Project[] jreqProjs = jreq.getProjects();
            if (jreqProjs.length == 1) {
                scopeProj = jreqProjs[0];
            } else {
                scopeProj = null;
            }
        }
        return scopeProj;
    }

    /**
     * Gets a string that could be inserted into a URL to add specific labels (and the label terms in a search).
     * Some filtering of the label list is done to make sure no duplicates or garbage is scooped up.
     *
     * @param labels
     *     The list of label names to use.
     *     It will not be modified.
     * @param expr
     *     The search expression to find labels in.
     *     Or null to not consider the search terms as labels.
     * @param context
     *     The current context.
     * @return
     *     A string containing the label names separated by spaces.
     *     The order will be that from the 'labels' list, followed by that in the search expression, with duplicates removed.
     */
    public static final String getAddLabelsString(ArrayList<String> labels, SearchExpression expr, Context context) {
        // This overload never parses unqualified names, so they are appended after normalisation
        // and de-duplication only.
        return getAddLabelsString(labels, expr, context, null, UnqualifiedLabelNameParseMode.NO);
    }

    /**
     *
     * @param labels
     *     The list of label names to use.
     *     It will not be modified.
     * @param expr
     *     The search expression to find labels in.
     *     Or null to not consider the search terms as labels.
     * @param context
     *     The current context.
     * @param labelNameScopeProject
     *     If not null, this consider unqualified label names to be in this project's scope when rapid selector parsing.
     * @param unqualifiedLabelNameParseMode
     *     See {@link UnqualifiedLabelNameParseMode}.
     * @return
     *     A string containing the label names separated by spaces.
     *     Parsed names are only included if the rapid selector finds exactly one match the user may use.
     *     The order will be that from the 'labels' list, followed by that in the search expression, with duplicates removed.
     */
    public static final String getAddLabelsString(ArrayList<String> labels, SearchExpression expr, Context context, Project labelNameScopeProject, UnqualifiedLabelNameParseMode unqualifiedLabelNameParseMode) {
        // The de-duplication keys are lower-cased, so labels differing only in case are added just
        // once, and the first one seen wins.
        HashSet<String> seen = new HashSet<String>();

        StringBuilder ret = new StringBuilder();

        final RapidSelector rs = context.getRapidSelector();
        final TractionSecurityManager security = context.getSecurityManager();

        if (!labels.isEmpty()) {
            for (String cur : labels) {
                appendLabel(cur, ret, seen, security, rs, labelNameScopeProject, unqualifiedLabelNameParseMode);
            }
        }

        if (expr != null) {
            for (String cur : expr.getLabelTerms()) {
                // Wildcard scope markers are removed from the term before it is passed to the
                // appendLabel call below.
                cur = StringUtil.findReplace(cur, "::*:", "");
                cur = StringUtil.findReplace(cur, "::?:", "");
                appendLabel(cur, ret, seen, security, rs, labelNameScopeProject, unqualifiedLabelNameParseMode);
            }
        }

        // Every appended label is followed by a space, so a non-empty result ends with a trailing
        // space and an empty input gives "".
        return ret.toString();
    }

    public static final void appendLabel(String cur, StringBuilder ret, HashSet<String> seen, TractionSecurityManager security, RapidSelector rs) {
        appendLabel(cur, ret, seen, security, rs, null, UnqualifiedLabelNameParseMode.NO);
    }

    /**
     * Appends cur to ret with a following space when it should be added.
     */
    public static final void appendLabel(String cur, StringBuilder ret, HashSet<String> seen, TractionSecurityManager security, RapidSelector rs, Project labelNameScopeProject, UnqualifiedLabelNameParseMode unqualifiedLabelNameParseMode) {
        // normalize, avoid duplicates, and check so that this label name can be referenced by the current user
        boolean append = false;
        cur = LabelNameUtil.getNormalizedLabelName(cur);
        // The normalized name is remembered in lower case before the rapid selector rewrites cur,
        // so a later raw duplicate is skipped.
        final String rememberLabel = cur.toLowerCase();
        if (!seen.contains(rememberLabel)) {

            // Only names that are qualified, or unqualified ones under YES, or under
            // WITH_PROJECT_SCOPE_ONLY with a scope project, are checked against the rapid
            // selector. Everything else is appended without checking.
            if (LabelNameUtil.labelNameIsQualified(cur) || unqualifiedLabelNameParseMode == UnqualifiedLabelNameParseMode.YES || (unqualifiedLabelNameParseMode == UnqualifiedLabelNameParseMode.WITH_PROJECT_SCOPE_ONLY && labelNameScopeProject != null)) {
                // parse for validity:
                try {
                    final LabelName[] matches = rs.parseLabelNames(cur, labelNameScopeProject);
                    // Zero matches or an ambiguous name with several matches are both dropped.
                    if (matches.length == 1) {
                        final LabelName ln = matches[0];
                        if (LabelNameUtil.checkUseLabelName(ln, security)) {
                            // we use the rapid selector format of the name
                            cur = ln.getRapidSelectorFormat();
                            append = true; // valid, append to results
                        } else {
                            // no permission, don't append this label.
                        }
                    } else {
                        // if not 1, then cur looks like a label name but wasn't recognized as something in the rapid selector
                        // probably garbage, not append
                    }
                } catch (UnrecognizedLabelException e) {
                    // if this blows up, then the user probably didn't type in something that parsed as a label.
                    // not append
                    Debug.logInfo(Debug.sdk, e, "Failed to parse label name specification " + cur);
                }
            } else {
                // not parsing unqualified names as label names, append
                append = true;
            }
        }
        if (append) {
            ret.append(cur);
            ret.append(" ");
            seen.add(rememberLabel);
        }
    }
}
