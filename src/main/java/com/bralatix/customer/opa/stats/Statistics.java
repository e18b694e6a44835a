package com.bralatix.customer.opa.stats;

import com.google.common.collect.ImmutableSet;
import com.bralatix.customer.opa.html.stats;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelUsage;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Reclassification;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.TractionWriter;
import com.bralatix.sdk.UsageQueryOption;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.LabelUsageIterator;
import com.bralatix.sdk.iter.ReclassificationIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryPrinter;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.view.ClassicTractionView;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import tsi.sdk.view.ClassicViewAssembly;

/**
 * This is the Statistics view
 * 
 * Configuration:
 * 
 * #users who may see statistics for individual users
 * #(if empty, all active users are admins)
 * statadmins=X, Y, ..
 * 
 * #users to show (otherwise it will show all active users)
 * statusers=X, Y, ..
 * 
 * # if true, users who are not statadmins can see their own user page
 * userscanseetheirownstats=true
 * 
 * #------------------------------------------------------------------------
 * # text displayed when looking at overview mode
 * 
 * #overviewtitle=Statistics Overview
 * #overviewdescription=This is the statistics overview.
 * 
 * # the labels to count
 * #overviewlabels=...
 * 
 * #------------------------------------------------------------------------
 * # text displayed when looking at user details mode
 * 
 * #usertitle=Statistics Details (#$username$)
 * #userdescription=These are details for user #$username$ (#$fullname$).
 * 
 * # the labels to count for the user
 * #userlabels=...
 */
public class Statistics extends ClassicTractionView
{

    protected static final String KEY_USER = "user";

    protected static final String OVERVIEW_TITLE = "overviewtitle";
    protected static final String OVERVIEW_DESC = "overviewdescription";
    protected static final String OVERVIEW_LABELS = "overviewlabels";

    protected static final String USER_TITLE = "usertitle";
    protected static final String USER_DESC = "userdescription";
    protected static final String USER_LABELS = "userlabels";
    
    protected static final String STAT_ADMINS = "statadmins";
    protected static final String STAT_USERS = "statusers";

    protected static final String USERS_CAN_SEE_THEIR_OWN_STATS = "userscanseetheirownstats";

    //-----------------------------------------------------------------------

    /**
     * return the valid user named by the user= parameter, or null if
     * there is no such parameter or the user is not valid.
     */
    protected static final User getFocusUser(Context context, SdkFactory sdk, CTractionUrl url)
    {
        User ret = null;
        String user = context.getUrl().getParameter(KEY_USER);
        if (user != null) {
            // This uses the context's factory and URL, not the sdk and url arguments. An invalid
            // name yields null, which selects overview mode.
            ret = context.getSdkFactory().createUser(user);
            if (!ret.isValid()) {
                ret = null;
            }
        }
        return ret;
    }

    public static class Titles extends TitleProvider
    {
        private String title = null;

        public Titles(ViewAssembly assembly)
        {
            super(assembly);
            User focususer = getFocusUser(context, context.getSdkFactory(), context.getUrl()); 
            if (focususer != null) {
                title = SimpleProperties.loadString(viewConfig(),
                                                    USER_TITLE, "Statistics Details (#$username$)");
                title = subUserVars(title, focususer);
            }
            else {
                title = SimpleProperties.loadString(viewConfig(),
                                                    OVERVIEW_TITLE, "Statistics Overview");
            }
        }

        public String getHtmlTitle() { return title; }
        public String getSectionTitle() { return title; }
        public String getPageTitle() { return title; }
    }

    /**
     * <p><code>ProgressTitles</code> is a title provider for the Progress
     * overview and details pages.</p>
     *
     *
     * @see TitleProvider
     */
    public static class ProgressTitles extends TitleProvider
    {
        private String title = null;

        public ProgressTitles(ViewAssembly assembly)
        {
            super(assembly);
            // title for user details page or for Progress overview page
            User focususer = getFocusUser( context, context.getSdkFactory(), context.getUrl() ); 
            if (focususer != null) {
                title = SimpleProperties.loadString( viewConfig(),
                                                     USER_TITLE, "Progress Details (#$username$)" );
                title = subUserVars( title, focususer );
            } else {
                title = SimpleProperties.loadString( viewConfig(),
    											OVERVIEW_TITLE, "Progress Overview" );
            }
        }

        public String getHtmlTitle() { return this.title; }
        public String getSectionTitle() { return this.title; }
        public String getPageTitle() { return this.title; }
    }

    protected static final stats statsWriter = new stats();

    protected TractionWriter out;
    protected CTractionUrl url;
    protected TractionUrlGenerator urlgen;
    protected User focususer;
    protected SdkFactory sdk;

    protected User[] users = null;
    protected User[] admins = null;

    protected LabelResults labelresults = null;

