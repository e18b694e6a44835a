package tsi.util;

import com.bralatix.sdk.User;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewType;

import core.traction.Engine;
import core.traction.journal.atom.LabelName_;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tsi.rs.RsProcessor;
import tsi.rs.RsProjectEntryID;
import tsi.rs.RsProjectTypeValue;
import tsi.rs.RsResponse;
import tsi.rs.RsResponseEntry;
import tsi.rs.RsSectionID;

/**
 * Turns an unambiguous RapidSelector response into LinkToken editor properties. It is a stateless
 * singleton, reached through getInstance().
 */
public class RsLinkTokenInterpreter extends RsLinkTokenUtil
{
    /**
     * A mapping from certain view type names to the RapidSelector keywords for
     * those view types.
     */
    public static final Map<String,String> viewtype2rskeyword = new HashMap<>();

    static
    {
        try
        {
            // Keys are view type names and values are the keywords written back into the viewspec.
            // An empty value, as for "cat", means that no keyword is appended beyond the
            // separating space.
            viewtype2rskeyword.put("rchron", "chron");
            viewtype2rskeyword.put("cat", "");
            viewtype2rskeyword.put("addcat", "added");
            viewtype2rskeyword.put("addcatpresent", "addedpresent");
            viewtype2rskeyword.put("remcat", "removed");
            viewtype2rskeyword.put("remcatgone",
                    "removedgone");
            viewtype2rskeyword.put("activethreads",
                    "activethreads");
            viewtype2rskeyword.put("updated", "edited");
            viewtype2rskeyword.put("home", "home");
            viewtype2rskeyword.put("np", "newspage");
        }
        catch (RuntimeException e)
        {
            // Reported before rethrowing, because a failure here would otherwise surface only as a
            // class initialization error.
            Debug.reportStaticInitializerError(e);
            throw e;
        }
    }

    /**
     * A find expression that equals one of these two values is written back as the matching search
     * expression below, and the mode stays simple.
     */
    public static final String ARTICLES_FIND_EXPRESSION  = "(t content)";

    public static final String COMMENTS_FIND_EXPRESSION  = "(t comments)";

    public static final String ARTICLES_SEARCH_EXPRESSION = "t(content)";

    public static final String COMMENTS_SEARCH_EXPRESSION = "t(comments)";



    private static final RsLinkTokenInterpreter instance =
            new RsLinkTokenInterpreter();

    public static RsLinkTokenInterpreter getInstance()
    {
        return instance;
    }

    private RsLinkTokenInterpreter()
    {
        // No instantiation.
    }

    public static class Result
    {
        private final String errors;

        private Result(String errors)
        {
            this.errors = errors;
        }

        public String getErrors()
        {
            return errors;
        }
    }

    /**
     * Writes the common target frame property first and then the properties for the link type. The
     * returned Result always carries null errors, since nothing in this method assigns them.
     */
    public Result interpret(RsResponse unambiguousRs, boolean expressionContainedTypeKeyword, PutProperty table)
    {
        // Transfers the information from the RsResponse (which, in effect, is
        // the LinkToken RS expression value) to the property table of the
        // LinkToken that is being edited.  This is a map from the LinkToken
        // property name to the property value.
        //
        // This method just sets each appropriate property to the appropriate
        // value, including the viewspec for Traction views.

        final Result result;
        String errors = null;

        // -------------------------------------------
        // The RS response is expected to have one entry (at the top level).
        // This assumes the caller disallows ambiguous expressions.
        // -------------------------------------------
        final RsResponseEntry entry = unambiguousRs.getResult();

        // -------------------------------------------
        // Transfer properties common to (or which can be common to)
        // multiple LinkTokens.
        // -------------------------------------------

        String targetFrameName;
        // A missing properties map is treated the same as a missing "target" entry, and null is
        // then stored as the frame name.
        targetFrameName =
                entry.properties == null ?
                        null
                        :
                        entry.properties.get("target");

        table.putProperty("link_target_frame_name", targetFrameName);

        // -------------------------------------------
        // Transfer link type specific properties.
        // -------------------------------------------

        switch (RsLinkTokenUtil.LinkType.getLinkType(entry))
        {
        case TRACTION_CONTENT:  handleTractionContent(entry, table); break;
        case TRACTION_VIEW:     handleTractionView(entry, table, expressionContainedTypeKeyword); break;
        case EXTERNAL_URL:      handleExternalUrl(entry, table); break;
        case PROJECT_SHARED_FILE: handleProjectSharedFile(entry, table); break;
        case WIKI_LINK:         handleWikiLink(entry, table); break;
        case USER_PROFILE:      handleUserProfileLink(entry, table); break;
        // Unrecognised link types write only the target frame property.
        default:                break;
        }

        result = new Result(errors);

        return result;
    }

