package tsi.config;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.props.SimpleProperties;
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

        // Clients whose user agent does not report supports_proteus (default true) fall back to
        // "mexico", then "simple"; the rejected skin name is recorded on the replacement.
        if (newSkin.isGwtSkin()) {
            final UserAgent ua = ConfigurationManager.getUserAgentManager().getUserAgent(ctx.req);
            if (!SimpleProperties.loadBoolean(ua, "supports_proteus", true)) {
                final String unsupportedSkin = newSkin.getName();
                Skin fallback = getSkinReplacing(ctx, normalSkins, "mexico", unsupportedSkin);
                if (fallback == null) {
                    fallback = getSkinReplacing(ctx, normalSkins, "simple", unsupportedSkin);
                }
                if (fallback != null) {
                    newSkin = fallback;
                }
            }
        }

        return newSkin;
    }

    private static final Skin getSkinReplacing(final Context_ ctx, final NormalSkinFactory factory, final String name, final String unsupportedSkin) {
        return factory.getSkin(SimplestSkinRequest.createInstance(ctx, Skin.SelectionSource.USER_AGENT, name,
                AbstractSkinFactory.getSkinRequestOverrides(ctx, name, Skin.SelectionSource.USER_AGENT), unsupportedSkin, false));
    }

    /**
     * The GWT RPC skin named by the base skin, or the standard gwtrpc skin.
     */
    @Override
    public final Skin getGwtRpcSkin(final Skin baseSkin) {
        return ConfigurationManager.getNormalSkinFactory().getGwtRpcSkinOrDefault(baseSkin, baseSkin.getGwtRpcSkin());
    }
}
