/*
 * Command-line tool that prints HTML to standard output, listing the SDL tags of a doc-generation
 * SDL factory built from "config". Arguments are parsed first. The type "frame" produces a
 * navigation frame with one link per tag, and any other type, or none, produces a summary list.
 * Both generators walk the same tag iterator and flush the writer at the end.
 */
package tsi.doc;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.util.StringUtil;
import com.tractionsoftware.commons.util.ThreadsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import tsi.config.SdlTagConfig;
import tsi.sdk.sdl.SdlFactory_;

import util.admin.Util;

/** document the SDL 
  *   
  */
public class GenSDL  {

    public static final class Args {
        
        /**
         * These are the only type values; main checks only for frame, so anything else, including
         * null, selects the summary.
         */
        public static final String TYPE_FRAME = "frame";
        public static final String TYPE_SUMMARY = "summary";
        
        public String type;
        
        public Args(String args[]) {
            final int argc = args.length;
            for(int i = 0; i < argc; i++) {
                // Each "-type" needs a following value; a trailing "-type" or any other argument
                // calls usage, which exits the process.
                if(args[i].equals("-type") && i + 1 < argc) {
                    this.type = args[++i];
                }
                else {
                    usage();
                }
            }
        }
        
    }
    
    
    /**
     * Exits with status 1, so it never returns to the argument loop.
     */
    private static void usage() {
        System.err.println("usage:  tsi.doc.GenSDL");
        System.err.println("  [ -type  frame/[summary]   ]");
        System.err.println();
        System.exit(1);
    }
    
    
    /**
     * The thread name and process initialisation are set up before parsing, so even a bad argument
     * exits only after that setup.
     */
    public static final void main(String args[]) throws IOException {
        ThreadsUtil.tryToSetCurrentThreadName("GenSDL");
        Util.basicInitForOtherProcess();

        Args thisargs = new Args(args);
        if(Args.TYPE_FRAME.equals(thisargs.type)) {
            generatePackageFrame(new PrintWriter(System.out));
        }
        else {
            generatePackageSummary(new PrintWriter(System.out));
        }
    }
    
    
    public static final void generatePackageSummary(PrintWriter pw) throws IOException {
        SdlFactory_ sdl = SdlFactory_.createInstanceForDocGen("config");
        
        Iterator<Map.Entry<String, SdlTagConfig>> iter = sdl.getTags();
        
        pw.println("<ul>");
        
        while(iter.hasNext()) {
            Map.Entry<String, SdlTagConfig> cur = iter.next();
            String tagname = cur.getKey();
            String classname = cur.getValue().getTagClassName();
            
            // Each entry is a javadoc link whose target is the tag class and whose label is the
            // tag name.
            pw.print("<li>{@link ");
            pw.print(classname);
            pw.print(" ");
            pw.print(tagname);
            pw.println("}</li>");
        }
        
        pw.println("</ul>");
        pw.flush();
    }
    
    public static final void generatePackageFrame(PrintWriter pw) throws IOException {
        SdlFactory_ sdl = SdlFactory_.createInstanceForDocGen("config");
        
        Iterator<Map.Entry<String, SdlTagConfig>> iter = sdl.getTags();
        
        pw.println("<TABLE BORDER=\"0\" WIDTH=\"100%\">");
        pw.println("<TR>");
        pw.println("<TD NOWRAP><FONT size=\"+1\" CLASS=\"FrameHeadingFont\">");
        pw.println("SDL Tags</FONT>&nbsp;");
        pw.println("<FONT CLASS=\"FrameItemFont\">");
        
        while(iter.hasNext()) {
            Map.Entry<String, SdlTagConfig> cur = iter.next();
            String tagname = cur.getKey();
            Configuration config = cur.getValue().getConfiguration();
            // A "doc" property in the tag's configuration overrides which class page is linked;
            // without it the tag class name is used.
            String docclass = config.getProperty("doc");
            if(docclass == null) {
                docclass = cur.getValue().getTagClassName();
            }
            
            pw.println("<BR>");
            // Dots in the class name become slashes, so a.b.C links to ../../../../a/b/C.html,
            // which opens in the classFrame target.
            pw.print("<A HREF=\"../../../../");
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
