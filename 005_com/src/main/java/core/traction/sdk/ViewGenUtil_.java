/*
 * Checks whether the journal and the license allow writes, and renders view helpers for one
 * servlet request. Each check has two forms: the Q methods return a boolean and the X methods
 * throw. The static exception builders give both forms the same messages. An instance wraps a
 * single request. Its stylesheet methods need the request's context, and the return-URL check
 * falls back to the visitor user when there is no context.
 */
package core.traction.sdk;

import com.bralatix.Environment;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.view.IncludeManager;
import com.bralatix.sdk.view.ViewGenUtil;

import core.traction.Engine;

import java.io.File;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Objects;

import tsi.admin.ServerAdmin;
import tsi.http.TsiServletRequest;
import tsi.util.DateFormatUtil;
import tsi.view.URLgen;

public final class ViewGenUtil_ extends ViewGenUtil
{

    /**
     * Rejecting a null request here lets context() and getUserContext() dereference req without a
     * null check of their own.
     */
    public static final ViewGenUtil_ createInstance(TsiServletRequest req)
    {
        Objects.requireNonNull(req, "request");

        return new ViewGenUtil_(req);
    }

    /**
     * Because && short-circuits, the license is not consulted once the journal is found read-only;
     * true only when both checks pass.
     */
    public static final boolean checkJournalAndLicensePermitWriteQ()
    {
        if (checkJournalPermitsWriteQ()
                && staticCheckLicensePermitsWriteQ())
        {
            return true;
        }

        return false;
    }

    /**
     * The journal is checked first, so when both restrictions hold the caller gets the journal's
     * MessageException, not the LicenseException.
     */
    public static final void checkJournalAndLicensePermitWriteX()
    {
        checkJournalPermitsWriteX();
        staticCheckLicensePermitsWriteX();
    }

    public static final boolean checkJournalPermitsWriteQ()
    {
        if (ServerAdmin.isReadOnlyJournal())
        {
            return false;
        }

        return true;
    }

    public static final void checkJournalPermitsWriteX()
    {
        if (ServerAdmin.isReadOnlyJournal())
        {
            throw readOnlyJournalException();
        }
    }

    /**
     * Returned rather than thrown, so callers can throw it themselves or hand it on.
     */
    public static final MessageException readOnlyJournalException()
    {
        return new MessageException(i18n.core("TSM_read_only"));
    }

    public static final boolean staticCheckLicensePermitsWriteQ()
    {
        if (ServerAdmin.isRestrictedReadOnly())
        {
            return false;
        }

        return true;
    }

    public static final void staticCheckLicensePermitsWriteX()
    {
        if (ServerAdmin.isRestrictedReadOnly())
        {
            throw readOnlyLicenseException();
        }
    }

    public static final LicenseException readOnlyLicenseException()
    {
        String restrictedReason = ServerAdmin.getRestrictedReadOnlyReason();
        // The message is the localized text, then ": ", then the restriction reason from
        // ServerAdmin.
        return new LicenseException(i18n.core("journal_restricted_to_readonly_access_message") + ": " + restrictedReason);
    }

    /** Directory holding the stylesheets of the classic skin. */
    public static final String CLASSIC_CSS_DIRECTORY_PATH = Environment.SHARE_TSI_DIRECTORY_PATH + File.separator + "styles";
    private static final String DEFAULT_STYLESHEET = "normal.css";

    public static final String getClassicStylesheetUrl()
    {
        // Joins the directory and file name with "/" and normalizes the separators, then prefixes
        // "/" so the result is a root-relative URL ending in "/normal.css".
        return "/" + JavaFileUtil.platformIndependentPath(CLASSIC_CSS_DIRECTORY_PATH + "/" + DEFAULT_STYLESHEET);
    }

    private final TsiServletRequest req;

    private ViewGenUtil_(TsiServletRequest req)
    {
        this.req = req;
    }

    /** Created lazily on first use and then reused. */
    private DateFormat dateFormat = null;
    /**
     * Like dateFormat, it is filled on the first getter call, so later calls on this instance
     * return the same object.
     */
    private DateFormat timeFormat = null;

    @Override
    public final DateFormat getDateFormat()
    {
        if (dateFormat == null)
        {
            dateFormat = DateFormatUtil.getViewDateFormat();
        }
        return dateFormat;
    }

    @Override
    public final DateFormat getTimeFormat()
    {
        if (timeFormat == null)
        {
            timeFormat = DateFormatUtil.getViewTimeFormat();
        }
        return timeFormat;
    }

    @Override
    public final void writeStylesheets(PrintWriter out)
    {
        Context context = context();

        // Throws IllegalStateException through context() when the request carries no context.
        context.getViewAssembly().getSkin().writeStylesheetsHtml(context, out, null);
    }

    /** @see com.bralatix.sdk.view.ViewGenUtil#writeDialogStylesheets(java.io.PrintWriter) */
    @Override
    public final void writeDialogStylesheets(PrintWriter out)
    {
        Context context = context();

        context.getViewAssembly().getSkin().writeDialogStylesheetsHtml(context, out);
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public final void writeOldStylesheetLinks(PrintWriter out, IncludeManager.Mode preferredMode)
    {
        Context context = context();

        // Links the classic skin's default stylesheet, resolved through the context's URL
        // generator and the caller's preferred include mode.
        context.getIncludeManager().includeStylesheetByUrl(out, getClassicStylesheetUrl(), null, null,
                context.getUrl().getUrlGenerator(), null, preferredMode);
    }

    @Override
    public final void checkLicensePermitsWrite()
    {
        // Delegates to the throwing form, so a restricted license surfaces as a LicenseException
        // and not as a return value.
        staticCheckLicensePermitsWriteX();
    }

    @Override
    public final boolean isValidReturnToUrl(String urlSpec)
    {
        // Works without a request context, because getUserContext() substitutes the visitor user.
        return URLgen.isValidReturnToUrl(urlSpec, getUserContext());
    }

    private final Context context()
    {
        if (req.ctx == null)
        {
            // Reached when the request has no context attached, for example before one has been
            // set on it.
            throw new IllegalStateException(); // TODO Better message
        }

        return req.ctx;
    }

    private final UserContext getUserContext()
    {
        if (req.ctx == null)
        {
            // Without a request context, validity is judged for the visitor user.
            return OtherUserContext.forUser(Engine.atoms.getVisitorUser());
        }

        return req.ctx.getUserContext();
    }

}
