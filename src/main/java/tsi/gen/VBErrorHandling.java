package tsi.gen;

import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.tools.codegen.java.HtmlToJava;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

public class VBErrorHandling {
   /**
    * When a header line ends with this marker, the procedure's automatic handler is removed
    * instead of inserted.
    */
   private static final String IGNORE_ERROR = "'ignore VBError";
   /**
    * Property procedures get a handler only when their header line ends with this marker.
    */
   private static final String CATCH_ERROR = "'catch VBError";
   private static final String AUTO_ERROR_LABEL = "auto_handle_error";
   private static final String AUTO_ON_ERROR_GOTO = "On Error Goto " + AUTO_ERROR_LABEL;

   private static String filename = null;
   private static String funcname = null;
   /**
    * The keyword that closes the current procedure ("Sub", "Function" or "Property"), read by
    * isEnd and by the inserted Exit line.
    */
   private static String functype = null;
   private static boolean requiresCatch = false;
   /**
    * The whole rewritten file, which process and the helpers append to.
    */
   private static StringBuffer outfile = null;
   
   public static final int INDENT = 4;
   public static final String NL = "\r\n";
   
   /**
    * For example, n = 1 gives four spaces.
    */
   private static String indent(int n) {
      char[] chars = new char[n*INDENT];
      Arrays.fill(chars,' ');
      return new String(chars);
   }
   
   /**
    * Drops the extension, then any directory part under either separator: "src\\mod\\Main.bas"
    * becomes "Main".
    */
   private static String determineFilename(String file) {
      int index = file.lastIndexOf('.');
      if (index != -1) {
         file = file.substring(0,index);
      }
      index = file.lastIndexOf('/');
      if (index != -1) {
         file = file.substring(index+1);
      }
      index = file.lastIndexOf('\\');
      if (index != -1) {
         file = file.substring(index+1);
      }
      return file;
   }
   
   public static void main(String[] args) {
      for (int i = 0; i < args.length; i++) {
         String file = args[i];
         filename = determineFilename(file);
         // The moves run only on success, and the second move is still tried if the first one
         // fails.
         boolean success = process(file);
         if (success) {
            System.out.println((i + 1) + " success    " + file);
            File f = new File(file);
            File s = new File(file + ".save");
            try {
               JavaFileUtil.move(f, s);
            } catch (IOException e) {
               System.err.println("File move " + f + " => " + s + " failed: " + e.getMessage());
            }
            f = new File(file + ".out");
            s = new File(file);
            try {
               JavaFileUtil.move(f, s);
            } catch (IOException e) {
               System.err.println("File move " + f + " => " + s + " failed: " + e.getMessage());
            }
         } else {
            System.out.println((i + 1) + " failed     " + file);
         }
      }
   }
   
   public static boolean process(String file) {
      try {
         outfile = new StringBuffer();
         String code = HtmlToJava.readFile(file);
         if (code == null) {
            return false;
         }
         StringReader sr = new StringReader(code);
         BufferedReader br = new BufferedReader(sr);
         String curline;
         while ((curline = br.readLine()) != null) {
            output(curline, outfile);
            // Each line is copied before it is tested, so a header is already in the output when
            // its body is handled.
            funcname = getFunctionName(curline);
            if (funcname != null) {

               // wait until after the beginning of the function
               // in case there are multiple lines
               while (curline.indexOf(')') == -1) {
                  if ((curline = br.readLine()) == null) {
                     break;
                  }
                  output(curline, outfile);
               }
               
               // skip over the line continuations of
               // statements ending in '_'
               while (curline.trim().endsWith("_")) {
                  if ((curline = br.readLine()) == null) {
                     break;
                  }
                  output(curline, outfile);               
               }
               
               StringBuffer cur = new StringBuffer();
               // The markers are tested on the last header line, after any continuations.
               if (curline.endsWith(IGNORE_ERROR) || (requiresCatch && !curline.endsWith(CATCH_ERROR))) {
                  removeAutoLabel(br, cur);
               } else {
                  insideFunction(br, cur);
               }

               outfile.append(cur);
            }
         }
         FileWriter fw = new FileWriter(file + ".out");
         fw.write(outfile.toString());
         fw.flush();
         fw.close();
         return true;
      } catch (Exception ex) {
         return false;
      }
   }

   public static void output(String line, StringBuffer out) {
      if (line != null) {
         out.append(line);
         out.append(NL);
      }
   }
     
