/*
 * Turns an HTML template into an abstract Java class skeleton. compile reads the file and walks
 * each <!-- ... --> comment in order: a TSIFILE marker supplies the class name (its extends value)
 * and package, a TSISTATIC marker opens a named block, and a TSIGEN marker opens a block that is
 * dropped. The collected block names then drive genJava, which writes <extends>.java with a
 * display method and one write<name> method per named block.
 */
package tsi.gen;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Vector;

public class HtmlAbsCompiler {
    /**
     * Marker keywords are matched case-insensitively against the first token after the comment
     * opener.
     */
    public static final String FILE   = "TSIFILE";
    public static final String STATIC = "TSISTATIC";
    public static final String GEN    = "TSIGEN";
    public static final String SC     = "<!--";
    public static final String EC     = "-->";

    /**
     * Line separator used in all generated output; main refuses to run if the property is absent.
     */
    public static String NL = System.getProperties().getProperty("line.separator");
    public static final int INDENT = 4;
    /**
     * Returns level*INDENT spaces, e.g. level 1 gives four spaces.
     */
    static String indent(int level) {
        char[] c = new char[level*INDENT];
        for (int j=0; j<c.length; j++) {
            c[j] = ' ';
        }
        return new String(c);
    }
    /**
     * Compiles each argument in turn and prints its 1-based position with success or failed; an
     * HtmlAbsCompilerException is reported and counted as a failure rather than stopping the later
     * files.
     */
    public static void main(String[] args) {
        if (NL == null) {
            System.out.println("Failed to get line separator.");
            return;
        }
        boolean result = false;
        for (int i=0; i<args.length; i++) {
            result = false;
            try {
                result = compile(args[i]);
            } catch (HtmlAbsCompilerException ex) {
                System.out.println(ex.toString());
                result = false;
            }
            if (result) {
                System.out.println((i+1) + " success");
            } else {
                System.out.println((i+1) + " failed");
            }
        }
    }
    /**
     * Returns false if the file cannot be read. Text before the first STATIC or GEN marker has no
     * block and is discarded, while text around a TSIFILE marker stays in the current block.
     */
    public static boolean compile(String file) {
        String extend = null;
        String pkg = null;
        Vector<StringBuffer> blocks = new Vector<StringBuffer>();
        Vector<String> blocknames = new Vector<String>();
        StringBuffer curBlock = null;
        String fdata = readFile(file);
        if (fdata == null) {
            return false;
        }
        String fdataUpper = fdata.toUpperCase();
        int sc = 0;
        int ec = -1;
        int start = 0;
        int end = 0;
        String nextname = null;
        boolean ignoreBlock = false;
        // Each pass resumes just after the previous comment's closer; an opener with no closer
        // ends the scan, and the rest of the text is handled as the last block.
        while ((sc = fdata.indexOf(SC, ec+1)) != -1) {
            ec = fdata.indexOf(EC, sc);
            if (ec == -1) break;
            String type = getType(fdata, sc, ec);
            if (type.equalsIgnoreCase(FILE)) {
                end = sc;
                appendToBlock(curBlock, fdata, start, end);
                String name = getValue("class", fdata, fdataUpper, sc, ec);
                // extends and package are read only when the marker also carries a class
                // attribute.
                if (name != null) {
                    extend = getValue("extends", fdata, fdataUpper, sc, ec);
                    pkg = getValue("package", fdata, fdataUpper, sc, ec);
                }
                start = ec+EC.length();
            } else if (type.equalsIgnoreCase(STATIC)) {
                end = sc;
                appendToBlock(curBlock, fdata, start, end);
                // The block just closed belongs to the previous STATIC marker; if that marker had
                // no name attribute, storeBlock throws.
                if (!ignoreBlock) {
                    storeBlock(curBlock, nextname, blocks, blocknames);
                }
                // For <!-- TSISTATIC name=Header -->, getValue yields Header, so this block later
                // becomes method writeHeader.
                nextname = getValue("name", fdata, fdataUpper, sc, ec);
                curBlock = new StringBuffer();
                ignoreBlock = false;
                start = ec+EC.length();
            } else if (type.equalsIgnoreCase(GEN)) {
                end = sc;
                appendToBlock(curBlock, fdata, start, end);
                if (!ignoreBlock) {
                    storeBlock(curBlock, nextname, blocks, blocknames);
                }
                nextname = null;
                curBlock = new StringBuffer();
                // Content after a GEN marker is collected but not stored, up to the next STATIC
                // marker or the end of the file.
                ignoreBlock = true;
                start = ec+EC.length();
            }
        }
        // finish off last block
        end = fdata.length();
        appendToBlock(curBlock, fdata, start, end);
        if (!ignoreBlock) {
            storeBlock(curBlock, nextname, blocks, blocknames);
        }
        return generateJava(extend, pkg, blocks, blocknames);
    }
    public static void appendToBlock(StringBuffer curBlock, String fdata, int start, int end) {
        if (curBlock != null) {
            curBlock.append(fdata.substring(start, end));
        }
    }
    /**
     * Returns the new block's index, or -1 when no block is open; blocks and blocknames grow
     * together, so index i pairs a name with its text.
     */
    public static int storeBlock(StringBuffer curBlock, String nextname, Vector<StringBuffer> blocks, Vector<String> blocknames) {
        if (curBlock == null) {
            return -1;
        }
        if (nextname == null) {
            throw new HtmlAbsCompilerException("Missing name for block: " + curBlock.toString());
        }
        blocks.addElement(curBlock);
        blocknames.addElement(nextname);
        return blocks.size()-1;
    }
    public static String getType(String fdata, int sc, int ec) {
        return getToken(fdata, sc+SC.length());
    }
    /**
     * Searches case-insensitively from the comment start, and a match past the closer means the
     * attribute is absent. The value is the token after the next '=', so a value containing a
     * space or '-' is cut short, e.g. extends=My-Page yields My.
     */
    public static String getValue(String name, String fdata, String fdataUpper, int sc, int ec) {
        int start = 0;
        start = fdataUpper.indexOf(name.toUpperCase(), sc);
        if (start == -1 || start > ec) {
            return null;
        }
        int eq = fdata.indexOf('=', start);
        if (eq == -1) return null;
        String ret = getToken(fdata, eq);
        return ret;
    }
    // a token is delimited by spaces, '=' and '-'
    public static String getToken(String fdata, int start) {
        // Leading spaces, '=' and '-' are skipped first, so getToken(fdata, eq) starts reading
        // right after the equals sign.
        while (fdata.charAt(start) == ' ' || fdata.charAt(start) == '=' || fdata.charAt(start) == '-') {
            start++;
        }
        int end = start;
        while (fdata.charAt(end) != ' ' && fdata.charAt(end) != '=' && fdata.charAt(end) != '-') {
            end++;
        }
        String ret = fdata.substring(start, end);
        return ret;

    }
    /**
     * An I/O error while writing is reported as a false result instead of an exception.
     */
    public static boolean generateJava(String extend, String pkg, Vector<StringBuffer> blocks, Vector<String> blocknames) {
        try {
            boolean r = genJava(extend, pkg, blocks, blocknames);
            return r;
        } catch (java.io.IOException ex) {
            return false;
        }
    }
    static boolean genJava(String extend, String pkg, Vector<StringBuffer> blocks, Vector<String> blocknames) throws java.io.IOException {
        // Output goes to <extends>.java in the working directory, e.g. extends=PageBase writes
        // PageBase.java.
        BufferedWriter w = new BufferedWriter(new FileWriter(extend+".java"));
        writePackage(w, pkg);
        writeImports(w);
        writeClassOpen(w, extend);
        writeNewLineVar(w);
        writeFunctions(w, blocknames, blocks);
        writeClassClose(w);
        w.flush();
        w.close();
        return true;
    }

