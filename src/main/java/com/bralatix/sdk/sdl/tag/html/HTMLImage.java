package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.NotFoundMessageException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.IncludeManager;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * Included by extending tags to write out the HTML for including icons, static images, etc.
 */
public abstract class HTMLImage extends Tag {

    protected HTMLImage(Configuration config) {
        super(config);
    }

    
    /**
     * The name of the attribute for including image dialog markup and data.
     */
    protected static final String ATTR_NAME_INCLUDE_IMAGE_DIALOG_ATTRIBUTES = "includeImageDialogAttributes";
    
    /** the name of the attribute for the width of the image */
    public static final String ATTR_WIDTH = "width";
    
    /** the name of the attribute for the height of the image */
    public static final String ATTR_HEIGHT = "height";
    
    /** the name of the attribute for the alternate text */
    public static final String ATTR_ALT = "alt";
    
    /** the name of the attribute for the title */
    public static final String ATTR_TITLE = "title";
    
    /** the name of the attribute for forcing inline data */
    public static final String ATTR_DATA_URL = "dataurl";

    /** the name of the attribute to stipulate the include mode */
    public static final String ATTR_MODE = "mode";
    
    /** the name of the attribute to indicate to skip adding dimensions into the HTML */
    public static final String ATTR_OMIT_DIMENSIONS = "omitdimensions";

    /**
     * Returns a function that retrieves an icon from the journal, given a url,
     * which will then apply any dimensions indicated by the preferred or maximum dimensions.
     * 
     * @param scope the scope to use
     * @param shouldRetrieveExternal a predicate that, given a url, returns true if getting external content is allowed
     * @return a function from a url to an icon
     */
    public final Function<String, Icon> getDefaultStaticIconSupplier(Scope scope, Predicate<String> shouldRetrieveExternal) {
        // Preferred dimensions win over maximum ones; maximum dimensions scale the icon, preferred
        // ones are applied as given.
        return (url) -> {
            // The predicate is asked per URL, so external retrieval can be decided from the URL
            // itself.
            Icon icon = scope.getContext().getJournal().getIcon(url, 
                    scope.getCurrentJournalRequest(), 
                    shouldRetrieveExternal.test(url), true);
            if (icon == null) {
                return null;
            } else {
                Dimensions<Integer> preferredDimensions = getPreferredDimensions(scope);
                if (preferredDimensions != null) {
                    return icon.withDimensions(preferredDimensions);
                } else {
                    Dimensions<Integer> maxDimensions = getMaximumDimensions(scope);
                    if (maxDimensions != null) {
                        // scale the image to meet the max dimensions
                        return icon.getScaled(maxDimensions);
                    } else {
                        return icon;
                    }
                }
            }
        };
    }
    
    /**
     * Writes the proper HTML into the given output.
     */
    @Override
    public final void eval(Scope scope, PrintWriter out) {
        IncludeManager.ImageParameters params = getParameters(scope);
        // A null from getParameters writes nothing and only logs a warning.
        if (params == null) {
            logMissingObjectWarning(scope, IncludeManager.ImageParameters.class, "No parameters for the image to include");
            return;
        }
        try {
            scope.getContext().getIncludeManager().includeImage(out, 
                    params, 
                    scope.getCurrentUrlGenerator());
        }
        catch (NotFoundMessageException e) {
            // Both failure paths write a diagnostic HTML comment; only the logging level differs.
            writeFailure(scope, out, params, e);
            logWarning(scope, e, "Failed to retrieve the necessary resource or metadata for including " + params);
        }
        catch (RuntimeException e) {
            writeFailure(scope, out, params, e);
            Debug.logError(e, "Failed to include an image for " + params, scope);
        }
    }
    
    /**
     * Writes the necessary HTML for skipping inclusion of this image and writing some diagnostic
     * information as HTML comment.
     */
    private final void writeFailure(Scope scope, PrintWriter out, IncludeManager.ImageParameters params, Exception e) {
        out.print("<!-- failed to include image ");
        out.print(params);
        if (scope.getContext().getServer().runningInDevMode()) {
            out.print(": ");
            out.print(HtmlUtil.getLiteralText(e.getMessage()));
        }
        out.print("-->");
    }
    
    /**
     * Returns the parameters, if any, to pass to the IncludeManager.
     */
    protected abstract IncludeManager.ImageParameters getParameters(Scope scope);

    protected final IncludeManager.ImageParameters getStaticParametersFromAttributes(Scope scope, String url, 
            Predicate<String> shouldRetrieveExternal) {
        // The alternative dialog icon is computed only when dialog attributes are requested.
        boolean includeImageDialogAttributes = includeImageDialogAttributes(scope);
        return IncludeManager.createImageParametersForUrl(url, getDefaultStaticIconSupplier(scope, shouldRetrieveExternal), 
                omitDimensions(scope), getPreferredMode(scope), getAlternateText(scope), getTitle(scope), 
                getOtherAttributes(scope), 
                includeImageDialogAttributes, includeImageDialogAttributes ? getAlternativeIconForImageDialog(scope) : null);
    }
    
