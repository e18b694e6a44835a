package tsi.util;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.util.log.Debug;

import java.util.Objects;

import tsi.EntryProperties;

public class ContentRenderUtil
    {
    /**
     * Ways in which content can be reflowed.
     */
    protected static enum ReflowStyle
        {
        WRAP_FIXED,
        WRAP_SMART,
        NO_OP
        }

    public static final int SMART_RENDER = 70;

    /**
     * Replaces linebreaks based on {@link EntryProperties#getWrapStyle()} and {@link TokenRendererSet}. This is used
     * to adjust the processed content prior to rendering.<br>
     * <br>
     * This method doesn't actually <b>reflow</b> the text; it only inserts the value from
     * {@link TokenRendererSet#getTextOnlyLineBreakReplacement()} at line breaks and replaces leading spaces and tabs
     * of lines with the renderer set's space and tab replacements. If the renderer set only has the default
     * replacements, the text is returned unchanged.
     * 
     * @param text The text to reflow
     * @param rendererSet The renderer set supplying the replacements
     * @param eprops The {@link EntryProperties} on the entry.
     * @return A reflowed version of the text
     */
    public static String reflow(String text, TokenRendererSet rendererSet, EntryProperties eprops)
        {
        String s;
        switch (getReflowStyle(text, rendererSet, eprops))
            {
            /* WRAP_FIXED handles every line break, regardless of line length */
            case WRAP_FIXED:
                s = convertNewlinesToBR(text, rendererSet);
                break;
            case WRAP_SMART:
                s = convertNewlinesSmart(text, rendererSet, SMART_RENDER);
                break;
            case NO_OP:
            default:
                s = text;
                break;
            }
        return s;
        }

    /**
     * Returns the style of reflow that will be used. Determines this from the EntryProperties and the Text to be
     * reflowed.
     */
    protected static ReflowStyle getReflowStyle(String text, TokenRendererSet rendererSet, EntryProperties eprops)
        {
        ReflowStyle style;
        final int wrapStyle = eprops.getWrapStyle();
        switch (wrapStyle)
            {
            /* Fixed wrap */
            case 2:
                style = (reflowIsNoOp(text, rendererSet) ? ReflowStyle.NO_OP : ReflowStyle.WRAP_FIXED);
                break;
            /* Simple wrap: handle line breaks only after short lines */
            case 3:
                style = (reflowIsNoOp(text, rendererSet) ? ReflowStyle.NO_OP : ReflowStyle.WRAP_SMART);
                break;
            default:
                style = ReflowStyle.NO_OP;
                break;
            }
        return style;
        }

    /**
     * Returns <code>true</code> if reflowing the text would result in a no-op change to the text.
     * 
     * @param text The text to reflow
     * @param rendererSet A {@link TokenRendererSet}
     * @return <code>true</code> if reflowing the text would result in a no-op change to the text.
     */
    protected static boolean reflowIsNoOp(String text, TokenRendererSet rendererSet)
        {
        if (text == null)
            return true;
        if (hasDefaultReplacements(rendererSet))
            return true;
        return false;
        }

    /*
     * Returns <code>true</code> if the token renderer set has no line break replacement and its space and tab
     * replacements are unset or equal to a space and a tab character.
     */
    protected static boolean hasDefaultReplacements(TokenRendererSet rendererSet)
        {
        if (rendererSet.getTextOnlyLineBreakReplacement() == null &&
                " ".equals(Objects.toString(rendererSet.getTextOnlySingleSpaceReplacement(), " ")) //an unset space replacement counts as a space
                && "\t".equals(Objects.toString(rendererSet.getTextOnlyLineTabReplacement(), "\t"))) //an unset tab replacement counts as a tab character
            return true;
        return false;
        }

    /**
     * Inserts the line break replacement after every line break (used for fixed-width mode)
     * 
     * @param text The text
     * @param rendererSet The renderer set
     * @return String a string with any replacements applied
     */
    @VisibleForTesting
    protected static String convertNewlinesToBR(String text, TokenRendererSet rendererSet)
        {
        return convertNewlinesSmart(text, rendererSet, Integer.MAX_VALUE);
        }

    /**
     * Inserts {@link TokenRendererSet#getTextOnlyLineBreakReplacement()} after line breaks that end a line shorter
     * than <code>smartRender</code>. Also replaces leading whitespace of the text and of such lines with
     * {@link TokenRendererSet#getTextOnlyLineTabReplacement()} and
     * {@link TokenRendererSet#getTextOnlySingleSpaceReplacement()}.
     * 
     * @param str String to parse/replace
     * @param rendererSet The renderer set supplying the replacements
     * @param smartRender Lines shorter than this get the line break replacement
     * @return String a converted string
     */
    @VisibleForTesting
    protected static final String convertNewlinesSmart(String str, TokenRendererSet rendererSet, int smartRender)
        {
        final String lineBreakReplacement = rendererSet.getTextOnlyLineBreakReplacement(); /* REPLACE/BREAK ON NEWLINES IN CASE OF WRAP */

        final StringBuilder ret = new StringBuilder();
        final int strlen = str.length();
        boolean wasNewline = false;
        int start = replaceLeadingWhitespace(0, str, strlen, ret, rendererSet);
        int linelen = start; /* Length of line */
        //Loop will start where replaceLeadingWhitespace leaves it in case this returns > 0
        for (int i = start; i < strlen; i++)
            {
            final char c = str.charAt(i);
            switch (c)
                {
                case '\r':
                case '\n':
                    // keep the line break and handle it at the next non-newline character
                    wasNewline = true;
                    ret.append(c);
                    break;
                default:
                    if (wasNewline)
                        if (linelen < smartRender)
                            {
                            if (lineBreakReplacement != null)
                                ret.append(lineBreakReplacement);
                            /* Here we also look for tabs and spaces where we want to replace them, and perform the replacement */
                            int newindex = replaceLeadingWhitespace(i, str, strlen, ret, rendererSet);
                            linelen = newindex - i - 1; // adjust linelen according to the spaces we added, so that we don't get a spurious <br> next time around.
                            i = newindex - 1; // adjust i to be back in sync.
                            }
                        else
                            {
                            linelen = 0;
                            ret.append(c);
                            }
                    else
                        ret.append(c);
                    wasNewline = false;
                    linelen++;
                    break;
                }
            }
        Debug.xform.println("Smart Converted: ---------------------------------------------------");
        Debug.xform.println(str);
        Debug.xform.println("Into ----------------------------------------");
        Debug.xform.println(ret);
        Debug.xform.println("--------------------------------------------------------------------");
        return ret.toString();
        }

    /**
     * Replaces the tabs and spaces starting at <code>i</code> and returns the index of the first other character.
     */
    @VisibleForTesting
    protected static final int replaceLeadingWhitespace(int i, String str, int strlen, StringBuilder ret,
            TokenRendererSet renderer)
        {
        final String spaceReplacement = Objects.toString(renderer.getTextOnlySingleSpaceReplacement(), " ");
        final String tabReplacement = Objects.toString(renderer.getTextOnlyLineTabReplacement(), "\t");
        while (i < strlen)
            {
            switch (str.charAt(i++))
                {
                case '\t':
                    ret.append(tabReplacement);
                    break;
                case ' ':
                    ret.append(spaceReplacement);
                    break;
                default:
                    return i - 1;
                }
            }
        return i;
        }
    }
