/*
 * Provides request-bound view helpers plus static write-permission checks. The static methods come
 * in pairs: the Q variants return false, and the X variants throw when the journal is read-only or
 * the license restricts the server to read-only access. An instance is made per request through
 * createInstance. It caches its date and time formats. It writes stylesheet HTML through the
 * request's Context, which must be set before those methods run. URL validation falls back to a
 * visitor user context when the request has none.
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
    public static final ViewGenUtil_ createInstance(TsiServletRequest req) {
        Objects.requireNonNull(req, "request");
        return new ViewGenUtil_(req);
    }
    //----------------------------------------------------------------------------
    // Utility methods without context dependency
    //----------------------------------------------------------------------------
    public static final boolean checkJournalAndLicensePermitWriteQ() {
        // The journal is tested first and && short-circuits, so the license state is not consulted
        // while the journal is read-only.
        if (checkJournalPermitsWriteQ() && staticCheckLicensePermitsWriteQ()) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Order matters when both restrictions apply: the journal check throws first, so the caller
     * sees the read-only journal message rather than the license one.
     */
    public static final void checkJournalAndLicensePermitWriteX() {
        checkJournalPermitsWriteX();
        staticCheckLicensePermitsWriteX();
    }
    
    public static final boolean checkJournalPermitsWriteQ() {
        if (ServerAdmin.isReadOnlyJournal()) {
            return false;
        } else {
            return true;
        }
    }
    
    public static final void checkJournalPermitsWriteX() {
        if (ServerAdmin.isReadOnlyJournal()) { throw readOnlyJournalException(); }
    }
    
    /**
     * Builds and returns the exception without throwing it, so callers decide when to throw.
     */
    public static final MessageException readOnlyJournalException() {
        return new MessageException (i18n.core("TSM_read_only"));
    }

    public static final boolean staticCheckLicensePermitsWriteQ() {
        if (ServerAdmin.isRestrictedReadOnly()) {
            return false;
        } else {
            return true;
        }
    }
    
    public static final void staticCheckLicensePermitsWriteX() {
        if (ServerAdmin.isRestrictedReadOnly()) {
            throw readOnlyLicenseException();
        }
    }

    public static final LicenseException readOnlyLicenseException () {
        // The message is the localized text, then ": ", then the reason reported by ServerAdmin,
        // so the user sees why access is restricted.
        return new LicenseException(i18n.core("journal_restricted_to_readonly_access_message") + ": " + ServerAdmin.getRestrictedReadOnlyReason());
    }
    
    /**
     * Return the URL of the classic theme stylesheet.
     */
    public static final String getClassicStylesheetUrl() {
        // CLASSIC_CSS_DIRECTORY_PATH is joined with File.separator while the stylesheet is
        // appended with "/". The combined path goes through platformIndependentPath and is then
        // prefixed with "/" to form the URL.
        return "/" + JavaFileUtil.platformIndependentPath(ViewGenUtil_.CLASSIC_CSS_DIRECTORY_PATH + "/" + DEFAULT_STYLESHEET);
    }

    private ViewGenUtil_(TsiServletRequest  req) {
        this.req  = req;
    }

    @Override
    public final DateFormat getDateFormat() {
        // Each format is fetched once per instance and then reused, so later calls return the same
        // DateFormat object.
        if (dateFormat == null) {
            dateFormat = DateFormatUtil.getViewDateFormat();
        }
        return dateFormat;
    }

    @Override
    public final DateFormat getTimeFormat() {
        if (timeFormat == null) {
            timeFormat = DateFormatUtil.getViewTimeFormat();
        }
        return timeFormat;
    }

    @Override
    public final void writeStylesheets(PrintWriter out) {
        // context() throws IllegalStateException when the request carries no Context, so this may
        // only run once the context is attached.
        final Context context = context();
        context.getViewAssembly().getSkin().writeStylesheetsHtml(out, null);
    }

    @Override
    public final void writeDialogStylesheets(PrintWriter out) {
        final Context context = context();
        context.getViewAssembly().getSkin().writeDialogStylesheetsHtml(context, out);
    }

    @Override
    @Deprecated
    public final void writeOldStylesheetLinks(PrintWriter out, IncludeManager.Mode preferredMode) {
        final Context context = context();
        // Links the classic stylesheet through the include manager, using this request's URL
        // generator and the caller's preferred mode.
        context.getIncludeManager()
            .includeStylesheetByUrl(out, getClassicStylesheetUrl(), null, null, context.getUrl().getUrlGenerator(), null, preferredMode);
    }
    
    @Override
    public final void checkLicensePermitsWrite() {
        // Only the license restriction is checked here, not the journal, and a restriction is
        // reported by throwing LicenseException.
        ViewGenUtil_.staticCheckLicensePermitsWriteX();
    }
    
    /**
     * Is the given URL spec acceptable for the user agent to use
     * on the return to URL (or equivalent) route?
     */
    @Override
    public final boolean isValidReturnToUrl(String urlSpec) {
        // Uses getUserContext rather than context(), so validation still works on requests without
        // a Context.
        return URLgen.isValidReturnToUrl(urlSpec, getUserContext());
    }

    private final Context context() {
        // Required by every stylesheet writer above; a missing context fails fast instead of
        // causing a NullPointerException deeper in the call.
        if (req.ctx == null) {
            throw new IllegalStateException();
        }
        return req.ctx;
    }
    
    private final UserContext getUserContext() {
        if (req.ctx == null) {
            // Without a request context, the URL is judged as if a visitor were asking.
            return OtherUserContext.forVisitor();
        }
        return req.ctx.getUserContext();
    }

    public static final String CLASSIC_CSS_DIRECTORY_PATH = Environment.SHARE_TSI_DIRECTORY_PATH + File.separator + "styles";
    private static final String DEFAULT_STYLESHEET = "normal.css";

    private final TsiServletRequest  req;

    private DateFormat        dateFormat = null;
    private DateFormat        timeFormat = null;
} /* class ViewGenUtil_*/
