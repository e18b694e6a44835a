/*
 * Renders image tokens to HTML through an SDL template renderer, or prints a plain textual
 * description when the journal request does not show images. The static modifyScope stores the
 * image description and validity in a template scope. For valid targets it then builds an
 * ImageTokenImageParameters, which derives alignment, CSS classes, border and alt from the token,
 * the request and the icon's dimensions, and copies them into the scope. The instance modifyScope
 * also adds the link URL and link target when the request shows links. Runtime errors during
 * rendering are logged as warnings instead of being passed to the caller.
 */
package tsi.sdk.token;

import com.bralatix.sdk.CJournalRequest;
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

public class ImageForHtml extends SDLTokenRenderer {

    /**
     * Boolean property read from the renderer configuration in createInstance; it counts as false
     * when the property is not set.
     */
    protected static final String RENDERER_PROP_NAME_INCLUDE_IMAGE_DIALOG_ATTRIBUTES =
            "include_image_dialog_attributes";

    /**
     * Largest icon width in pixels for which the request's default alignment is used; wider icons,
     * and widths of zero or less, get none. It does not limit an align attribute set on the token
     * itself.
     */
    protected static final int MAX_ALIGN_WIDTH = 280;
    /**
     * Specifies (no|auto) whether image auto scale should be disabled (default value 'auto').
     */
    public static final String TOKENATTR_DISABLE_AUTO_SCALE = "disableautoscale";

    /**
     * Specifies whether image is to be displayed by default as a block level element
     * (block|inline|auto).
     */
    public static final String TOKENATTR_DISPLAY = "display";

    /**
     * Specifies image decoration style name (none|border|shadow|photoframe). 
     */
    public static final String TOKENATTR_DECORATION = "decoration";

    /**
     * Specifies layout alignment (left|right|top|bottom|middle)
     */
    public static final String TOKENATTR_ALIGN = "align";

    /**
     * Renders a textual description of an embedded object target using its description text.
     * If such info is missing but target is valid then renders either its filename (for
     * attachment and file embedded objects) or its reference URL (for other kinds of embedded
     * objects) in brackets. If the target is not valid or no description could be derived
     * then renders nothing.
     */
    protected static final void defaultRenderNoEmbedded(EmbeddedObjectToken.Target target, Context context, PrintWriter out) {
        String noEmbeddedRendering = getDefaultNoEmbeddedRendering(target, context);
        if (noEmbeddedRendering != null) {
            // The text is escaped with HtmlUtil.getLiteralText before printing, because it may
            // come from a description, a filename or a URL.
            out.print(HtmlUtil.getLiteralText(noEmbeddedRendering));
        }
    }

    /**
     * Order of resolution: a non-blank description wins even for an invalid target; otherwise an
     * invalid target gives null; otherwise the filename or decoded URL is bracketed, so a file
     * named photo.png gives "[photo.png]"; a blank reference gives null.
     */
    protected static final String getDefaultNoEmbeddedRendering(EmbeddedObjectToken.Target target, Context context) {
        { // description
            String desc = target.getDescriptionText();
            if (StringUtils.isNotBlank(desc)) {
                return desc;
            }

        }
        if (!target.isValid()) {
            return null;
        }
        final String referenceText;
        switch (target.getType()) {
            case ATTACHMENT:
            case FILE:
                referenceText = target.getFile().getFilename();
                break;
            default:
                // For non-file targets the URL is decoded before being bracketed; callers escape
                // it as HTML.
                referenceText = UrlUtil.getUrlDecoded(target.getSpecifiedUrl());
        }
        if (StringUtils.isNotBlank(referenceText)) {
            return '[' + referenceText + ']';
        }
        return null; // nothing
    }

    /**
     * Holds the target and the ordered attribute map built by createInstance; modifyScope reads
     * align, border, class and alt back out of that map.
     */
    public static final class ImageTokenImageParameters extends IncludeManager.AbstractSimpleImageParameters {

        private final ImageToken.ImageTarget target;

        /**
         * The token's align attribute takes precedence. The request's default align is used only
         * when there is a request and the icon is 1 to 280 pixels wide. Example: request align
         * "left" with a 300-pixel icon returns null, so no float class and no align attribute are
         * produced.
         */
        private static final String getAlign(CJournalRequest jrequest, ImageToken imageToken, Icon icon) {
            {
                String align = SimpleProperties.loadString(imageToken, TOKENATTR_ALIGN);
                if (align != null) {
                    return align;
                }
            }
            if (jrequest == null) {
                return null;
            }
            {
                String align = jrequest.getImageAlign();
                if (align == null) {
                    return null;
                }
                // The icon's dimensions are read only on this path, that is, when the token gives
                // no align and the request supplies one.
                Dimensions<Integer> useDimensions = icon.getDimensions();
                if (useDimensions.getWidth() <= 0 || useDimensions.getWidth() > MAX_ALIGN_WIDTH) {
                    return null; // Too wide image, ignore the default align
                }
                return align;
            }
        }

