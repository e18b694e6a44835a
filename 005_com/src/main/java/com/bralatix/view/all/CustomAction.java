/*
 * Runs the custom label action named by the form trigger against the item in the current URL, then
 * either renders the item-labels template or redirects to a return URL. generate finds the trigger
 * and calls process, which looks up and executes the action, turns failures into an HTML message
 * in errormsg and reads the return URL into baseurl. display then reads that shared state,
 * throwing when errormsg is set. Because of this, process has to run before display; with no
 * trigger both fields stay null.
 */
package com.bralatix.view.all;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.CustomLabelActionExecuteException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;

/**
 * View that does the work in executing a Custom Label Action.
 */
public class CustomAction extends TractionView {
    private CTractionUrl url;

    private String baseurl = null;

    private static final String FORM_BASEURL = "baseurl";

    /**
     * HTML failure text built in process; when non-null, display throws it instead of producing
     * output.
     */
    private String errormsg = null;

    // //////////////////////////////////////////////////////////////
    // overloaded methods from TractionView

    @Override
    public void init(Context context) {
        super.init(context);

        url = context.getUrl();
    }

    /**
     * Perform processing of the trigger
     */
    public void process(String trigger) throws IOException {
        TractionId cur = url.getCurrentItem();
        // A null result means the trigger names no active action, which is reported through
        // errormsg rather than thrown.
        CustomLabelAction exec = context.getJournal().getJournalProperties().getCustomLabelActionSet(context).findCustomLabelAction(trigger);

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
            // Without an action there is no name, so an italic placeholder fills the first of the
            // three message arguments (action name, item id, user).
            String name = (exec != null) ? exec.getName() : "<i>"+i18n.core("customlabelaction_failure_action_missing_filler", "(action missing)")+"</i>";
            errormsg += "<br><br>" + i18n.core("customlabelaction_failure_general_message", new String[] { "<b>" + name + "</b>", cur.toString(), "<b>" + context.getUser() + "</b>" });
        }

        // Read whether or not the action succeeded, since display uses it only when errormsg is
        // null.
        baseurl = url.getParameter(FORM_BASEURL);
    }

    private final void executeAction(CustomLabelAction exec, TractionId cur) throws AuthenticationException, JournalException, CustomLabelActionExecuteException,
                                                                            TractionRuntimeException {
        JournalRequest jreq = context.getDefaultJournalRequest().copy();
        // Volume 'n' is set on the request used to fetch the entry that holds the current item.
        jreq.setVolume('n');
        Entry entry = context.getJournal().getEntry(cur, jreq);
        Item item = entry.getItem(cur);

        // The URL named an item the entry does not contain; this is thrown with code 2 and is not
        // turned into errormsg.
        if (item == null) {
            throw new TractionRuntimeException(
                                               i18n.core("customlabelaction_failure_target_does_not_exist_message", new String[] {cur.toString()}) + "<br><br>" + i18n.core("customlabelaction_failure_target_does_not_exist_bug_report_message"),
                                               2);

        }

        exec.execute(entry, item, context);
    }

    /**
     * return a redirect to the baseurl, or an exception [if the action failed].
     */
    public void display(TractionOutputStream out) throws IOException {
        if (errormsg != null) {
            throw new TractionRuntimeException(errormsg, 3);
        }

        // Case-insensitive "true" renders the item-labels template in place of the redirect, and
        // skips the return-URL check.
        if ("true".equalsIgnoreCase(url.getParameter("returnitemlabels"))) {
          SdlFactory sdl = context.getSdlFactory();
          CompiledTemplate includes = itemlabels_(context);
          Tag block = includes.getRootBlock(sdl);
          // A template without a root block produces no output.
          if (block != null) {
            Scope scope = sdl.createScope(includes, context, block);
            block.eval(scope, out);
          }
        } else {
          if (!isLocalUrl(baseurl)) {
            throw new TractionRuntimeException(i18n.core("customlabelaction_failure_invalid_baseurl_message",
                    "Sorry, but the return location for this action is not valid."), 3);
          }
          context.getHttpResponse().sendRedirect(url.getUrlGenerator().makeUrlUnique(baseurl));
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

    /**
     * Finds the itemlabels_ view under the current skin and reads its "sdl" property, which
     * defaults to the built-in template name. Any exception, or a null template, falls back to
     * that built-in name.
     */
    public static final CompiledTemplate itemlabels_(Context context) {
      SdlFactory sdl = context.getSdlFactory();
      CompiledTemplate ret;
      try {
        Configuration viewConfig = 
            context.getSdkFactory().getViewAssembly("itemlabels_", 
                context.getViewAssembly().getSkin(), context).getConfiguration();
        
        String sdlSpec = SimpleProperties.loadString(viewConfig, "sdl", "com.bralatix.sdl.edit.itemlabels_"); 
        ret = sdl.createTemplate(sdlSpec);
        if (ret == null) {
          // Routes a null template into the catch block so the default is used.
          throw new NullPointerException();
        }
      } catch (Exception e) {
        // configured template unusable, fall back to the default
        ret = sdl.createTemplate("com.bralatix.sdl.edit.itemlabels_");
      }
      return ret;
    }

    /**
     * generate output for this view.
     */
    @Override
    public void generate ()
	throws IOException
    {
	TractionOutputStream out = context.getOutputStream();
	
	// process trigger first.
	String trigger = context.getFormParser ().findTrigger ();
	// The trigger is handled first so that display sees the errormsg and baseurl it sets.
	if (trigger != null)
	    process (trigger);
	
	display(out);
    }
    
    @Override
    public int getVolumeIndex ()
    {
	return 0;
    }

}//end class CustomAction
