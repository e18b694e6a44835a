/*
 * Renders a select for switching views. eval reads the tag attributes, allows the new-entry option
 * only with AUTHOR permission in the active project, and passes everything to a fresh Selector.
 * Selector first prints an option for the current view: the localized name of a known type, or a
 * configured name for an unknown type. It then prints fixed navigation options, a search option,
 * the optional entries, and login or logout. A foundViewMatch flag shared by all these checks lets
 * at most one check match the current type, so at most one option comes out selected.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.view.ViewType;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.SequencedSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public final class SelectView extends Tag
{
    public static final String ATTR_NAME = "name";
    public static final String ATTR_SELECT = "select";
    public static final String ATTR_ATTRIBUTES = "attributes";
    public static final String ATTR_NEWENTRY = "newentry";
    public static final String ATTR_EDITENTRY = "editentry";
    public static final String ATTR_PREFS = "preferences";
    public static final String ATTR_COLLECTOR = "collector";
    public static final String PROP_OPTIONNAME = "optionname";

    public SelectView(final Configuration config) {
        super(config);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        final Context context = scope.getContext();
        // The default field name is "rs", and the current type defaults to the view type from the
        // form parser.
        final String name = getAttributeValue(ATTR_NAME, scope, "rs");
        final String type = getAttributeValue(ATTR_SELECT, scope,  context.getFormParser().getViewType());
        final String attributes = getAttributeValueTrimmedOrEmpty(ATTR_ATTRIBUTES, scope);
        // Both conditions must hold: the attribute is true and the user has AUTHOR permission in
        // the active project.
        final boolean showNewEntry = getBooleanAttributeValue(ATTR_NEWENTRY, scope)
                && context.getSecurityManager().getPermissions().hasActiveProject(Permission.AUTHOR);
        final boolean showEditEntry = getBooleanAttributeValue(ATTR_EDITENTRY, scope);
        final boolean showPreferences = getBooleanAttributeValue(ATTR_PREFS, scope);
        final boolean showCollector = getBooleanAttributeValue(ATTR_COLLECTOR, scope);

        // Selector holds the foundViewMatch state, so a new instance per eval keeps one render
        // from affecting the next.
        final Selector s = new Selector(context);
        s.writeViewSelect(out, name, type, attributes, showNewEntry, showEditEntry, showCollector, showPreferences);
    }

    private static class Selector {
        private final Context context;
        
        public Selector(final Context context) {
            this.context = context;
        }
        
        /**
         * Builds the topic text used in category option labels. With no labels in the URL it gives
         * "Topic", with one label that label's name for the main journal request's project with
         * ":" prefixed if missing, and with several labels "Topics". Add and remove types then get
         * a localized suffix after a space, so one label "news" with "addcat" gives ":news" plus
         * the added suffix.
         */
        public String getViewSelectTopic(final String type) {
            final String labelsPart;

            final SequencedSet<? extends LabelName> labels = this.context.getUrl().getLabelNames();
            final String labelsText;
            switch(labels.size()) {
                case 0:
                    labelsText = i18n.core("Topic");
                    break;

                case 1:
                    labelsText = Strings.CS.prependIfMissing(
                            labels.getFirst().getName(context.getTractionView().getMainJournalRequest().getProject()),
                            ":");
                    break;

                default:
                    labelsText = i18n.core("Topics");
                    break;
            }
            labelsPart = labelsText;

            final String typePart;

            final String typeText;
            switch(type) {
                case "addcat":
                case "addcatpresent":
                    typeText = i18n.core("topic_added_suffix");
                    break;

                case "remcat":
                case "remcatgone":
                    typeText = i18n.core("topic_removed_suffix");
                    break;

                default:
                    typeText = null;
                    break;
            }
            typePart = typeText;

            if (typePart == null) {
                return labelsPart;
            }
            else {
                return labelsPart + " " + typePart;
            }
        }

        /**
         * Converts a gwtrpc type name to the normal form before matching. defaultString turns null
         * into "", because a switch on a null String throws NullPointerException; "" then falls to
         * false.
         */
        private static final boolean isKnownViewType(final String type) {
            final String normalType = ViewType.gwtrpcTypeToNormalType(type);
            switch (StringUtils.defaultString(normalType)) {
                case "single":
                case "multi":
                case "cat":
                case "addcat":
                case "addcatpresent":
                case "remcat":
                case "remcatgone":
                case "correct":
                case "history":
                case "attach":
                case "home":
                case "np":
                case "dashboard":
                case "rchron":
                case "all":
                case "feed":
                case "xrefs":
                case "collector":
                case "search":
                case "extsearch":
                case "attiviosearch":
                    return true;

                default:
                    return false;
            }
        }

        /**
         * Set on the first successful match, or up front for an unknown type, and never cleared
         * within a render.
         */
        private boolean foundViewMatch = false;

        private boolean match_view_type(final String match, final String type) {
            // Returns true only for the first type that matches. After that the short-circuit
            // skips the comparison, and the assignment inside the expression records the match, so
            // every later call returns false.
            return !foundViewMatch && (foundViewMatch = match.equals(type));
        }

        public final void writeViewSelect(final PrintWriter out, final String name, final String type, final String attributes, final boolean showNewEntry, final boolean showEditEntry, final boolean showCollector, final boolean showPreferences) throws IOException {
            HtmlUtil.printBeginSelect(out, name, attributes);
            // An unknown type gets a selected option named from the view assembly's optionname
            // property, looked up with the type. Setting the flag stops any later option from also
            // being marked selected.
            if (!isKnownViewType(type)) {
                foundViewMatch = true;
                final String option = SimpleProperties.loadString(this.context.getViewAssembly().getConfiguration(), PROP_OPTIONNAME, type);
                HtmlUtil.printOption(out, option, "", true);
            }

            // Only one branch of this chain prints the current-view option, and the edit-entry
            // choice is offered only next to the single view.
            if (match_view_type("single", type)) {
                HtmlUtil.printOption(out, i18n.core("viewtype_name_single"), "", true);
                if (showEditEntry) {
                    HtmlUtil.printOption(out, i18n.core("viewtype_name_editentry"), "type editentry", false);
                }
            }
            else if (match_view_type("xrefs", type)) {
                HtmlUtil.printOption(out, i18n.core("viewtype_name_xrefs"), "", true);
            }
            else if (match_view_type("multi", type)) {
                HtmlUtil.printOption(out, i18n.core("viewtype_name_multi"), "", true);
            }
            else if (match_view_type("cat", type) || 
                    match_view_type("addcat", type) || 
                    match_view_type("addcatpresent", type) || 
                    match_view_type("remcat", type) || 
                    match_view_type("remcatgone", type)) {
                // The message key is built from the type, for example "viewtype_name_addcat", with
                // the topic text as its argument.
                HtmlUtil.printOption(out, i18n.core("viewtype_name_" + type, new String[] { getViewSelectTopic(type) }), "", true);
            }
            else if (match_view_type("correct", type) || match_view_type("history", type)) {
                // Both correct and history use the history label.
                HtmlUtil.printOption(out, i18n.core("viewtype_name_history"), "", true);
            }
            else if (match_view_type("attach", type)) {
                HtmlUtil.printOption(out, i18n.core("viewtype_name_attach"), "", true);
            }
            // These options are always printed but are marked selected only if their type matches
            // and no earlier check matched.
            HtmlUtil.printOption(out, i18n.core("viewtype_name_home"), "home", match_view_type("home", type));
            HtmlUtil.printOption(out, i18n.core("viewtype_name_np"), "n", match_view_type("np", type));
            HtmlUtil.printOption(out, i18n.core("viewtype_name_rchron"), "c", match_view_type("rchron", type));
            // A search engine in the user's preferences replaces the built-in search option; its
            // value is "type " followed by the engine's view type.
            SearchEngine se = this.context.getUser().getUserPreferences(context).getSearchEngine();
            if (null != se) {
                final String extSearchViewType = se.getViewType();
                HtmlUtil.printOption(out, se.getViewDisplayName(), "type " + extSearchViewType, match_view_type(extSearchViewType, type));
            }
            else {
                HtmlUtil.printOption(out, i18n.core("viewtype_name_search"), "type search", match_view_type("search", type));
            }

            // These optional entries are actions rather than views, so they are never marked
            // selected.
            if (showNewEntry) {
                HtmlUtil.printOption(out, i18n.core("viewtype_name_newentry"), "type newentry", false);
            }
            if (showCollector) {
                HtmlUtil.printOption(out, i18n.core("viewtype_name_collector"), "type collector", false);
            }
            if (showPreferences) {
                HtmlUtil.printOption(out, i18n.core("viewtype_name_preferences"), "prefs", false);
            }
            // Visitors are offered login, and any other user is offered logout.
            if (this.context.getUser().isVisitor()) {
                HtmlUtil.printOption(out, i18n.core("viewtype_name_login"), "login", false);
            }
            else {
                HtmlUtil.printOption(out, i18n.core("viewtype_name_logout"), "logout", false);
            }
            HtmlUtil.printEndSelect(out);
        }
    }
}
