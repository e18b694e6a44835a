/*
 * Renders image tokens as HTML. When the request shows images, render delegates to the superclass
 * renderer. Otherwise it prints bracketed fallback text. modifyScope fills the template scope with
 * image variables and, when the request shows links, link variables. The nested
 * ImageTokenImageParameters derives the align, class, border and alt attributes from the token and
 * its looked-up target, then copies them into the scope. The static helpers can be called without
 * an instance, so other code can produce the same scope variables or fallback text.
 */
package tsi.sdk.token;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.EmbeddedObjectToken;
import com.bralatix.sdk.token.ImageToken;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.IncludeManager;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ImageForHtml extends SDLTokenRenderer
{
    /**
     * Configuration key read in createInstance, defaulting to false. Its value is passed to the
     * superclass parameters as the include-image-dialog-attributes flag.
     */
    protected static final String RENDERER_PROP_NAME_INCLUDE_IMAGE_DIALOG_ATTRIBUTES = "include_image_dialog_attributes";
    /**
     * A request-level alignment is applied only to images whose width is from 1 to 280 pixels.
     */
    protected static final int MAX_ALIGN_WIDTH = 280;
    
    public static final String TOKENATTR_DISABLE_AUTO_SCALE = "disableautoscale";
    public static final String TOKENATTR_DISPLAY = "display";
    public static final String TOKENATTR_DECORATION = "decoration";
    public static final String TOKENATTR_ALIGN = "align";
    
    /**
     * Renders the default text when there is no embedded web resource to render.
     */
    protected static final void defaultRenderNoEmbedded(final EmbeddedObjectToken.Target target, final Context context, final PrintWriter out)
    {
        // Nothing is printed when no fallback text exists. Otherwise the text goes out through
        // HtmlUtil.getLiteralText.
        final String noEmbeddedRendering = getDefaultNoEmbeddedRendering(target, context);
        if (noEmbeddedRendering != null)
        {
            out.print(HtmlUtil.getLiteralText(noEmbeddedRendering));
        }
    }
    
    /**
     * Chooses the fallback text. A non-blank description wins, even for an invalid target.
     * Otherwise an invalid target yields null. A valid target yields its file name (for
     * attachments and files) or its URL-decoded specified URL, in brackets. For example,
     * "photo.png" gives "[photo.png]", and a blank name gives null.
     */
    protected static final String getDefaultNoEmbeddedRendering(final EmbeddedObjectToken.Target target, final Context context)
    {
        final String desc = target.getDescriptionText();
        if (StringUtils.isNotBlank(desc))
        {
            return desc;
        }
        if (!target.isValid())
        {
            return null;
        }
        final String filename;
        switch (target.getType())
        {
            case ATTACHMENT:
            case FILE:
                filename = target.getFile().getFilename();
                break;
            default:
                filename = UrlUtil.getUrlDecoded(target.getSpecifiedUrl());
                break;
        }
        final String referenceText = filename;
        if (StringUtils.isNotBlank(referenceText))
        {
            return "[" + referenceText + "]";
        }
        return null;
    }
    
    /**
     * An {@link IncludeManager.AbstractSimpleImageParameters} subclass that wraps and uses a cached {@link ImageToken.ImageTarget} instance rather than
     * performing a new lookup.
     */
    public static final class ImageTokenImageParameters extends IncludeManager.AbstractSimpleImageParameters
    {
        /**
         * The cached lookup result. The icon, dialog title and alternative dialog icon all come
         * from this object instead of a new lookup.
         */
        private final ImageToken.ImageTarget target;
        
        /**
         * The token's own align attribute always wins, whatever the size. Without it, the
         * request's image align is used only when the icon width is in (0, 280]. For example, a
         * request align of "left" gives "left" at width 200 but null at width 300. The icon is
         * consulted only when the request supplies an align.
         */
        private static final String getAlign(final CJournalRequest jrequest, final ImageToken imageToken, final Icon icon)
        {
            final String align = SimpleProperties.loadString(imageToken, TOKENATTR_ALIGN);
            if (align != null)
            {
                return align;
            }
            
            if (jrequest == null)
            {
                return null;
            }
            
            final String align2 = jrequest.getImageAlign();
            if (align2 == null)
            {
                return null;
            }
            
            final Dimensions<Integer> useDimensions = icon.getDimensions();
            
            if (useDimensions.getWidth() > 0 && useDimensions.getWidth() <= MAX_ALIGN_WIDTH)
            {
                return align2;
            }
            return null;
        }
        
        private static final boolean isBlock(final ImageToken imageToken, final Icon icon)
        {
            // With display unset, "auto" applies. Any value other than inline or block falls
            // through to the size rule below.
            final String display = SimpleProperties.loadString(imageToken, TOKENATTR_DISPLAY, "auto");
            
            if (display.equalsIgnoreCase("inline"))
            {
                return false;
            }
            else if (display.equalsIgnoreCase("block"))
            {
                return true;
            }
            else
            {
                final Dimensions<Integer> useDimensions = icon.getDimensions();
                
                // Images under 150 by 50 pixels are treated as inline. For example, 120x40 is
                // inline, while 120x60 and 200x40 are block.
                if (useDimensions.getWidth() < 150 && useDimensions.getHeight() < 50)
                {
                    return false;
                }
                else
                {
                    return true;
                }
            }
        }
        
        /**
         * Builds a space-separated class list in a fixed order: layout, scaling, float or vertical
         * alignment, then decoration. For example, a 300-pixel-wide image with align "left" and no
         * decoration attribute gives "block floatleft shadow".
         */
        private static final String getClassAttributeValue(final ImageToken imageToken, final Icon icon, final String align)
        {
            final boolean block = isBlock(imageToken, icon);
            
            final List<String> classNames = new ArrayList<String>(4);
            if (block)
            {
                classNames.add("block");
            }
            else
            {
                classNames.add("inline");
            }
            
            if (SimpleProperties.loadBoolean(imageToken, TOKENATTR_DISABLE_AUTO_SCALE, false))
            {
                classNames.add("disable-auto-scale");
            }
            
            // defaultString keeps a null align out of the String switch, which would otherwise
            // throw. A null align adds no class.
            switch (StringUtils.lowerCase(StringUtils.defaultString(align)))
            {
                case "left":
                    classNames.add("floatleft");
                    break;
                case "right":
                    classNames.add("floatright");
                    break;
                case "top":
                case "bottom":
                case "middle":
                    // Vertical alignment values only add a class for block images. For inline
                    // images they are ignored.
                    if (block)
                    {
                        classNames.add("verticalalign");
                    }
                    break;
                default:
                    break;
            }
            
            // The decoration name is lowercased before matching. Any unrecognised value, like
            // "none", adds no class.
            final String decorationStyleName = getDecorationStyleName(imageToken, block).toLowerCase();
            switch (decorationStyleName)
            {
                case "shadow":
                case "border":
                case "photoframe":
                    classNames.add(decorationStyleName);
                    break;
                case "none":
                default:
                    break;
            }
            
            return StringUtil.join(classNames, ' ');
        }
        
        private static final String getDecorationStyleName(final ImageToken imageToken, final boolean block)
        {
            final String decorationStyleName = SimpleProperties.loadTrimmedOrEmpty(imageToken, TOKENATTR_DECORATION);
            // An empty or "auto" decoration depends on layout: block images get "shadow" and
            // inline images get "none". Any other value is returned as loaded, untouched.
            if (decorationStyleName.isEmpty() || "auto".equalsIgnoreCase(decorationStyleName))
            {
                if (block)
                {
                    return "shadow";
                }
                else
                {
                    return "none";
                }
            }
            else
            {
                return decorationStyleName;
            }
        }
        
        /**
         * Factory method.
         * 
         * @param jrequest the current journal request, may be {@code null}
         * @param imageToken the image token
         * @param renderer the renderer that is generating the HTML
         * @param target the {@link ImageToken.ImageTarget} (i.e. result of looking up the target)
         * @param rapidSelectorExpression the rapid selector expression to include as an attribute, or {@code null}
         * @return an instance
         */
        public static final ImageTokenImageParameters createInstance(final CJournalRequest jrequest, final ImageToken imageToken,
                final TokenRenderer renderer, final ImageToken.ImageTarget target, final String rapidSelectorExpression)
        {
            final Icon icon = target.getIcon();
            // Align is resolved first because the class list depends on it.
            final String align = getAlign(jrequest, imageToken, icon);
            final String classAttrValue = getClassAttributeValue(imageToken, icon, align);
            final int border = imageToken.getBorder();
            final String alt = imageToken.getAlt();
            
            // The LinkedHashMap keeps the attributes in insertion order: border, alt, align,
            // class, traction_rs. A negative border and a null alt, align or expression are left
            // out, while class is always present.
            final Map<String, String> otherAttributes = new LinkedHashMap<String, String>();
            if (border >= 0)
            {
                otherAttributes.put("border", String.valueOf(border));
            }
            if (alt != null)
            {
                otherAttributes.put("alt", alt);
            }
            if (align != null)
            {
                otherAttributes.put("align", align);
            }
            otherAttributes.put("class", classAttrValue);
            if (rapidSelectorExpression != null)
            {
                otherAttributes.put("traction_rs", rapidSelectorExpression);
            }
            
            final boolean includeImageDialogAttributes = renderer.getConfiguration().getBooleanProperty(RENDERER_PROP_NAME_INCLUDE_IMAGE_DIALOG_ATTRIBUTES,
                    false); // false by default
                    
            return new ImageTokenImageParameters(otherAttributes, target, includeImageDialogAttributes);
        }
        
        /**
         * Constructs an instance.
         */
        public ImageTokenImageParameters(final Map<String, String> attributes, final ImageToken.ImageTarget target,
                final boolean includeImageDialogAttributes)
        {
            super(attributes, false, null, includeImageDialogAttributes);
            this.target = target;
        }
        
        @Override
        public final Icon getIcon()
        {
            return target.getIcon();
        }
        
        @Override
        public final String getDefaultImageDialogTitle()
        {
            // The title is the published filename. It is null when no file backs the target.
            final File file = target.getFile();
            if (file != null)
            {
                return file.getPublishedFilename();
            }
            return null;
        }
        
        @Override
        public final Icon getAlternativeIconForImageDialog()
        {
            return target.getAlternativeIconForImageDialog();
        }
        
        /**
         * Exposes the icon and this parameters object as variables, then saves src and
         * contentType. Width and height are saved only when the icon width is positive. Align,
         * border, class and alt are read from getOtherAttributes, and each is saved only when
         * present.
         */
        public final void modifyScope(final Scope scope)
        {
            final Icon icon = target.getIcon();
            scope.setVariable("token.html.image.icon", icon);
            scope.setVariable("token.html.image.parameters", this);
            SimpleProperties.saveString(scope, "src", target.getUrl());
            SimpleProperties.saveString(scope, "contentType", target.getContentType());
            final Dimensions<Integer> useDimensions = icon.getDimensions();
            if (useDimensions.getWidth() > 0)
            {
                SimpleProperties.saveInt(scope, "width", useDimensions.getWidth());
                SimpleProperties.saveInt(scope, "height", useDimensions.getHeight());
            }
            final String align = getOtherAttributes().get("align");
            if (align != null)
            {
                SimpleProperties.saveString(scope, "align", align);
            }
            final String border = getOtherAttributes().get("border");
            if (border != null)
            {
                SimpleProperties.saveString(scope, "border", border);
            }
            final String className = getOtherAttributes().get("class");
            if (className != null)
            {
                SimpleProperties.saveString(scope, "class", className);
            }
            final String alt = getOtherAttributes().get("alt");
            if (alt != null)
            {
                SimpleProperties.saveString(scope, "alt", alt);
            }
        }
    }
    
    /**
     * imageDescription is always saved, possibly as null. An invalid target stores valid=false and
     * its error message and creates no parameters. A valid target builds parameters from the
     * scope's journal request with no rapid selector expression.
     */
    public static final void modifyScope(final Scope scope, final ImageToken imageToken, final TokenRenderer renderer, final TokenContext tokenContext)
    {
        final ImageToken.ImageTarget imageTarget = imageToken.getTarget(tokenContext);
        SimpleProperties.saveString(scope, "imageDescription", getDefaultNoEmbeddedRendering(imageTarget, tokenContext.getContext()));
        final boolean valid = imageTarget.isValid();
        if (!valid)
        {
            SimpleProperties.saveBoolean(scope, "valid", false);
            SimpleProperties.saveString(scope, "imageErrorMessage", imageTarget.getErrorMessage());
        }
        else
        {
            SimpleProperties.saveBoolean(scope, "valid", true);
            ImageTokenImageParameters.createInstance(scope.getCurrentJournalRequest(), imageToken, renderer, imageTarget, null).modifyScope(scope);
        }
    }
    
    /**
     * Constructor.
     * 
     * @param config a configuration
     */
    public ImageForHtml(final Configuration config)
    {
        super(config);
    }
    
    /**
     * Any RuntimeException is logged as a warning and not rethrown. Output already written before
     * the failure stays in the writer.
     */
    @Override // TokenRenderer
    public void render(final Token token, final TokenContext tokenContext, final PrintWriter intoWriter)
    {
        try
        {
            if (tokenContext.getJournalRequest().getShowImages())
            {
                super.render(token, tokenContext, intoWriter);
            }
            else
            {
                // The cast expects an ImageToken. A ClassCastException here is also caught below.
                renderNoImage((ImageToken) token, tokenContext, intoWriter);
            }
        }
        catch (final RuntimeException e)
        {
            // gobble
            Debug.logWarning(Debug.render, e, "Unexpected error rendering an image token");
        }
    }
    
    @Override // SDLTokenRenderer
    public boolean modifyScope(final Token token, final TokenContext tokenContext, final Scope scope)
    {
        final ImageToken imageToken = (ImageToken) token;
        final CJournalRequest jreq = scope.getCurrentJournalRequest();
        modifyScope(scope, imageToken, this, tokenContext);
        
        // Link URL and link target are saved only when the request shows links.
        if (jreq.getShowLinks())
        {
            SimpleProperties.saveString(scope, "linkurl", imageToken.getLinkURL(tokenContext));
            SimpleProperties.saveString(scope, "target", jreq.getLinkTarget());
        }
        
        // Always reports the scope as modified, with no condition.
        return true;
    }
    
    @Override // TokenRenderer
    public boolean isEmpty(final Token token, final TokenContext tokenContext)
    {
        // Never reported empty, so the fallback path still runs for images that are hidden or
        // invalid.
        return false;
    }
    
    protected void renderNoImage(final ImageToken imageToken, final TokenContext tokenContext, final PrintWriter intoWriter)
    {
        // The target comes from EmbeddedObjectTokenUtil.getImageTarget rather than
        // imageToken.getTarget.
        defaultRenderNoEmbedded(EmbeddedObjectTokenUtil.getImageTarget(tokenContext, imageToken), tokenContext.getContext(), intoWriter);
    }
}
