/*
 * Renders a statistics page that counts journal entries against labels named in the view's
 * configuration. Without a user URL parameter it writes an overview with one row per label and its
 * entry count. With a valid user parameter it counts, for each configured label, the entries where
 * that user's reclassification added or removed the label. The constructor resolves the focus user
 * and enforces access, and generateImpl wraps the chosen branch in header, entry and footer
 * output. Both branches lay rows out through LabelResults, write through s's methods, and end with
 * user links; the admin and user lists are loaded lazily and cached.
 */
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
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UsageQueryOption;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.LabelUsageIterator;
import com.bralatix.sdk.iter.ReclassificationIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryPrinter;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.view.ClassicTractionView;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import tsi.sdk.view.ClassicViewAssembly;

/** The base class does overview and user lists of statistics against Labels.
 *  Subclasses customize to do other things.
 */
public class Statistics extends ClassicTractionView
{
    /**
     * Keys read from the view's properties; KEY_USER is also the URL parameter that names the user
     * whose details are shown.
     */
    protected static final String
        KEY_USER="user",
        OVERVIEW_TITLE="overviewtitle",
        OVERVIEW_DESC="overviewdescription",
        OVERVIEW_LABELS="overviewlabels",
        USER_TITLE="usertitle",
        USER_DESC="userdescription",
        USER_LABELS="userlabels",
        STAT_ADMINS="statadmins",
        STAT_USERS="statusers",
        USERS_CAN_SEE_THEIR_OWN_STATS="userscanseetheirownstats";

	/**
	 * The user name comes from the context's URL, and a name that does not resolve to a valid user
	 * gives null, so the page falls back to the overview instead of failing.
	 */
	protected static final User getFocusUser(Context context, SdkFactory sdk, CTractionUrl url) {
		User ret=null;
		String user=context.getUrl().getParameter(KEY_USER);
		if (user!=null) {
		    ret=context.getSdkFactory().createUser(user);
			if (!ret.isValid()) ret=null;
		}
		return ret;
	}

	/**
	 * Picks one title for the HTML, section and page: usertitle with user variables substituted
	 * when a focus user is present, otherwise overviewtitle.
	 */
	public static class Titles extends TitleProvider
	{
        private String title=null;

		public Titles(ViewAssembly assembly) {
			super(assembly);
			User focususer=getFocusUser(context, context.getSdkFactory(), context.getUrl());
			if (focususer!=null) {
				title=SimpleProperties.loadString(viewConfig(), USER_TITLE, "Statistics Details (#$username$)");
				title=subUserVars(title, focususer);
			}
			else title=SimpleProperties.loadString(viewConfig(), OVERVIEW_TITLE, "Statistics Overview");
		}

		public String getHtmlTitle()   { return title; }
		public String getSectionTitle(){ return title; }
		public String getPageTitle()   { return title; }
	}

    /**
     * Works like Titles with "Progress" default texts but reads the same property keys, so a
     * configured title replaces the default in both.
     */
    public static class ProgressTitles extends TitleProvider
    {
        private String title=null;

        public ProgressTitles(ViewAssembly assembly) {
            super(assembly);
            User focususer=getFocusUser(context, context.getSdkFactory(), context.getUrl());
            if (focususer!=null) {
                title=SimpleProperties.loadString(viewConfig(), USER_TITLE, "Progress Details (#$username$)");
                title=subUserVars(title, focususer);
            }
            else title=SimpleProperties.loadString(viewConfig(), OVERVIEW_TITLE, "Progress Overview");
        }

        public String getHtmlTitle()   { return title; }
        public String getSectionTitle(){ return title; }
        public String getPageTitle()   { return title; }
    }

// class variables

    protected static final stats s=new stats();

// expected setup information

    protected TractionOutputStream out;
    protected CTractionUrl url;
	protected TractionUrlGenerator urlgen;
	protected User focususer;
	protected SdkFactory sdk;

// member variables

    protected User[] users=null, admins=null;
    protected LabelResults labelresults=null;
    /**
     * In generateUserStatistics a row state equal to PLUS checks a reclassification's added
     * labels, and any other state checks its removed labels.
     */
    protected static final int
        PLUS=111,
        MINUS=112,
        NONE=113;
    private int urlcounter=0;

