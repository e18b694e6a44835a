/*
 * Prints the HTML page header for modern-skin views and prepares the view for it. The constructor
 * sets up chunk navigation and caches the writer, URL generator, form parser, main journal request
 * and search cookie. It can also end the request early by redirecting a header search to the
 * search form. printHeader shows only a disambiguation form when the rapid-selector expression is
 * ambiguous; otherwise printHeaderImpl writes the modernHeader template segments in sequence and
 * fills the gaps with the project, view type, slice, volume and search scope selects. The date
 * range text and page title also go into the context's shared data for later printers.
 */
package com.bralatix.template.modern;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Logo;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ServerPermissions;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.skin.SkinModern;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.AbstractPrinter;
import com.bralatix.sdk.view.SimpleChunkNavigation;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewCompleteException;
import com.bralatix.sdk.view.ViewGenUtil;
import com.bralatix.template.classic.RsDisambiguator;
import com.bralatix.template.modern.html.modernHeader;
import com.bralatix.view.TopicTitles;
import com.bralatix.view.modern.SearchCookie;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.SequencedSet;
import java.util.Vector;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Header printed by modern templates.
 */
@Deprecated
public class ModernHeader extends AbstractPrinter
{

    /** Stylesheet Property Name.
     * In an xml configuration file, the property named {@value}
     * gives the filename of the stylesheet to load and link in the <head> section of the html.
     */
    public static final String DEFAULT_STYLESHEET = "stylesheet";

    public static final String COLOR_STYLESHEET = "colorstylesheet";
    public static final String DEFAULT_COLOR_STYLESHEET = "/images/modern/styles/colors.css";

    /** Full view name value. */
    public static final String VIEWNAME_PROPERTY = "viewname";
    /** Property naming the help link. */
    public static final String HELPLINK_PROPERTY = "helplink";
    /** Short view name value.  Usually this is a one-word title for the view that can be easily selected from a drop down menu.
     * It can be configured under a property with name {@value}.
     */
    public static final String OPTIONNAME_PROPERTY = "optionname";

    /** Shared data key under which the page title is stored. */
    public static final String SHARED_PAGE_TITLE = "pagetitle";

    /** Shared data key under which the date range text is stored. */
    public static final String SHARED_DATE_RANGE = "daterange";

    protected ViewGenUtil util;

    /** Our own reference to the Context's writer. */
    protected PrintWriter out;
    protected FormParser formparser;
    protected TractionUrlGenerator urlgen;
    protected CJournalRequest jreq;
    /**
     * Search cookie whose searchScope picks the selected scope option: 2 selects page, 1 section
     * and 0 site.
     */
    protected SearchCookie sc;

    /**
     * Returns the selection marker handed to the template's option writers: " selected" for true,
     * otherwise an empty string.
     */
    protected static String sel(boolean selected)
    {
        if (selected)
            return " selected";
        return "";
    }
    /**
     * All cached fields are filled here, so every print method relies on the constructor having
     * finished. A header search may end the request here.
     */
    public ModernHeader(ViewAssembly assembly)
    {
        super(assembly);

        out = context.getWriter();
        TractionView view = view();

        // Only a SkinModern skin changes chunk navigation. If chunk views are on and the view
        // already has a navigation, it is replaced by a SimpleChunkNavigation; otherwise
        // navigation is cleared. Other skins keep the view's setting.
        if (skin() instanceof SkinModern skinMod) {
            if (skinMod.getChunkViews() && view.getChunkNavigation() != null) {
                view.setChunkNavigation( SimpleChunkNavigation.getInstance(view) );
            } else {
                view.setChunkNavigation(null);
            }
        }

        util = context.getViewGenUtil();
        urlgen = context.getUrl().getUrlGenerator();
        formparser = context.getFormParser();
        jreq = view.getMainJournalRequest();
        sc = new SearchCookie(context, context.getUrl(), 3);

        //
        // If the header form was submitted with "Search" and the rs box holds
        // something that isn't an rs expression, redirect to the search form
        // searching for what's in the box.
        //
        CTractionUrl current = context.getUrl();
        // Both must hold: the wassearch parameter is present and the form trigger is exactly
        // "Search".
        if( ( current.getParameter("wassearch") != null ) &&
                (
                        "Search".equals( context.getFormParser().findTrigger() )
                )
        ) {
            String rsin = StringUtils.trimToNull(current.getRsin());
            // trimToNull turns a blank box into null, so an empty submission falls through to the
            // normal page. Text starting with '/' is taken as an rs expression and also left
            // alone. For example, "budget" redirects with searchfor=budget, while "/today" does
            // not.
            if ( rsin != null && rsin.charAt(0) != '/' ) {
                TractionUrl redirect = current.copy();
                redirect.setForm("modernsearchform");
                redirect.setParameter("searchfor", rsin);
                redirect.setParameter("fb_submit", "Search");
                redirect.setParameter("headerform", "true");
                try{
                    // ViewCompleteException is thrown after the redirect to stop building the rest
                    // of the view. An IOException from sendRedirect is rethrown wrapped in
                    // TractionRuntimeException.
                    context.getResponse().sendRedirect(redirect.toString());
                    throw new ViewCompleteException();
                } catch (IOException io ) {
                    throw new TractionRuntimeException(io);
                }
            }
        }
    }

