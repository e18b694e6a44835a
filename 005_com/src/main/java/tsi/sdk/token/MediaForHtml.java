package tsi.sdk.token;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.AbstractSDLTokenRenderer;
import com.bralatix.sdk.token.MediaToken;
import com.bralatix.sdk.token.MediaToken.MediaTarget;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * This class controls how a media token is rendered when displayed in Traction.
 * This includes how information about media targets are loaded (information
 * such as exact contentType or if the target exists at all).  Eventually it
 * renders HTML from a template.
 *
 */
public class MediaForHtml extends AbstractSDLTokenRenderer {

    public static final String TOKEN_CONFIGURATION_TEMPLATE_NAMESPACE = "template";

    public static final String GENERIC_HTML_MEDIA_TEMPLATE = "com.bralatix.sdl.token.media#generic";

    public static final String TYPE_PROPERTY_NAME = "type";
    public static final String ATTR_GENERIC   = "generic"; // token attribute

    public static final String TYPE_GENERIC   = "generic";
    public static final String TYPE_FLASH       = "flash";
    public static final String TYPE_QUICKTIME   = "quicktime";
    public static final String TYPE_WINDOWSMEDIA = "windowsmedia";
    public static final String TYPE_REALMEDIA   = "realmedia";
    public static final String TYPE_PDF         = "pdf";
    public static final String TYPE_FLAC        = "flac";
    public static final String TYPE_OGG         = "ogg";
    public static final String TYPE_M4A         = "m4a";
    public static final String TYPE_MP4         = "mp4";
    public static final String TYPE_WAV         = "wav";

    public static final String VAR_MEDIA_WIDGET_TYPE = "widgetType";
    public static final String VAR_CONTENT_TYPE = "contentType";
    public static final String VAR_SRC        = "url";
    public static final String VAR_PREVIEW    = "href";
    public static final String VAR_WIDTH      = "width";
    public static final String VAR_HEIGHT     = "height";

    // lookup content type -> media type
    public static final ImmutableMap<String, String> mimetype2mediatype;
    static {
        // A failure while building the map is reported and then rethrown, so class loading still
        // fails visibly.
        try {
            final ImmutableMap.Builder<String,String> initMap = ImmutableMap.builder();
            initMap.put("application/macromedia-flash", TYPE_FLASH);
            initMap.put("application/futuresplash", TYPE_FLASH);
            initMap.put("application/x-shockwave-flash", TYPE_FLASH);
            initMap.put("video/x-flv", TYPE_FLASH);
            initMap.put("video/quicktime", TYPE_QUICKTIME);
            initMap.put("video/x-ms-wmv", TYPE_WINDOWSMEDIA);
            initMap.put("video/x-ms-wvx", TYPE_WINDOWSMEDIA);
            initMap.put("video/x-ms-wm", TYPE_WINDOWSMEDIA);
            initMap.put("video/x-ms-wmx", TYPE_WINDOWSMEDIA);
            initMap.put("video/vnd.rn-realvideo", TYPE_REALMEDIA);
            initMap.put("application/x-pn-realaudio-plugin", TYPE_REALMEDIA);
            initMap.put("application/pdf", TYPE_PDF);
            initMap.put("audio/flac", TYPE_FLAC);
            initMap.put("audio/ogg", TYPE_OGG);
            initMap.put("audio/mp4", TYPE_M4A);
            // Content types are matched exactly. Types not listed here, and any difference in case
            // or added parameters, fall back to the generic type.
            initMap.put("video/mp4", TYPE_MP4);

            initMap.put("audio/wav", TYPE_WAV);
            mimetype2mediatype = initMap.build();
        } catch (final RuntimeException e) {
            Debug.reportStaticInitializerError(e);
            throw e;
        }
    }

    public MediaForHtml() {
    }

    /**
     * The shared-data key is not specific to one token, so a cached target must be cleared after
     * each render or it would leak into the next media token.
     */
    private static final String SHARED_KEY_EMBEDDED_OBJECT_MEDIA_TARGET = "_MediaForHtml_mediaTarget";

    protected final static Supplier<MediaTarget> getMediaTargetLazyLoader(final MediaToken token,
            final TokenContext tokenContext) {

        // Loads the target at most once per key: it is created on first use and then reused
        // through shared data.
        return () -> tokenContext.getContext().getSharedData().getOrCreateAndPut(SHARED_KEY_EMBEDDED_OBJECT_MEDIA_TARGET,
                MediaTarget.class,
                getMediaTargetLoader(token, tokenContext));
    }

    protected final static Supplier<MediaTarget> getMediaTargetLoader(final MediaToken token,
            final TokenContext tokenContext) {

        return () -> {
            return EmbeddedObjectTokenUtil.getMediaTarget(tokenContext, token);
        };
    }

    @Override
    public void render(Token token, TokenContext tokenContext, PrintWriter out) {
        try {
            if (tokenContext.getJournalRequest().getShowMedia()) {
                super.render(token, tokenContext, out);
            } else {
                renderNoMedia((MediaToken) token, tokenContext, out);
            }

        } catch (final RuntimeException e) {
            // Runtime errors are logged rather than propagated, so one bad media token does not
            // stop the page from rendering.
            Debug.logWarning(Debug.render, e, "Unexpected error rendering an image token");

        } finally {
            // The finally block drops any cached target even when rendering fails, so the next
            // media token never reuses this token's target.
            tokenContext.getContext().getSharedData().remove(SHARED_KEY_EMBEDDED_OBJECT_MEDIA_TARGET);
        }
    }

