/*
 * Renders an HTML select of the views a user can switch to. eval reads the tag attributes from the
 * scope, taking the form's current view type as the selected type by default, and passes them to a
 * new Selector. Its writeViewSelect prints options in a fixed order: an option for the current
 * view where one applies, then home, np, rchron and a search option, then the optional new entry,
 * collector and preferences options, and last login or logout. Selector's foundViewMatch flag
 * ensures that at most one option is printed as selected.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.view.ViewType;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Popup view selector.
 *
 * <p>
 * Generates an option list which allows the user to pick the View.
 * The current view is shown first, when it is one of the views with
 * its own option.
 */
public final class SelectView extends Tag
    {
    /**
     * Name of the form element instance.
     */
    public static final String ATTR_NAME = "name";

    /**
     * Which view to have selected on entry.
     * Default is the current view
     */
    public static final String ATTR_SELECT = "select";

    /**
     * Arbitrary strings to be placed inside the select tag.
     */
    public static final String ATTR_ATTRIBUTES = "attributes";

    /**
     * If to generate the new entry option.
     * Default is <b>false</b>.
     */
    public static final String ATTR_NEWENTRY = "newentry";

    /**
     * If to generate the edit entry option.
     * Default is <b>false</b>.
     */
    public static final String ATTR_EDITENTRY = "editentry";

    /**
     * If to generate the edit preferences option.
     * Default is <b>false</b>.
     */
    public static final String ATTR_PREFS = "preferences";

    /**
     * Whether to generate the collector option; when the attribute is absent the default false is
     * used.
     */
    public static final String ATTR_COLLECTOR = "collector";

    /**
     * Property key to look for a different option name for an view type.
     */
    public static final String PROP_OPTIONNAME = "optionname";

    /**
     * Reads every attribute before anything is written, then delegates all output to
     * Selector.writeViewSelect.
     */
    public final void eval(
        Scope scope,
        PrintWriter output)
            throws IOException
        {
        Context c = scope.getContext();
        // The form element name defaults to "rs", and the view to select defaults to the view type
        // the form parser reports for the current request.
        String name = getAttributeValue(ATTR_NAME, scope, "rs");
        String type =
            getAttributeValue(
                ATTR_SELECT,
                scope,
                c.getFormParser().getViewType());
        String attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, "");

        // The new entry option needs both the attribute and at least one project in the getAuthor
        // result for the journal's projects; since the attribute is tested first, the project
        // lookup is skipped when it is false.
        boolean dohp =
                NativeTypeConversion.string2boolean(
                        getAttributeValue(ATTR_NEWENTRY, scope, null),
                        false)
                && c.getJournal().getProjects(c).getAuthor().length > 0;

        boolean doee =
                NativeTypeConversion.string2boolean(
                        getAttributeValue(ATTR_EDITENTRY, scope, null),
                        false);

        boolean dopr =
                NativeTypeConversion.string2boolean(
                        getAttributeValue(ATTR_PREFS, scope, null),
                        false);

        boolean docol =
                NativeTypeConversion.string2boolean(
                        getAttributeValue(ATTR_COLLECTOR, scope, null),
                        false);

        // A new Selector per call, because its foundViewMatch flag only ever goes from false to
        // true; a reused one would report no match and leave every option unselected.
        Selector s = new Selector(c);
        s.writeViewSelect(
            output,
            name,
            type,
            attributes,
            dohp,
            doee,
            docol,
            dopr);
        }

    /**
     * Writes the view options for one request, using its context for URL labels, view
     * configuration, the user and user preferences.
     */
    private static class Selector
        {
        private Context context;

        /**
         * Create a new Selector.
         */
        public Selector(Context c)
            {
            context = c;
            }

        /**
         * Builds the topic text used in the label of the topic views. It is the single topic name
         * from the URL labels, "Topics" for several labels or "Topic" for none. The add and remove
         * types then get an added or removed suffix.
         */
        public String getViewSelectTopic(String type)
            {
            LabelName labels[] = context.getUrl().getLabelNames();

            String ret;
            if (labels.length > 0)
                {
                if (labels.length == 1)
                    {
                    // The label name is resolved against the project of the main journal request.
                    String catname =
                            labels[0].getName(
                                context.getTractionView().getMainJournalRequest().getProject());

                    // The name always ends up with a leading colon: "news" becomes ":news", and
                    // ":news" stays as it is.
                    if (catname != null && !catname.startsWith(":"))
                        {
                        catname = ":" + catname;
                        }

                    ret = catname;
                    }
                else
                    {
                    ret = i18n.core("Topics");
                    }
                }
            else
                {
                ret = i18n.core("Topic");
                }
            
            // Only the add and remove types get a suffix; "cat" and any other type keep the bare
            // topic text.
            if (!"cat".equals(type))
                {
                if ("addcat".equals(type) || "addcatpresent".equals(type))
                    {
                    ret += i18n.core("topic_added_suffix");
                    }
                else if ("remcat".equals(type) || "remcatgone".equals(type))
                    {
                    ret += i18n.core("topic_removed_suffix");
                    }
                }

            return ret;
            }
        
        /**
         * Is the view type one that this selector knows?
         * Unknown types get an option of their own from the view configuration.
         */
        private static final boolean isKnownViewType(String type)
            {
            // A null type becomes "" through defaultString and reaches the default branch, so it
            // counts as unknown.
            boolean ret;

            // GWT-RPC view types are mapped back to their normal types
            // before matching.
            type = ViewType.gwtrpcTypeToNormalType(type);
            switch (StringUtils.defaultString(type))
                {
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
                    ret = true;
                    break;

                default:
                    ret = false;
                    break;
                }

            return ret;
            }

        /**
         * Becomes true once an option has been chosen as the selected one, and from then on every
         * match_view_type call returns false.
         */
        private boolean foundViewMatch = false;

        /**
         * Returns true only for the first call whose match equals type. For example, with type
         * "home", the calls for "single" through "attach" return false and the call for "home"
         * returns true. Because && short-circuits, the flag is never reset once it is true.
         */
        private boolean match_view_type(String match, String type)
            {
            return !foundViewMatch
                   && (foundViewMatch = match.equals(type));
            }

        /**
         * Write out the view select popup taking into account which ones are
         * appropriate and which are not.
         */
        public final void writeViewSelect(
            PrintWriter out,
            String name,
            String type,
            String attributes,
            boolean showNewEntry,
            boolean showEditEntry,
            boolean showCollector,
            boolean showPreferences)
                throws IOException
            {
            HtmlUtil.printBeginSelect(out, name, attributes);

            // An unknown type gets a selected option whose text is the optionname property of the
            // view configuration for that type. Setting the flag first makes every later
            // match_view_type return false, so none of the current-view branches below prints and
            // no other option is selected.
            if(!isKnownViewType(type))
                {
                foundViewMatch = true;
                String option = SimpleProperties.loadString(
                        context.getViewAssembly().getConfiguration(),
                        PROP_OPTIONNAME,
                        type);
                HtmlUtil.printOption(out, option ,"", true);
                }

            // At most one branch of this chain prints an option. That option names the current
            // view, is always selected and carries an empty value.
            if (match_view_type("single", type))
                {
                HtmlUtil.printOption(
                    out,
                    i18n.core("viewtype_name_single"),
                    "",
                    true);
                // The edit entry option is offered only while the single view is current.
                if (showEditEntry)
                    {
                    HtmlUtil.printOption(
                        out,
                        i18n.core("viewtype_name_editentry"),
                        "type editentry",
                        false);
                    }
                }
            else if (match_view_type("xrefs", type))
                {
                HtmlUtil.printOption(
                        out,
                        i18n.core("viewtype_name_xrefs"),
                        "",
                        true);
                }
            else if (match_view_type("multi", type))
                {
                HtmlUtil.printOption(
                    out,
                    i18n.core("viewtype_name_multi"),
                    "",
                    true);
                }
            else if (
                match_view_type("cat", type)
                    || match_view_type("addcat", type)
                    || match_view_type("addcatpresent", type)
                    || match_view_type("remcat", type)
                    || match_view_type("remcatgone", type))
                {
                // The label key is built from the type, for example "viewtype_name_remcat" for
                // "remcat", and the topic text from getViewSelectTopic is passed as its argument.
                HtmlUtil.printOption(
                    out,
                    i18n.core(
                        "viewtype_name_"+type, new String[] {getViewSelectTopic(type)}),
                    "",
                    true);
                }
            else if (match_view_type("correct", type)
                    || match_view_type("history", type))
                {
                // The "correct" and "history" views are shown with the history label.
                HtmlUtil.printOption(
                    out,
                    i18n.core("viewtype_name_history"),
                    "",
                    true);
                }
            else if (match_view_type("attach", type))
                {
                HtmlUtil.printOption(
                    out,
                    i18n.core("viewtype_name_attach"),
                    "",
                    true);
                }

            // The home, np and rchron options are always printed, with the values "home", "n" and
            // "c". Each is selected only if it matches the type and no earlier option matched.
            HtmlUtil.printOption(
                out,
                i18n.core("viewtype_name_home"),
                "home",
                match_view_type("home", type));

            HtmlUtil.printOption(
                out,
                i18n.core("viewtype_name_np"),
                "n",
                match_view_type("np", type));

            HtmlUtil.printOption(
                out,
                i18n.core("viewtype_name_rchron"),
                "c",
                match_view_type("rchron", type));

            // If the user's preferences name a search engine, its display name and view type
            // replace the built-in search option, and that view type is also what gets matched
            // against the current type.
            SearchEngine<?,?> engine =
                    context.getUser().getUserPreferences(context).getSearchEngine();
            if (engine != null)
                {
                String extSearchViewType = engine.getViewType();
                HtmlUtil.printOption(
                    out,
                    engine.getViewDisplayName(),
                    "type " + extSearchViewType,
                    match_view_type(extSearchViewType, type));
                }
            else
                {
                // No search engine in the user preferences: offer the
                // built-in search view.
                HtmlUtil.printOption(
                    out,
                    i18n.core("viewtype_name_search"),
                    "type search",
                    match_view_type("search", type));
            }

            // The new entry, collector and preferences options are printed only on request, and
            // never as selected.
            if (showNewEntry)
                {
                HtmlUtil.printOption(
                    out,
                    i18n.core("viewtype_name_newentry"),
                    "type newentry",
                    false);
                }

            if (showCollector)
                {
                HtmlUtil.printOption(
                    out,
                    i18n.core("viewtype_name_collector"),
                    "type collector",
                    false);
                }

            if (showPreferences)
                {
                HtmlUtil.printOption(
                    out,
                    i18n.core("viewtype_name_preferences"),
                    "prefs",
                    false);
                }

            // Visitors are offered login; every other user is offered logout.
            if (context.getUser().isVisitor())
                {
                HtmlUtil.printOption(
                    out,
                    i18n.core("viewtype_name_login"),
                    "login",
                    false);
                }
            else
                {
                HtmlUtil.printOption(
                    out,
                    i18n.core("viewtype_name_logout"),
                    "logout",
                    false);
                }

            HtmlUtil.printEndSelect(out);
            }     
        } 
    }
