package tsi.http;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.edit.PublisherClientSettings;
import com.bralatix.sdk.props.CookiePropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.UrlUtil;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;
import tsi.sdk.TractionUrl_;
import tsi.util.ThreadLocalData_;
import tsi.view.URLgen;
import tsi.view.URLspec;

/**
 * The ClientSettings class is used to represent the Publisher settings relevant to the 
 * current HTTP request. Each request has different settings, and these settings do not all live
 * in the same cookie.  This class provides an interface to access and modify settings.
 * 
 * Some settings, such as Protocol, are stored in a cookie.  Other settings, such as 
 * Proj, are transient -- they are only relevant to an individual request.  Some
 * settings, such as User, are access from the request and are read-only.
 */
public final class ClientSettings implements PublisherClientSettings
{

    public static final String CLIENT_SETTINGS_COOKIE_PREFIX = "ClientSettings";
    public static final String DEFAULT_PROTOCOL = "tractionpublish";

    /**
     * Outside a request, or if reading the request fails, an empty instance with no request, store
     * or protocol is returned.
     */
    public static final ClientSettings getCurrent()
    {
        try
        {
            return ThreadLocalData_.getRequest().getClientSettings(ThreadLocalData_.getResponse());
        }
        catch( Exception e ) 
        { 
            return new ClientSettings(); 
        }
    }

    /**
     * Convenience method to peel out the proj or null
     */
    private static final String proj(CTractionUrl url)
    {
        return ((TractionUrl_) url).getUrlspec().getProj();
    }

    private CookiePropStore store = null;
    private TsiServletRequest req = null;
    private String protocol;

    public ClientSettings()
    {
        // Allow empty ClientSettings that can be used to format URLs using the
        // default
    }

    public ClientSettings(TsiServletRequest req, TsiServletResponse res)
    {
        // keep a ref on the request
        this.req = req;
        // Protocol comes from the cookie store and is null when never saved.
        this.store = CookiePropStore.createInstance(req, res, CLIENT_SETTINGS_COOKIE_PREFIX);

        // get protocol
        protocol = SimpleProperties.loadString(this.store, "tipprotocol");
    }

    /**
     * @return The transport protocol used to link to TiP; overrides the
     *         advertised server's root address
     */
    @Override
    public String getProtocol()
    {
        return protocol;
    }

