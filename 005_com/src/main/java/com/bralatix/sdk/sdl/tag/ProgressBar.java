/*
 * Parses a segments attribute into segments with counts, titles and colours, sums the counts, and
 * loops the body once per segment with a map holding that segment's whole-number share of the
 * total. Parsing splits the string on slashes, then takes the count, the title and up to two hex
 * colours from each piece, in that order. One child scope serves every iteration. Any exception
 * ends the loop and is only printed through the debug log.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loops over a set of segments parsed from the <code>segments</code> attribute
 * and sets each up in the <code>segment</code> map with a generated <code>percent</code>
 * key sized for the total count.
 * 
 * Segments are separated by '/'. Each segment may contain:
 *  - a count in parentheses, e.g. (100)
 *  - a title in single quotes, e.g. 'xyzzy'
 *  - a background color and optionally a foreground color, e.g. #f00#fff
 * 
 * Example:
 *  (30)'Done'#0a0/(70)'Remaining'#ccc#333
 * 
 * The calculated percentage is a whole number.
 * @sdl.tag name="ProgressBar"
 */
public final class ProgressBar extends LoopTag 
{
	public ProgressBar(Configuration config)
	{
		super(config);
	}

    /** Attribute: <code>segments</code>; the string pattern used to parse segments */
    public static final String ATTR_SEGMENTS = "segments";
    
    public final void eval(final Scope s, final PrintWriter out) throws IOException
    {
        try
        {
            Segment[] segments = parseSegments(getAttributeValue(ATTR_SEGMENTS, s, null));
            
            int total = 0;
            
            for(final Segment segment : segments)
            {
                total += segment.count;
            }

            int loopcounter = 0;

            // Create a child scope for this tag
            Scope s2 = s.create(this);

            final int max = getMaxAttribute(s);
            final int skip = getSkipAttribute(s);
            // Iteration starts at the skip index, but skipped segments still count toward the
            // total above.
            for(int i=skip; i<segments.length; i++)
            {
                if (shouldContinueLoop(loopcounter++, i+1 < segments.length, s2, max))
                {
                    Segment cur = segments[i];
                    // The percentage is an integer share, truncated: counts 1 and 2 give 33 and
                    // 66, so the shares may sum below 100. A zero total gives 0 for every segment.
                    cur.percent = total != 0 ? 100 * cur.count / total : 0;
                    s2.setVariable("segment", cur.toMap());
                    evalChildren(s2, out);
                }
            }

            evalNones(loopcounter, s2, out);
        }
        catch(final Exception e)
        {
            Debug.sdltag.printStackTrace(e);
        }
    }

	/**
	 * Lazily matches one or more characters up to the next slash or the end of input, so each
	 * match is one segment.
	 */
	public static final Pattern SEGMENTS = Pattern.compile("(.+?)(/|\\z)");
	/**
	 * Greedy: within one segment, the count runs from the first opening to the last closing
	 * parenthesis.
	 */
	public static final Pattern COUNT = Pattern.compile("\\((.+)\\)");
	public static final Pattern COLOR = Pattern.compile("#[0-9a-fA-F]+");
	public static final Pattern TITLE = Pattern.compile("'(.*)'");
	
	/**
	 * Debug entry point that prints the parsed segments of the first argument to standard error.
	 */
	public static final void main(final String[] args)
	{
	    System.err.println(parseSegments_(args[0]));
	}
	
	private static final Segment[] parseSegments(final String attribute)
	{
	    final ArrayList<Segment> ret = parseSegments_(attribute);
	    return ret.toArray(new Segment[ret.size()]);
	}
	
	private static final ArrayList<Segment> parseSegments_(String attribute)
	{
	    ArrayList<Segment> ret = new ArrayList<Segment>();

	    if (attribute != null)
	    {
	        Matcher segments = SEGMENTS.matcher(attribute);

	        while(segments.find())
	        {
	            String segment = segments.group(1);
	            Segment s = new Segment();
                Matcher count = COUNT.matcher(segment);
                if (count.find())
                {
                    // The count text is stripped before the later patterns run, so a quote or '#'
                    // inside the parentheses is not read as a title or colour.
                    s.count = NativeTypeConversion.string2int(count.group(1), 0);
                    segment = count.replaceAll("");
                }

                Matcher title = TITLE.matcher(segment);
                if (title.find())
                {
                    s.title = title.group(1);
                    segment = title.replaceAll("");
                }

                Matcher color = COLOR.matcher(segment);
                if (color.find())
                {
                    s.bgcolor = color.group();
                    // The matcher still scans the unmodified piece, so the next find returns the
                    // second hex run, which becomes the foreground colour. For example, #ccc#333
                    // gives background #ccc and foreground #333.
                    segment = color.replaceFirst("");
                }

                if (color.find())
                {
                    s.fgcolor = color.group();
                    segment = color.replaceAll("");
                }

	            ret.add(s);
	        }
	    }
	    
	    return ret;
	}

    public static final class Segment 
    {
        public String title = null;
        public String bgcolor = null;
        /**
         * Foreground default, used when a segment names only one colour.
         */
        public String fgcolor = "#ddd";

        public int count = 0;
        public int percent = 0;

        /**
         * Every value is a string, with numbers converted, for the template's segment variable; an
         * unset title or background maps to null.
         */
        public Map<String, String> toMap()
        {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("title", title);
            map.put("fgcolor", fgcolor);
            map.put("bgcolor", bgcolor);
            map.put("count", String.valueOf(count));
            map.put("percent", String.valueOf(percent));
            return map;
        }

        public String toString()
        {
            return toMap().toString();
        }
    }
}
