/*
 * Parses the "segments" attribute into Segment objects and loops over them as a LoopTag, exposing
 * each one to the children as a map in the "segment" variable. Each segment's percent is its count
 * as a share of the summed counts. Parsing splits the attribute on "/" and takes from each piece a
 * parenthesized count, a quoted title and up to two hex colors. Any exception raised while
 * rendering is printed to the sdltag debug stream and is not propagated.
 */
package com.bralatix.sdk.sdl.tag.common;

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

/**
  * Loops over the segments of a progress bar described by the "segments" attribute.
  */
public final class ProgressBar extends LoopTag
{
  public static final String ATTR_SEGMENTS="segments";
  
  /**
   * @param scope the current scope
   * <br/><br/>
   * The following local variables are added to the scope during tag rendering:
   * <ul>
   * <li><code>$segment</code> - a map representing the current progress bar segment</li>
   * </ul>
   */
  public final void eval(Scope scope, PrintWriter output) throws IOException
  {
    try
    {
      // A missing attribute gives null, which parses to an empty array, so no children are
      // evaluated.
      String ats=getAttributeValue(ATTR_SEGMENTS, scope, null);
      Segment[] segments=parseSegments(ats);
      
      // Counts are summed before the loop because every percentage needs the full total, including
      // segments that skip leaves out.
      int total=0;
      for(Segment seg: segments)
        total+=seg.count;
      
      Scope s=scope.create(this);
      int loopcounter=0;
      int max=getMaxAttribute(scope);
      int skip=getSkipAttribute(scope);
      
      // loopcounter starts at 0 whatever skip is, and (i+1)<segments.length tells
      // shouldContinueLoop whether another segment follows.
      for(int i=skip;i<segments.length;i++)
      {
        if(shouldContinueLoop(loopcounter++, (i+1)<segments.length, s, max))
        {
          Segment cur=segments[i];
          // Integer division truncates: counts 1, 1 and 1 give 33 each, summing to 99. A total of
          // 0 sets every percent to 0 instead of dividing by zero.
          cur.percent=(total == 0) ? 0 : 100*cur.count/total;
          s.setVariable("segment", cur.toMap());
          evalChildren(s, output);
        }
      }
      
      // loopcounter was incremented for every segment examined after skip, including those
      // shouldContinueLoop turned down.
      evalNones(loopcounter, s, output);
      
    }
    catch(Exception ex)
      { Debug.sdltag.printStackTrace(ex); }
  }
  
  /**
   * The lazy group runs up to the next "/" or the end of input, so "(2)#f00/(1)#0f0" yields the
   * pieces "(2)#f00" and "(1)#0f0".
   */
  public static final Pattern SEGMENTS=Pattern.compile("(.+?)(/|\\z)");
  public static final Pattern COUNT=Pattern.compile("\\((.+)\\)");
  public static final Pattern COLOR=Pattern.compile("#[0-9a-fA-F]+");
  public static final Pattern TITLE=Pattern.compile("'(.*)'");
  
  // entry point for testing
  public static final void main(String[] argv)
  {
    System.err.println(parseSegments_(argv[0]));
  }
  
  private static final Segment[] parseSegments(String attribute)
  {
    ArrayList<Segment> ret=parseSegments_(attribute);
    return(ret.toArray(new Segment[ret.size()]));
  }
  
  private static final ArrayList<Segment> parseSegments_(String attribute)
  {
    ArrayList<Segment> ret=new ArrayList<Segment>();
    if(attribute!=null)
    {
      Matcher segments=SEGMENTS.matcher(attribute);
      while(segments.find())
      {
        String segment=segments.group(1);
        Segment s=new Segment();
        Matcher count=COUNT.matcher(segment);
        if(count.find())
        {
          // A count that does not parse becomes 0. Count and title text are removed before the
          // color search so that hex digits inside them are not read as colors.
          s.count=NativeTypeConversion.string2int(count.group(1), 0);
          segment=count.replaceAll("");
        }
        Matcher title=TITLE.matcher(segment);
        if(title.find())
        {
          s.title=title.group(1);
          segment=title.replaceAll("");
        }
        Matcher color=COLOR.matcher(segment);
        if(color.find())
        {
          // The first hex color becomes the background; "(5)#f00#fff'Done'" gives count 5, title
          // Done, bgcolor #f00 and fgcolor #fff.
          s.bgcolor=color.group();
          segment=color.replaceFirst("");
        }
        // This second find still searches the text the matcher was created on, not the string
        // replaceFirst returned.
        if(color.find())
        {
          s.fgcolor=color.group();
          segment=color.replaceAll("");
        }
        ret.add(s);
      }
    }
    return(ret);
  }
  
  public static final class Segment
  {
    public String title=null;
    public String bgcolor=null;
    /**
     * Kept when a piece has fewer than two colors.
     */
    public String fgcolor="#ddd";
    public int count=0;
    public int percent=0;
    
    /**
     * title and bgcolor may be null in the map when the piece had no title or no color.
     */
    public Map<String,String> toMap()
    {
      HashMap<String,String> m=new HashMap<String,String>();
      m.put("title", title);
      m.put("fgcolor", fgcolor);
      m.put("bgcolor", bgcolor);
      m.put("count", String.valueOf(count));
      m.put("percent", String.valueOf(percent));
      return(m);
    }
    
    public String toString()
    {
      return(toMap().toString());
    }
  }
}
