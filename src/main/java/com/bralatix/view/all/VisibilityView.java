/*
 * Renders an HTML dialog listing who can see one entry. It first lists the active users, plus a
 * "Visitor" user, who can read the entry's own project. It then lists users reached through the
 * projects of the entry's normal labels. Last, it shows the author when only read-own permission
 * applies. Two boolean URL flags, showdups and showna, control whether users repeat across
 * sections and whether users with label access but no entry-project access are shown.
 * gatherOtherProjects must run before labelled project headings are written, because it fills
 * project2label.
 */
package com.bralatix.view.all;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewGenUtil;
import com.bralatix.view.all.html.visibility;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.TractionSecurityManager_;

public class VisibilityView extends TractionView
{
    public static final String VIEW_TYPE = "visibility";
    public static final String VISIBILITY_WINDOW_FEATURES = "visibility_window_features";
    public static final String VISIBILITY_WINDOW_WIDTH = "visibility_window_width";
    public static final String VISIBILITY_WINDOW_HEIGHT = "visibility_window_height";

    public static final String KEY_SHOW_DUPS = "showdups";
    public static final String KEY_SHOW_NO_ACCESS = "showna";

    /**
     * Copy of the request URL that keeps curitem, curentry and entryid, so toggle links built from
     * it still point at the same entry.
     */
    private final TractionUrl url;
    private final TractionUrlGenerator urlgen;
    private final boolean showdups;
    private final boolean showNoAccess;
    /**
     * Maps each label project to the first label found in it, with more set when further labels
     * belong to the same project; filled by gatherOtherProjects and read by writeProjectName.
     */
    private final HashMap<Project,LabelAndMore> project2label = new HashMap<Project,LabelAndMore>();

    public VisibilityView(ViewAssembly assembly)
    {
        super(assembly);
        url = context.getUrl().copy();
        url.keepParameter("curitem");
        url.keepParameter("curentry");
        url.keepParameter("entryid");

        urlgen = url.getUrlGenerator();
        // Both flags default to false when the parameter is absent.
        showdups = SimpleProperties.loadBoolean(url, KEY_SHOW_DUPS, false);
        showNoAccess = SimpleProperties.loadBoolean(url, KEY_SHOW_NO_ACCESS, false);
    }

    /**
     * Appends each distinct project, other than the entry's, that owns one of msg's normal labels,
     * in label order. Example: labels A/x, A/y and B/z on an entry in C give projects [A, B], with
     * A's record holding x and more set to true.
     */
    private void gatherOtherProjects(Entry msg, Project entryproj, ArrayList<Project> projects)
    {
        LabelIterator labels = msg.getAllLabels().getNormal();
        while (labels.hasNext()) {
            Label cur = labels.next();
            Project p = cur.getLabelName().getProject();
            if (!p.equals(entryproj)) {
                if (projects.contains(p)) {
                    LabelAndMore lam = project2label.get(p);
                    if (lam != null) lam.more = true;
                } else {
                    projects.add(p);
                    project2label.put(p, new LabelAndMore(cur));
                }
            }
        }
    }

    /**
     * Asks the project for this user's permissions within the current context.
     */
    private boolean userCanRead(User user, Project project)
    {
        return project.getPermissions(context, user).canRead();
    }

    @Override
    public void generate() throws IOException {
        // The timer starts before the access check and stops in finally, so failed or bailed
        // requests are still counted.
        long time = Stats.visibility.enter();
        try {
            // The address-book check runs before anything is written; an AuthenticationException
            // is handed to bail instead of rendering.
            context.getSecurityManager().checkAccessAddressBookX();
            generateImpl();
        } catch (AuthenticationException e) {
            e.bail(context);
        } finally {
            Stats.visibility.exit(time);
        }
    }