    protected final Dimensions<Integer> getDimensionsFromAttributes(Scope scope) {
        // TODO: do we want to track unit types like inches etc?
        String widthAttr = getAttributeValue(ATTR_WIDTH, scope);
        String heightAttr = getAttributeValue(ATTR_HEIGHT, scope);
        // Returns null only when both are blank; one given value still produces Dimensions, the
        // other as -1, e.g. width="40" gives 40 by -1.
        if (StringUtils.isBlank(widthAttr) && StringUtils.isBlank(heightAttr)) {
            return null;
        } else {
            return Dimensions.getInstanceInPixels(
                    NativeTypeConversion.stringToInt(widthAttr, -1), 
                    NativeTypeConversion.stringToInt(heightAttr, -1));
        }
    }

    /**
     * The default implementation only checks for a {@link #ATTR_OMIT_DIMENSIONS true} value.
     * 
     * @param scope the scope to use
     * @return true if dimensions should be excluded from the HTML markup of the image tag
     */
    protected boolean omitDimensions(Scope scope) {
        if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_OMIT_DIMENSIONS, scope, null), false)) {
            // by default, omit them if that attribute is set
            return true;
        }
        return false;
    }

    protected IncludeManager.Mode getPreferredMode(Scope scope) {
        String dataUrlsAttr = getAttributeValue(ATTR_DATA_URL, scope);
        // dataurl=true forces INLINE and overrides any mode= attribute.
        if (dataUrlsAttr != null && NativeTypeConversion.stringToBoolean(dataUrlsAttr, false)) {
            return IncludeManager.Mode.INLINE;
        } else {
            return ObjectsUtil.enumFromString(IncludeManager.Mode.class, getAttributeValue(ATTR_MODE, scope), null);
        }
    }

    /**
     * Returns the preferred dimensions, if any, for the image.
     * This takes precedence over the maximum dimensions.
     * By default, this method returns null. Extending classes can override it to consider configuration
     * parameters.
     * @param scope the scope to use
     * @return the preferred dimensions value to use, or null for none or simply using the maximum dimensions
     */
    protected Dimensions<Integer> getPreferredDimensions(Scope scope) {
        return null;
    }

    /**
     * Returns the maximum dimensions to use for the image. If no such dimensions are given, then returns null.
     */
    protected Dimensions<Integer> getMaximumDimensions(Scope scope) {
        Dimensions<Integer> maxDimensions = getDimensionsFromAttributes(scope);
        // Dimensions where neither value is valid, e.g. width="abc", are discarded so no scaling
        // happens.
        if (maxDimensions != null && maxDimensions.hasAtLeastOneValidDimension()) {
            return maxDimensions;
        } else {
            return null; // ignore the attribute value if it is entirely invalid
        }
    }

    /**
     * Returns the alternate text when the image is not present, if any.
     */
    protected String getAlternateText(Scope scope) {
        return getAttributeValue(ATTR_ALT, scope);
    }

    /**
     * Returns the image title if any.
     */
    protected String getTitle(Scope scope) {
        return getAttributeValue(ATTR_TITLE, scope);
    }

    /**
     * Returns the other HTML attributes, if any.
     */
    protected Map<String, String> getOtherAttributes(Scope scope) {
        Map<String, String> otherAttrs = new LinkedHashMap<>();
        addPassThroughAttributesToOtherAttributes(scope, otherAttrs);
        return otherAttrs;
    }

    protected final void addPassThroughAttributesToOtherAttributes(Scope scope, Map<String, String> otherAttrs) {
        for (Attribute attr : getAttributes()) {
            String attrName = attr.getName();
            if (canPassThroughAttribute(scope, attrName)) {
                otherAttrs.put(attrName, attr.eval(scope));
            }
        }
    }

    private final boolean canPassThroughAttribute(Scope scope, String attrName) {
        // These attributes are consumed by the tag; matching ignores case, unlike subclass checks
        // which may be case-sensitive.
        if (StringUtils.equalsAnyIgnoreCase(attrName, "src", ATTR_WIDTH, ATTR_HEIGHT, 
                ATTR_ALT, ATTR_TITLE, ATTR_DATA_URL, ATTR_OMIT_DIMENSIONS, ATTR_MODE,
                ATTR_NAME_INCLUDE_IMAGE_DIALOG_ATTRIBUTES)) {
            return false;
        } else if (shouldOmitFromHtmlAttributes(scope, attrName)) {
            return false;
        }
        return true;
    }

    /**
     * Returns true if the attribute should be omitted from the list of other HTML attributes written.
     * By default, no further attributes are omitted. Extending classes should call super() and
     * always return true if the parent returns true.
     * @param scope the scope to use
     * @param attrName the attribute's name
     * @return true if this attribute should be omitted
     */
    protected boolean shouldOmitFromHtmlAttributes(Scope scope, String attrName) {
        // extending classes can override to add further criteria to exclude
        return false;
    }

    protected boolean includeImageDialogAttributes(Scope scope) {
        if (NativeTypeConversion.stringToBoolean(
                getAttributeValue(ATTR_NAME_INCLUDE_IMAGE_DIALOG_ATTRIBUTES, scope), false)) {
            return true;
        }
        return false;
    }

    /**
     * By default, returns null.
     */
    protected Icon getAlternativeIconForImageDialog(Scope scope) {
        return null;
    }

}
