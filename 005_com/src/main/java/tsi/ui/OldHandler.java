package tsi.ui;

import com.bralatix.sdk.ProjectSet;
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

/**
    Old Handler class to do add-on stuff like logging, etc.
*/
@Deprecated
public abstract class OldHandler extends Handler
{
    protected OldHandler(TsiServletRequest req, TsiServletResponse res, int userid, String user) {
        this(req, res, userid, user, false);
    }

    protected OldHandler(TsiServletRequest req, TsiServletResponse res, int userid, String user, boolean skipLog) {
        super(req, res, userid, user, skipLog ? TsiServletRequest.LogLevel.SENSITIVE : null, skipLog ? Debug.auth : null);
    }
    
	/**
	 * Redirects the user to the passed URL.
	 * 
	 * @param url the URL to redirect the user to
	 * @throws IOException if something goes wrong while redirecting the user
	 */
	protected void cancel(String url) throws IOException {
		redirect(url);
	}

	/**
	 * Redirects the user to the URL returned by getCancelURL().
	 * 
	 * @throws IOException if something goes wrong while redirecting the user
	 */
	public void cancel() throws IOException {
		cancel(getCancelURL());
	}

	public void redirect(String url) throws IOException {
		this.res.sendRedirect(url);
		throw new ViewCompleteException();
	}

    public TractionSecurityManager_ security() {return this.ctx().security();}
    public ProjectSet projects() {return ctx().getProjects();}

    
	private String cancelCache = null;
	private static final Pattern EDATE_IN_URL = Pattern.compile("(?i)([?&])(edate=[^&]*)(&|$)");
	private static final Pattern SDATE_IN_URL = Pattern.compile("(?i)([?&])(sdate=[^&]*)(&|$)");
	private static final Pattern[] REMOVE_PARAM_PATTERNS = {EDATE_IN_URL, SDATE_IN_URL};
	
	/**
	 * Returns the URL to send the user after the handler is done processing.
	 * The value for this URL comes from the referer, or the home URL when the
	 * referer is not usable. In addition, any "edate=" and/or "sdate=" uri
	 * parameters get stripped.
	 * 
	 * @return the URL to send the user to after the handler is done working.
	 */
	protected final String getCancelURL() {
		if(this.cancelCache!=null) {
			return this.cancelCache;
		}
		
		// Falls back to home for a missing referer, the literal "null", a servlet path with no
		// query string, or the project directory and collector pages.
		if (StringUtils.isEmpty(this.referer) || this.referer.equals("null") || ((this.referer.startsWith("/servlet/") || this.referer.startsWith("/traction/")) && (this.referer.indexOf('?') == -1)) || this.referer.contains("handler=projdir") || this.referer.contains("type=collector")) {
			this.cancelCache = this.urlgen.home();			
		}
		else {
			this.cancelCache = this.referer;

			for (Pattern p : REMOVE_PARAM_PATTERNS) {
				Matcher matcher = p.matcher(this.cancelCache);
				if (matcher.find()) {
					// Removing the first parameter keeps its "?", and joins neighbours with one
					// "&"; e.g. "a?sdate=1&x=2" becomes "a?x=2" and "a?x=2&sdate=1" becomes
					// "a?x=2".
					String beforeFirstParam = "?".equals(matcher.group(1)) ? "?" : "";
					String afterFirstParam = beforeFirstParam.isEmpty() && "&".equals(matcher.group(3)) ? "&" : "";
					this.cancelCache = matcher.replaceFirst(beforeFirstParam + afterFirstParam);
				}
			}
		}
		
		// The result is cached for later calls, including the home URL fallback.
		this.cancelCache = URLgen.convertFromGwtUrl(this.cancelCache);
		
		return this.cancelCache;
	}

}
