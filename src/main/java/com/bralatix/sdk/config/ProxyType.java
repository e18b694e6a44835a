/*
 * Abstract configured proxy type that converts between proxy ids, URLs and document ids and says
 * which of these it claims. By default the document-id and proxy-id conversions pass the string
 * through unchanged. The SDL template root comes from the "sdl" property or a default built from
 * the type's name. Both the default permissions and isLicensed depend on the "sew" component being
 * licensed. Subclasses such as SdlProxyType supply the URL mappings and the claim checks.
 */
package com.bralatix.sdk.config;

import com.bralatix.sdk.Configuration;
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

public abstract class ProxyType extends ConfiguredElement {

    private static final LicenseRules licenseRules(Context context)
    {
        return context.getServer().getLicenseRules();
    }

    /**
     * Builds one letter per right, each checked with a null target: C to post comments, R to
     * reclassify, S to author and, only when authoring is allowed, t for project management
     * features. For example, a user who may comment and author but not reclassify or use project
     * management gets "CS".
     */
    protected static final String getProxyPermissions(Context context)
    {
        // just return no permissions if component unlicensed
        if( licenseRules(context).componentLicensed( "sew" ) ) {
            TractionSecurityManager security = context.getSecurityManager();

            StringBuilder perms = new StringBuilder();
            if( security.checkPostCommentQ(null) ) perms.append('C');
            if( security.checkReclassifyQ((Project)null) ) perms.append('R');
            if( security.checkAuthorQ(null)) {
                perms.append('S');
                if (security.checkUseProjectManagementFeaturesQ()) perms.append('t');
            }
            return perms.toString();
        }
        return "";
    }

    public static final String PROP_NAME_SDL_TEMPLATE = "sdl";

    public ProxyType(Configuration config) {
        super(config);
    }

    public abstract String getUrlForProxyId(Context context, String proxyId);

    public abstract String getProxyIdForUrl(Context context, String url);

    /**
     * By default a proxy id and a document id are the same string, which matches the default of
     * getDocumentIdForProxyId.
     */
    public String getProxyIdForDocumentId(Context context, SearchEngine engine, String documentId) {
        return documentId;
    }

    public String getDocumentIdForProxyId(Context context, SearchEngine engine, String proxyId) {
        return proxyId;
    }

    public abstract boolean claimsProxyId(Context context, String proxyId);

    public abstract boolean claimsUrl(Context context, String url);

    public abstract boolean claimsDocumentId(Context context, SearchEngine engine, String documentId);

    /**
     * Final, so a type claims a search result exactly when it claims that result's engine and
     * document id.
     */
    public final boolean claimsSearchResult(Context context, SearchResult<?> result) {
        return claimsDocumentId(context, result.getEngine(), result.getDocumentId());
    }

    /**
     * Overridable hook whose default reads the root from configuration through
     * getTemplateRootSpecFromConfiguration.
     */
    public String getTemplateRootSpec() {
        return getTemplateRootSpecFromConfiguration();
    }

    public boolean includeEntryInIndex() {
        return false;
    }

    /**
     * The proxy id is ignored by default, so every proxy of this type gets the same permission
     * string for a given user.
     */
    public String getPermissions(Context context, String proxyId) {
        return getProxyPermissions(context);
    }

    public Map<String, String> getRegionTokenAttributes(Context context, String proxyId) {
        return Collections.<String, String> emptyMap();
    }

    /**
     * Uses the same "sew" component check as getProxyPermissions.
     */
    public boolean isLicensed(Context context)
    {
        if( licenseRules(context).componentLicensed( "sew" ) )
            return true;

        return false;
    }

    /**
     * Reads the "sdl" property from this element's configuration and passes the name-based root as
     * the fallback value.
     */
    protected final String getTemplateRootSpecFromConfiguration() {
        return SimpleProperties.loadString(getConfiguration(),
                         PROP_NAME_SDL_TEMPLATE, getDefaultTemplateRootSpec());
    }

    protected final String getDefaultTemplateRootSpec() {
        // For example, a type named "foo" defaults to "com.bralatix.sdl.proxy.foo".
        return "com.bralatix.sdl.proxy." + getName();
    }

}
