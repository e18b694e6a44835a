package tsi.doc;

import com.google.common.io.Files;
import com.bralatix.sdk.util.JavaFileUtil;
import com.tractionsoftware.commons.util.ThreadsUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import util.admin.Util;

/** 
 * Used to generate documentation from SDL
 */
public class InsertSDLTags {

    ////////////////////////
    /// Argument Parsing ///
    ////////////////////////
    public static final class Args {

        public String before = null;
        public String file = null;

        public Args(String[] args)
        {
            int argc = args.length;
            for (int i = 0; i < argc; i++) 
            {  
                // Each value flag consumes the next argument; a trailing flag without a value is
                // rejected through usage().
                if ((args[i].equals("-before")) && (i + 1 < argc)) {
                    before = args[++i];
                }
                else if (((args[i].equals("-f")) || 
                         (args[i].equals("-file"))) && (i + 1 < argc)) {
                    file = args[++i];
                }
                else {
                    usage();
                }
            }

            // check we have everything we need. they're both required
            // although we only print out one usage() line that covers
            // both of them. 
            if (file == null || before == null) {
                usage();
            }            
        }
    }

    private static void usage()
    {
        System.err.println( "usage:  tsi.doc.InsertSDLTags" );
        System.err.println( "  [ -file   path ]" );
        System.err.println( "  [ -before text ]" );
        System.err.println( "" );
        System.exit( 1 );
    }

    public static void main( String[] args ) 
      throws IOException
    {
        ThreadsUtil.tryToSetCurrentThreadName(InsertSDLTags.class.getSimpleName());
                
        Util.basicInitForOtherProcess();

        Args arguments = new Args( args );
        
        // The file is read and then overwritten in place, so it must already exist.
        File sourceFile = new File(arguments.file);
        if( !sourceFile.exists() ) {
            System.err.println("file not found: " + arguments.file);
            System.exit(1);
        }

        // read the source file in
        String src = Files.asCharSource(sourceFile, StandardCharsets.UTF_8).read();
        
        // redirect the generator to a memory writer so we can
        // capture the generated text
        StringWriter insert = new StringWriter();
        // The frame listing, not the summary, is what gets inserted.
        GenSDL.generatePackageFrame( new PrintWriter(insert) );
        
        // insert the generated text before the requested marker text
        String dest = DocUtil.insertBefore(src, insert.toString(), arguments.before, false);
        
        // overwrite the existing file
        try(Writer writer = JavaFileUtil.getBufferedUtf8Writer(sourceFile)) {
            writer.write(dest);
            writer.flush();
        }
    }
}