    /**
     * Row states passed to formatLabelName and compared in the user-details loop. Only PLUS and
     * MINUS change the formatting.
     */
    protected static final int PLUS = 111;
    protected static final int MINUS = 112;
    protected static final int NONE = 113;


    private int urlcounter = 0;

    protected boolean usersCanSeeTheirOwnStats = true;

    public int getVolumeIndex() 
    {
        return 0;
    }

    public Statistics(ViewAssembly assembly)
    {
        super(assembly);

        this.sdk = context.getSdkFactory();
        this.url = context.getUrl();
        this.urlgen = url.getUrlGenerator();
        this.focususer = getFocusUser(context, sdk, url);

        this.usersCanSeeTheirOwnStats = 
            SimpleProperties.loadBoolean(config, USERS_CAN_SEE_THEIR_OWN_STATS, 
                                         this.usersCanSeeTheirOwnStats);

        // a user is given, but the current user is neither a stat admin nor
        // allowed to see these stats as their owner, so we throw an exception
        // saying they can't access this.
        if ((focususer != null) && !isAdmin(context.getUser()) && 
            (!usersCanSeeTheirOwnStats || !focususer.equals(context.getUser()))) {
            throw new MessageException("You need to be a listed as a " +
                                       "statistics administrator to see " +
                                       "statistics for individual users. " + 
                                       "A server administrator can add " +
                                       "your account to the " + STAT_ADMINS +
                                       "= list in the .properties file " +
                                       "that defines this view.");
        }
    }
    
    /**
     * generate data for overview mode... 
     *
     * overview mode is the one without a user= parameter.
     */
    protected void generateOverviewStatistics() throws IOException {

        String desc = SimpleProperties.loadString(config, OVERVIEW_DESC, "This is the statistics overview.");
        statsWriter.writeBeginStatistics(out, desc);
        
        // The overview uses overviewlabels; user details use userlabels.
        labelresults = new LabelResults(this, OVERVIEW_LABELS, false, true);
        LabelUsageIterator usage = 
            context.getJournal().getLabelUsage(Arrays.asList(labelresults.getLabels()), jreq, 
                                               ImmutableSet.of(UsageQueryOption.INCLUDE_ZERO_ACTIVITY));
        while (usage.hasNext()) {
            LabelUsage cur = usage.nextLabelUsage();
            Debug.view.println("usage ", cur.getLabelName(), " - " + cur.getEntryCount());
            // Every usage is stored with state NONE. The overview therefore never counts added or
            // removed rows separately, whatever states the label configuration gives.
            labelresults.setResult(new LabelNameWithState(cur.getLabelName(), NONE), cur.getEntryCount());
        }

        int sz = labelresults.size();
        for (int i=0; i<sz; i++) {
            // result types: 1 = label, -1 = spacer, -2 = total
            switch (labelresults.getType(i)) {
            case 1: {
                LabelNameWithState cur = labelresults.getLabelNameWithState(i);
                int count = labelresults.getCount(i);
                // Only nonzero counts get a link; a zero count is rendered plain with NONE
                // formatting.
                if (count > 0) {
                    statsWriter.writeLabelRowWithUrl
                        (out, formatLabelName(cur.label, cur.state), urlname(),
                         urlgen.label(cur.label, null), String.valueOf(count));
                }
                else {
                    statsWriter.writeLabelRow
                        (out, formatLabelName(cur.label, NONE),
                         String.valueOf(count));
                }
                break;
            }
            // The TOTAL row falls through into the spacer case, so every total except the final
            // row is followed by a blank row. Adding a break here would drop those spacers;
            // removing the last-index check would add a trailing spacer.
            case -2: {
                statsWriter.writeLabelRow(out, "TOTAL", String.valueOf(labelresults.getCount(i)));

                // if this is the last item in the list there is no
                // spacer after the total
                if (i == sz-1) {
                    break;
                }

                // FALL THROUGH IF NOT LAST ENTRY!
            }
            case -1: {
                statsWriter.writeLabelRow(out, "&nbsp;", "&nbsp;");
                break;
            }
            }
        }

        statsWriter.writeAfterLabelRows(out);

        printUserList("Show statistics for");

        statsWriter.writeEndStatistics(out);
    }

    /**
     * returns an EntryIterator for a particular label... you can override
     * this method if you want to include certain entries in your statistics
     * that don't have labels as an example.
     */
    protected EntryIterator getUserEntries(LabelNameWithState cur, Journal journal, JournalRequest workjreq) 
    {
        return journal.getLabeledEntries(cur.label, workjreq);
    }