   /**
    * Runs only when the first body line is the automatic On Error line; that line is dropped.
    * Lines are held one step behind, so the line just before the label is dropped along with the
    * handler. For example, body "On Error Goto auto_handle_error", "x=1", "Exit Sub",
    * "auto_handle_error:", "Call ...", "End Sub" becomes "x=1", "End Sub".
    */
   public static void removeAutoLabel(BufferedReader br, StringBuffer sb) throws IOException {
      String firstline = br.readLine();
      String trimmed = firstline.trim();
      if (trimmed.startsWith(AUTO_ON_ERROR_GOTO)) {
         System.out.println("remove: " + funcname);
         String prevline = null;
         String curline;
         boolean skip = false;
         // With no End line, curline reaches null and startsWith throws, which process reports as
         // failure.
         while (!isEnd(curline = br.readLine())) {
            if (curline.startsWith(AUTO_ERROR_LABEL)) {
               skip = true;
            }
            if (!skip) {
               output(prevline, sb);
            }
            prevline = curline;
         }
         if (!skip) {
            output(prevline, sb);
         }
         output(curline, sb);
      } else {
         System.out.println("ignore: " + funcname);
         output(firstline, sb);
      }
   }

   /**
    * An empty procedure, or one with a different On Error line, is left unchanged. A procedure
    * that already has the automatic line keeps it, and its handler block is renewed.
    */
   public static void insideFunction(BufferedReader br, StringBuffer sb) throws IOException {
      String firstline = br.readLine();
      String trimmed = firstline.trim();
      if (isEnd(firstline)) {
         System.out.println("ignore: " + funcname + " (empty function)");
         output(firstline, sb);
      } else  if (trimmed.startsWith(AUTO_ON_ERROR_GOTO)) {
         output(firstline, sb);
         setupAutoLabel(br, sb);
      } else if (trimmed.startsWith("On Error")) {
         System.out.println("ignore: " + funcname + " (has " + trimmed + ")");
         output(firstline, sb);
      } else {
         output(indent(1) + AUTO_ON_ERROR_GOTO, sb);
         output(firstline, sb);
         setupAutoLabel(br, sb);
      }
   }

   public static boolean isCommented(String line) {
      return line != null && line.trim().startsWith("'");
   }
   
   /**
    * Copies body lines until the End line, then writes "Exit <type>" and a new handler. If an old
    * label is found first, the lines before it are kept, and the old handler through End is
    * replaced by a new one. If input ends with no End line, nothing more is added.
    */
   public static void setupAutoLabel(BufferedReader br, StringBuffer sb) throws IOException {
      String curline;
      while ((curline = br.readLine()) != null) {
         if (isEnd(curline)) {
            System.out.println("insert: " + funcname);
            output(indent(1) + "Exit " + functype, sb);
            outputAutoLabel(curline, sb);
            return;
         }
         if (curline.startsWith(AUTO_ERROR_LABEL)) {
            System.out.println("update: " + funcname);
            while ((curline = br.readLine()) != null && !isEnd(curline)) {
               // skip over handler code
            }
            outputAutoLabel(curline, sb);
            return;
         }
         output(curline, sb);
      }
   }

   public static void outputAutoLabel(String curline, StringBuffer sb) {
      output(AUTO_ERROR_LABEL + ":", sb);
      // For example, filename "Main" and funcname "Calc" give Call AutoHandleError("Main.Calc").
      output(indent(1) + "Call AutoHandleError(\"" + filename + "." + funcname + "\")", sb);
      output(curline, sb);
   }

   public static boolean isEnd(String line) {
      // Relies on the functype set by the last header match, so all three Property kinds end at
      // "End Property".
      return line != null && line.trim().startsWith("End " + functype);
   }

   /**
    * The null entry matches the bare keyword with no modifier.
    */
   private static final String prefix[] = {null,"Public","Private","Friend"};
   
   /**
    * Groups are tried in order, and the first match wins because indexOneOf returns early.
    * Matching uses startsWith on the raw line, so indented headers are not recognised. For
    * example, "Private Function Calc(x)" matches at 16, and the text up to '(' trims to "Calc".
    */
   public static String getFunctionName(String line) {
      int index = -1;
      
      index = indexOneOf(index,line,prefix,"Sub","Sub",false);

      index = indexOneOf(index,line,prefix,"Function","Function",false);      

      index = indexOneOf(index,line,prefix,"Property Let","Property",true);

      index = indexOneOf(index,line,prefix,"Property Get","Property",true);

      index = indexOneOf(index,line,prefix,"Property Set","Property",true);

      if (index != -1) {
         // extract full function name
         int oparen = line.indexOf('(', index);
         return (oparen != -1) ? line.substring(index, oparen).trim() : line.substring(index).trim();
      }
      return null;   
   }
   
   /**
    * On a match, this sets requiresCatch and functype as a side effect and returns the length of
    * the matched prefix.
    */
   public static int indexOneOf(int index, String line, String[] prefix, String keyword, String type, boolean requireCatch) {
      if (index != -1) {
         return index;
      }
      for (String p : prefix) {
         String check = (p == null) ? keyword : (p + ' ' + keyword);
         if (line.startsWith(check)) {
            requiresCatch = requireCatch;
            functype = type;
            return check.length();
         }
      }
      return -1;
   }
}
