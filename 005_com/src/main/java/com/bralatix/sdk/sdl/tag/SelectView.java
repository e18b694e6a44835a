/*
 * Renders a view-selection drop-down: eval reads the tag attributes and passes them to a new
 * Selector, which writes one select element. The list starts with the current view when it is a
 * built-in type, or with a label from the view assembly configuration when it is not. Then come
 * the home, np, rchron and search choices, the optional new entry, collector and preferences
 * entries, and a login or logout entry. Selector keeps one flag across its match calls, so at most
 * one option is marked selected.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

public final class SelectView extends Tag
{
    public SelectView(Configuration config)
    {
        super(config);
    }

    /**
     * Holds the request context and the one-shot match flag. It is built anew for each eval, so
     * the flag starts false for every rendered list.
     */
    private static class Selector
    {
        private Context context;

        public Selector(Context c)
        {
            context = c;
        }

        /**
         * Builds the topic text that fills the label of a topic-view option. With one label named
         * Dogs and type addcat, the result is ":Dogs" followed by the topic_added_suffix text.
         * With two labels and type remcat, it is the Topics text plus the removed suffix.
         */
        public String getViewSelectTopic(String type)
        {
            String ret;

            // One label gives its name prefixed with ":", several give "Topics",
            // none gives "Topic". Added and removed views append a suffix.
            LabelName namearray[] = context.getUrl().getLabelNames();
            if (namearray.length > 0) {
                if (namearray.length == 1) {
                    // The label's name is resolved against the project of the current view's main
                    // journal request.
                    String catname =
                        namearray[0].getName(context.getTractionView().getMainJournalRequest().getProject());
                    // A name that already starts with ":" is kept as is, so the prefix is never
                    // doubled.
                    if (catname != null && !catname.startsWith(":")) {
                        catname = ":" + catname;
                    }
                    ret = catname;
                } else {
                    ret = i18n.core("Topics");
                }
            } else {
                ret = i18n.core("Topic");
            }
            // The plain topic view takes no suffix, and neither does any type not listed here.
            if        ("cat".equals(type)) {
                ;
            } else if ("addcat".equals(type) || "addcatpresent".equals(type)) {
                ret += i18n.core("topic_added_suffix");
            } else if ("remcat".equals(type) || "remcatgone".equals(type)) {
                ret += i18n.core("topic_removed_suffix");
            }
            return ret;
        }

        private static final Set<String> knowntypes_;

        // View types with built-in handling.
        static {
            // A runtime failure here is reported through Debug and rethrown, so class
            // initialisation fails with it.
            try {
                knowntypes_ = new HashSet();
                knowntypes_.add("single");
                knowntypes_.add("multi");
                knowntypes_.add("cat");
                knowntypes_.add("addcat");
                knowntypes_.add("addcatpresent");
                knowntypes_.add("remcat");
                knowntypes_.add("remcatgone");
                knowntypes_.add("correct");
                knowntypes_.add("attach");
                knowntypes_.add("home");
                knowntypes_.add("np");
                knowntypes_.add("rchron");
                knowntypes_.add("xrefs");
                knowntypes_.add("collector");
                knowntypes_.add("search");
                knowntypes_.add("fastsearch");
                knowntypes_.add("attiviosearch");
            } catch (RuntimeException re) {
                Debug.reportStaticInitializerError(re);
                throw re;
            }
        }

        // True only for the first match of the given type; later calls return false.
        private boolean foundViewMatch = false;
        private boolean match_view_type(String match, String type)
        {
            // The flag is read before the assignment below can change it. Once any call has
            // returned true, every later call short-circuits to false. While the flag is false,
            // each call stores its own comparison. For type home, the checks from single through
            // attach all store false, so the home check is the first to return true, and the np
            // and rchron checks then return false.
            boolean found = foundViewMatch;
            return !found && (foundViewMatch = match.equals(type));
        }

        /**
         * Writes the select element from its opening tag to its closing tag. The type argument
         * decides which single option, if any, is marked selected.
         */
        public final void writeViewSelect(PrintWriter out, String name, String type,
                                          String attributes, boolean showNewEntry, boolean showEditEntry,
                                          boolean showCollector, boolean showPreferences)
                throws IOException
        {
            HtmlUtil.writeBeginSelect(out, name, attributes);
            // A type outside the known set takes its label from the optionname property of the
            // view assembly configuration, with the type as the fallback, and that option is
            // written selected. Setting the flag first keeps every later match from selecting
            // another option.
            if (!knowntypes_.contains(type)) {
                foundViewMatch = true;
                String option = SimpleProperties.loadString(
                        context.getViewAssembly().getConfiguration(), PROP_OPTIONNAME, type);
                HtmlUtil.writeOption(out, option, "", true);
            }

            // Option for the current view, when it is one of the built-in types.
            if (match_view_type("single", type)) {
                HtmlUtil.writeOption(
                        out, i18n.core("viewtype_name_single"), "", true);
                if (showEditEntry) {
                    HtmlUtil.writeOption(
                            out, i18n.core("viewtype_name_editentry"), "type editentry", false);
                }
            } else if (match_view_type("xrefs", type)) {
                HtmlUtil.writeOption(
                        out, i18n.core("viewtype_name_xrefs"), "", true);
            } else if (match_view_type("multi", type)) {
                HtmlUtil.writeOption(
                        out, i18n.core("viewtype_name_multi"), "", true);
            } else if (match_view_type("cat", type)
                       || match_view_type("addcat", type)
                       || match_view_type("addcatpresent", type)
                       || match_view_type("remcat", type)
                       || match_view_type("remcatgone", type)) {
                // The five topic types share this branch, and the label key is viewtype_name_ plus
                // the type; for example, addcat uses viewtype_name_addcat filled with the topic
                // text.
                HtmlUtil.writeOption(
                        out, i18n.core("viewtype_name_" + type, new String[] { getViewSelectTopic(type) }), "", true);
            } else if (match_view_type("correct", type)) {
                HtmlUtil.writeOption(out, i18n.core("viewtype_name_history"), "", true);
            } else if (match_view_type("attach", type)) {
                HtmlUtil.writeOption(out, i18n.core("viewtype_name_attach"), "", true);
            }
            // Standard choices.
            HtmlUtil.writeOption(
                    out, i18n.core("viewtype_name_home"), "home", match_view_type("home", type));
            HtmlUtil.writeOption(out, i18n.core("viewtype_name_np"), "n",
                                  match_view_type("np", type));
            HtmlUtil.writeOption(out, i18n.core("viewtype_name_rchron"), "c",
                                  match_view_type("rchron", type));
            // When the user's preferences name a search engine, its display name and view type
            // replace the built-in search option. That option is then selected only when type
            // equals the engine's view type.
            SearchEngine<?,?> engine = context.getUser().getUserPreferences().getSearchEngine();
            if (engine != null) {
                String extSearchViewType = engine.getViewType();
                HtmlUtil.writeOption(out, engine.getViewDisplayName(), "type " + extSearchViewType, 
                        match_view_type(extSearchViewType, type));
            } else {
                HtmlUtil.writeOption(out, i18n.core("viewtype_name_search"), "type search", 
                        match_view_type("search", type));
            }
            // The options from here on are never marked selected.
            if (showNewEntry) {
                HtmlUtil.writeOption(
                        out, i18n.core("viewtype_name_newentry"), "type newentry", false);
            }
            if (showCollector) {
                HtmlUtil.writeOption(out, i18n.core("viewtype_name_collector"),
                                     "type collector",false);
            }
            if (showPreferences) {
                HtmlUtil.writeOption(
                        out, i18n.core("viewtype_name_preferences"), "prefs", false);
            }
            if (context.getUser().isVisitor()) {
                HtmlUtil.writeOption(out, i18n.core("viewtype_name_login"), "login", false);
            } else {
                HtmlUtil.writeOption(out, i18n.core("viewtype_name_logout"), "logout", false);
            }
            HtmlUtil.writeEndSelect(out);
        }
    }

    // Tag attributes.
    public static final String ATTR_NAME   = "name";
    public static final String ATTR_SELECT = "select";
    public static final String ATTR_ATTRIBUTES = "attributes";
    public static final String ATTR_NEWENTRY   = "newentry";
    public static final String ATTR_EDITENTRY = "editentry";
    public static final String ATTR_PREFS = "preferences";
    public static final String ATTR_COLLECTOR = "collector";
    // View assembly property giving the option label for a view type outside the known list.
    public static final String PROP_OPTIONNAME = "optionname";

    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        Context context = scope.getContext();

        // The select is named rs unless the name attribute is given. The selected type defaults to
        // the view type read by the request's form parser.
        String name         = getAttributeValue(ATTR_NAME,        scope, "rs");
        String typedefault  = getAttributeValue(ATTR_SELECT,      scope, context.getFormParser().getViewType());
        String attributes   = getAttributeValue(ATTR_ATTRIBUTES, scope, "");
        boolean canNewEntry    = NativeTypeConversion.string2boolean(getAttributeValue(ATTR_NEWENTRY,   scope, null), false);
        // The new entry option needs both the newentry attribute and a non-empty author array from
        // the journal's projects for this context.
        boolean showNewEntry   = canNewEntry && context.getJournal().getProjects(context).getAuthor().length > 0;
        boolean showEditEntry  = NativeTypeConversion.string2boolean(getAttributeValue(ATTR_EDITENTRY, scope, null), false);
        boolean showPreferences = NativeTypeConversion.string2boolean(getAttributeValue(ATTR_PREFS, scope, null), false);
        boolean showCollector = NativeTypeConversion.string2boolean(getAttributeValue(ATTR_COLLECTOR, scope, null), false);
        // A new Selector per call keeps the match flag from carrying over between evaluations.
        Selector s = new Selector(context);
        s.writeViewSelect(out, name, typedefault, attributes, showNewEntry, showEditEntry, showCollector, showPreferences);
    }
}