    /**
     * @param protocol transport protocol used to link to TiP
     */
    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }

    private final String baseurl() { return baseurl(false); }
    private final String baseurl(boolean fallbackToDefault) 
    {
        String protocol = getProtocol();
        if( fallbackToDefault && protocol == null )
            protocol = DEFAULT_PROTOCOL;
        
        return protocol + "://" + 
               ServerAdmin.getServerDataInterpreter().getAdvertisedServerRootAddress();
    }
    
    /**
     * Convenience method to fetch the User from the request
     */
    private final User getUser()
    {
        if( req == null )
            return null;
        // using getUserAvailable -- the user has been authenticated, but they
        // may switch proct dbs from the client
        return req.getUserAvailable();
    }

    /**
     * Convenience method to get the name of the current User from the request
     */
    private final String userName()
    {
        User user = getUser();
        if ( user == null ) return null;
        return user.getName();
    }

    /**
     * @return a local URL that will cause the user to comment on the current
     *         URL
     */
    @Override
    public String getCommentUrl()
    {
        // fp tracks whether the next parameter is the first, choosing '?' or '&'.
        boolean fp = true;
        StringBuilder sb = new StringBuilder( baseurl() );
        sb.append("/comment");
        fp = addSecureParam( fp, sb );
        fp = addParam( fp, "user", userName(), sb );
        return sb.toString();
    }

    /**
     * @return a local URL to create a new page of the specified proj using the
     *         specified title and content.
     */
    public String getNewEntryUrl( URLspec url, String title, String content )
    {
        return getNewEntryUrl( url.getProj(), title, content );
    }

    /**
     * @return a local URL to create a new page of the proj specified by the
     *         url param using the specified title and content.
     */
    @Override
    public String getNewEntryUrl( CTractionUrl url, String title, String content )
    {
        return getNewEntryUrl( proj( url ), title, content );
    }

    @Override
    public String getNewEntryUrl( String proj, String title, String content )
    {
        boolean fp = true;
        StringBuilder sb = new StringBuilder( baseurl() );
        sb.append("/new");
        fp = addSecureParam( fp, sb );
        fp = addParam( fp, "proj", proj, sb );
        fp = addParam( fp, "user", userName(), sb );
        fp = addParam( fp, "title", title, sb );
        fp = addParam( fp, "content", content, sb );
        return sb.toString();
    }

    /**
     * @return a local URL to surface a page from which the user may choose
     *         which entry to edit
     */
    @Override
    public String getEditEntryBaseUrl()
    {
        boolean fp = true;
        StringBuilder sb = new StringBuilder( baseurl() );
        sb.append("/edit");
        fp = addSecureParam( fp, sb );
        fp = addParam( fp, "user", userName(), sb );
        return sb.toString();
    }

    @Override
    public String getEditEntryUrl( TractionId id )
    {
        boolean fp = true;
        StringBuilder sb = new StringBuilder( baseurl() );
        sb.append("/edit");
        fp = addSecureParam( fp, sb );
        fp = addParam( fp, "user", userName(), sb );
        fp = addParam( fp, "curentry", id.toString(), sb );
        return sb.toString();
    }

    @Override
    public String getConfigureUrl()
    {
        boolean fp = true;
        StringBuilder sb = new StringBuilder( baseurl(true) );
        sb.append("/configure");
        fp = addSecureParam( fp, sb );
        fp = addAuthParam(fp, sb);
        fp = addParam( fp, "user", userName(), sb );
        fp = addParam( fp, "servername", ServerAdmin.getServerDataInterpreter().getServerName(), sb );
        return sb.toString();
    }

    @Override
    public String getEmailUsingOutlookUrl( TractionId[] entries )
    {
        boolean fp = true;
        StringBuilder sb = new StringBuilder( baseurl(true) );
        sb.append("/email");
        fp = addSecureParam( fp, sb );
        fp = addParam( fp, "user", userName(), sb );
        fp = addParam( fp, "entries", URLgen.cvtEntriesToUrlParam( java.util.Arrays.asList( entries ) ), sb );
        return sb.toString();
    }

    
    private boolean addSecureParam( boolean firstparam, StringBuilder sb )
    {
        // Added only when the request reports a positive protocol security level.
        if( req == null || req.getProtocolSecurity() <= 0 )
            return firstparam;

        sb.append( firstparam ? '?' : '&' );
        sb.append("https=true");
        return false;
    }

    private boolean addAuthParam( boolean firstparam, StringBuilder sb )
    {
        UserDirectory userdir = AuthProvider.getCurrentUserDirectory();
        if( userdir == null )
            return firstparam;
        
        // An explicit tip2_auth value wins over the ntlm fallback.
        String tip2_auth = SimpleProperties.loadString( userdir.getConfiguration(), "tip2_auth");
        
        if( tip2_auth != null )
        {
            sb.append( firstparam ? '?' : '&' );
            sb.append("auth=");
            sb.append( tip2_auth  );
            return false;
        }
        
        //to support old server ntlm auth
        if( SimpleProperties.loadString( userdir.getConfiguration(), "ntlm_domain_controller" ) != null )
        {
            sb.append( firstparam ? '?' : '&' );
            sb.append("auth=ntlm");
            return false;
        }
            
        return firstparam;
    }
    
    private boolean addParam( boolean firstparam, String name, String val, StringBuilder sb )
    {
        // Null values are left out entirely and do not change fp.
        if( val == null )
            return firstparam;

        sb.append( firstparam ? '?' : '&' );
        sb.append( name + '=');
        sb.append( UrlUtil.getUrlEncoding( val ) );
        return false;
    }

    /**
     * Saves protocol current setting.
     */
    public final void save()
    {
        // An instance built without a request has no store, so nothing is saved.
        if (store == null)
        {
            return;
        }

        // stored settings but a null/empty protocol? Leave the stored settings as they are
        if (!store.isEmpty() && StringUtils.isBlank(protocol))
        {
            return;
        }

        SimpleProperties.saveString(store, "tipprotocol", protocol);
        store.commitChanges(req.getContext().getSdkFactory().createAdminRecord());
    }

}
