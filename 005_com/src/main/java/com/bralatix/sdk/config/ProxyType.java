package com.bralatix.sdk.config;

import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.admin.LicenseRules;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchResult;

import java.util.Collections;
import java.util.Map;

/**
 * An abstract configured proxy type.
 *
 */
public abstract class ProxyType
    extends ConfiguredElement
{
    /**
     * The name of the proxy type's toplevel template.
     */
    public static final String PROP_NAME_SDL_TEMPLATE = "sdl";

    //==============================================================================
    // SDK Interface
    //==============================================================================

    /**
     * Return the destination URL for a proxy ID.
     *
     * @param context the context.
     * @param proxyId the proxy ID.
     *
     * @return the destination URL.
     */
    public abstract String getUrlForProxyId(Context context, String proxyId);

    /**
     * Return the proxy ID for a destination URL.
     *
     * @param context the context.
     * @param url the destination URL.
     *
     * @return the proxy ID.
     */
    public abstract String getProxyIdForUrl(Context context, String url);

    /**
     * Return the proxy ID for a search engine and document ID.
     *
     * @param context the context.
     * @param engine the search engine.
     * @param documentId the document ID.
     *
     * @return the proxy ID.
     */
    public String getProxyIdForDocumentId(Context context, SearchEngine<?, ?> engine,
                                          String documentId)
    {
        // By default proxy IDs and document IDs are the same string, so the two methods below are
        // inverses; override both together.
        return documentId;
    }

    /**
     * Return the document ID for a search engine and proxy ID.
     *
     * @param context the context.
     * @param engine the search engine.
     * @param proxyId the proxy ID.
     *
     * @return the document ID.
     */
    public String getDocumentIdForProxyId(Context context, SearchEngine<?, ?> engine,
                                          String proxyId)
    {
        // Must stay the inverse of getProxyIdForDocumentId or search results will not map back to
        // documents.
        return proxyId;
    }

    /**
     * Returns whether this ProxyType claims responsibility for the given
     * proxy ID. This method is called repeatedly when processing requests,
     * so implementations <em>must be quick.</em>
     *
     * @param context the context.
     * @param proxyId the proxy ID.
     *
     * @return whether this ProxyType claims the proxy ID.
     */
    public abstract boolean claimsProxyId(Context context, String proxyId);

    /**
     * Returns whether this ProxyType claims responsibility for the given
     * destination URL. This method is called repeatedly when processing 
     * requests, so implementations <em>must be quick.</em>
     *
     * @param context the context.
     * @param url the destination URL.
     *
     * @return whether this ProxyType claims the destination URL.
     */
    public abstract boolean claimsUrl(Context context, String url);

    /**
     * Returns whether this ProxyType claims responsibility for the given
     * document ID. This method is called repeatedly when processing 
     * requests, so implementations <em>must be quick.</em>
     *
     * @param context the context.
     * @param engine the search engine.
     * @param documentId the document ID.
     *
     * @return whether this ProxyType claims the document ID.
     */
    public abstract boolean claimsDocumentId(Context context,
                                             SearchEngine<?, ?> engine,
                                             String documentId);
    
    /**
     * Returns whether this ProxyType claims responsiblity for the given
     * SearchResult.  
     */
    public final boolean claimsSearchResult(Context context, SearchResult<?> result)
    {
        // Final so that claiming a search result always agrees with claimsDocumentId.
        return claimsDocumentId(context, result.getEngine(), result.getDocumentId());
    }

    /**
     * Returns the specification for the default root for this
     * proxy type (default is {@code com.bralatix.sdl.proxy.<name>}).
     *
     * @return the specification for the default root for this proxy type 
     */
    public String getTemplateRootSpec()
    {
        // The configured "sdl" value wins; otherwise the name-based default is used.
        return getTemplateRootSpecFromConfiguration();
    }

    /**
     * Return whether to include the current entry in the Traction index when
     * rendering the root page (default is false).
     *
     * @return whether to include the current entry in the index
     */
    public boolean includeEntryInIndex()
    {
        return false;
    }

    /**
     * Returns the permissions for this proxy type.
     *
     * @param context the context in which to check permissions
     * @param proxyId the proxyId in which to check permissions
     *
     * @return the permissions for this proxy type 
     */
    public String getPermissions(Context context, String proxyId)
    {
        return getProxyPermissions(context);
    }

    /**
     * Gets token attributes for the region corresponding to
     * the entry with the given proxy ID.
     *
     * @param context The current context.
     * @param proxyId The proxy ID.
     *
     * @return A map of attributes.
     */
    public Map<String, String> getRegionTokenAttributes(Context context, String proxyId)
    {
        return Collections.emptyMap();
    }

    /**
     * Returns whether this entry proxy is licensed.
     *
     * @param context The current context.
     */
    public boolean isLicensed(Context context)
    {
        // The same license component gates getProxyPermissions, so an unlicensed proxy type also
        // reports no permissions.
        return licenseRules(context).componentLicensed("sew");
    }

    //==============================================================================
    // Other internal methods
    //==============================================================================

    protected final String getTemplateRootSpecFromConfiguration()
    {
        return SimpleProperties.loadString(getConfiguration(),
                                           PROP_NAME_SDL_TEMPLATE,
                                           getDefaultTemplateRootSpec());
    }

    protected final String getDefaultTemplateRootSpec()
    {
        // For a proxy type named "wiki" this gives "com.bralatix.sdl.proxy.wiki".
        return "com.bralatix.sdl.proxy." + getName();
    }

    private static final LicenseRules licenseRules(Context context)
    {
        return context.getServer().getLicenseRules();
    }
    
    protected static final String getProxyPermissions(Context context)
    {
        // Without the license the empty string is returned before any security check is made.
        if (!licenseRules(context).componentLicensed("sew")) {
            return "";
        }

        TractionSecurityManager security = context.getSecurityManager();
        StringBuilder ret = new StringBuilder();

        // Checks are run with no specific project, so the letters reflect general rights only,
        // appended in the fixed order C, R, S, t.
        if (security.checkPostCommentQ(null)) {
            ret.append('C');
        }

        if (security.checkReclassifyQ((Project) null)) {
            ret.append('R');
        }

        // The lower-case "t" is appended only after "S", so it never appears without author
        // rights; for example a user with all rights gets "CRSt".
        if (security.checkAuthorQ(null)) {
            ret.append('S');

            if (security.checkUseProjectManagementFeaturesQ()) {
                ret.append("t");
            }
        }

        return ret.toString();
    }
}