    /**
     * generate the details for a user on each of the special label categories
     */
    protected void generateUserStatistics() throws IOException 
    {
        String desc = SimpleProperties.loadString(config, USER_DESC, 
                                                  "These are details for user #$username$ (#$fullname$).");
        desc = subUserVars(desc, focususer);

        statsWriter.writeBeginStatistics(out, desc);
        
        labelresults = new LabelResults(this, USER_LABELS, false, false);
        Journal journal = context.getJournal();
        // A copy, so that getUserEntries overrides can alter the request without changing jreq.
        JournalRequest workjreq = jreq.copy();

        int sz = labelresults.size();
        for (int i=0; i<sz; i++) {
            // result types: 1 = label, -1 = spacer, -2 = total
            switch (labelresults.getType(i)) {
            case 1: {
                int count = 0;
                LabelNameWithState cur = labelresults.getLabelNameWithState(i);
                LabelName curlabel = cur.label;
                int curstate = cur.state;
                
                EntryIterator topicview = getUserEntries(cur, journal, workjreq);
                if (topicview == null) {
                    // A null iterator from an overriding getUserEntries skips the row entirely. No
                    // row is written and no result is set, so any TOTAL that follows sums without
                    // it.
                    break;
                }

                ArrayList<TractionId> linkto = new ArrayList<TractionId>();
                
                int checked = 0;
                while (topicview.hasNext()) {
                    Entry curentry = topicview.nextEntry();
                    ReclassificationIterator recats = curentry.getReferences().getReclassifications(Reference.DIRECTION_BOTH);
                    int localcount = 0;

                    Debug.view.print(curentry.getTractionId(), " by ");
                    while (recats.hasNext()) {
                        Reclassification currecat = recats.nextReclassification();

                        // skip outgoing reclassifications that were made
                        // through a different entry than this one
                        if ((currecat.getDirection() == Reference.DIRECTION_OUTGOING) && !currecat.getTractionId().equals(curentry.getTractionId())) {
                            Debug.view.println("(skipping ", currecat, ")");
                            continue;
                        }
                        else {
                            Debug.view.print(currecat);
                        }
                        
                        // total up if the user is the author of the reclassification...
                        // for plus labels, total up if the label was added, and for
                        // other labels, total up if the label was removed...

                        if (focususer.equals(currecat.getAuthor())) {
                            Debug.view.print("*");
                            // Only a reclassification by the focus user counts. For PLUS rows the
                            // label must have been added; for MINUS and NONE rows it must have
                            // been removed. At most one match counts per entry, because the break
                            // leaves the inner loop, so count is the number of entries, not the
                            // number of reclassifications.
                            if ((curstate == PLUS) ? currecat.getAdded().contains(curlabel) : 
                                currecat.getRemoved().contains(curlabel)) {
                                count++;
                                linkto.add(currecat.getTractionId());
                                Debug.view.println("+");
                                break;
                            }
                        }
                        if (recats.hasNext()) {
                            Debug.view.print(',');
                        }
                        else {
                            Debug.view.println();
                        }
                    }

                    checked++;
                }

                Debug.view.println("checked " + checked, " entries from ", curlabel);
                if (count > 0) {
                    statsWriter.writeLabelRowWithUrl
                        (out, formatLabelName(curlabel, curstate), urlname(), 
                         urlgen.multipleEntries(linkto), 
                         String.valueOf(count));
                }
                else {
                    statsWriter.writeLabelRow
                        (out, formatLabelName(curlabel, curstate), String.valueOf(count));
                }

                // The result is stored after the row is written, so a later TOTAL row can include
                // this count. Moving this below the TOTAL rows would leave their sums without it.
                labelresults.setResult(cur, count);
                break;
            }
            // Same rule as the overview: TOTAL falls through to a spacer unless it is the last
            // row. The count here is read from labelresults, which holds only rows already set by
            // setResult earlier in this loop.
            case -2: {
                statsWriter.writeLabelRow(out, "TOTAL", String.valueOf(labelresults.getCount(i)));

                // if this is the last item in the list there is no
                // spacer after the total
                if (i == sz-1) {
                    break;
                }

                // FALL THROUGH IF NOT LAST ENTRY!
            }
            case -1: {
                statsWriter.writeLabelRow(out, "&nbsp;", "&nbsp;");
                break;
            }
            }
        }

        statsWriter.writeAfterLabelRows(out);

        TractionUrl overview = url.copy();
        // Dropping the user parameter from a copy of the current URL leads to overview mode while
        // keeping the other parameters.
        overview.removeParameter(KEY_USER);
        statsWriter.writeBackToOverview(out, overview.toString());

        printUserList("View other users");

        statsWriter.writeEndStatistics(out);
    }

    //------------------------------------------------------------------

    /**
     * urlname generates a unique name for each URL on the page.
     */
    protected String urlname() 
    {
        // The post-increment gives url0, url1, and so on across both modes. The counter is never
        // reset, so names stay unique within one rendering.
        return "url" + urlcounter++;
    }