    static void writePackage(Writer w, String pkg) throws java.io.IOException {
        if (pkg == null) {
            // nothing
        } else {
            w.write("package " + pkg + ";" + NL + NL);
        }
    }
    static void writeImports(Writer w) throws java.io.IOException {
        w.write("import java.io.*;" + NL + NL);
    }
    static void writeClassOpen(Writer w, String extend) throws java.io.IOException {
        // Without an extends value there is no class name, so compilation fails with
        // HtmlAbsCompilerException.
        if (extend == null) {
            throw new HtmlAbsCompilerException("extends must be specified to make an interface");
        }
        w.write("public abstract class " + extend + "");
        w.write(" {" + NL + NL);
    }
    static void writeClassClose(Writer w) throws java.io.IOException {
        w.write(NL + "}" + NL);
    }
    static void writeNewLineVar(Writer w) throws java.io.IOException {
    }
    static void writeFunctions(Writer w, Vector<String> blocknames, Vector<StringBuffer> blocks) throws java.io.IOException {
        // Each generated method is declared with an empty body, so the emitted class compiles as
        // written.
        w.write(indent(1) + "public void display(PrintWriter o) throws java.io.IOException {}" + NL);
        int sz = blocknames.size();
        for (int i=0; i<sz; i++) {
            writeFunction(w, blocknames.elementAt(i), blocks.elementAt(i));
        }
    }
    static void writeFunction(Writer w, String name, StringBuffer block) throws java.io.IOException {
        w.write(indent(1) + "public void write" + name + "(PrintWriter o) throws java.io.IOException {}" + NL);
    }

    /**
     * Returns the whole file as one string, built from 4096-char reads until read reports end of
     * stream, or null if the file is missing or a read fails; FileReader decodes with the platform
     * default charset.
     */
    public static String readFile(String file) {
        BufferedReader r = null;
        String ret;
        try {
            r = new BufferedReader(new FileReader(file));
        } catch (java.io.FileNotFoundException ex) {
            return null;
        }
        try {
            StringWriter sw = new StringWriter();
            int bytesRead = 0;
            while (bytesRead >= 0) {
                char[] c = new char[4096];
                bytesRead = r.read(c, 0, c.length);
                if (bytesRead > 0) {
                    sw.write(new String(c, 0, bytesRead));
                }
            }
            ret = sw.toString();
            sw.close();
            r.close();
        } catch (java.io.IOException ex) {
            return null;
        }
        return ret;
    }
}
