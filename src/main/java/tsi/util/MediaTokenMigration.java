/*
 * Converts media token properties from an older form, named source, postermovie and dimensions
 * attributes or positional ones, into an RsMediaData, then writes token text starting with
 * "/token". fromOldTokenProperties removes each property it consumes from the caller's map, so
 * what is left can be passed as the remaining properties to newRs. Each source string goes through
 * parseMediaSource, which may turn it into a project entry reference. Attributes are written by
 * appendPropsAsAttrs, which leaves out the name of positional keys.
 */
package tsi.util;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.log.Debug;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tsi.rs.RsMediaData;
import tsi.rs.RsProcessor;
import tsi.rs.RsProjectEntryID;
import tsi.rs.RsResponseEntry;
import tsi.rs.RsStringMapper;
import tsi.view.URLspec;

/** Utility for migrating tokens from the source="..." postermovie="..."
  * dimensions="..." syntax to the newer syntax.
  */
public class MediaTokenMigration
{
    // constants ------------------------------------------------------------
    ////////////////////////////////////////////////////////////////////////////
    public static final String ATTR_PREVIEW = "postermovie";
    public static final String ATTR_SOURCE = "source";
    public static final String ATTR_DIMENSIONS = "dimensions";
    /**
     * Case-insensitive, so "640X480" matches too; the whole value must match.
     */
    public static final Pattern DIMENSIONS_PATTERN = 
        Pattern.compile("(?i)^([0-9]+)x([0-9]+)$");

    // public static methods --------------------------------------------------
    ////////////////////////////////////////////////////////////////////////////
    public static final RsMediaData fromOldTokenProperties
        (Map<String, String> tokenProperties, URLspec workUrl)
    {
        RsMediaData data = new RsMediaData();

        String mainSourceStr;

        String dimSpecPropertyName;

        // Removing rather than reading leaves the map holding only unconsumed properties.
        mainSourceStr = tokenProperties.remove(ATTR_SOURCE);

        // With no named source, the first positional value is the source, so dimensions move to
        // the second position.
        if (mainSourceStr == null)
        {
            mainSourceStr = tokenProperties.remove("=0");
            dimSpecPropertyName = "=1";
        }
        else
        {   
            // A named source frees the first positional slot for the dimensions.
            dimSpecPropertyName = "=0";
        }

        if (mainSourceStr != null)
        {
            // Each lookup gets its own copy of the work URL.
            Object mainSource = parseMediaSource(mainSourceStr, workUrl.copy());

            // A reference that resolves to a project entry is stored as an attachment; anything
            // else is kept as a plain source string.
            if (mainSource instanceof RsProjectEntryID)
            {
                data.attach = (RsProjectEntryID) mainSource;
            }
            else
            {   
                data.src = mainSource.toString();
            }
        }        

        String previewSourceStr = tokenProperties.remove(ATTR_PREVIEW);

        if (previewSourceStr != null)
        {
            Object previewSource = 
                parseMediaSource(previewSourceStr, workUrl.copy());

            if (previewSource instanceof RsProjectEntryID)
            {
                data.previewAttach = (RsProjectEntryID) previewSource;
            }
            else
            {  
                data.previewSrc = previewSource.toString();
            }
        }

        String dimSpec = tokenProperties.remove(ATTR_DIMENSIONS);

        // The named attribute wins; the positional one is consumed only when it is absent.
        if (dimSpec == null)
        {   
            dimSpec = tokenProperties.remove(dimSpecPropertyName);
        }

        if (dimSpec != null)
        {
            Matcher m = DIMENSIONS_PATTERN.matcher(dimSpec);
            
            if (m.matches())
            {
                // For "640x480", width is 640 and height 480; a value stringToInt cannot parse
                // falls back to 0.
                data.width = NativeTypeConversion.stringToInt(m.group(1), 0);
                data.height = NativeTypeConversion.stringToInt(m.group(2), 0);
            }
        }

        return data;
    }

    public static final Object parseMediaSource(String objectRef,
                                                URLspec workUrl)
    {
        // Only a string with an "@" and no "/" is looked up; one such as "a/b@c" is returned
        // unchanged.
        if (objectRef.indexOf("@") == -1 || objectRef.indexOf("/") != -1)
        {   
            return objectRef;
        }

        try
        {
            RsResponseEntry r = RsProcessor.lookup(objectRef, workUrl, 1, 
                                                   -2147467264).getResult();

            // The string comes back unchanged unless the lookup result has an object with a
            // project name and type 2.
            if (r == null || r.object == null || r.object.projectName == null
                || r.object.type != 2)
            {
                return objectRef;
            }
            else
            {
                return r.object;
            }
        }    
        catch (Exception e)
        {
            // On any lookup failure the source stays a plain string, so migration continues.
            Debug.log.println
                ("Couldn't parse media source spec '" + objectRef +
                 "'. Enable rs debugging for more information.");
            Debug.rs.printStackTrace(e);

            return objectRef;
        }
    }

    public static final StringBuilder basicRs(String tokenName)
    {
        StringBuilder sb = new StringBuilder("/token ");
        sb.append(tokenName);
        sb.append(' ');
        return sb;
    }

    public static final String newRs(String tokenName, RsMediaData data, 
        Map<String, String> remainingProperties)
    {
        StringBuilder sb = basicRs(tokenName);
        // The media fields come before the leftover properties in the output.
        data.toRsFragment(sb);

        appendPropsAsAttrs(sb, remainingProperties);
        
        return sb.toString();
    }

    public static final String newGenericRs
        (String tokenName, 
         Map<String, String> tokenAttributes,
         String src, TractionId attach, 
         String previewSrc, TractionId previewAttach,
         int width, int height,
         RsStringMapper mapper)
    {
        StringBuilder sb = basicRs(tokenName);
        RsMediaData.appendGenericSource(sb, mapper, src, attach);
        // The space after the main source is always written; the trailing trim removes it if
        // nothing follows.
        sb.append(' ');

        if (RsMediaData.appendGenericSource(sb, mapper, previewSrc, 
            previewAttach))
        {
            sb.append(' ');
        }

        // Dimensions are written only when both are positive, so a zero from a failed parse leaves
        // them out.
        if (width > 0 && height > 0)
        {
            RsMediaData.appendDimensions(sb, width, height);
            sb.append(' ');
        }

        if (tokenAttributes != null)
        {
            appendPropsAsAttrs(sb, tokenAttributes);
        }

        return sb.toString().trim();
    }

    public static final void appendPropsAsAttrs
        (StringBuilder sb, Map<String, String> props)
    {
        Iterator<Map.Entry<String, String>> iter = props.entrySet().iterator();

        while (iter.hasNext())
        {
            Map.Entry<String, String> p = iter.next();
            appendTokenAttr(sb, p.getKey(), p.getValue());
        }
    }

    public static final void appendTokenAttr
        (StringBuilder sb, String key, String val)
    {
        // Gives " name='value'", or " 'value'" for a positional key.
        sb.append(' ');
        appendPropName(sb, key);
        sb.append('\'');
        TokenRenderer.printTokenAttributeValue(sb, val);
        sb.append('\'');
    }

    /**
     * Keys such as "=0" or "=12" match, marking positional attributes.
     */
    public static final Pattern UNNAMED_ATTR = Pattern.compile("=([0-9]+|[1-9]+[0-9])");

    public static final void appendPropName(StringBuilder sb, String key)
    {
        Matcher m = UNNAMED_ATTR.matcher(key);

        // A positional key gets no name or "=", keeping it positional in the output.
        if (!m.matches())
        {
            sb.append(key);
            sb.append('=');
        }
    }
}
