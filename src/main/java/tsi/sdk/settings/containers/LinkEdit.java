/*
 * Lets a user edit a "link" token through settings and converts in both directions between the
 * token expression and those settings. initToken finds the link renderer, which must be a
 * LinkForHtmlEdit, and picks the list of settings to show. prepareSettingsFromExpression parses
 * the current expression into a new property store. renderRSExpressionFromSettings goes the other
 * way and produces the expression, errors and URL. modifyScope then passes the link types to the
 * page, and passes the URL only after an error-free render action.
 */
package tsi.sdk.settings.containers;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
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
import org.apache.commons.lang3.Strings;

import tsi.sdk.Context_;
import tsi.sdk.token.LinkForHtmlEdit;
import tsi.util.RsLinkTokenInterpreter;
import tsi.util.RsLinkTokenRenderer;
import tsi.util.RsLinkTokenUtil;

public class LinkEdit extends TokenEdit {
  public static final String LINK_TOKEN_TYPE = "link";
  public static final String LINK_SETTING_NAMESPACE = "link";

  /**
   * Returns a lazy Iterable, so each iteration streams the link token property names again and
   * puts every name in the "link" namespace.
   */
  private static final Iterable<String> standardLinkSettings() {
    return () -> RsLinkTokenUtil.allLinkTokenPropertyNames()
        .map(name -> SimplePropertyNameMapper.ns(LINK_SETTING_NAMESPACE, name)).iterator();
  }

  /**
   * The list has a fixed order. modifyScope exposes it as "linkTypes", so the order here is the
   * order offered when editing.
   */
  public static final Iterable<RsLinkTokenUtil.LinkType> displayLinkTypes() {
    return ImmutableList.of(RsLinkTokenUtil.LinkType.EXTERNAL_URL, RsLinkTokenUtil.LinkType.TRACTION_CONTENT,
        RsLinkTokenUtil.LinkType.WIKI_LINK, RsLinkTokenUtil.LinkType.USER_PROFILE,
        RsLinkTokenUtil.LinkType.PROJECT_SHARED_FILE, RsLinkTokenUtil.LinkType.TRACTION_VIEW);
  }

  /**
   * Holds the same object as token, cast to LinkForHtmlEdit by initToken; it stays null until
   * initToken succeeds.
   */
  protected LinkForHtmlEdit link;
  /**
   * Set by renderRSExpressionFromSettings and read by modifyScope only when there are no errors.
   */
  protected String url;

  public LinkEdit(Context context, Configuration config) {
    super(context, config);
  }

  @Override
  protected String getTokenType() {
    return LINK_TOKEN_TYPE;
  }

  @Override
  protected void prepareSettings() {
    super.prepareSettings();

    // pre-fill the project fields of the link settings with the current project, if there is exactly one
    CJournalRequest jreq = context.getDefaultJournalRequest(); // use defaults for the view...
    // Pre-fills only when the default request is not for all projects and names a single project.
    // Otherwise both project fields keep whatever the store already holds.
    if (!jreq.includesAllProjects() && ((jreq.getOnlyProject() != null))) { // if there's only one project in scope
      String jreqProjName = jreq.getProject().getName();
      PropStore store = getStore();
      SimpleProperties.saveString(store, "link_rs_proj", jreqProjName);
      SimpleProperties.saveString(store, "link_wikiname_proj", jreqProjName);
    }
  }

  @Override
  protected void initToken() {
    token = getTokenRendererSet().getRenderer(LINK_TOKEN_TYPE);
    // A null result means the renderer is not a LinkForHtmlEdit, so the widget cannot be edited
    // here and construction stops with a ConfigurationException.
    link = ObjectsUtil.castIfAssignmentCompatible(token, LinkForHtmlEdit.class);
    if (link == null) {
      throw new ConfigurationException("TeamPage was unable to determine how to let you edit this widget. "
          + "The token represented by the HTML edit renderer " + token + " cannot be created/edited this way: "
          + "it is not an instance of the LinkForHtmlEdit renderer.");
    }
    // The token configuration's "settings" string wins. Only when it is absent are all namespaced
    // link property names joined with commas.
    settingListSpec = ObjectsUtil.defaultIfNull(SimpleProperties.loadString(token.getConfiguration(), "settings"),
        () -> StringUtil.join(standardLinkSettings(), ','));
  }

  @Override
  protected void prepareSettingsFromExpression() {
    this.tokentype = LINK_TOKEN_TYPE;
    // An ambiguous expression returns before initToken, so token, link and the store keep their
    // previous values.
    if (rs.isAmbiguous())
      return;
    initToken();
    MapPropertyStore tokenAttrProps = new MapPropertyStore("link Attributes", new HashMap<>());
    // The flag is true only when the expression contains " type " with its surrounding spaces,
    // matched case-sensitively.
    RsLinkTokenInterpreter.getInstance().interpret(rs, Strings.CS.contains(expr, " type "), tokenAttrProps);
    // Replaces the container's store, so values not found in the parsed expression fall back to
    // the token's default properties.
    setStore(tokenAttrProps.withDefaults(getDefaultTokenProperties()));
  }

  @Override
  protected void renderRSExpressionFromSettings(GetProperty values) {
    // Without values, or before initToken has set token, nothing is rendered and errors, expr and
    // url keep their earlier values.
    if ((values == null) || (token == null))
      return;

    // Link settings come from the "link" namespace of the submitted values, and the other
    // properties come from the current request URL.
    RsLinkTokenRenderer.Result result = RsLinkTokenRenderer.getInstance().render(
        new CleanedUrlRenderParameters(ctx(), values.getNamespace(LINK_SETTING_NAMESPACE), context.getUrl()));
    errors = result.getErrors();
    expr = result.getLinkTokenString();
    url = result.getUrl();
  }

  /**
   * Render parameters whose URL generator works from a copy of the current URL without the
   * 'filecollection_files' and 'attachmentdata' parameters.
   */
  public static class CleanedUrlRenderParameters extends RsLinkTokenRenderer.SimpleRenderParameters {
    /**
     * Built once in the constructor; getUrlGenerator hands this same generator out every time.
     */
    private final TractionUrlGenerator urlGen;

    public CleanedUrlRenderParameters(Context_ ctx, GetProperty linkTokenProps, GetProperty otherProps) {
      super(ctx, linkTokenProps, otherProps);

      // Both parameters are removed from the URL returned by copy() before its generator is taken,
      // so generated links do not carry them.
      TractionUrl urlGenUrl = ctx.getUrl().copy();
      urlGenUrl.removeParameter("filecollection_files");
      urlGenUrl.removeParameter("attachmentdata");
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
    // The URL reaches the page only when errors is blank and the action is exactly "render".
    if (StringUtils.isBlank(errors) && "render".equals(action))
      scope.setVariable("url", url);
  }
}
