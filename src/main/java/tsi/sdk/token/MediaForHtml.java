package tsi.sdk.token;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMap.Builder;
import com.bralatix.sdk.Configuration;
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
 * Template-based media renderer. The template is chosen by widget type, and the loaded media
 * target is shared within one token's render through the context's shared data.
 */
public class MediaForHtml extends AbstractSDLTokenRenderer {

	/**
	 * Configuration namespace for the configurable token renderer
	 * template.
	 */
	public static final String TOKEN_CONFIGURATION_TEMPLATE_NAMESPACE = "template";
	
	/**
	 * The name of the renderer template for generic media tokens.
	 */
	public static final String GENERIC_HTML_MEDIA_TEMPLATE = "com.bralatix.sdl.token.media#generic";
	
	/**
	 * The name of the <code>type</code> property that is a field on the
	 * rendering template. Its value can be one of the {@link #TYPE_GENERIC},
	 * {@link #TYPE_FLASH}, etc. constants listed in this class.
	 */
	public static final String TYPE_PROPERTY_NAME = "type";
	/** Generic embedded media template. */
	public static final String ATTR_GENERIC = "generic";
	/** Generic embedded media template. */
	public static final String TYPE_GENERIC = "generic";
	/** Flash media template. */
	public static final String TYPE_FLASH = "flash";
	/** Quicktime media template. */
	public static final String TYPE_QUICKTIME = "quicktime";
	/** Windows media template. */
	public static final String TYPE_WINDOWSMEDIA = "windowsmedia";
	/** Real media template. */
	public static final String TYPE_REALMEDIA = "realmedia";
	/** Pdf media template. */
	public static final String TYPE_PDF = "pdf";
	/**
	 * Flac audio media template.
	 */
	public static final String TYPE_FLAC = "flac";
	/**
	 * Ogg Vorbis audio media template.
	 */
	public static final String TYPE_OGG = "ogg";
	/**
	 * MPEG-4 Part 14 template. Commonly used format for audio
	 * containers.
	 */
	public static final String TYPE_M4A = "m4a";
	/** MP4 video container template. */
	public static final String TYPE_MP4 = "mp4";
	/** Wav audio file template. */
	public static final String TYPE_WAV = "wav";

	/**
	 * The token variable holding the media widget type to display.
	 */
	public static final String VAR_MEDIA_WIDGET_TYPE = "widgetType";
	
	/**
	 * The token variable holding the content type retrieved from the token
	 * database. It is used for displaying download link text.
	 */
	public static final String VAR_CONTENT_TYPE = "contentType";
	
	/**
	 * The token variable holding the source data fetching URL to display the
	 * media object or its preview for the HTML rendering mode.
	 */
	public static final String VAR_SRC = "url";
	
	/**
	 * The token variable holding the media object URL which is embedded in the
	 * text as a link.
	 */
	public static final String VAR_PREVIEW = "href";
	
	/**
	 * The token variable holding the computed or the default media width.
	 */
	public static final String VAR_WIDTH = "width";
	
	/**
	 * The token variable holding the computed or the default media height.
	 */
	public static final String VAR_HEIGHT = "height";

	// Shared-data key under which the loaded MediaTarget is cached during a render.
	private static final String SHARED_KEY_EMBEDDED_OBJECT_MEDIA_TARGET = "_MediaForHtml_mediaTarget";
	
	
	/**
	 * Gets a supplier to fetch the media target by invoking the custom logic
	 * also caching its {@code SharedData}; repeated calls yield the same result
	 * both instance and data values.
	 * 
	 * @return a supplier to return the same cached {@code MediaTarget} instance
	 *         across different service method calls in a single render request
	 *         
	 * @see #getMediaTargetLoader(MediaToken, TokenContext)
	 */
	protected static final Supplier<MediaTarget> getMediaTargetLazyLoader(
        final MediaToken mediaToken, final TokenContext tokenContext) {
        // The target is loaded on the first get() and stored under the shared key; later calls
        // reuse it until the key is removed.
        return () -> {
            return tokenContext.getContext().getSharedData().getOrCreateAndPut(SHARED_KEY_EMBEDDED_OBJECT_MEDIA_TARGET, 
                    MediaTarget.class, getMediaTargetLoader(mediaToken, tokenContext));
        };
	}
	
	/**
	 * Gets a lazy supplier to fetch the media target by invoking the custom
	 * logic; repeated calls do the same logical operation yielding an
	 * equivalent {@link MediaTarget}. No caching is performed.
	 * 
	 * @param mediaToken  an embedded object media specification
	 * @param tokenContext  an active token context
	 * @return  the loader function
	 */
	protected static final Supplier<MediaTarget> getMediaTargetLoader(
        final MediaToken mediaToken, final TokenContext tokenContext) {
        return () -> {
            return EmbeddedObjectTokenUtil.getMediaTarget(tokenContext, mediaToken);
        };
    }