    /**
     * The default of true applies only when userscanseetheirownstats is absent from the
     * configuration.
     */
    protected boolean usersCanSeeTheirOwnStats=true;

    public Statistics(ViewAssembly assembly) {
        super(assembly);
        sdk=context.getSdkFactory();
		url=context.getUrl();
		urlgen=url.getUrlGenerator();
        focususer=getFocusUser(context, sdk, url);
        usersCanSeeTheirOwnStats=SimpleProperties.loadBoolean(config, USERS_CAN_SEE_THEIR_OWN_STATS, usersCanSeeTheirOwnStats);
        // Viewing one user's details needs statistics admin rights, unless the viewer asks for
        // their own page while usersCanSeeTheirOwnStats is true. For example, with the flag true,
        // non-admin alice may open user=alice but gets the error for user=bob. The overview, with
        // no focus user, passes this check for everyone.
        if (focususer!=null&&!isAdmin(context.getUser())&&(!usersCanSeeTheirOwnStats||!focususer.equals(context.getUser())))
            throw new MessageException("You need to be a listed as a statistics administrator to see statistics for individual users. A server administrator can add your account to the "+STAT_ADMINS+"= list in the .properties file that defines this view.");
    }

    /**
     * Each call returns the next name, url0 then url1 and so on, so every linked row on one page
     * gets a distinct name.
     */
    protected String urlname() {
        return "url"+(urlcounter++);
    }

    protected void generateOverviewStatistics() throws IOException {
        String desc=SimpleProperties.loadString(config, OVERVIEW_DESC, "This is the statistics overview.");
        s.writeBeginStatistics(out,desc);
        labelresults=new LabelResults(this, OVERVIEW_LABELS, false, true);
        // One query covers all overview labels, and INCLUDE_ZERO_ACTIVITY makes labels with no
        // entries appear too, so their rows show 0.
        LabelUsageIterator usage=context.getJournal().getLabelUsage(labelresults.getLabels(), jreq, ImmutableSet.of(UsageQueryOption.INCLUDE_ZERO_ACTIVITY));
        while (usage.hasNext()) {
            LabelUsage cur=usage.next();
            Debug.view.println("usage ", cur.getLabelName(), " - "+cur.getEntryCount());
            // Stored under the NONE state because the overview counts plain label usage, not
            // additions or removals.
            labelresults.setResult(new LabelNameWithState(cur.getLabelName(), LabelNameWithState.NONE), cur.getEntryCount());
        }
        for (int i=0,sz=labelresults.size();i<sz;++i)
            switch (labelresults.getType(i)) {
            // A TOTAL row falls through into SPACE to add a blank separator row, except when it is
            // the last row of the layout.
            case LabelResults.TOTAL:
                s.writeLabelRow(out, "TOTAL", String.valueOf(labelresults.getCount(i)));
                if (i==sz-1) break;
            case LabelResults.SPACE:
                s.writeLabelRow(out, "&nbsp;", "&nbsp;"); break;
            case LabelResults.LABEL: {
                LabelNameWithState cur=labelresults.getLabelNameWithState(i);
                int count=labelresults.getCount(i);
				// Only labels with entries link to the label listing, and zero-count rows are
				// printed without an added or removed prefix.
				if (count>0)
                    s.writeLabelRowWithUrl(out, formatLabelName(cur.label, cur.state), urlname(), urlgen.label(cur.label,null), String.valueOf(count));
				else s.writeLabelRow(out, formatLabelName(cur.label, LabelNameWithState.NONE), String.valueOf(count));
                }
                break;
            }
        s.writeAfterLabelRows(out);
        printUserList("Show statistics for");
        s.writeEndStatistics(out);
    }

    /**
     * Supplies the candidate entries for a user row; the base version returns the entries
     * currently carrying the label. A null result skips the row, so nothing is written or recorded
     * for that label.
     */
    protected EntryIterator getUserEntries(LabelNameWithState cur, Journal journal, JournalRequest workjreq)
    {
        return journal.getLabeledEntries(cur.label, workjreq);
    }