    /**
     * Writes the locator from the main request's project set, its all-projects flag and the
     * section title. ModernHomeHeader overrides this.
     */
    public void printSectionLocator(modernHeader mh) throws IOException
    {
        SectionLocator.print(out, "Front Page", jreq.includesAllProjects(), jreq.getProjects(),
                context.getViewAssembly().getTitles().getSectionTitle(), urlgen);
    }

    /** Write text to describe the daterange.
     * TODO: Move to a less inappropriate place.
     */
    static final public String makeDateRange(DateRange range, Context context )
    {
        String daterange;
        // A one-unit range of unit 10 (the unit writeSliceSelect pairs with "day") and no time
        // prints a single FULL-style date. Anything else prints "begin - end" with LONG-style
        // dates. When the range has time, each date is followed by the view's time format.
        if ( range.getRangeUnit() == 10 && range.getForwardExtend() == 0 && range.getBackwardExtend() == 0 && !range.hasTime() ){
            // Simplify things for 1-day views:
            DateFormat long_date = DateFormats.getDateInstance(DateFormat.FULL);
            daterange = long_date.format(range.getBeginDate());
        } else {
            DateFormat long_date = DateFormats.getDateInstance(DateFormat.LONG);

            daterange = long_date.format(range.getBeginDate());
            if (range.hasTime()) {
                // Format datetime...
                DateFormat tf = null;
                daterange += " " + context.getViewGenUtil().getTimeFormat().format( range.getBeginDate() );
            }
            daterange += " - ";
            daterange += long_date.format(range.getEndDate());
            if (range.hasTime()) {
            	daterange += " " + context.getViewGenUtil().getTimeFormat().format(range.getEndDate() );
            }
        }
        return daterange;
    }

    /**
     * An ambiguous rapid-selector expression replaces the whole page with the disambiguation form,
     * and ViewCompleteException ends the view. Otherwise the header is printed inside a timed
     * debug section, and the finally block closes the timing even if printing throws.
     */
    @Override
    public void printHeader() throws IOException
    {
        // check for possible ambiguity, and print the ambiguity form
        // rather than the entire page if we have it
        AmbiguousExpression exp = context.getAmbiguousRapidSelectorExpression();
        if( exp != null ) {
            RsDisambiguator disambiguator = new RsDisambiguator(context, exp, out );
            disambiguator.printDisambiguator();
            throw new ViewCompleteException(); // stop processing
        }

        long start = Debug.view.timedStart("Printing header...");
        try {
            printHeaderImpl();
        } finally {
            Debug.view.timedEnd(start);
        }
    }