	/**
	 * Maps content mime type to the corresponding simple and familiar media
	 * type text.
	 * 
	 * @see #getMediaWidgetType(MediaToken, TokenContext)
	 */
    public static final ImmutableMap<String,String> mimetype2mediatype;
    static {
        try {
            Builder<String,String> builder = ImmutableMap.builder();
            builder.put("application/macromedia-flash", TYPE_FLASH);
            builder.put("application/futuresplash", TYPE_FLASH);
            builder.put("application/x-shockwave-flash", TYPE_FLASH);
            builder.put("video/x-flv", TYPE_FLASH);
            builder.put("video/quicktime", TYPE_QUICKTIME);
            builder.put("video/x-ms-wmv", TYPE_WINDOWSMEDIA);
            builder.put("video/x-ms-wvx", TYPE_WINDOWSMEDIA);
            builder.put("video/x-ms-wm", TYPE_WINDOWSMEDIA);
            builder.put("video/x-ms-wmx", TYPE_WINDOWSMEDIA);
            builder.put("video/vnd.rn-realvideo", TYPE_REALMEDIA);
            builder.put("application/x-pn-realaudio-plugin", TYPE_REALMEDIA);
            builder.put("application/pdf", TYPE_PDF);
            builder.put("audio/flac", TYPE_FLAC);
            builder.put("audio/ogg", TYPE_OGG);
            builder.put("audio/mp4", TYPE_M4A);
            builder.put("video/mp4", TYPE_MP4);
            builder.put("audio/wav", TYPE_WAV);
            // Map keys must be unique: ImmutableMap.Builder.build throws on a duplicate key, which
            // fails class loading.
            mimetype2mediatype = builder.build();
        }
        catch (final RuntimeException e) {
            // The error is reported before it is rethrown so that a class load failure is logged.
            Debug.reportStaticInitializerError(e);
            throw e;
        }
    }
    
	/**
	 * Creates a new HTML basic media renderer.
	 * @param config
	 */
	public MediaForHtml(Configuration config) {
		super(config);
	}
	
	@Override
	public void render(final Token token, final TokenContext tokenContext, final PrintWriter out) {
	    try {
            // When media are hidden, only a text reference is printed and no template is used.
            if (tokenContext.getJournalRequest().getShowMedia()) {
                super.render(token, tokenContext, out);
            } else {
                renderNoMedia((MediaToken) token, tokenContext, out);
            }
        }
        catch (final RuntimeException e) {
            Debug.logWarning(Debug.render, e, "Unexpected error rendering an image token");
        }
	    finally {
            // Drop the cached media target so it is not reused for another token
	        tokenContext.getContext().getSharedData().remove(SHARED_KEY_EMBEDDED_OBJECT_MEDIA_TARGET, MediaTarget.class);
	    }
	}
	
	@Override
	public String getTemplate(final Token token, final TokenContext tokenContext, final Scope scope) {
		// The widget type names a template key in the "template" namespace; unknown keys use the
		// generic template.
		return SimpleProperties.loadString(
         getConfiguration().getNamespace(TOKEN_CONFIGURATION_TEMPLATE_NAMESPACE),
         getMediaWidgetType((MediaToken) token, tokenContext), 
         GENERIC_HTML_MEDIA_TEMPLATE);
	}
	
    /**
     * Selects a generic or a concrete media content border style to base on MIME type and available custom properties.
     * @param mediaToken an image token
     * @return the media content border style
     */
    protected String getMediaWidgetType(final MediaToken mediaToken, final TokenContext tokenContext) {
        return getMediaWidgetType(mediaToken, getMediaTargetLazyLoader(mediaToken, tokenContext));
    }
    
    /**
     * Selects the concrete media content border style based on MIME type and
     * available custom properties. The content type is accessed on demand.
     * 
     * @param mediaToken an image token
     * @param target a lazy loader for the target media
     * @return the media content border style
     * 
     * @see #VAR_MEDIA_WIDGET_TYPE
     */
    protected String getMediaWidgetType(final MediaToken mediaToken, final Supplier<? extends MediaTarget> target) {
    	// Order of precedence: the token's generic flag, then a configured type, then the target's
    	// MIME type. Only the last one loads the target.
    	if (SimpleProperties.loadBoolean(mediaToken, ATTR_GENERIC)) return TYPE_GENERIC;
        final String mediaType = SimpleProperties.loadString(getConfiguration(), TYPE_PROPERTY_NAME);
        if (StringUtils.isNotBlank(mediaType)) return mediaType;
        final String contentType = target.get().getContentType();
        // For example, "video/mp4" gives "mp4", while "video/webm" or a null content type gives
        // "generic".
        return contentType == null ? TYPE_GENERIC : mimetype2mediatype.getOrDefault(contentType, TYPE_GENERIC);
    }
    
