/*
 * Scans images/doctype for "<ext>-64.png" thumbnails and writes an icons/<ext>.properties file for
 * each one, holding the 12, 16 and 64 pixel icon paths. When an extension has no 16 pixel image of
 * its own, it borrows the 12 and 16 pixel images of the extension named in the same map. A second
 * pass then fills in alias extensions by copying an existing properties file. That pass reads
 * files written by the first pass, and by earlier rows of its own table, so the two passes must
 * run in this order.
 */
package tsi.gen;

import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaFileUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

public class FileIconsGenerator
{
   /**
    * Generate an "ext.properties" file describing the icons of a file type.
    * @param outdir the directory the properties file is written to
    * @param nm The file extension and the name of the properties file.
    * @param path12 the 12x12 small icon
    * @param path16 the 16x16 normal icon
    * @param path64 the 64x64 thumbnail
    */
   public static final void writeProperties(File outdir, String nm,
                                            String path12, String path16,
                                            String path64)
      throws IOException
   {
      // Try-with-resources closes the writer even if a println throws; for example, nm "doc"
      // writes outdir/doc.properties.
      try (PrintWriter pw = JavaFileUtil.getBufferedUtf8PrintWriter(new File(outdir,nm+".properties"))) {
      
         pw.println("icon12="+path12);
         pw.println("icon="+path16);
         pw.println("thumbnail="+path64);
         
         pw.flush();
      }
   }
   
   public static final void main(String[] args)
      throws IOException
   {
      (new FileIconsGenerator()).run(args);
   }
   
   public void run(String[] args) throws IOException
   {
      // Consulted only when an extension's own 16 pixel image is missing; the 64 pixel thumbnail
      // always comes from the extension's own file.
      HashMap<String,String> same = new HashMap<String,String>();
      same.put("aif","audio");
      same.put("asp","scripts");
      same.put("avi","video");
      same.put("cda","audio");
      same.put("docm","doc");
      same.put("docx","doc");
      same.put("dot","doc");
      same.put("dotm","doc");
      same.put("dotx","doc");
      same.put("gif","bmp");
      same.put("gzip","zip");
      same.put("htm","html");
      same.put("jpg","bmp");
      same.put("js","scripts");
      same.put("jsp","scripts");
      same.put("log","txt");
      same.put("m4a","video");
      same.put("mht","html");
      same.put("mp3","audio");
      same.put("mp4","video");
      same.put("mpg","video");
      same.put("ogg","video");
      same.put("php","scripts");
      same.put("pl","scripts");
      same.put("png","bmp");
      same.put("pps","ppt");
      same.put("ppsm","ppt");
      same.put("pptx","ppt");
      same.put("rar","zip");
      same.put("rtf","txt");
      same.put("swf","fla");
      same.put("tar","zip");
      same.put("tif","bmp");
      same.put("wav","audio");
      same.put("wmv","video");
      same.put("wma","audio");
      same.put("xlsm","xls");
      same.put("xlsx","xls");
      same.put("xlt","xls");
      
      // Each row is {target, source}, and source.properties is copied to target.properties. Rows
      // run in order, so {"exlf","log"} can read the log.properties that {"log","txt"} may have
      // written just before it.
      String copy[][] =
         {
            {"tiff","tif"},
            {"xhtml","html"},{"mht","html"},
            {"jpeg","jpg"},
            {"prop","txt"},{"props","txt"},{"properties","txt"},
            {"log","txt"},{"exlf","log"},
            {"gz","gzip"},
         };

      // Relative paths resolve against the working directory.
      final File icons = new File("icons");
      icons.mkdirs();

      final File dir16 = new File("images/doctype/16");
      dir16.mkdirs();
      final File doctype = new File("images","doctype");
      // images/doctype must be an existing directory, otherwise listFiles returns null and the
      // loop throws.
      final File files[] = doctype.listFiles();
      
      for (File f : files) {
         String name = f.getName();
         if (name.endsWith("-64.png")) {
            // The extension is the text before the first dash: "doc-64.png" gives "doc", and
            // "a-b-64.png" gives "a".
            int dash = name.indexOf('-');
            String ext = name.substring(0,dash);
            File small = new File(doctype,ext+"-16.png");
            File tiny = new File(doctype,ext+"-12.png");
            // The fallback swaps both paths, so a borrowed 16 pixel image also brings the borrowed
            // 12 pixel path, even if the extension has its own 12 pixel image.
            if (!small.exists()) {
               String sameExt = same.get(ext);
               if (sameExt != null) {
                  small = new File(doctype,sameExt+"-16.png");
                  tiny = new File(doctype,sameExt+"-12.png");
               }
            }
            // Only the 16 pixel image is checked; the 12 pixel path is written whether or not that
            // file exists.
            if (small.exists()) {
               System.err.println("Generating "+ext+".properties");
               writeProperties(icons,ext,
                        tiny.getPath(),small.getPath(),f.getPath());
            } else {
               System.err.println("No small size for "+ext+"!");
            }
         }
      }
      
      for (String[] entry : copy) {
         File target = new File(icons,entry[0]+".properties");
         File source = new File(icons,entry[1]+".properties");
         // An existing target is never overwritten, so an alias that already got its own file in
         // the first pass keeps it. A missing source makes FileReader throw, which aborts run.
         if (!target.exists()) {
            System.err.println("Copying "+source.getName()+" -> "+target.getName());
            FileReader fr = new FileReader(source);
            FileWriter fw = new FileWriter(target);
            IOUtil.copyContent(fr,fw);
            fr.close();
            fw.close();
         }
      }
   }
}
