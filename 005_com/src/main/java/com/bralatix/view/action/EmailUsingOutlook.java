/*
 * Offers an email action that hands the chosen entries to a desktop mail client through a URL
 * built from the user's publisher client settings. The display side shows the action only when the
 * user can email and the cookie preference for it is on. It opens either an options view or this
 * action directly in a popup. The handler checks the outbound-email permission, picks the targets,
 * builds query parameters and a comma-joined options list from configuration with defaults, and
 * redirects the browser to the resulting URL.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.sdk.Context_;

public class EmailUsingOutlook extends ViewAction
{

    protected static class EmailUsingOutlookDisplay extends Email.EmailDisplay
    {
        /**
         * Reads a per-user preference from cookie properties; the cast requires the context to be
         * a Context_ at runtime, otherwise a ClassCastException is thrown.
         */
        private boolean isEnabled()
        {
            return ((Context_) context).getCookieProperties().getEmailUsingOutlook();
        }

        public boolean showForEntries()
        {
            return canEmail() && hasNormalActionEligibleTarget() && isEnabled();
        }

        public boolean showForView()
        {
            return canEmail() && isEnabled();
        }

        public int showToolMode()
        {
            return (canEmail() && isEnabled()) ? 3 : 0;
        }

        private boolean showOptionsDialog()
        {
            // The optionsdialog property defaults to true when absent, so the options view is used
            // unless configuration turns it off.
            return SimpleProperties.loadBoolean(action.getConfiguration(), "optionsdialog", true);
        }

        public String getWindowUrl()
        {
            if (showOptionsDialog())
            {
                return context.getUrl().getUrlGenerator().view("emailoptions");
            }
            else
            {
                // Without the dialog the popup points straight at this action's URL, with go.x=0
                // added to the query.
                return context.getUrl().getUrlGenerator().action(
                        action.getConfiguration().getName()) + "&go.x=0";
            }
        }

        public String getWindowFeatures()
        {
            // The height follows the same switch as getWindowUrl: 500 for the options view, 100
            // when the action runs directly.
            return "scrollbars=no,titlebar=no," + "resizable=yes,alwaysRaised=yes,"
                    + "menubar=no,location=no,status=no,toolbar=no,directories=no,"
                    + "width=500,height=" + (showOptionsDialog() ? "500" : "100");
        }

    }

    protected static class EmailUsingOutlookHandler extends ViewActionHandler
    {
        public void execute() throws IOException
        {
            // Permission check
            try
            {
                // Checked before anything is resolved or redirected; on failure, bail handles the
                // response using the context.
                context.getSecurityManager().checkPermissionX(Permission.EMAIL_OUT);
            }
            catch (AuthenticationException ae)
            {
                ae.bail(context);
            }

            // Figure out what to email
            TractionId curentry = context.getUrl().getCurrentItem();
            // A current item wins over a current entry, and the selected entries are used only
            // when both are absent, so a single-target page ignores any selection.
            if (curentry == null)
            {
                curentry = context.getUrl().getCurrentEntry();
            }
            TractionId[] targets;
            if (curentry != null)
            {
                targets = new TractionId[] { curentry };
            }
            else
            {
                targets = context.getUrl().getEntriesSelected();
            }

            // The targets go to the publisher client settings, which produce the base URL that the
            // query pieces are appended to.
            String url = context.getPersonal().getPublisherClientSettings().getEmailUsingOutlookUrl(
                    targets);
            StringBuilder params = new StringBuilder();
            StringBuilder options = new StringBuilder();
            // With no configuration overrides the options come out as
            // includeLinks=t,includeDetails=t,includeComments=f,includeLabels=f,includeAttachments=t
            // and the params as &textOnly=f&record=t&recordContent=f&recordToProjectId=-1.
            append_option(options, "includeLinks", "t");
            append_option(options, "includeDetails", "t");
            append_option(options, "includeComments", "f");
            append_option(options, "includeLabels", "f");
            append_option(options, "includeAttachments", "t");
            append_param(params, "textOnly", "f");
            append_param(params, "record", "t");
            append_param(params, "recordContent", "f");
            append_param(params, "recordToProjectId", "-1");

            // Each param begins with '&', so the params are concatenated directly after url; the
            // options list follows as a single value under the options key.
            context.getHttpResponse().sendRedirect(url + params + "&options=" + options);
        }

        private void append_param(StringBuilder sb, String name, String def)
        {
            // Loads the configured value under the same name, falling back to def; a null result
            // adds nothing, otherwise name and value are URL-encoded and joined as &name=value.
            String val = SimpleProperties.loadString(action.getConfiguration(), name, def);
            if (val != null)
            {
                sb.append('&');
                sb.append(UrlUtil.getUrlEncoding(name));
                sb.append('=');
                sb.append(UrlUtil.getUrlEncoding(val));
            }
        }

        private void append_option(StringBuilder sb, String name, String def)
        {
            // Works like append_param, but pairs are joined with commas, and a comma is added only
            // before the second and later pairs, so the first pair has no leading separator.
            String val = SimpleProperties.loadString(action.getConfiguration(), name, def);
            if (val != null)
            {
                if (!sb.isEmpty()) sb.append(',');
                sb.append(UrlUtil.getUrlEncoding(name));
                sb.append('=');
                sb.append(UrlUtil.getUrlEncoding(val));

            }
        }
    }

    @Override
    public boolean validateConfiguration(Configuration configuration, PrintWriter errorStream)
    {
        return false;
    }

    @Override
    public ViewActionDisplay createActionDisplay()
    {
        return new EmailUsingOutlookDisplay();
    }

    @Override
    public ViewActionHandler createActionHandler()
    {
        return new EmailUsingOutlookHandler();
    }
}
