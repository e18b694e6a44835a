/*
 * Lets a user edit a link token through a settings form and converts between the form's settings
 * and the token expression. An expression is interpreted into a property store by
 * prepareSettingsFromExpression, which falls back to default token properties.
 * renderRSExpressionFromSettings works the other way: it renders the "link" namespace of the
 * submitted values back into an expression, an error string and a URL. initToken resolves the
 * "link" renderer, which must be a LinkForHtmlEdit, and picks the list of settings to show.
 * modifyScope passes the displayable link types, and a rendered URL when one exists, to the view.
 */
package tsi.sdk.settings.containers;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.StringUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.token.LinkForHtmlEdit;
import tsi.util.RsLinkTokenInterpreter;
import tsi.util.RsLinkTokenRenderer;
import tsi.util.RsLinkTokenUtil;

public class LinkEdit extends TokenEdit {
    
    public static final String LINK_TOKEN_TYPE = "link";
     
    public static final String LINK_SETTING_NAMESPACE = "link";

    /**
     * Prefixes each link token property name with the "link" namespace. The lambda builds a new
     * stream on each iterator() call, so the result can be iterated more than once.
     */
    private static final Iterable<String> standardLinkSettings() {
        return () -> RsLinkTokenUtil.allLinkTokenPropertyNames().map((String x)->SimplePropertyNameMapper.ns(LINK_SETTING_NAMESPACE,x)).iterator();
    }

    /**
     * Returns the six link types offered in the editor, in a fixed order, as an immutable list.
     */
    public static final Iterable<RsLinkTokenUtil.LinkType> displayLinkTypes() {
        return ImmutableList.of(RsLinkTokenUtil.LinkType.EXTERNAL_URL,
    	        RsLinkTokenUtil.LinkType.TRACTION_CONTENT,
    	        RsLinkTokenUtil.LinkType.WIKI_LINK,
    	        RsLinkTokenUtil.LinkType.USER_PROFILE,
    	        RsLinkTokenUtil.LinkType.PROJECT_SHARED_FILE,
    	        RsLinkTokenUtil.LinkType.TRACTION_VIEW);
    }
    /**
     * Holds the same renderer as token, typed as LinkForHtmlEdit; it stays null until initToken
     * succeeds.
     */
    protected LinkForHtmlEdit link = null;
    /**
     * Holds the URL from the last successful render; modifyScope exposes it only for an error-free
     * "render" action.
     */
    protected String url = null;

    @Override
    protected String getTokenType() {
                return LINK_TOKEN_TYPE;
    }
    
    @Override
    protected void prepareSettings() {
        super.prepareSettings();
        // When the default request covers exactly one project and not all projects, both project
        // fields are pre-filled with that project's name. Otherwise the store is left as the
        // superclass prepared it.
        CJournalRequest jreq = context.getDefaultJournalRequest();
            if (!jreq.includesAllProjects() && 1 == jreq.getProjects().length) {
                String jreqProjName = jreq.getProject().getName();
                final PropStore store = this.getStore();
                SimpleProperties.saveString(store, "link_rs_proj",jreqProjName);
                SimpleProperties.saveString(store, "link_wikiname_proj",jreqProjName);
            }
    }

    @Override
    protected void initToken() {
        // The renderer must support HTML editing, so anything that does not cast to
        // LinkForHtmlEdit fails with a ConfigurationException instead of a later cast error.
        this.token = this.getTokenRendererSet().getRenderer(LINK_TOKEN_TYPE);
        this.link = ObjectsUtil.castIfAssignmentCompatible(token, LinkForHtmlEdit.class);
        if (link == null)
        {
                throw new ConfigurationException(
                                "TeamPage was unable to determine how to let you edit this widget. The token represented by the HTML edit renderer " + token
                                                + " cannot be created/edited this way: it is not an instance of the LinkForHtmlEdit renderer."
                );
        }

        // Uses the token configuration's "settings" value when it is present. Otherwise it falls
        // back to every standard link property joined by commas, for example "link" plus a
        // property name for each entry.
        this.settingListSpec =
                ObjectsUtil.defaultIfNull(SimpleProperties.loadString(this.token.getConfiguration(),
                                                                                                "settings"),
                () -> StringUtil.join(standardLinkSettings(),','));
    }    
    
    @Override
    protected void prepareSettingsFromExpression() {
        this.tokentype = LINK_TOKEN_TYPE;

        // For an ambiguous expression this returns before initToken runs, so token, link and the
        // store keep whatever values they already had.
        if (rs.isAmbiguous()) {
                return;
        }
        this.initToken();
                MapPropertyStore tokenAttrProps = new MapPropertyStore("link Attributes",
                new HashMap());
                // The boolean tells the interpreter whether the expression contains " type " with
                // a space on both sides. The parsed attributes go into a fresh map-backed store.
                RsLinkTokenInterpreter.getInstance().interpret(rs,
                StringUtils.contains(expr," type "),
                tokenAttrProps);
                // Interpreted attributes take precedence, and any attribute the expression leaves
                // out falls back to the default token properties.
                this.setStore(tokenAttrProps.withDefaults(this.getDefaultTokenProperties()));
    }

    @Override
    protected void renderRSExpressionFromSettings( final GetProperty values ){
        // With no values or no resolved token, nothing is rendered, and errors, expr and url keep
        // their earlier values.
        if (values == null || token == null)
                {
                        return;
                }
                // Renders only the "link" namespace of the values. Other parameters come from the
                // request URL, and the URL generator has the file-related parameters stripped.
                RsLinkTokenRenderer.Result result = RsLinkTokenRenderer.getInstance().render(
    			new CleanedUrlRenderParameters(
    				context,
    				values.getNamespace(LINK_SETTING_NAMESPACE),
                                context.getUrl()));
                this.errors = result.getErrors();
                this.expr = result.getLinkTokenString();
                this.url = result.getUrl();
    }

    /**
     * Render parameters whose URL generator is built from the request URL with the
     * "filecollection_files" and "attachmentdata" parameters removed, so those parameters are not
     * carried into generated URLs.
     */
    public static class CleanedUrlRenderParameters extends RsLinkTokenRenderer.SimpleRenderParameters {
        private final TractionUrlGenerator urlGen;
        public CleanedUrlRenderParameters(final Context context, final GetProperty linkTokenProps, final GetProperty otherProps) {
                        super(context, linkTokenProps, otherProps);
                        TractionUrl urlGenUrl = context.getUrl().copy();
                        urlGenUrl.removeParameter("filecollection_files");
                        urlGenUrl.removeParameter("attachmentdata");
                        // The generator is built once, at construction, and getUrlGenerator
                        // returns that same instance.
                        this.urlGen = urlGenUrl.getUrlGenerator();
        }

        @Override
        public TractionUrlGenerator getUrlGenerator() {
                return urlGen;
        }
        
    }

    @Override
    public void modifyScope(Scope scope) {
        super.modifyScope(scope);
        scope.setVariable("linkTypes", displayLinkTypes());
        // The URL is shown only when rendering produced no errors (null or blank) and the current
        // action is exactly "render".
        if (StringUtils.isBlank(this.errors) && "render".equals(this.action)) {
                scope.setVariable("url", this.url);
        }
    }
    
}
