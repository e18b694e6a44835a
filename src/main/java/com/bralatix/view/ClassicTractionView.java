package com.bralatix.view;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.MultiTimer;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.function.Function;

import tsi.sdk.view.ClassicViewAssembly;

@Deprecated
public abstract class ClassicTractionView extends TractionView
{
    private       String cancelCache;
    private final Function<Boolean, String> viewTimerMessageProvider = start ->
            start ? "Starting view " + this : "Finished view " + this;

    public String referer = null ;

    public ClassicTractionView(ViewAssembly assembly)
    {
        super(assembly);
    }

    public final void generate() throws IOException
    {
        try (Resource ignored = getTimer().start())
        {
            generateImpl();
        }
    }

    /**
	 * writes the given param/value pairs to the output stream
	 * as <pre>
	 *  {@code <input type="hidden" name="parm" value="value">}
	 * </pre> elements
     *
     * @param out the output print writer
     * @param parm the parameter to write
     * @param value the value to assign the parameter
     * @throws IOException on error writing the elements
     */
    public final void writeHiddenElement(PrintWriter out, String parm, String value)
            throws IOException
    {
        HtmlUtil.printInputTag(out, parm, value, "hidden");
    }

    /**
     * write text hidden form elements
     *
     * @param out the output print writer
     * @throws IOException on error writing the elements
     */
    public void writeHiddenFormElements(PrintWriter out) throws IOException
        {
        // overly long referers are not written
        if ( ( referer != null ) && referer.length() < 300 )
            writeHiddenElement(out,
                SimplePropertyNameMapper.ns(HIDDEN_NAMESPACE, REFERER_KEY), referer);
    }

    public void readHiddenFormElements()
        {
        referer =
            context.getUrl().getParameter(SimplePropertyNameMapper.ns(HIDDEN_NAMESPACE, REFERER_KEY));

        if ( referer == null ) {
            referer = context.getRequest().getRequestData().getHeaderValue(
                "referer");
        }
    }

    /**
     * aborts any processing and sends a redirect to the indicated URL.
     *
     * @param cancelURL what to send the redirect to
     * @throws IOException on error to cancel
     */
    public void cancel(String cancelURL) throws IOException
    {
        context.sendRedirectAndCompleteView(cancelURL);
    }

    /**
     * aborts any processing and sends a redirect to the best cancellation URL.
     *
     * @see #getCancelURL
     *
     * @throws IOException on error to cancel
     */
    public void cancel() throws IOException
        {
        cancel(getCancelURL());
    }

    /**
     * gets the best cancellation URL for the current state of the request.
     *
     * @return the URL to cancel with
     */
    public String getCancelURL()
    {
        if ( cancelCache != null ) {
            return cancelCache;
        }

        if (referer != null && !referer.equals("null") &&
                // make sure referer is from dynamic url call
                referer.contains("?") && !referer.contains("handler=projdir") &&
                isSameSite(referer))
        {
            cancelCache = referer;
        }
        else
        {
            // fall back to the start page
            cancelCache = context.getUrl().getUrlGenerator().startpage(context);
        }

        return cancelCache;
    }

    public final boolean isDefaultViewAction(ViewActionDisplay cur)
    {
        if ( cur == null )
            return false ;

        if (Objects.equals(cur.getActionName(), classicAssembly().getDefaultViewActionName()))
            return true ;

        return false ;
    }

    public final ClassicViewAssembly classicAssembly() {
        return (ClassicViewAssembly) (Object) assembly;
    }

    protected Timer getTimer() {
        return MultiTimer.forTimers(new Timer[] {
                Stats.classicView.getTimer(),
                Debug.view.getTimer(viewTimerMessageProvider)
        });
    }

    protected abstract void generateImpl() throws IOException;

    private boolean isSameSite(String url)
    {
        try {
            URI uri = new URI(url);
            if ( uri.getScheme() == null && uri.getAuthority() == null )
                return true;
            // Behind a proxy the Host header may name the proxy's target, so the forwarded host,
            // which the server itself prefers, is accepted as well.
            String authority = uri.getAuthority();
            String host = context.getRequest().getRequestData().getHeaderValue("host");
            String fwdHost = context.getRequest().getRequestData().getHeaderValue("x-forwarded-host");
            return authority != null &&
                    (authority.equalsIgnoreCase(host) || authority.equalsIgnoreCase(fwdHost)) &&
                    ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()));
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private static final String HIDDEN_NAMESPACE = "h";
    private static final String REFERER_KEY = "referer";
}
