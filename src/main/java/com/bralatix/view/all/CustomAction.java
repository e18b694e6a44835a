/*
 * Runs a custom label action on the item named by the current URL, then either reports the
 * failure, returns the item labels or redirects. generate calls process only when the form has a
 * trigger, and always calls display afterwards. process leaves its outcome in errormsg and
 * baseurl, and display reads both fields to choose its branch. isLocalUrl limits the redirect to
 * targets on this server or relative to it.
 */
package com.bralatix.view.all;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.CustomLabelActionExecuteException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;

/**
 * Generic view for executing a custom action on a single item. This can be bound
 * to a button, menu item, or hyperlink. If no matching custom action exists, an
 * error message is reported.
 * 
 * This view reads the following form fields:
 * <ul>
 * <li>{@code baseurl} - where to finally go upon successful action
 * </ul>
 *
 */
public class CustomAction extends TractionView {
    private final CTractionUrl url;
    /**
     * Set from the baseurl form field at the end of process and used by display as the redirect
     * target; it stays null when no trigger was found.
     */
    private String baseurl = null;

    private static final String FORM_BASEURL = "baseurl";

    /** If non-null after call to {@link #process(String)} then an error was thrown. */
    private String errormsg = null;

    public CustomAction(ViewAssembly assembly) {
        super(assembly);
        url = context.getUrl();
    }

    /**
     * Looks up the custom action matching the trigger and executes it on the
     * current item. Any failure is recorded in the error message.
     */
    public void process(String trigger) throws IOException {
        TractionId cur = url.getCurrentItem();

        CustomLabelAction exec =
            context.getJournal().getJournalProperties().getCustomLabelActionSet(context).findCustomLabelAction(trigger);
        // A null result covers both an unknown trigger and a deactivated action, and in either
        // case nothing is executed.
        if (exec == null) {
            errormsg = i18n.core("customlabelaction_failure_action_unavailable_message",
                                 "Sorry, but the action you tried to execute does not exist or has been deactivated.");
        } else {
            try {
                executeAction(exec, cur);
            } catch (JournalException | AuthenticationException | CustomLabelActionExecuteException e) {
                errormsg = e.getMessage();
            }
        }

        if (errormsg != null) {
            // When no action was found, the name slot holds an italic placeholder, so the general
            // line can still name the item id and the user.
            String name = (exec != null) ? exec.getName() : "<i>" + i18n.core("customlabelaction_failure_action_missing_filler", "(action missing)") + "</i>";
            errormsg += "<br><br>" + i18n.core("customlabelaction_failure_general_message",
                                               new String[] { "<b>" + name + "</b>", cur.toString(), "<b>" + context.getUser() + "</b>"
                                               });
        }
        // Read whether or not the action succeeded, so display has a target for its redirect
        // branch.
        baseurl = url.getParameter(FORM_BASEURL);
    }

    private final void executeAction(CustomLabelAction exec, TractionId cur) throws AuthenticationException, JournalException, CustomLabelActionExecuteException {
        try {
            // The browser id check runs before anything is read or changed; a failure is logged
            // and then rethrown unchanged.
            context.checkBrowserIdX();
        } catch (MessageException e) {
            Debug.logWarning(Debug.view, e, "CustomAction requests require Browser ID match");
            throw e;
        }

        // Works on the object returned by copy() rather than on the default request before setting
        // the volume.
        JournalRequest jreq = context.getDefaultJournalRequest().copy();
        jreq.setVolume('n');
        Entry entry = context.getJournal().getEntry(cur, jreq);
        Item item = entry.getItem(cur);
        // The entry can come back without the requested item, and that case becomes a not-found
        // error whose text repeats the item id.
        if (item == null) {
            throw new GenericNotFoundMessageException(i18n.core("customlabelaction_failure_target_does_not_exist_message", new String[] { cur.toString() })
                                                      + "<br><br>" + i18n.core("customlabelaction_failure_target_does_not_exist_bug_report_message"));
        } else {
            exec.execute(entry, item);
        }
    }


    public void display(TractionOutputStream out) throws IOException {
        // A recorded error is raised as a runtime exception with code 3, and nothing is written to
        // the page.
        if (errormsg != null) {
            throw new TractionRuntimeException(errormsg, 3);
        } else if ("true".equalsIgnoreCase(url.getParameter("returnitemlabels"))) {
            // return the item labels instead of redirecting
            SdkServiceUtil.getItemLabelsEvaluator(context).eval(out);
            out.flush();
        } else {
            if (!isLocalUrl(baseurl)) {
                throw new TractionRuntimeException(i18n.core("customlabelaction_failure_invalid_baseurl_message",
                        "Sorry, but the return location for this action is not valid."), 3);
            }
            context.sendRedirectAndCompleteView(url.getUrlGenerator().makeUrlUnique(baseurl));
        }
    }

    private static boolean isLocalUrl(String u) {
        if (u == null) {
            return true;
        }
        for (int i = 0; i < u.length(); i++) {
            char c = u.charAt(i);
            if (c <= ' ' || c == '\\') {
                return false;
            }
        }
        String base = ServerAdmin.getServerDataInterpreter().getServerBaseURL();
        if (StringUtils.isNotBlank(base) && (u.equals(base) || u.startsWith(base.endsWith("/") ? base : base + "/"))) {
            return true;
        }
        if (u.startsWith("//")) {
            return false;
        }
        int colon = u.indexOf(':');
        if (colon < 0) {
            return true;
        }
        for (int i = 0; i < colon; i++) {
            char c = u.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                return true;
            }
        }
        return false;
    }

    @Override
    public void generate() throws IOException {
        TractionOutputStream out = context.getOutputStream();

        String trigger = context.getFormParser().findTrigger();
        // Without a trigger, errormsg stays null, so display goes straight to the label or
        // redirect branch.
        if (trigger != null) {
            process(trigger);
        }
        display(out);
    }

    @Override
    public int getVolumeIndex() {
        return 0;
    }
}