    private final void generateImpl()
        throws IOException
    {
        PrintWriter out = context.getWriter();
        try {
            // The focus is the current item or entry, falling back to the URL's entry; when
            // neither exists, a localized runtime exception is thrown.
            TractionId id = url.getCurrentItemOrEntry();
            if (id == null)
                id = url.getEntry();

            if (id == null)
                throw new TractionRuntimeException(i18n.core("visibility_failure_no_focus_message"));

            Project entryproj = id.getProject();
            Journal journal = context.getJournal();
            Entry msg = journal.getEntry(id, jreq);

            ViewGenUtil util = context.getViewGenUtil();

            visibility v = new visibility();
            String visTitle = i18n.core("visibility_title", new String[]{id.toString()});
            // The template pieces are written in page order: open, stylesheets, then the rest of
            // the header.
            v.writeOpen(out, visTitle);

            util.writeDialogStylesheets(out);
            out.print(context.getUserAgent().getProperty("modern_dialog_styles"));

            util.writeOldStylesheetLinks(out);

            v.writeAfterStylesheets(out, visTitle);

            ArrayList<Project>projects = new ArrayList<Project>();
            gatherOtherProjects(msg, entryproj, projects);

            // Sorts label projects by their natural ordering so their sections appear in a stable
            // order.
            Collections.sort(projects);

            // Toggle links appear only when label projects exist, since both flags change only
            // what the label sections show.
            if (!projects.isEmpty()) {

                // Each toggle keeps the other flag's current value and flips its own. Example:
                // with showna=true and showdups=false, this link sets showna=false and keeps
                // showdups=false.
                TractionUrl accessurl = url.copy();
                accessurl.keepParameter(KEY_SHOW_DUPS);

                String accessstr;
                if (showNoAccess) {
                    accessstr = i18n.core("visibility_hide_users_with_no_access_link_text");
                    accessurl.setParameter(KEY_SHOW_NO_ACCESS, "false");
                } else {
                    accessstr = i18n.core("visibility_show_users_with_no_access_link_text");
                    accessurl.setParameter(KEY_SHOW_NO_ACCESS, "true");
                }

                v.writeShowNoAccess(out, accessurl.toString(), accessstr);

                TractionUrl dupsurl = url.copy();
                dupsurl.keepParameter(KEY_SHOW_NO_ACCESS);

                String dupsstr;

                if (showdups) {
                    dupsstr = i18n.core("visibility_hide_duplicates");
                    dupsurl.setParameter(KEY_SHOW_DUPS, "false");
                } else {
                    dupsstr = i18n.core("visibility_show_duplicates");
                    dupsurl.setParameter(KEY_SHOW_DUPS, "true");
                }
                v.writeShowDuplicates(out, dupsurl.toString(), dupsstr);
            }

            v.writeAfterShowDuplicates(out);

            User visitor = context.getSdkFactory().createUser("Visitor");

            // List users who can read the entry's project; the others (and, when
            // showing duplicates, these too) are checked against the label projects.
            UserIterator users = journal.getUsers().getActive();
            // Users still to be checked against the label projects.
            ArrayList<User>cantsee = new ArrayList<User>();

            writeProjectName(v, out, entryproj, false);

            while (users.hasNext()) {
                User curuser = users.next();
                if (userCanRead(curuser, entryproj)) {
                    writeUserName(v, out, curuser);
                    // With showdups, readers stay in cantsee so they can appear again under label
                    // projects.
                    if (showdups)
                        cantsee.add(curuser);
                } else {
                    cantsee.add(curuser);
                }
            }

            if (userCanRead(visitor, entryproj)) {
                writeUserName(v, out, visitor);
                if (showdups)
                    cantsee.add(visitor);
            } else {
                cantsee.add(visitor);
            }

            int psz = projects.size();
            for (Project curproj: projects) {
                if (!curproj.equals(entryproj)) {
                    writeProjectName(v, out, curproj, true);
                    // The size is cached here and decremented on each removal below.
                    int usz = cantsee.size();
                    for (int j = 0; j < usz; ++j) {
                        User curuser = cantsee.get(j);
                        if (userCanRead(curuser, curproj)) {
                            // A label-project reader is listed only if their own security manager
                            // passes checkAccessQ for the entry's project; otherwise they are
                            // marked as no access, but only when showna is set.
                            if (((TractionSecurityManager_)context.getSecurityManager(curuser)).checkAccessQ(entryproj)) {
                                writeUserName(v, out, curuser);
                            } else if (showNoAccess) {
                                writeNoAccess(v, out, curuser);
                            }
                            // Without showdups, a user who can read this label project is removed
                            // so later projects don't repeat them. j and usz step back so the
                            // element shifted into slot j is not skipped. Example: in [u1, u2,
                            // u3], removing u1 at j=0 makes j -1 then 0 and usz 2, so u2 is
                            // checked next.
                            if (!showdups) {
                                cantsee.remove(curuser); // remove to prevent duplication
                                --j;
                                --usz;
                            }
                        }
                    }
                }
            }

            // Then look to see if there is still someone who can see the record but doesn't
            // have the Read rights, but has the Read_Own rights (author)
            User author = msg.getAuthor();
            // The author is considered only if they are still in cantsee and lack read on the
            // entry's project.
            if (cantsee.contains(author) && !userCanRead(author, entryproj)) {
                TractionSecurityManager authorSecurity = context.getSecurityManager(author);
                // READ_OWN is checked on the project taken from the entry's own id.
                if (authorSecurity.checkPermissionQ(msg.getTractionId().getProject(), Permission.READ_OWN)) {
                    v.writeProjectName(out, i18n.core("acladmin_permission_read_own"));
                    v.writeNewLine(out);
                    writeUserName(v, out, author);
                }
            }
            v.writeClose(out);
        } catch (AuthenticationException e) {
            e.bail(context);
        } catch (JournalException e) {
            throw new TractionRuntimeException(e);
        }
    }

