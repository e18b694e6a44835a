/*
 * Renders a segmented progress bar by looping over segments parsed from the "segments" attribute.
 * eval sums all counts, gives each segment an integer percentage of that total, and exposes the
 * segment as a map in the "segment" variable of a child scope. The children are evaluated once per
 * segment, within the loop's skip and max limits. Any exception is logged as a stack trace instead
 * of propagating.
 */
package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProgressBar extends LoopTag {
  
  public ProgressBar(Configuration c) {
    super(c);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out)
      throws IOException {

    try {

      // A missing attribute parses to an empty array, so no children run.
      Segment[] segments = parseSegments(getAttributeValue(ATTR_SEGMENTS,
          scope, null));

      int total = 0;

      // The total covers skipped segments too, so percentages are shares of the whole bar.
      for (Segment segment : segments) {
        total += segment.count;
      }

      Scope s = scope.create(this);

      int loopcounter = 0;

      int max = getMaxAttribute(scope);
      int skip = getSkipAttribute(scope);

      for (int i = skip; i < segments.length; i++) {
        if (shouldContinueLoop(loopcounter++, i + 1 < segments.length, s, max)) {
          Segment cur = segments[i];

          // Integer division truncates, e.g. counts 2,3,1 give 33,50,16, so percentages may not
          // sum to 100; a zero total gives 0 percent.
          cur.percent = total == 0 ? 0 : 100 * cur.count / total;

          s.setVariable("segment", cur.toMap());

          evalChildren(s, out);
        }
      }

      // loopcounter counts every segment offered to shouldContinueLoop, whether or not its
      // children ran.
      evalNones(loopcounter, s, out);

    } catch (Exception e) {
      Debug.sdltag.printStackTrace(e);
    }
  }
  
  public static final String ATTR_SEGMENTS = "segments";

  /**
   * Lazily matches each piece up to a slash or the end of input; a piece needs at least one
   * character, so "a//b" gives "a" and "/b".
   */
  public static final Pattern SEGMENTS = Pattern.compile("(.+?)(/|\\z)");
  public static final Pattern COUNT = Pattern.compile("\\((.+)\\)");
  public static final Pattern COLOR = Pattern.compile("#[0-9a-fA-F]+");
  public static final Pattern TITLE = Pattern.compile("'(.*)'");
  
  /* ********************************************************* */
  
  public static final void main(String[] args) {
    System.err.println(parseSegments_(args[0]));
  }

  /* ********************************************************* */
  
  private static final Segment[] parseSegments(String attribute) {
    ArrayList<Segment> ret = parseSegments_(attribute);
    return ret.toArray(new Segment[ret.size()]);
  }

  /* ********************************************************* */
  
  private static final ArrayList<Segment> parseSegments_(String attribute) {
    ArrayList<Segment> ret = new ArrayList<Segment>();
    
    if(attribute != null) {
      // e.g., 'active'#ccc(2)/'waiting'(3)/'failed'(1)

      Matcher segments = SEGMENTS.matcher(attribute);
      while (segments.find()) {
        String segment = segments.group(1);

        Segment s = new Segment();
        
        Matcher count = COUNT.matcher(segment);
        if(count.find()) {
          // The count is parsed and stripped first, so the title and color searches see only the
          // rest; a non-integer count gives 0.
          s.count = NativeTypeConversion.string2int(count.group(1), 0);
          segment = count.replaceAll("");
        }
        
        Matcher title = TITLE.matcher(segment);
        if(title.find()) {
          s.title = title.group(1);
          segment = title.replaceAll("");
        }
        
        Matcher color = COLOR.matcher(segment);
        if(color.find()) {
          s.bgcolor = color.group();
          segment = color.replaceFirst("");
        }
        
        // The matcher still scans its original text, so this second find returns the next color:
        // #000#fff gives background #000 and foreground #fff. With one color, the foreground keeps
        // its #ddd default.
        if(color.find()) {
          s.fgcolor = color.group();
          segment = color.replaceAll("");
        }
        
        ret.add(s);
      }
    }
    
    return ret;
  }
  
  /* ********************************************************* */
  
  public static final class Segment {
    public String title = null;
    public String bgcolor = null;
    public String fgcolor = "#ddd";
    public int count = 0;
    public int percent = 0;
    
    public Map<String,String> toMap() {
      HashMap<String,String> map = new HashMap<String,String>();
      map.put("title", title);
      map.put("fgcolor", fgcolor);
      map.put("bgcolor", bgcolor);
      map.put("count", String.valueOf(count));
      map.put("percent", String.valueOf(percent));
      return map;
    }
    
    @Override
    public String toString() {
      return toMap().toString();
    }
  }
}
