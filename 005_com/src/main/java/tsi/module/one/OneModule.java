/*
 * Routes each request either to a UI handler or to the view lookup. process takes the handler name
 * from the URL spec, or derives "home" or "search" from the URL type. It sends view and multiview
 * requests, or any request with a non-empty RS, to tsiLookup, and everything else to tsiUI. Both
 * paths first redirect to license or journal setup when the server needs it. tsiLookup then throws
 * a not-found exception, while tsiUI dispatches by name to a static handler. wants accepts every
 * request, and the URL spec and data parser are updated before dispatch.
 */
package tsi.module.one;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.NotFoundMessageException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.ViewGenUtil_;
import core.traction.sdk.view.NoMatchingHandlerException;

import java.io.File;

import tsi.admin.ServerAdmin;
import tsi.http.DataParser;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.module.Module;
import tsi.ui.admin.AdminHandler;
import tsi.ui.auth.AuthHandler;
import tsi.ui.feedback.FeedbackHandler;
import tsi.ui.mail.MailHandler;
import tsi.ui.rapidsel.RapidSelectorHandler;
import tsi.ui.serversetup.ServerSetup;
import tsi.ui.usersetup.UserSetup;

/**
 * Module that dispatches a request either to a UI handler, chosen by the handler name
 * in the URL, or to the view lookup.
 */
public class OneModule implements Module {

    /**
     * Label used only by toString.
     */
    private final String name;

    public OneModule(final String _name) {
        name = _name;

    }

    /**
     * always wants the request
     */
    @Override
    public boolean wants(final TsiServletRequest req, final TsiServletResponse res) throws Throwable {
        boolean wants = true;
        req.getUrlspec();
        return wants;
    }

    /**
     * we don't redirect
     */
    @Override
    public void modifyURL(final TsiServletRequest req, final TsiServletResponse res) throws Throwable {
    }

    @Override
    public boolean process(final TsiServletRequest req, final TsiServletResponse res) throws Throwable {

        /*
         * A handler name in the URL (or implied by a home/search type) selects a UI handler,
         * unless it is a view handler or an RS is present; otherwise the request goes to the lookup.
         */

        String handler = req.getUrlspec().getHandler();

        // With no handler in the URL, a type of home or search becomes the handler name. It is
        // written into both the URL spec and the data parser so later code sees it as if the URL
        // carried it. Any other type leaves handler null, and the request goes to the lookup.
        if (handler == null) {
            if ("home".equals(req.getUrlspec().getType())) {
                handler = "home";
                req.getUrlspec().setHandler("home");
                req.getDataParser().setValue("handler", "home");
            } else if ("search".equals(req.getUrlspec().getType())) {
                handler = "search";
                req.getUrlspec().setHandler("search");
                req.getDataParser().setValue("handler", "search");
            }
        }

        if (handler != null) {
            // Only this local copy is lower-cased, so "View" or "Admin" match the checks below and
            // the switch in tsiUI while the URL spec keeps its original case.
            handler = handler.toLowerCase();

            final String rs = req.getUrlspec().getRs();
            // An empty RS string counts as absent, but an RS of any length sends even a named UI
            // handler to the lookup.
            if (handler.equals("view")
                    || handler.equals("multiview")
                    || (rs != null && rs.length() > 0)) {
                tsiLookup(req, res);
            } else {
                // On this branch the RS is null or empty, and it is removed so the UI handler gets
                // a URL spec without it.
                req.getUrlspec().removeRs();

                tsiUI(req, res, handler);
            }
        } else {
            tsiLookup(req, res);
        }
        // The request is always reported as processed; problems surface as redirects or thrown
        // exceptions rather than a false return.
        return true;
    }


    /**
     * Renders nothing itself: license setup is checked first, then journal setup, and only when
     * neither applies is the not-found exception thrown.
     */
    public void tsiLookup(final TsiServletRequest req, final TsiServletResponse res) throws Throwable {
        if (ServerAdmin.redirectToLicenseSetup()) {
            res.sendRedirect("/traction?type=licensesetup");
        } else if (ServerAdmin.redirectToJournalSetup()) {
            // Known databases or an existing "journal" path, resolved against the working
            // directory, select the journal setup page; with neither, the first-journal page is
            // used.
            if (!ServerAdmin.getDbList().getKnownDbs().isEmpty() || new File("journal").exists()) {
                res.sendRedirect("/traction?type=journalsetup");
            } else {
                res.sendRedirect("/traction?type=newjournal_first");
            }
        } else {
            throw new NoMatchingModuleViewException();
        }
    }

    /**
     * Not-found exception carrying the localized module_no_such_view message; its private
     * constructor lets only this class create it.
     */
    protected static final class NoMatchingModuleViewException extends NotFoundMessageException {
        private static final long serialVersionUID = 4513268333057308296L;

        private NoMatchingModuleViewException() {
            super(i18n.core("module_no_such_view"));
        }
    }

    public void tsiUI(final TsiServletRequest req, final TsiServletResponse res, String handler) throws Throwable {

        final boolean handled = false;


        final DataParser dp = req.getDataParser();

        // The trigger is read here only for debug output.
        String trigger = dp.findTrigger();
        if (Debug.outEnabled() && trigger != null) {
            Debug.out.println("trigger: " + trigger);
        }

        if (!handled) {

            if (handler.equals("feedback")) {
                // available before license and journal setup
                FeedbackHandler.handle(req, res);
            } else if (handler.equals("serversetup") && "files".equals(dp.getValue("page"))) {
                // file management is available before license and journal setup
                ServerSetup.handle(req, res);
            } else if (ServerAdmin.redirectToLicenseSetup()) {
                // Same order as tsiLookup: license setup wins over journal setup, so every handler
                // below the two exceptions is unreachable until both setups are done.
                res.sendRedirect("/traction?type=licensesetup");
            } else if (ServerAdmin.redirectToJournalSetup()) {
                if (!ServerAdmin.getDbList().getKnownDbs().isEmpty() || new File("journal").exists()) {
                    res.sendRedirect("/traction?type=journalsetup");
                } else {
                    res.sendRedirect("/traction?type=newjournal_first");
                }
            } else {

                // A serversetup request without page=files reaches ServerSetup only here, after
                // the setup checks have passed.
                switch (handler) {
                    case "serversetup":
                        ServerSetup.handle(req, res);
                        break;

                    case "personalsetup":
                        UserSetup.handle(req, res);
                        break;

                    case "auth":
                        AuthHandler.handle(req, res);
                        break;

                    case "rapidselector":
                        RapidSelectorHandler.handle(req, res);
                        break;

                    case "admin":
                        AdminHandler.handle(req, res);
                        break;

                    case "mail":
                        MailHandler.handle(req, res);
                        break;


                    // Unknown names first report a read-only journal, then a restricted read-only
                    // license, and only otherwise NoMatchingHandlerException.
                    default:
                        if (ServerAdmin.isReadOnlyJournal()) {
                            throw new MessageException(i18n.core("module_journal_readonly_message"));
                        }

                        if (ServerAdmin.isRestrictedReadOnly()) {
                            throw ViewGenUtil_.readOnlyLicenseException();
                        }

                        throw new NoMatchingHandlerException(handler);
                }
            }
        }
    }

    @Override
    public String toString() {
        return "OneModule: " + name;
    }
}