    /**
     * print a list of users that the current user can choose to view statistics
     * for.
     */
    protected void printUserList(String prompt) throws IOException
    {
        parseUserList();

        // If users is empty, no link block is started, but writeAfterUserLinks below is still
        // called.
        if (users.length > 0) {
            TractionUrl userlink = url.copy();

            boolean wroteBegin = false;

            for (int i=0; i<users.length; i++) {
                // The user already being viewed is left out of the list. The begin markup is
                // written lazily, so a list containing only the focus user produces no header.
                if (!users[i].equals(focususer)) {
                    if (!wroteBegin) {
                        statsWriter.writeBeginUserLinks(out, prompt);
                        wroteBegin = true;
                    }
                    String curname = users[i].getName();
                    userlink.setParameter(KEY_USER, curname);
                    statsWriter.writeUserLink(out, userlink.toString(), curname);
                }
            }
        }

        statsWriter.writeAfterUserLinks(out);
    }

    /**
     * the label name is prefixed to indicate when a label that was
     * added or removed is summarized.
     */
    protected String formatLabelName(LabelName label, int state)
    {
        StringBuffer ret = new StringBuffer();
        switch (state) {
        case PLUS: ret.append("Added to "); break;
        case MINUS: ret.append("Removed from "); break;
        }
        // The result is the project, a space, then the name relative to that project, prefixed for
        // PLUS and MINUS. For example, a PLUS label gives "Added to " followed by project and
        // name.
        ret.append(label.getProject());
        ret.append(' ');
        ret.append(label.getName(label.getProject()));
        return ret.toString();
    }

    /**
     * return true if this user has statistics admin privileges.
     */
    protected boolean isAdmin(User user)
    {
        parseAdminList();

        for (int i=0; i<admins.length; i++) {
            if (user.equals(admins[i])) {
                return true;
            }
        }
        return false;
    }

    protected void parseAdminList()
    {
        // Lazy, once per view instance. Both isAdmin in init and parseUserList reuse the cached
        // array.
        if (admins == null) {
            ArrayList<User> adminlist = new ArrayList<User>();

            // With no statadmins entries, every active user counts as an admin. A statadmins key
            // that lists names, all of them invalid, gives no admins.
            if (!this.addUserList(STAT_ADMINS, adminlist)
                || SimpleProperties.loadList(config, STAT_ADMINS).isEmpty()) {
                CollectionsUtil.addFromIterator(context.getJournal().getUsers().getActive(), adminlist);
            }

            admins = adminlist.toArray
                (new User[adminlist.size()]);
        }
    }
    
    protected void parseUserList()
    {
        if (users == null) {
            User me = context.getUser();
            ArrayList<User> userlist = new ArrayList<User>();
            // addUserList returns true whenever the key exists, even if no names are valid. In
            // that case users stays empty rather than falling back to all active users. This
            // differs from the admin list, which tests size.
            if (!this.addUserList(STAT_USERS, userlist)) {
                CollectionsUtil.addFromIterator
                    (context.getJournal().getUsers().getActive(), userlist);
            }

            // Admins see the whole configured list. Non-admins see only themselves, and only when
            // allowed and listed. Everyone else gets an empty array, so printUserList writes only
            // the closing markup.
            if (isAdmin(me)) {
                users = userlist.toArray(new User[userlist.size()]);
            }
            else if (usersCanSeeTheirOwnStats && userlist.contains(me)) {
                users = new User[1];
                users[0] = me;
            }
            else {
                users = new User[0];
            }
        }
    }
    //---------------------------------------------------------------------

    /**
     * get a configuration value as a list of users.
     * @return true if there was a value
     */
    protected boolean addUserList(String key, Collection<User> collection)
    {
        if (config.hasProperty(key)) {
            for (String userName : SimpleProperties.loadList(config, key)) {
                User user = sdk.createUser(userName);
                if (user.isValid()) {
                    collection.add(user);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * substitute the user variables in the summary string
     */
    public final static String subUserVars(String text, User user)
    {
        // Both placeholders are replaced wherever they appear. Text without them is returned
        // unchanged.
        text = FormUtil.findReplace(text, "#$username$", user.getName());
        text = FormUtil.findReplace(text, "#$fullname$", user.getDisplayName());
        return text;
    }

    protected void generateImpl() throws IOException {
        ClassicViewAssembly assembly = classicAssembly();
        EntryPrinter ep = assembly.getEntryPrinter();
        
        // generate the HTML for the page header
        assembly.getHeader().printHeader();
        
        out = context.getResponse().getTractionWriter();

        ep.printBeforeEntries();

        // Mode is chosen only by whether a valid user= parameter was found in init.
        if (focususer == null) {
            generateOverviewStatistics();
        }
        else {
            generateUserStatistics();
        }
        
        ep.printAfterEntries();
        
        // generate the HTML for the page footer
        assembly.getFooter().printFooter();

        // Flushes after the footer so the whole page is sent.
        out.flush();
    }
}
