package tsi.ui;

import com.bralatix.sdk.VisibleProjects;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.TractionSecurityManager_;
import tsi.view.URLgen;

@Deprecated
public abstract class OldHandler extends Handler {
    private static final Pattern EDATE_IN_URL =
        Pattern.compile("(?i)([?&])(edate=[^&]*)(&|$)");
    private static final Pattern SDATE_IN_URL =
        Pattern.compile("(?i)([?&])(sdate=[^&]*)(&|$)");
    private static final Pattern[] REMOVE_PARAM_PATTERNS =
        { EDATE_IN_URL, SDATE_IN_URL };

    // We have to cache the cancel result because it can be called repeatedly and
    // we modify the value every time.
    private String cancelCache = null;

    protected OldHandler(final TsiServletRequest req,
                      final TsiServletResponse res,
                      final int userid,
                      final String username) {
        this(req, res, userid, username, false );
    }

    protected OldHandler(final TsiServletRequest req,
                      final TsiServletResponse res,
                      final int userid,
                      final String username,
                      final boolean skipLog) {
        super(req,
              res,
              userid,
              username,
              ( skipLog ? TsiServletRequest.LogLevel.SENSITIVE : null ),
              ( skipLog ? Debug.auth : null ));
    }

    protected void cancel(String cancelUrl) throws IOException {
        // redirect throws an exception so that we leave the view assembly
        redirect(cancelUrl);
    }

    /** A convenience function for redirect back to cancel url. */
    public void cancel() throws IOException {
        cancel(getCancelURL());
    }
    /** A convenience function to redirect to some url. */
    public void redirect(String url) throws IOException {
        res.sendRedirect(url);
        throw new ViewCompleteException();
    }

    public TractionSecurityManager_ security() {
        return ctx().security();
    }

    public VisibleProjects projects() {
        return ctx().getProjects();
    }

    /**
     * Get the url to redirect back to when the user hits "Cancel" button.
     */
    protected final String getCancelURL() {
        if ( cancelCache != null )
            return cancelCache;

        if(StringUtils.isEmpty(referer) ||
           referer.equals("null") ||
           (   // only servlet calls with a query string are acceptable as a cancel url.
               (   referer.startsWith("/servlet/")
                || referer.startsWith("/traction/"))
            && (referer.indexOf('?') == -1)
           )
           ||
           referer.contains("handler=projdir") ||
           referer.contains("type=collector")
        )
            cancelCache = urlgen.home();
        else {
            cancelCache = referer;
            for ( Pattern p : REMOVE_PARAM_PATTERNS ) {
                Matcher matcher = p.matcher(cancelCache);
                if ( matcher.find() ) {
                    String start = "?".equals(matcher.group(1)) ? "?" : "";
                    String end = start.isEmpty() && "&".equals(matcher.group(3)) ? "&" : "";
                    cancelCache = matcher.replaceFirst(start+end);
                }
            }
        }

        cancelCache = URLgen.convertFromGwtUrl(cancelCache);

        return cancelCache;
    }
}