    protected void handleWikiLink(RsResponseEntry entry, PutProperty table)
    {
        table.putProperty("link_type", RsLinkTokenUtil.LinkType.WIKI_LINK.getName());
        table.putProperty("link_wikiname", entry.label);
        // With no value the project is empty; with a value but no project name it is "*", which
        // means all projects.
        String p = entry.value == null ?
                ""
                :
                (entry.value.projectName == null ? "*" : entry.value.projectName);
        table.putProperty("link_wikiname_proj", p);
        // The wiki name is shown only when the expression gave no explicit "label" property. A
        // null properties map also means that the name is shown.
        table.putProperty("link_wikiname_showname",
                NativeTypeConversion.booleanToString(
                        entry.properties == null
                        ||
                        ! entry.properties.containsKey("label")));
    }

    protected void handleProjectSharedFile(RsResponseEntry entry, PutProperty table)
    {
        table.putProperty("link_type", RsLinkTokenUtil.LinkType.PROJECT_SHARED_FILE.getName());
        table.putProperty("link_share_url", UrlUtil.getUrlDecoded(entry.url));
    }

    protected void handleUserProfileLink(RsResponseEntry entry, PutProperty table)
    {
        table.putProperty("link_type", RsLinkTokenUtil.LinkType.USER_PROFILE.getName());

        // The first misc element holds the User.
        table.putProperty("link_userprofile_userid", String.valueOf(((User)entry.misc.elementAt(0)).getId()));

        // The profile name is shown only when the expression gave no label of its own.
        table.putProperty("link_userprofile_showname", NativeTypeConversion.booleanToString(entry.label == null));
    }

    protected void handleExternalUrl(RsResponseEntry entry, PutProperty table)
    {
        table.putProperty("link_type", RsLinkTokenUtil.LinkType.EXTERNAL_URL.getName());
        table.putProperty("link_external_url", UrlUtil.getUrlDecoded(entry.url));
    }

    protected void handleTractionContent(RsResponseEntry entry, PutProperty table)
    {
        table.putProperty("link_type",
                RsLinkTokenUtil.LinkType.TRACTION_CONTENT.getName());

        // entry.object must be non-null for content links, otherwise this throws.
        table.putProperty("link_tractionid", entry.object.toString());

        final String labelText = entry.label;
        if (labelText != null)
        {
            // The label markers select what is displayed. "!)#(" shows the id only, "!)|(" shows
            // the title only, and "!)*(" shows both. Any other label text turns both off.
            final boolean showID = "!)#(".equals(labelText)
                    || "!)*(".equals(labelText);
            final boolean showTitle = "!)*(".equals(labelText)
                    || "!)|(".equals(labelText);

            table.putProperty("link_tractionid_showid",
                    NativeTypeConversion.booleanToString(showID));
            table.putProperty("link_tractionid_showtitle",
                    NativeTypeConversion.booleanToString(showTitle));
        }
        else
        {
            // No label: show both the id and the title.
            table.putProperty("link_tractionid_showid",
                    NativeTypeConversion.booleanToString(true));
            table.putProperty("link_tractionid_showtitle",
                    NativeTypeConversion.booleanToString(true));
        }
    }