        /**
         * "inline" and "block" match in any case; any other value, including "auto", uses a size
         * rule. For example, 100x40 is inline, while 100x50 or 150x10 is block, and 0x0 is inline.
         */
        private static final boolean isBlock(ImageToken imageToken, Icon icon) {
            String display = SimpleProperties.loadString(imageToken, TOKENATTR_DISPLAY, "auto");
            if (display.equalsIgnoreCase("inline")) {
                return false;
            } else if (display.equalsIgnoreCase("block")) {
                return true;
            } else {
                // Small images are assumed to be to be inline-image by default, larger ones are rendered as block-image.
                final Dimensions<Integer> useDimensions = icon.getDimensions();
                if (useDimensions.getWidth() < 150 && useDimensions.getHeight() < 50) {
                    return false;
                } else {
                    return true;
                }
            }
        }

        /**
         * Builds a space-separated class list: first the display mode, then an optional float or
         * vertical-alignment class, then the decoration. Example: a block image aligned right with
         * no decoration attribute gives "block floatright shadow". Top, bottom and middle add
         * "verticalalign" only for block images.
         */
        private static final String getClassAttributeValue(ImageToken imageToken, Icon icon, String align) {
            final boolean block = isBlock(imageToken, icon); // Image or image-like object, include default block display
            List<String> classNames = new ArrayList<String>(3);

            if (block) {
                classNames.add("block");
            } else {
                classNames.add("inline");
            }
            // defaultString turns a null align into "", which matches no case, so no alignment
            // class is added; switching on a null String would throw NullPointerException.
            switch (StringUtils.lowerCase(StringUtils.defaultString(align))) {
                case "left":
                    classNames.add("floatleft");
                    break;
                case "right":
                    classNames.add("floatright");
                    break;
                case "top":
                case "bottom":
                case "middle":
                    if (block) {
                        classNames.add("verticalalign");
                    }
                    break;
            }

            {
                // initialise imageDecoration to handle border effects
                String decorationStyleName = getDecorationStyleName(imageToken, block).toLowerCase();
                // The name is lowercased so "Shadow" matches. Names not listed here, such as
                // "glow", add no class even though getDecorationStyleName returns them.
                switch (decorationStyleName) {
                    case "none":
                        // no decoration class
                        break;
                    case "shadow":
                    case "border":
                    case "photoframe":
                        classNames.add(decorationStyleName);
                        break;
                }
            }

            return StringUtil.join(classNames, ' ');
        }

        /**
         * 
         * @param block default block mode which is considered when value of attribute has value "auto" or unexpected value 
         * (include empty and null values). 
         * @return the decoration style name
         */
        private static final String getDecorationStyleName(ImageToken imageToken, boolean block) {
            String decorationStyleName = SimpleProperties.loadTrimmedOrEmpty(imageToken, TOKENATTR_DECORATION);
            // A value that is neither empty nor "auto" is returned without checking it against the
            // known names; only the caller filters it.
            if (!(decorationStyleName.isEmpty() || "auto".equalsIgnoreCase(decorationStyleName))) {
                return decorationStyleName;
            }
            // The default depends on display mode: block images get a shadow, inline images no
            // decoration.
            if (block) {
                return "shadow";
            } else {
                return "none";
            }
        }

        /**
         * LinkedHashMap insertion fixes the attribute order: border, alt, align, class, then the
         * rapid selector expression. Border is added only when it is zero or more, so a negative
         * value leaves it out. Class is always present.
         */
        public static final ImageTokenImageParameters createInstance(CJournalRequest jrequest, ImageToken imageToken, TokenRenderer renderer,
                                                                     ImageToken.ImageTarget target, String rapidSelectorExpression) {
            Icon icon = target.getIcon();
            String align = getAlign(jrequest, imageToken, icon);
            String classAttrValue = getClassAttributeValue(imageToken, icon, align);
            int border = imageToken.getBorder();
            String alt = imageToken.getAlt();

            Map<String, String> otherAttributes = new LinkedHashMap<>();
            // A negative border from the token means no border attribute is written.
            if (border >= 0) {
                otherAttributes.put("border", String.valueOf(border));
            }
            if (alt != null) {
                otherAttributes.put("alt", alt);
            }
            if (align != null) {
                otherAttributes.put("align", align);
            }
            otherAttributes.put("class", classAttrValue);
            if (rapidSelectorExpression != null) {
                otherAttributes.put("traction_rs", rapidSelectorExpression);
            }

            final boolean includeImageDialogAttributes = renderer.getConfiguration().getBooleanProperty(
                    RENDERER_PROP_NAME_INCLUDE_IMAGE_DIALOG_ATTRIBUTES, false);
            return new ImageTokenImageParameters(otherAttributes, target, includeImageDialogAttributes);
        }