    /**
     * This implementation uses the configuration's "template" namespace to
     * look up templates by widget type.  Widget types can be set directly on
     * the token via the $generic tag, assigned via the "type" configuration
     * property, or derived from the content type of the media target.
     */
    @Override
    public String getTemplate(Token token, TokenContext tokenContext,
            Scope scope) {
        // If the widget type has no template configured, the generic media template is used.
        return SimpleProperties.loadString(getConfiguration().getNamespace(TOKEN_CONFIGURATION_TEMPLATE_NAMESPACE),
                getMediaWidgetType((MediaToken)token, tokenContext),
                GENERIC_HTML_MEDIA_TEMPLATE);
    }

    protected String getMediaWidgetType(final MediaToken token,
            final TokenContext tokenContext) {

        return getMediaWidgetType(token,getMediaTargetLazyLoader(token, tokenContext));
    }

    protected String getMediaWidgetType(final MediaToken token,
            final Supplier<? extends MediaTarget> mediaTargetLoader) {

        // grab the explicitly-set ($generic) generic property from the MediaToken
        if (SimpleProperties.loadBoolean(token, ATTR_GENERIC)) {
            return TYPE_GENERIC;
        }

        // a configured type property overrides the content type
        final String mediaTypeConfig = SimpleProperties.loadString(getConfiguration(), TYPE_PROPERTY_NAME);
        if (StringUtils.isNotBlank(mediaTypeConfig)) {
            return mediaTypeConfig;
        }

        // The target is loaded only when the first two checks do not decide the type.
        final String contentType = mediaTargetLoader.get().getContentType();
        if (contentType == null) {
            //target not valid or we don't have the content type
            return TYPE_GENERIC;

        } else {
            // figure it out based on the target's content type
            return mimetype2mediatype.getOrDefault(contentType, TYPE_GENERIC);
        }
    }

    /**
     * @return the media target.  If one has already been loaded (by
     * getMediaTargetLazyLoader) then it will be used.  This method will remove
     * the loaded MediaTarget from the Context's SharedData to ensure that it
     * cannot be used again for another MediaToken.
     */
    protected final MediaTarget getMediaTarget(final MediaToken token,
            final TokenContext tokenContext) {

        // Removing the entry makes it single-use. A second call for the same token loads the
        // target again.
        final MediaTarget alreadyLoaded = tokenContext.getContext().getSharedData().remove(SHARED_KEY_EMBEDDED_OBJECT_MEDIA_TARGET, MediaTarget.class);
        if (alreadyLoaded == null) {
            // it may be useful to note when we get here so that code can be
            // refactored to use the MediaTarget that was already loaded.
            return EmbeddedObjectTokenUtil.getMediaTarget(tokenContext, token);

        } else {
            return alreadyLoaded;
        }
    }

    protected final MediaTarget getPreviewTarget(final MediaToken token, final TokenContext formatter) {
        return EmbeddedObjectTokenUtil.getMediaPreviewTarget(formatter, token);
    }

    @Override
    public boolean modifyScope(final Token token, final TokenContext tokenContext, final Scope modifier) {
        final MediaToken mediaToken = (MediaToken) token;

        final MediaTarget target = getMediaTarget(mediaToken, tokenContext);

        SimpleProperties.saveString(modifier,
                "mediaDescription",
                StringUtils.defaultString(target.getDescriptionText()));

        // An invalid target gets only "mediaDescription" and "valid"; the url and size variables
        // stay unset.
        if (!target.isValid()) {
            SimpleProperties.saveBoolean(modifier, "valid", false);

            return true;
        } else  {
            SimpleProperties.saveBoolean(modifier, "valid", true);
        }

        final MediaTarget previewTarget = getPreviewTarget(mediaToken, tokenContext);

        // With a valid preview, the preview becomes "url" and the full target becomes "href".
        // Otherwise "url" is the target itself and "href" is unset.
        if (previewTarget.isValid())  {
            // show the preview and link to the full target
            modifier.setVariable(VAR_SRC, previewTarget.getUrl());
            modifier.setVariable(VAR_PREVIEW, target.getUrl());
        }
        else {
            modifier.setVariable(VAR_SRC, target.getUrl());
        }

        // The target is passed in as an already-loaded instance, so choosing the widget type here
        // does not load it again.
        modifier.setVariable(VAR_MEDIA_WIDGET_TYPE, getMediaWidgetType(mediaToken, Suppliers.ofInstance(target)));
        modifier.setVariable(VAR_CONTENT_TYPE, StringUtils.defaultString(target.getContentType()));

        // Negative or zero sizes are stored as 0, for example -5 becomes 0.
        int w = mediaToken.getWidth();
        if (w <= 0) {
            w = 0;
        }

        int h = mediaToken.getHeight();
        if (h <= 0) {
            h = 0;
        }

        modifier.setVariable(VAR_WIDTH, w);
        modifier.setVariable(VAR_HEIGHT, h);

        return true;
    }

    @Override
    public boolean isEmpty(Token token, TokenContext formatter) {
        return false;
    }

    protected void renderNoMedia(MediaToken token, TokenContext tokenContext, PrintWriter out) {
        // The media target is removed from shared data here, the same as on the normal rendering
        // path.
        ImageForHtml.defaultRenderNoEmbedded(getMediaTarget(token, tokenContext), tokenContext.getContext(), out);
    }
}