	/**
	 * Gets the computed media target, reusing the cached shared data if exists.
	 * 
	 * @param mediaToken  an embedded object media specification
	 * @param tokenContext  an active token context
	 * @return  the ready to use media info about the actual content or a
	 *   default 'not available' display text as applicable
	 *   
	 * @see #getMediaTargetLazyLoader(MediaToken, TokenContext)
	 */
    protected final MediaTarget getMediaTarget(final MediaToken mediaToken, final TokenContext tokenContext) {
        // The cached target is taken out so it is used once, then dropped; without a cached value
        // it is loaded again without caching.
        final MediaTarget alreadyLoaded = tokenContext.getContext().getSharedData()
            .remove(SHARED_KEY_EMBEDDED_OBJECT_MEDIA_TARGET, MediaTarget.class);
        return alreadyLoaded == null ? EmbeddedObjectTokenUtil.getMediaTarget(tokenContext, mediaToken)
          : alreadyLoaded;
    }
    
	/**
	 * Merely gets the computed media preview info.
	 * 
	 * @param mediaToken  an embedded object media specification
	 * @param tokenContext  an active token context
	 * @return  the ready to use media info about the actual preview image or a
	 *   default 'not available' display text as applicable
	 *   
	 * @see #getMediaTarget(MediaToken, TokenContext)
	 */
    protected final MediaTarget getPreviewTarget(final MediaToken mediaToken, final TokenContext tokenContext) {
    	return EmbeddedObjectTokenUtil.getMediaPreviewTarget(tokenContext, mediaToken);
    }
	
	@Override
	public boolean modifyScope(final Token token, final TokenContext tokenContext, final Scope scope) {
		final MediaToken mediaToken = (MediaToken) token;
		final MediaTarget target = getMediaTarget(mediaToken, tokenContext);
		SimpleProperties.saveString(
               scope, "mediaDescription", StringUtils.defaultString(target.getDescriptionText()));

		// An invalid target sets only "mediaDescription" and valid=false; url, size and type
		// variables stay unset.
		if (!target.isValid()) {
            SimpleProperties.saveBoolean(scope, "valid", false);
            return true; // A failed content drill-down
		}
		SimpleProperties.saveBoolean(scope, "valid", true);
        final MediaTarget previewTarget = getPreviewTarget(mediaToken, tokenContext);
        // With a preview, "url" is the preview and "href" the real content; without one, "href" is
        // never set.
        if (previewTarget.isValid()) {
        	scope.setVariable(VAR_SRC, previewTarget.getUrl());
        	// The actual content URL is offered as the link URL
        	scope.setVariable(VAR_PREVIEW, target.getUrl());
        } else {
        	scope.setVariable(VAR_SRC, target.getUrl()); // No preview so far
        }
        // The target is already loaded here, so it is passed in directly rather than looked up
        // again.
        scope.setVariable(VAR_MEDIA_WIDGET_TYPE, getMediaWidgetType(
            mediaToken, Suppliers.ofInstance(target)));
        scope.setVariable(VAR_CONTENT_TYPE, StringUtils.defaultString(target.getContentType()));
		int w = mediaToken.getWidth();
		// A width or height of 0 or less becomes 0; for example -5 becomes 0 and 120 stays 120.
		if (w <= 0) w = 0; // Clamp non-positive sizes to zero
		final int h;
		{
			int v = mediaToken.getHeight();
			h = v <= 0 ? 0 : v;
		}
		scope.setVariable(VAR_WIDTH, w);
		scope.setVariable(VAR_HEIGHT, h);
		return true;
	}
	
	@Override
	public boolean isEmpty(final Token token, final TokenContext tokenContext) {
		return false;
	}

	/**
	 * Renders the textual reference to the media instead of the embedded media,
	 * used when the journal request does not show media.
	 * 
     * @param token  a media token
     * @param tokenContext  the current render context
     * @param out  the text output for the rendered text
	 */
    protected void renderNoMedia(final MediaToken token, final TokenContext tokenContext, final PrintWriter out) {
        // Uses the same text fallback as images, which shows the target's text instead of
        // embedding it.
        ImageForHtml.defaultRenderNoEmbedded(getMediaTarget(token, tokenContext), tokenContext.getContext(), out);
    }

}