    /**
     * Writes a user-details link with the full name when it is not blank (null, empty or
     * whitespace count as blank), else with the login name alone, then a line break.
     */
    private void writeUserName(visibility v, PrintWriter out, User user) {
        String fullname = user.getFullName();
        if (StringUtils.isNotBlank(fullname)) {
            v.writeUserNameWithFullname(out, urlgen.userDetails(user), user.getName(), fullname);
        } else {
            v.writeUserName(out, urlgen.userDetails(user), user.getName());
        }
        v.writeNewLine(out);
    }

    /**
     * Same layout as writeUserName but uses the template's no-access markup.
     */
    private void writeNoAccess(visibility v, PrintWriter out, User user) {
        String fullname = user.getFullName();
        if (StringUtils.isNotBlank(fullname)) {
            v.writeNoAccessWithFullname(out, urlgen.userDetails(user), user.getName(), fullname);
        } else {
            v.writeNoAccess(out, urlgen.userDetails(user), user.getName());
        }
        v.writeNewLine(out);
    }

    /**
     * Writes a project heading that links to its permissions page only when the current context
     * user can administer it. When showlabel is set, the heading also shows the label that
     * matched, followed by an ellipsis if more labels matched.
     */
    private void writeProjectName(visibility v, PrintWriter out,
                                  Project proj, boolean showlabel)
    {
        if (proj.getPermissions(context).canAdminister())
            v.writeProjectAdmin(out, urlgen.projectPermissions(proj), proj.getName());
        else
            v.writeProjectName(out, proj.getName());

        if (showlabel) {
            LabelAndMore reason = project2label.get(proj);
            if (reason != null) {
                // ellipsis when more than one label matches this project
                v.writeProjectLabel(out, reason.more ? reason.label.getName() + ",&nbsp;..." :
                                                       reason.label.getName());
            }
        }
        v.writeNewLine(out);
    }

    /**
     * Mutable holder so gatherOtherProjects can set more after the entry is stored in
     * project2label.
     */
    private static class LabelAndMore {
        public Label label;
        public LabelAndMore(Label label) { this.label = label; }
        public boolean more = false;
    }

    @Override
    public int getVolumeIndex()
    {
        return 0;
    }
}