    /**
     * The modernHeader calls follow the sequence their writeAfter... names lay out, with this
     * class's own select and locator output inserted between them. Reordering them would misplace
     * markup.
     */
    private final void printHeaderImpl() throws IOException
    {
        String helplink = viewConfig().getProperty(HELPLINK_PROPERTY);
        // When the view config has no helplink property, the localized "help_reader" text is used.
        if (helplink == null) helplink = i18n.core("help_reader");

        // defaultString turns a missing expiration message into an empty string, so the template
        // always receives text.
        final String licenseExpirationHtml = StringUtils.defaultString(
            context.getServer().getLicenseSummary(context).getUpcomingExpirationMessageHtml());

        // rs
        String rsin;
        {
            // The previous rapid-selector expression refills the box; when the conversion yields
            // null, the box is empty.
            String classicHtml = HtmlUtil.getClassicHtmlText(formparser.getPreviousRapidSelectorExpr());
            if (classicHtml != null) {
                rsin = classicHtml;
            } else {
                rsin = "";
            }
        }

        // The same focus range feeds both the date range text and the slice select further down.
        DateRange focusRange = jreq.getFocusRange();
        String daterange = makeDateRange(focusRange, context);

        TitleProvider titles = context.getViewAssembly().getTitles();

        String pagetitle = titles.getPageTitle();
        String htmltitle = titles.getHtmlTitle();

        // Share date range and page title with other printers
        context.getSharedData().put(SHARED_DATE_RANGE, daterange);
        // Other printers read these two values from shared data under SHARED_DATE_RANGE and
        // SHARED_PAGE_TITLE.
        context.getSharedData().put(SHARED_PAGE_TITLE, pagetitle);

        // Visitors get a sign-in link that returns to the current page with the Welcome message;
        // signed-in users get a sign-out link. The label matches each case.
        final modernHeader mh = new modernHeader(
            daterange,
            TractionUrlGenerator.getReadOnlyFormAction(),
            context.getUrl().toForm(),
            "modernheader",
            helplink,
            licenseExpirationHtml,
            (context.getUser().isVisitor() ? urlgen.login(urlgen.here(), SecurityViolationType.Welcome.getMessage()) : urlgen.logout()),
            (context.getUser().isVisitor() ? "Sign In" : "Sign Out"),
            urlgen.forwardSlice(),
            urlgen.backSlice(),
            rsin,
            urlgen.search(),
            pagetitle
        );

        mh.writeOpen(out, htmltitle);

        util.writeStylesheets(out);

        Logo logo = context.getLogo();
        // The logo image supplies the URL, width and height passed next.
        Icon logoImg = logo.getImage();

        mh.writeAfterStylesheets(out, context.getUserAgent().getJavaScriptURL(), urlgen.skin("rss"),
                logo.getLink(), logo.getText(), logoImg.getImageURL(urlgen), logoImg.getWidthHTML(), logoImg.getHeightHTML()
        );

        printSectionLocator(mh);
        mh.writeAfterSectionLocator(out);


        // Only built-in accounts get the username preferences link; writeAfterUsername runs either
        // way so the template continues.
        if (context.getUser().isBuiltInAccount()) {
            mh.writeUsername(out, urlgen.userPreferences(context.getUser()), context.getUser().getName());
        }
        mh.writeAfterUsername(out);

        // Setup links for administrators
        final ServerPermissions sperms = context.getServer().getPermissions(context);
        // The two checks are independent, so a user who is both project and server admin gets both
        // links.
        if( sperms.isProjectAdmin() ) {
            mh.writeProjectSetupLink(out, urlgen.projectSetup());
        }
        if ( sperms.isServerAdmin() ) {
            mh.writeServerSetupLink(out, urlgen.serverSetup());
        }
        mh.writeAfterSetupLinks(out);

        // The project select is just a bunch of <option>
        final ProjectIterator iter = context.getProjects().getReadIterator();

        // The main request's project set and all-projects flag decide which project option is
        // selected.
        writeProjectSelect(mh, iter, jreq.getProjects(), jreq.includesAllProjects() );

        // View type, slice and volume
        writeViewSelect(mh, formparser.getViewType());
        writeSliceSelect( mh, focusRange );
        writeBriefSelect( mh, jreq.getVolume() );
        mh.writeAfterProjectTypeSliceVolumeSelectors(out);

        // Search scope
        writeSearchScopeSelect(mh);
        mh.writeAfterSearchScopeSelector(out);

        final String rserror = formparser.getRapidSelectorError();
        if( rserror != null ) {
            // The error is followed by the HTML-escaped previous expression in double brackets.
            // For example, error "Bad" with input "<x" prints "Bad: [[&lt;x]]".
            mh.writeRSError( out, rserror + ": [[" + StringEscapeUtils.escapeHtml4(formparser.getPreviousRapidSelectorExpr()) + "]]" );
        }
        mh.writeAfterRSError(out);

        mh.writeAfterPerspectiveRange(out, urlgen.today());
        // The header is flushed before the rest of the page is generated.
        out.flush();
    }