    /**
     * A section entry replaces the whole project, type and find translation. Volume and timeslice
     * are still taken from urlspec either way, so urlspec must be non-null here.
     */
    protected void handleTractionView(RsResponseEntry entry, PutProperty table,
            boolean expressionContainedTypeKeyword)
    {
        table.putProperty("link_type",
                RsLinkTokenUtil.LinkType.TRACTION_VIEW.getName());

        if(entry.section != null)
        {
            handleTractionViewSection(entry.section, table);
        }
        else
        {
            handleTractionViewNormal(entry, table, expressionContainedTypeKeyword);
        }

        // Translate the one-letter volume code into its volume name.
        String vol = entry.urlspec.getBrief();
        if (StringUtils.isNotEmpty(vol))
        {
            // Only the first character is examined. An unrecognised letter leaves the brief string
            // as it was and stores it unchanged.
            char vChar = vol.charAt(0);
            switch (vChar)
            {
            case 'c': vol = "comments"; break;
            case 'd': vol = "details"; break;
            case 'f': vol = "feed"; break;
            case 'n': vol = "full"; break;
            case 's': vol = "snippets"; break;
            case 't': vol = "titles"; break;
            case 'y': vol = "brief"; break;
            default: break;
            }
            table.putProperty("link_rs_volume", vol);
        }

        final String edate = entry.urlspec.getEdate();
        // A timeslice is written only when an end date exists. A start date without an end date is
        // dropped; for example, sdate "a" with edate "b" gives "a b".
        if (edate != null)
        {
            final String sdate = entry.urlspec.getSdate();
            if (sdate != null)
                table.putProperty("link_rs_timeslice", sdate + " " + edate);
            else
                table.putProperty("link_rs_timeslice", edate);
        }
    }