    protected void generateUserStatistics() throws IOException {
        String desc=SimpleProperties.loadString(config, USER_DESC, "These are details for user #$username$ (#$fullname$).");
        desc=subUserVars(desc, focususer);
        s.writeBeginStatistics(out,desc);
        labelresults=new LabelResults(this, USER_LABELS, false, false);
        Journal journal=context.getJournal();
        // getUserEntries receives the result of jreq.copy() for every label row, not jreq itself.
        JournalRequest workjreq=jreq.copy();
        for (int i=0,sz=labelresults.size();i<sz;++i)
            switch (labelresults.getType(i)) {
            case LabelResults.TOTAL:
                s.writeLabelRow(out, "TOTAL", String.valueOf(labelresults.getCount(i)));
                if (i==sz-1) break;
            case LabelResults.SPACE:
                s.writeLabelRow(out, "&nbsp;", "&nbsp;"); break;
            case LabelResults.LABEL: {
                int count=0;
                LabelNameWithState cur=labelresults.getLabelNameWithState(i);
                LabelName curlabel=cur.label;
                int curstate=cur.state;
                EntryIterator topicview=getUserEntries(cur, journal, workjreq);
                if (topicview==null) break;
                ArrayList<TractionId> linkto=new ArrayList<TractionId>();
                int checked=0;
                while (topicview.hasNext()) {
                    Entry curentry=topicview.next();
                    ReclassificationIterator recats=curentry.getReferences().getReclassifications(3);
                    int localcount=0;
                    Debug.view.print(curentry.getTractionId(), " by ");
                    while (recats.hasNext()) {
                        Reclassification currecat=recats.next();
                        // Reclassifications with direction 2 that carry a different entry's id are
                        // skipped, so only those with this entry's id or another direction are
                        // checked.
                        if (currecat.getDirection()==2&&!currecat.getTractionId().equals(curentry.getTractionId())) {
                            Debug.view.println("(skipping ", currecat, ")");
                            continue;
                        }
                        Debug.view.print(currecat);
                        // An entry counts at most once per label: the first reclassification by
                        // the focus user that matches the row's state increments count, records
                        // its id, and ends the scan. For example, a user who added the label twice
                        // to one entry adds 1, not 2.
                        if (focususer.equals(currecat.getAuthor())) {
                            Debug.view.print("*");
                            if ((curstate==PLUS)?currecat.getAdded().contains(curlabel):
                                 currecat.getRemoved().contains(curlabel)) {
                                ++count;
                                linkto.add(currecat.getTractionId());
                                Debug.view.println("+");
                                break;
                            }
                        }
                        if (recats.hasNext()) Debug.view.print(',');
                        else Debug.view.println();
                    }
                    ++checked;
                }
                Debug.view.println("checked "+checked, " entries from ", curlabel);
                if (count>0)
                    s.writeLabelRowWithUrl(out, formatLabelName(curlabel, curstate), urlname(), urlgen.multipleEntries(linkto), String.valueOf(count));
                else s.writeLabelRow(out, formatLabelName(curlabel, curstate), String.valueOf(count));
                // The computed count is stored under the same LabelNameWithState the row was read
                // from.
                labelresults.setResult(cur, count);
                }
                break;
            }
        s.writeAfterLabelRows(out);
        // Dropping the user parameter makes getFocusUser return null on the next request, so the
        // link shows the overview.
        TractionUrl overview=url.copy();
        overview.removeParameter(KEY_USER);
        s.writeBackToOverview(out, overview.toString());
        printUserList("View other users");
        s.writeEndStatistics(out);
    }

    /**
     * Links every visible user except the focus user. The opening block is written only before the
     * first link, while writeAfterUserLinks runs even when no link was written.
     */
    protected void printUserList(String prompt) throws IOException {
        parseUserList();
        if (users.length>0) {
            // Will be overwriting the user parameter here, so need to limit the scope of this copy.
            TractionUrl userlink=url.copy();
            boolean wroteBegin = false;
            for (int i=0;i<users.length;++i)
                if (!users[i].equals(focususer)) {
                    if (!wroteBegin) {
                        s.writeBeginUserLinks(out, prompt);
                        wroteBegin = true;
                    }
                    String curname = users[i].getName();
                    userlink.setParameter(KEY_USER,curname);
                	s.writeUserLink(out, userlink.toString(), curname);
                }
        }
        s.writeAfterUserLinks(out);
    }

