package tsi.config;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.skin.Skin;

import tsi.admin.CookieProperties;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.Context_;

/**
 * The standard {@link SkinChooser}: picks the skin from the "skin" or "digest" URL parameter, a
 * "digest_" view, the user agent, the project settings or the user's cookie, in that order.
 */
public final class DefaultSkinChooser implements SkinChooser {

    private static final DefaultSkinChooser INSTANCE = new DefaultSkinChooser();

    public static final DefaultSkinChooser getInstance() {
        return INSTANCE;
    }

    private DefaultSkinChooser() {}

    /**
     * Returns the name of the skin the user agent of the request asks for, unless a skin was
     * chosen by cookie, which wins.
     *
     * @return The name of the skin that was specified, if one was, null otherwise.
     */
    public static final String getSkinOverrideByUserAgent(final TsiServletRequest req, final TsiServletResponse res) {
        final UserAgent ua = ConfigurationManager.getUserAgentManager().getUserAgent(req);
        final String specialUserAgentSkin = ua.getSkin();
        if (specialUserAgentSkin != null && CookieProperties.isSkinFromCookie(req, res)) {
            return null;
        }
        return specialUserAgentSkin;
    }

    /**
     * Get the skin for a {@code Context_}.
     *
     * @param ctx The context within which the skin is used.
     * @param view The view to render (may be null).
     */
    @Override
    public final Skin getSkin(final Context_ ctx, final String view) {
        final NormalSkinFactory normalSkins = ConfigurationManager.getNormalSkinFactory();
        // Precedence: explicit "skin" URL parameter, then "digest" parameter, then a "digest_"
        // view, then the user-agent override; only if all yield nothing are cookie and project
        // settings consulted.
        final String skinName = ctx.req.getUrlspec().getParam("skin");
        Skin newSkin = null;
        boolean isDigest = false;

        if (skinName != null) {
            newSkin = normalSkins.getSkinOrDefault(ctx, skinName, Skin.SelectionSource.REQUESTED);
        } else {
            final String digestName = ctx.req.getUrlspec().getParam("digest");
            if (digestName != null) {
                newSkin = ConfigurationManager.getDigestSkinFactory().getSkinOrDefault(ctx, digestName, Skin.SelectionSource.REQUESTED);
                isDigest = true;
            } else if (view != null && view.startsWith("digest_")) {
                // Views named with the "digest_" prefix take the user's own digest skin.
                newSkin = ctx.user().getUserDataInterpreter().getDigest(ctx);
                isDigest = true;
            } else {
                final String specialUserAgentSkin = getSkinOverrideByUserAgent(ctx.req, ctx.res);
                if (specialUserAgentSkin != null) {
                    newSkin = normalSkins.getSkinOrDefault(ctx, specialUserAgentSkin, Skin.SelectionSource.USER_AGENT);
                }
            }
        }

        if (newSkin == null) {
            final CookieProperties cp = ctx.getCookieProperties();
            final Skin cookieOverride = cp.getSkinOverride(ctx);
            final CJournalRequest jreq = ctx.getDefaultJournalRequest();
            final Project project = jreq.getOnlyProject();

            // A single-project request uses that project's skin settings, except for all-projects
            // views, which fall through to the cookie skin.
            if (project != null && !ConfigurationManager.getViewFactory().isAllProjectsView(view)) {
                final ProjectSettings settings = project.getSettings();
                if (settings.isSkinOverride()) {
                    newSkin = settings.getSkin(ctx);
                    // The cookie overrides a differing project skin; with no project skin the
                    // cookie override (possibly null) is used.
                    if (newSkin == null || (cookieOverride != null && !newSkin.getName().equals(cookieOverride.getName()))) {
                        newSkin = cookieOverride;
                    }
                } else {
                    newSkin = cp.getSkin(ctx);
                }
            } else {
                newSkin = cp.getSkin(ctx);
            }
        }

        // None is the fallback skin.
        if (newSkin == null) {
            final AbstractSkinFactory factory = isDigest ? ConfigurationManager.getDigestSkinFactory() : normalSkins;
            newSkin = factory.getSkinOrDefault(ctx, "none", Skin.SelectionSource.IMPLIED);
        }

        // A skin the browser does not support (a GWT skin without supports_proteus) is replaced as
        // the skin factory replaces it.
        if (!newSkin.isSupportedByBrowser()) {
            newSkin = normalSkins.getReplacementSkin(ctx, newSkin);
        }

        return newSkin;
    }

    /**
     * The GWT RPC skin named by the base skin, or the standard gwtrpc skin; null for a skin that is no GWT skin
     * (GwtServiceUtil then uses no GWT overlay).
     */
    @Override
    public final Skin getGwtRpcSkin(final Skin baseSkin) {
        final String gwtRpcSkinName = baseSkin.getGwtRpcSkin();
        if (gwtRpcSkinName == null) {
            return null;
        }
        return ConfigurationManager.getNormalSkinFactory().getGwtRpcSkinOrDefault(baseSkin, gwtRpcSkinName);
    }
}