    /**
     * With all projects, a leading "All Projects" option is selected. With exactly one current
     * project, that project's option is selected. Otherwise, including an empty set, a leading
     * "Multiple Projects" option is selected and no project option is.
     */
    public final void writeProjectSelect(modernHeader mh, ProjectIterator iter, SequencedSet<? extends Project> curprojs, boolean allprojs ) throws IOException
    {
        mh.writeSel(out, "hproj");

        final Project curproj;

        // Check the cases that make us display the words '<xxx> Projects'
        if( allprojs ) {
            curproj = null; // force display of 'All Projects'
            mh.writeValOption(out, "All Projects", sel(true), i18n.core("All_Projects"));
        } else if( curprojs.size() == 1 ) {
            curproj = curprojs.getFirst();
        } else {
            curproj = null;
            mh.writeValOption(out, "Multiple Projects", sel(true), i18n.core("Multiple_Projects"));
        }

        // printedCurrent starts true when there is no single current project. The append after the
        // loop therefore happens only when the single current project was not returned by the
        // iterator.
        boolean printedCurrent = curproj == null;
        while( iter.hasNext() ) {
            Project cur = (Project)iter.next();

            if( cur.equals( curproj ) ) {
                printedCurrent = true;
                mh.writeNOption(out, sel(true), cur.getName());
            } else {
                mh.writeNOption(out, sel(false), cur.getName());
            }
        }

        // curproj is non-null here, since printedCurrent can only still be false when a single
        // current project exists.
        if( !printedCurrent ) {
            // The current project was not among the iterated ones; add it.
            mh.writeNOption(out, sel(true), curproj.getName());
        }
        mh.writeAfterOptions(out);
        mh.writeAfterSel(out);
    }

    /**
     * size counts the focus unit plus both extensions; for example, forward 2 and backward 0 gives
     * 3. When size exceeds 1 and the unit is not 15 (paired with "all"), a list with an extra "N
     * units" entry is written. Otherwise the six plain options are written, with the one matching
     * rangeUnit selected.
     */
    public final void writeSliceSelect(modernHeader mh, DateRange focusRange) throws IOException
    {
        final int rangeUnit = focusRange.getRangeUnit();
        mh.writeSel(out, "hslice");

        int size = focusRange.getForwardExtend()+focusRange.getBackwardExtend()+1;
        if( size > 1 && rangeUnit != 15 ) {
            // Capacity 7 covers the six plain entries plus the one special entry.
            Vector<String> slices = new Vector<>(7);

            // use other list
            int selected = insertSpecialSlice(rangeUnit, size, slices);

            int sz = slices.size();
            // Only the index returned by insertSpecialSlice gets the selection marker.
            for( int i=0;i<sz;i++ ) {
                mh.writeNOption(out, sel(selected==i), slices.elementAt(i));
            }
        } else {
            // use normal list
            mh.writeNOption(out, sel( (rangeUnit==10)?true:false), "day" );
            mh.writeNOption(out, sel( (rangeUnit==11)?true:false), "week" );
            mh.writeNOption(out, sel( (rangeUnit==12)?true:false), "month" );
            mh.writeNOption(out, sel( (rangeUnit==13)?true:false), "quarter" );
            mh.writeNOption(out, sel( (rangeUnit==14)?true:false), "year" );
            mh.writeNOption(out, sel( (rangeUnit==15)?true:false), "all" );

        }
        mh.writeAfterOptions(out);
        mh.writeAfterSel(out);
    }

    /** @return the index of the item that should be selected */
    public final int insertSpecialSlice(int rangeUnit, int size, Vector<String> slices) {
        // Builds the six plain entries, then inserts the special entry right after the plain entry
        // of the same unit and returns its index. Example: unit 12 with size 3 gives day, week,
        // month, 3 months, quarter, year, all, with index 3 selected. Any other unit adds nothing
        // and returns 0, which selects day.
        int selected = 0;
        slices.addElement("day");
        slices.addElement("week");
        slices.addElement("month");
        slices.addElement("quarter");
        slices.addElement("year");
        slices.addElement("all");
        switch( rangeUnit ) {
        case 10:
            slices.insertElementAt(makeSpecialSlice("day", size), 1);
            selected = 1;
            break;
        case 11:
            slices.insertElementAt(makeSpecialSlice("week", size), 2);
            selected = 2;
            break;
        case 12:
            slices.insertElementAt(makeSpecialSlice("month", size), 3);
            selected = 3;
            break;
        case 13:
            slices.insertElementAt(makeSpecialSlice("quarter", size), 4);
            selected = 4;
            break;
        case 14:
            slices.insertElementAt(makeSpecialSlice("year", size), 5);
            selected = 5;
            break;

        }
        return selected;
    }

    /**
     * Plural by appending "s": ("week", 2) gives "2 weeks".
     */
    public final String makeSpecialSlice( String slice, int size ) {
        return size + " " + slice + "s";
    }