    /**
     * Builds link_rs_viewspec in RapidSelector syntax and chooses between simple and advanced
     * mode. Simple mode is kept only while the viewspec stays expressible as one project, at most
     * one category and a known keyword or articles/comments filter.
     */
    private final void handleTractionViewNormal(RsResponseEntry entry, PutProperty table,
            boolean expressionContainedTypeKeyword)
    {
        // The project of the view; '*' stands for all projects.  It is reset
        // to the empty string below when the projects move into the viewspec.
        table.putProperty("link_rs_proj",
                (entry.urlspec.isProjEqualsStar() ? "*" : entry.urlspec.getProj()));

        // The view type.
        final String type = entry.urlspec.getType();

        // The find expression; null when the expression has none.
        final String find = entry.urlspec.getFind();

        // The search expression, regenerated from the parsed expression tree.
        final String search = entry.eval == null ? null : entry.eval.printInorder();

        // * Build up the view spec also...

        final StringBuilder viewspec = new StringBuilder();

        // Set to true in the cases that need the advanced mode (multiple
        // projects, multiple categories, multiple entry ids, searches, etc.)
        boolean advanced = false;

        // * Convert the multiple project arg
        if(entry.values != null)
        {
            // Get the list of projects...
            ArrayList<RsProjectTypeValue> projs =
                    new ArrayList<>();
            for(RsProjectTypeValue v : entry.values)
            {
                // Values with a null type are projects; typed values such as categories are
                // collected separately below.
                if(v.type == null)
                    projs.add(v);
            }
            int projCount = projs.size();
            if(projCount == 0)
            {
                // Values exist but none is a project, so the earlier link_rs_proj is cleared and
                // advanced mode is forced.
                advanced = true;
                // no project included in the expression
                table.putProperty("link_rs_proj", "");
            }
            else if (projCount == 1)
            {
                viewspec.append("::");
                // A null project name is written as "*", so a single project gives e.g. "::*" or
                // "::docs".
                String p = projs.getFirst().projectName;
                if (p == null)
                    viewspec.append('*');
                else
                    viewspec.append(p);
            }
            else
            {
                // Projects are joined as "::a ::b", with no leading space before the first one.
                advanced = true;
                int i=0;
                RsProjectTypeValue ptv = projs.get(i);
                viewspec.append("::");
                viewspec.append((ptv.projectName == null) ? "*" : ptv.projectName);
                for(i=1; i<projCount; i++)
                {
                    ptv = projs.get(i);
                    viewspec.append(" ::");
                    viewspec.append((ptv.projectName == null) ? "*" : ptv.projectName);
                }
            }
        }

        if(ViewType.TOPIC_VIEW_TYPES.contains(type))
        {
            // It is a topic view, so its RS expression has 0, 1, or more
            // categories.

            // Get the list of categories...
            ArrayList<RsProjectTypeValue> cats =
                    new ArrayList<>();
            if(entry.values != null)
            {
                for(RsProjectTypeValue v : entry.values)
                {
                    if(RsProcessor.TYPE_CATEGORY.equals(v.type))
                        cats.add(v);
                }
            }
            final int catCount = cats.size();
            if(catCount == 0)
            {
                // No categories in the RS expression, so use the category of
                // the urlspec.
                String cat = entry.urlspec.getCat();
                viewspec.append(' ');
                // A urlspec category is written with exactly one leading ':'. The value "x"
                // becomes " :x", and ":x" stays " :x". This step assumes getCat() is non-null.
                if (!cat.startsWith(":"))
                    viewspec.append(':');
                viewspec.append(cat);
            }
            else if (catCount == 1)
            {
                // Build up the one-category view spec.
                RsProjectTypeValue ptv = cats.getFirst();
                // The label lookup is made without a project context; an invalid label falls back
                // to the value's own string form.
                LabelName_ ln = Engine.atoms.getLabelName(null, ptv);
                viewspec.append(' ');
                // Fall back to the raw value when the label is not valid.
                if (ln.isValid())
                    viewspec.append(ln.getRapidSelectorFormat());
                else
                    viewspec.append(ptv.toString());
            }
            else
            {
                advanced = true;
                // Put in all the categories.
                for(RsProjectTypeValue ptv : cats)
                {
                    LabelName_ ln = Engine.atoms.getLabelName(null, ptv);
                    viewspec.append(' ');
                    if (ln.isValid())
                    {
                        viewspec.append(ln.getRapidSelectorFormat());
                    }
                    else
                    {
                        viewspec.append(ptv.toString());
                    }
                }
            }
            if("addcatpresent".equals(type)
                    || "remcatgone".equals(type))
            {
                // Extra keyword.
                viewspec.append(' ');
                // Only these two topic types carry an extra keyword after the categories.
                viewspec.append(viewtype2rskeyword.get(type));
            }

            // Put in the search string.
            if(find != null)
            {
                // For topic views the regenerated search string, not the raw find text, is
                // appended. A non-null find therefore assumes eval is non-null, or the text "null"
                // is appended.
                advanced = true;
                viewspec.append(' ');
                viewspec.append(search);
            }
        }
        else if(entry.misc != null && entry.misc.size() > 1)
        {
            advanced = true;

            // entry.misc holds RsProjectEntryID objects here.
            for(Object pei : entry.misc)
            {
                viewspec.append(' ');
                viewspec.append(Engine.atoms.getId((RsProjectEntryID)pei).toString());
            }
            if(find != null)
            {
                viewspec.append(' ');
                viewspec.append(search);
            }
        }
        else
        {
            // Translate the view type back into its RS keyword.  Types that
            // are not in the map are only written out when the expression
            // contained the type keyword.
            final String rskeyword = viewtype2rskeyword.get(type);
            // Types missing from the map and given without an explicit type keyword add nothing,
            // leaving the type implied.
            if (rskeyword != null)
            {
                viewspec.append(' ');
                viewspec.append(rskeyword);
            }
            else if (expressionContainedTypeKeyword)
            {
                // Keep the type keyword in the viewspec.
                viewspec.append(' ');
                viewspec.append("type");
                viewspec.append(' ');
                viewspec.append(type);
                advanced = true;
            }

            // Put in the search string.
            if (ARTICLES_FIND_EXPRESSION.equals(find))
            {
                // Articles only.
                viewspec.append(' ');
                viewspec.append(ARTICLES_SEARCH_EXPRESSION);
            }
            else if (COMMENTS_FIND_EXPRESSION.equals(find))
            {
                // Comments only.
                viewspec.append(' ');
                viewspec.append(COMMENTS_SEARCH_EXPRESSION);
            }
            else if (find != null) {
                advanced = true;
                viewspec.append(' ');
                viewspec.append(search);
            }
        }
        table.putProperty("link_rs_viewspec", viewspec.toString());
        // Set the mode appropriately.
        table.putProperty("link_rs_mode", advanced ? "advanced" : "simple");
    }

    private final void handleTractionViewSection(RsSectionID section,
            PutProperty table)
    {
        table.putProperty("link_rs_viewspec", section.toString());
        // A front-page section is shown as all projects ("*"); every section is edited in simple
        // mode.
        table.putProperty("link_rs_proj", ((section.type == RsSectionID.SupportedType.FRONTPAGE) ?
                "*" :
                section.project));
        table.putProperty("link_rs_mode", "simple");
    }
}