    /**
     * A PLUS label gives "Added to " then the project, a space and the label name relative to that
     * project; MINUS gives "Removed from ", and NONE or any other state gives no prefix.
     */
    protected String formatLabelName(LabelName label, int state) {
        StringBuffer ret=new StringBuffer();
        switch (state) {
        case LabelNameWithState.PLUS:
            ret.append("Added to ");
            break;
        case LabelNameWithState.MINUS:
            ret.append("Removed from ");
            break;
        }
        ret.append(label.getProject());
        ret.append(' ');
        ret.append(label.getName(label.getProject()));
        return ret.toString();
    }

    /**
     * With statadmins absent or listing no names, every active journal user counts as an admin. If
     * names are listed but none resolves to a valid user, the list stays empty and nobody is an
     * admin.
     */
    protected void parseAdminList() {
        if (admins==null) {
            ArrayList<User> adminlist=new ArrayList<User>();
            if (!addUserList(STAT_ADMINS, adminlist) || SimpleProperties.loadList(config, STAT_ADMINS).isEmpty()) {
            	CollectionsUtil.addFromIterator(context.getJournal().getUsers().getActive(), adminlist);
            }
            admins=adminlist.toArray(new User[adminlist.size()]);
        }
    }

    /**
     * Users come from statusers, or from all active users when the key is absent; a present but
     * empty key gives no users. Admins then see the whole list, a non-admin sees only themself
     * when the flag is on and they are listed, and anyone else sees none.
     */
    protected void parseUserList() {
        if (users==null) {
            User me=context.getUser();
            ArrayList<User> userlist = new ArrayList<User>();
            if(!addUserList(STAT_USERS, userlist)) {
            	CollectionsUtil.addFromIterator(context.getJournal().getUsers().getActive(), userlist);
            }

            if(isAdmin(me)) {
            	users=userlist.toArray(new User[userlist.size()]);
            } else if(usersCanSeeTheirOwnStats && userlist.contains(me)) {
            	users=new User[1];
            	users[0]=me;
            } else {
            	users=new User[0];
            }
            
         }
    }

	/**
	 * Loads the admin list on first use, then scans the cached array, so each check costs one pass
	 * over the admins.
	 */
	protected boolean isAdmin(User user) {
		parseAdminList();
		for (int i=0;i<admins.length;++i)
			if (user.equals(admins[i]))
				return true;
		return false;
	}

	/**
	 * Returns true whenever the key exists, even if no name turns into a valid user; callers use
	 * this to decide whether to fall back to all active users.
	 */
	protected boolean addUserList(String key, Collection<User> collection)
	{
		if(config.hasProperty(key)) {
			for (String userName: SimpleProperties.loadList(config, key)) {
				User user=sdk.createUser(userName);
				if(user.isValid()) {
					collection.add(user);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Replaces #$username$ with the login name and #$fullname$ with the display name; for user
	 * alice, "Statistics Details (#$username$)" becomes "Statistics Details (alice)".
	 */
	public static final String subUserVars(String text, User user) {
	    text=StringUtil.findReplace(text, "#$username$", user.getName());
	    text=StringUtil.findReplace(text, "#$fullname$", user.getDisplayName());
	    return text;
	}

    /**
     * The header is printed first, then out is taken from the context; out stays null until this
     * runs, and both generate methods write through it.
     */
    protected void generateImpl() throws IOException {
    	ClassicViewAssembly assembly=classicAssembly();
        EntryPrinter ep=assembly.getEntryPrinter();
        assembly.getHeader().printHeader();
        out=context.getOutputStream();
        ep.printBeforeEntries();
        if (focususer==null)
            generateOverviewStatistics();
        else generateUserStatistics();
        ep.printAfterEntries();
        assembly.getFooter().printFooter();
        // Flushing last pushes the footer and all buffered rows to the client.
        out.flush();
    }

	public int getVolumeIndex() { return 0; }
}