        /**
         * @param otherAttributes attributes to be rendered to html attributes AS-IS
         */
        public ImageTokenImageParameters(Map<String, String> otherAttributes, ImageToken.ImageTarget target, boolean includeImageDialogAttributes) {
            super(otherAttributes, false, null, includeImageDialogAttributes);
            this.target = target;
        }

        @Override
        public final Icon getIcon() {
            return target.getIcon();
        }

        @Override
        public final String getDefaultImageDialogTitle() {
            File file = target.getFile();
            // The dialog title is null when the target has no file.
            return (file != null) ? file.getPublishedFilename() : null;
        }

        @Override
        public final Icon getAlternativeIconForImageDialog() {
            return target.getAlternativeIconForImageDialog();
        }

        /**
         * Width and height are stored only when the width is positive, so templates see no size
         * for unknown dimensions. Align, border, class and alt are read back from the attribute
         * map, so each is present exactly when createInstance stored it; class is always present.
         */
        public final void modifyScope(Scope scope) {
            Icon icon = target.getIcon();
            scope.setVariable("token.html.image.icon", icon);
            scope.setVariable("token.html.image.parameters", this);
            SimpleProperties.saveString(scope, "src", target.getUrl());

            SimpleProperties.saveString(scope, "contentType", target.getContentType());
            Dimensions<Integer> useDimensions = icon.getDimensions();
            if (useDimensions.getWidth() > 0) {
                SimpleProperties.saveInt(scope, "width", useDimensions.getWidth());
                SimpleProperties.saveInt(scope, "height", useDimensions.getHeight());
            }
            String align = getOtherAttributes().get("align");
            if (align != null) {
                SimpleProperties.saveString(scope, "align", align);
            }
            String border = getOtherAttributes().get("border");
            if (border != null) {
                SimpleProperties.saveString(scope, "border", border);
            }
            String className = getOtherAttributes().get("class");
            if (className != null) {
                SimpleProperties.saveString(scope, "class", className);
            }
            String alt = getOtherAttributes().get("alt");
            if (alt != null) {
                SimpleProperties.saveString(scope, "alt", alt);
            }
        }

    }

    /**
     * The description is stored before the validity check, so templates for invalid targets can
     * show it next to the error message. An invalid target returns before the parameters are
     * built, so its icon is never read. A null rapid selector means that attribute is left out.
     */
    public static final void modifyScope(Scope scope, ImageToken imageToken, TokenRenderer renderer, TokenContext tokenContext) {
        ImageToken.ImageTarget target = imageToken.getTarget(tokenContext);
        SimpleProperties.saveString(scope, "imageDescription", getDefaultNoEmbeddedRendering(target, tokenContext.getContext()));
        // The scope gets "valid" set either way, so templates can branch on it without checking
        // whether it exists.
        if (!(target.isValid())) {
            SimpleProperties.saveBoolean(scope, "valid", false);
            SimpleProperties.saveString(scope, "imageErrorMessage", target.getErrorMessage());
            return;
        }

        SimpleProperties.saveBoolean(scope, "valid", true);
        ImageTokenImageParameters.createInstance(scope.getCurrentJournalRequest(), imageToken, renderer, target, null).modifyScope(scope);

    }

    @Override
    public void render(Token token, TokenContext tokenContext, PrintWriter out) {
        // A ClassCastException from a non-image token in renderNoImage is a RuntimeException, so
        // it is logged here too.
        try {
            // Render a textual description instead when the request doesn't show images.
            if (tokenContext.getJournalRequest().getShowImages())
                super.render(token, tokenContext, out);
            else {
                renderNoImage((ImageToken) token, tokenContext, out);
            }
        } catch (RuntimeException e) {
            // Output already written by super.render before the exception stays in the writer.
            Debug.logWarning(Debug.render, e, "Unexpected error rendering an image token");
        }
    }

    @Override
    public boolean modifyScope(Token token, TokenContext tokenContext, Scope scope) {
        ImageToken imageToken = (ImageToken) token;
        CJournalRequest jreq = scope.getCurrentJournalRequest();
        modifyScope(scope, imageToken, this, tokenContext);
        // Link values come from the request held in the scope and are stored only when that
        // request shows links.
        if (jreq.getShowLinks()) {
            SimpleProperties.saveString(scope, "linkurl", imageToken.getLinkURL(tokenContext));
            SimpleProperties.saveString(scope, "target", jreq.getLinkTarget());
        }
        return true;
    }

    @Override
    public boolean isEmpty(Token token, TokenContext tokenContext) {
        // Always false, so hidden or invalid images still reach render and can print a description
        // or error.
        return false;
    }

    protected void renderNoImage(ImageToken imageToken, TokenContext tokenContext, PrintWriter out) {
        // The target is resolved through EmbeddedObjectTokenUtil here, while the static
        // modifyScope calls imageToken.getTarget directly.
        defaultRenderNoEmbedded(EmbeddedObjectTokenUtil.getImageTarget(tokenContext, imageToken), tokenContext.getContext(), out);
    }
}