    /**
     * The volume chars 'y', 'n' and 'c' select brief, full and comments; any other char leaves
     * none selected.
     */
    public final void writeBriefSelect(modernHeader mh, char volume) throws IOException
    {
        mh.writeSel(out, "hvolume");
        mh.writeNOption(out, sel((volume=='y')?true:false), "brief");
        mh.writeNOption(out, sel((volume=='n')?true:false), "full");
        mh.writeNOption(out, sel((volume=='c')?true:false), "comments");
        mh.writeAfterOptions(out);
        mh.writeAfterSel(out);
    }

    /**
     * Builds the label for the topic option. It resolves the URL's first label name against the
     * main request's project and prefixes ':' unless already present, so "news" becomes ":news".
     * With no label names the label is "topic". A TopicTitles title provider appends its topic
     * suffix.
     */
    public String getViewSelectTopic()
    {
        final StringBuilder ret = new StringBuilder( 25 );
        SequencedSet<? extends LabelName> labels = context.getUrl().getLabelNames();
        if( !labels.isEmpty() ) {
            // Use the first
            String catname = labels.getFirst().getName( context.getTractionView().getMainJournalRequest().getProject() );
            if( catname != null && !catname.startsWith(":") ) catname = ":" + catname;
            ret.append( catname );
        } else {
            ret.append( "topic" );
        }

        if (context.getViewAssembly().getTitles() instanceof TopicTitles topicTitles ) {
            ret.append( topicTitles.getTopicSuffix() );
        }
        return ret.toString();
    }

    private static final boolean isKnownType( String typeName )
    {
        // These are the types writeViewSelect has fixed options for; any other type gets its own
        // leading option.
        return switch (typeName) {
            case "single","multi","cat","addcat", "remcat", "correct","attach","home","np","rchron" -> true;
            default -> false;
        };
    }

    /**
     * Per-instance state shared by writeViewSelect and match_view_type. Once it is true, every
     * later match returns false, so at most one option is selected.
     */
    private boolean foundViewMatch = false;

    /**
     * Returns true only for the first successful match; later calls return false even when the
     * strings are equal.
     */
    private boolean match_view_type( String match, String type )
    {
        if( foundViewMatch ) return false;
        foundViewMatch = match.equals(type);
        return foundViewMatch;
    }


    /**
     * For an unknown type, a selected leading option carries the type as its value and the
     * optionname property as its label, and the flag is set so no fixed option matches. For a
     * known type, the chain writes at most one of single, multiple, topic, updates or attachments,
     * and only when it matches. Front page, newspage and chronology are always written. For
     * example, "np" skips the chain and selects newspage.
     */
    public final void writeViewSelect(modernHeader mh, String type) throws IOException
    {
        mh.writeSel(out, "htype");
        if( !isKnownType(type) ) {
            foundViewMatch = true;	// unknown type is shown selected; no other option may match
            final String option = SimpleProperties.loadString(viewConfig(), OPTIONNAME_PROPERTY, type);
            mh.writeValOption(out, type, sel(true), option);
        }

        if( match_view_type("single", type) ) {
            mh.writeNOption(out, sel(true), "single");
        } else if( match_view_type("multi", type) ) {
            mh.writeNOption(out, sel(true), "multiple");
        } else if( match_view_type("cat",type) || match_view_type("addcat",type) || match_view_type("remcat",type) ) {
            mh.writeNOption(out, sel(true), getViewSelectTopic());
        } else if( match_view_type("correct",type) ) {
            mh.writeNOption(out, sel(true), "updates");
        } else if( match_view_type("attach",type) ) {
            mh.writeNOption(out, sel(true), "attachments");
        }

        mh.writeNOption(out, sel(match_view_type("home",type)), "front page");
        mh.writeNOption(out, sel(match_view_type("np",type)), "newspage");
        mh.writeNOption(out, sel(match_view_type("rchron",type)), "chronology");
        mh.writeAfterOptions(out);
        mh.writeAfterSel(out);
    }

    /**
     * The section label is plural when the main request covers more than one project.
     */
    public void writeSearchScopeSelect( modernHeader mh ) throws IOException
    {
        mh.writeSel(out, "hscope");
        mh.writeValOption(out, "page", sel(sc.searchScope == 2), "page");
        if( jreq.getProjects().size() > 1 ) {
            mh.writeValOption(out, "section", sel(sc.searchScope == 1), "Current Projects");
        } else {
            mh.writeValOption(out, "section", sel(sc.searchScope == 1), "Current Project");
        }
        mh.writeValOption(out, "site", sel(sc.searchScope == 0), "All Projects");
        mh.writeAfterOptions(out);
        mh.writeAfterSel(out);
    }

}
