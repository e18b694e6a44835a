/*
 * Reads the SDL tag configuration from "config" through SdlFactory_ and writes HTML describing
 * each tag to a PrintWriter. main parses the "-type" argument and sends output to standard out.
 * "frame" gives a table of links into the class frame, and anything else gives a bulleted list of
 * javadoc {@link} entries. Both generators create and initialise their own factory, so they can be
 * called without setup beyond main's process initialisation.
 */
package tsi.doc;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.util.StringUtil;
import com.tractionsoftware.commons.util.ThreadsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import tsi.config.SdlFactory_;
import tsi.config.SdlTagConfig;

import util.admin.Util;

/** 
 * Used to generate documentation from SDL
 */
public class GenSDL {

    ////////////////////////
    /// Argument Parsing ///
    ////////////////////////
    public static final class Args {
        
        public static final String TYPE_FRAME = "frame";
        public static final String TYPE_SUMMARY = "summary";
        
        public String type;
        
        public Args( String[] args )
        {
            int argc = args.length;
            for (int i = 0; i < argc; i++) 
            {  
                // "-type" is accepted only when a value follows it. Any other argument, or a
                // trailing "-type", calls usage(), which exits the process.
                if( args[i].equals( "-type" ) && i + 1 < argc ) {
                    type = args[++i];
                }
                else {
                    usage();
                }
            }
        }
    }

    private static void usage()
    {
        System.err.println( "usage:  tsi.doc.GenSDL" );
        System.err.println( "  [ -type  frame/[summary]   ]" );
        System.err.println( "" );
        // Exits with status 1, so a bad command line never reaches the generators.
        System.exit( 1 );
    }

    public static final void main( String[] args )
      throws IOException
    {
        ThreadsUtil.tryToSetCurrentThreadName(GenSDL.class.getSimpleName());
                
        Util.basicInitForOtherProcess();

        Args arguments = new Args( args );
        
        // The constant goes first so that a missing "-type" (null) is safe. Null and any value
        // other than "frame" both produce the summary.
        if( Args.TYPE_FRAME.equals(arguments.type) ) {
            generatePackageFrame( new PrintWriter( System.out ) );
        }
        else {
            generatePackageSummary( new PrintWriter( System.out ) );
        }
    }

    public static final void generatePackageSummary(PrintWriter pw)
        throws IOException
    {
        SdlFactory_ sdl = new SdlFactory_();
        sdl.init( "config", true);
        
        // Each entry maps a tag name to its configuration. The output follows whatever order
        // getTags() returns.
        Iterator<Map.Entry<String, SdlTagConfig>> iter = sdl.getTags();
        
        pw.println("<ul>");
        while( iter.hasNext() ) {
            Map.Entry<String, SdlTagConfig> cur = iter.next();
            String tagname = cur.getKey();
            String classname = cur.getValue().getTagClassName();
    
            // For tag "foo" with class "a.b.C" this prints "<li>{@link a.b.C foo}</li>", a javadoc
            // link labelled with the tag name.
            pw.print("<li>{@link ");
            pw.print(classname);
            pw.print(" ");
            pw.print(tagname);
            pw.println("}</li>");
        }
        pw.println("</ul>");
        // PrintWriter over an OutputStream buffers its output, so without this flush the text may
        // never reach System.out.
        pw.flush();    
    }

    public static final void generatePackageFrame(PrintWriter pw)
        throws IOException
    {
        SdlFactory_ sdl = new SdlFactory_();
        sdl.init( "config", true);
                
        Iterator<Map.Entry<String, SdlTagConfig>> iter = sdl.getTags();
        
        pw.println( "<TABLE BORDER=\"0\" WIDTH=\"100%\">" );
        pw.println( "<TR>" );
        pw.println( "<TD NOWRAP><FONT size=\"+1\" CLASS=\"FrameHeadingFont\">" );
        pw.println( "SDL Tags</FONT>&nbsp;" );
        pw.println( "<FONT CLASS=\"FrameItemFont\">" );

        while( iter.hasNext() ) {
            Map.Entry<String, SdlTagConfig> cur = iter.next();
            String tagname = cur.getKey();
            Configuration config = cur.getValue().getConfiguration();
            // A "doc" property on the tag overrides the link target. Without it, the tag's
            // implementing class is used.
            String docclass =  config.getProperty("doc");
            if( docclass == null ) {
                docclass = cur.getValue().getTagClassName();
            }

            // each tag becomes a line break followed by a link to its
            // class documentation page in the class frame
            
            pw.println("<BR>");
            pw.print("<A HREF=\"../../../../");
            // Dots become slashes, so "a.b.C" links to "../../../../a/b/C.html" relative to the
            // page holding this frame.
            pw.print(StringUtil.findReplace(docclass, ".", "/"));
            pw.print(".html\" TARGET=\"classFrame\">");
            pw.print(tagname);
            pw.println("</A>");          
        }

        pw.println("</FONT></TD>");
        pw.println("</TR>");
        pw.println("</TABLE>");
        pw.flush();

    }
}
