/*
 * Compiles an HTML template into a Java class source file. compile scans the template for
 * directive comments: TSIFILE sets the class name and an optional extends, implements, package and
 * import, while TSISTATIC and TSIGEN each close the current block and open a new one. genJava then
 * writes a display method that prints TSIGEN blocks inline and calls one generated write method
 * per TSISTATIC block. After it come those methods, the fields gathered from `#$name_$` markers,
 * and the constructors. Inside TSISTATIC blocks, `#$p$`, `#[t#f]` and `#{b#k}` markers become
 * method parameters, include calls and message lookups, and sdl_include separately renders a
 * template block to a string.
 */
package com.bralatix.tools.codegen.java;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.SingleThreadPrintWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class HtmlToJava {

    /** Directive naming the generated class. */
    private static final String FILE     = "TSIFILE";

    /** Directive beginning a new named static block. */
    private static final String STATIC   = "TSISTATIC";

    /** Directive beginning a block that is written inline by display(). */
    private static final String GEN      = "TSIGEN";

    /**
     * The first `-->` after a `<!--` closes that comment, since the end is searched from the
     * comment's start.
     */
    private static final String SC = "<!--";
    private static final String EC = "-->";
    private static final String PARAM_PREFIX = "#$";
    private static final String PARAM_SUFFIX = "$";

    /**
     * Renders a template block into a string, using the named block when a function is given and
     * the root block otherwise. A null context or template gives an empty string. A template or
     * function that cannot be found gives an HTML comment naming it, so the page shows the failure
     * instead of throwing. The tag is evaluated against the context's current scope into a
     * PrintWriter over the StringWriter, which is flushed before the text is read.
     */
    public static String sdl_include(Context context, String template, String function) throws IOException {
        StringWriter sw = new StringWriter();
        if (context != null && template != null) {
            SdlFactory sdl = context.getSdlFactory();
            CompiledTemplate file = sdl.createTemplate(template);
            if (file == null) {
                sw.write("<!--XXX include failed.  template not found: '" + template + "' XXX-->");
            } else {

                Tag tag = (function != null ? file.getBlock(sdl, function) : file.getRootBlock(sdl));
                if (tag == null) {
                    sw.write("<!--XXX include failed.  function not found: '" + template + "#" + function + "' XXX-->");
                } else {
                    PrintWriter pw = SingleThreadPrintWriter.createInstance((Writer)sw);
                    tag.eval(context.getCurrentScope(), pw);
                    pw.flush();
                }
            }
        }
        return sw.toString();
    }
    
    /**
     * These are the lengths of the marker strings, which replaceParams uses to step past `#$` and
     * `$`.
     */
    private static final int PARAM_PREFIX_LEN = PARAM_PREFIX.length();
    private static final int PARAM_SUFFIX_LEN = PARAM_SUFFIX.length();

    private static final char NL = '\n';

    private static final String WRITER_CLASS_NAME = "PrintWriter";
    private static final String WRITER_CLASS_SPEC = "java.io.PrintWriter";
    /**
     * Only display's signature consults this flag.
     */
    private static final boolean WRITE_THROWS_IO_EXCEPTION = false;

    private static final int INDENT = 4;

    /**
     * Each nesting level adds 4 spaces: depth 1 gives 4 and depth 2 gives 8, the indent of method
     * bodies.
     */
    private static String indent(int depth) {
        char[] chars = new char[depth * INDENT];
        Arrays.fill(chars, ' ');
        return new String(chars);
    }

    /**
     * Each argument is compiled on its own. An HtmlToJavaException is printed and counted as a
     * failure, and the loop goes on, printing a 1-based count followed by success or failed.
     */
    public static void main(String[] args) {
        for (int i = 0; i < args.length; ++i) {
            boolean ret = false;
            try {
                ret = compile(args[i]);
            } catch (HtmlToJavaException e) {
                System.out.println(e);
            }

            if (ret) System.out.println((i + 1) + " success    " + args[i]);
            else     System.out.println((i + 1) + " failed     " + args[i]);
        }
    }

    /**
     * Returns false when the template cannot be read or the Java file cannot be written. Throws
     * when no TSIFILE directive with class= was found.
     */
    public static boolean compile(String file) throws HtmlToJavaException {

        String outfile = null;
        String extend = null;
        String implement = null;
        String pkg = null;
        String imp = null;
        List<Block> blocks = new ArrayList<Block>();

        StringBuilder curBlock = null;

        String fdata = readFile(file);
        if (fdata == null) return false;

        // The text is uppercased char by char so that each index in fdataUpper matches the same
        // index in fdata. String.toUpperCase can change the length (ß becomes SS), which would
        // shift the indices getValue relies on.
        char[] upperChars = fdata.toCharArray();
        for (int i = 0; i < upperChars.length; ++i) upperChars[i] = Character.toUpperCase(upperChars[i]);
        String fdataUpper = new String(upperChars);

        int sc;         // start of comment
        int ec;         // end of comment
        int e;          // end of block
        String type;    // directive
        String name;    // class name from the file directive

        ec = -1;

        // s marks the start of text not yet copied into a block. curBlock stays null until the
        // first TSISTATIC or TSIGEN, so any text before it is discarded.
        int s = 0;
        String nextname = null;
        boolean ignoreBlock = false;

        // The scan goes from comment to comment. Text between directives is copied into the
        // current block, and the directive comment itself is skipped by moving s past `-->`.
        // Comments with an unrecognised type stay in the block text. A comment with no `-->` ends
        // the scan.
        while ((sc = fdata.indexOf(SC, ec + 1)) != -1) {
            ec = fdata.indexOf(EC, sc);
            if (ec == -1) break;
            type = getType(fdata, sc, ec);
            // TSIFILE does not split blocks: text before and after it lands in the same block, and
            // only the directive comment is cut out. A TSIFILE without class= is ignored. A later
            // one with class= overwrites all five values, setting to null any it lacks.
            if (type.equalsIgnoreCase(FILE)) {

                e = sc;
                appendToBlock(curBlock, fdata, s, e);
                name = getValue("class", fdata, fdataUpper, sc, ec);
                if (name != null) {
                    outfile = name;
                    extend = getValue("extends", fdata, fdataUpper, sc, ec);
                    implement = getValue("implements", fdata, fdataUpper, sc, ec);
                    pkg = getValue("package", fdata, fdataUpper, sc, ec);
                    imp = getValue("import", fdata, fdataUpper, sc, ec);
                }
                s = ec + EC.length();
            } else if (type.equalsIgnoreCase(STATIC)) {

                e = sc;
                appendToBlock(curBlock, fdata, s, e);
                // The block that this directive ends is stored under the name and kind chosen by
                // the directive that opened it. The new directive's values apply only to the block
                // that starts here.
                storeBlock(curBlock, nextname, ignoreBlock, blocks);

                nextname = getValue("name", fdata, fdataUpper, sc, ec);
                curBlock = new StringBuilder();
                ignoreBlock = false;
                s = ec + EC.length();

            } else if (type.equalsIgnoreCase(GEN)) {

                e = sc;
                appendToBlock(curBlock, fdata, s, e);
                storeBlock(curBlock, nextname, ignoreBlock, blocks);

                // A TSIGEN block has no name and is flagged ignore, so it gets no write method and
                // display inlines it instead.
                nextname = null;
                curBlock = new StringBuilder();
                ignoreBlock = true;
                s = ec + EC.length();
            }
        }

        // Text after the last directive belongs to the last opened block. If no TSISTATIC or
        // TSIGEN appeared, blocks stays empty.
        e = fdata.length();
        appendToBlock(curBlock, fdata, s, e);
        storeBlock(curBlock, nextname, ignoreBlock, blocks);

        if (outfile == null) {
            // This check runs only after the whole scan, so the directive may appear anywhere in
            // the file.
            throw new HtmlToJavaException("tsifile must appear");
        }
        return generateJava(outfile, extend, implement, pkg, imp, blocks);
    }


    /**
     * This does nothing before the first block opens, which is how leading text is dropped.
     */
    private static void appendToBlock(StringBuilder curBlock, String fdata, int s, int e) {
        if (curBlock != null) {
            curBlock.append(fdata, s, e);
        }
    }

    /**
     * Returns the new block's index, or -1 when no block is open; the callers ignore the result.
     */
    private static int storeBlock(StringBuilder curBlock, String nextname, boolean ignoreBlock, List<Block> blocks) {
        if (curBlock == null) return -1;

        Block b = new Block();
        b.text = curBlock;
        b.ignore = ignoreBlock;
        b.name = nextname;
        blocks.add(b);
        return blocks.size() -1;
    }

    /**
     * The directive is the first token after `<!--`, such as TSISTATIC in `<!--TSISTATIC
     * name=Header-->`. ec is not used.
     */
    private static String getType(String fdata, int sc, int ec) {
        return getToken(fdata, sc + SC.length());
    }

    /**
     * The key is matched case-insensitively from the comment's start and is accepted only if it
     * begins by the comment's end. The value is the token after the next `=`. For example, in
     * `<!--TSIFILE class=Page extends=Base-->` the key extends yields Base.
     */
    private static String getValue(String name, String fdata, String fdataUpper, int sc, int ec) {
        int s = fdataUpper.indexOf(name.toUpperCase(Locale.ROOT), sc);
        if (s != -1 && s <= ec) {
            return getToken(fdata, fdata.indexOf('=', s));
        }
        return null;
    }

    /**
     * Skips leading spaces, `=` and `-`, then reads up to the next space, `=` or `-`. So
     * `=Base-->` gives Base, with the `-->` ending the token, and a value can never contain a
     * hyphen or a space.
     */
    private static String getToken(String fdata, int s) {
        while (fdata.charAt(s) == ' ' || fdata.charAt(s) == '='|| fdata.charAt(s) == '-') {
            s++;
        }

        int e = s;
        while (fdata.charAt(e) != ' ' && fdata.charAt(e) != '=' && fdata.charAt(e) != '-') {
            e++;
        }
        return fdata.substring(s, e);
    }

    /**
     * A write failure becomes false, while an HtmlToJavaException still reaches the caller.
     */
    private static boolean generateJava(String outfile, String extend, String implement, String pkg, String imp, List<Block> blocks) throws HtmlToJavaException {
        try {
            return genJava(outfile, extend, implement, pkg, imp, blocks);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes outfile plus .java in UTF-8, relative to the working directory. Fields and
     * constructors come after the methods because instance variables are known only once
     * writeFunctions has parsed every block. They are then sorted and made unique through the
     * TreeSet.
     */
    private static boolean genJava(String outfile, String extend, String implement, String pkg, String imp, List<Block> blocks) throws IOException, HtmlToJavaException {

        try (BufferedWriter w = JavaFileUtil.getBufferedUtf8Writer(new File(outfile + ".java"))) {

            List<String> instvars = new ArrayList<String>();

            writePackage(w, pkg);
            writeImports(w, imp);
            writeClassOpen(w, outfile, extend, implement);
            // Any superclass makes every generated method carry @Override, and javac rejects
            // @Override unless a supertype declares the method.
            boolean addOverrideAnnotation = (extend != null);
            writeDisplayFunction(w, blocks, addOverrideAnnotation);
            writeFunctions(w, blocks, instvars, addOverrideAnnotation);
            instvars = new ArrayList<String>(new TreeSet<String>(instvars));
            // writeInstanceVars always declares VERSION_ with its own initializer, so a
            // `#$VERSION_$` marker must not add a second field or a constructor argument.
            instvars.remove("VERSION_");            // no constructor for this

            writeInstanceVars(w, instvars);
            writeConstructors(w, outfile, instvars, false);
            writeConstructors(w, outfile, instvars, true);
            writeClassClose(w);
        }
        return true;
    }

    /**
     * Blocks are handled in order: ignored (TSIGEN) blocks are printed line by line as string
     * literals, and every other block becomes a call to its write method.
     */
    private static void writeDisplayFunction(Writer w, List<Block> blocks, boolean addOverrideAnnotation) throws IOException, HtmlToJavaException {
        if (addOverrideAnnotation) {
            w.write(indent(1) + "@Override\n");
        }
        w.write(indent(1) + "public void display(" + WRITER_CLASS_NAME + " out) {" + ((WRITE_THROWS_IO_EXCEPTION) ? (" throws IOException {\n") : ("\n")));
        int sz = blocks.size();
        for (Block cur : blocks) {
            if (cur.ignore) {
                // escapeQuotes changes cur.text in place. Each block is still escaped only once,
                // because this branch handles ignored blocks and writeFunction handles the rest.
                BufferedReader reader = new BufferedReader(new StringReader(escapeQuotes(cur.text).toString()));
                // s holds the current line, q the line after it
                String s = reader.readLine();  
                String q = null;
                // readLine drops the line breaks. For example, "a\nb" gives println("a") then
                // print("b"), while "a\nb\n" gives println for both lines.
                while (s != null) {  
                    q = reader.readLine();
                    // The last line of a block keeps the block's own final line break, if any.
                    if (q == null && cur.text.charAt(cur.text.length() - 1) != '\n' && cur.text.charAt(cur.text.length() - 1) != '\r') {
                        // nothing, print()
                        w.write(indent(2) + "out.print(\"" + s + "\");\n");
                    } else {
                        // more lines, println()
                        w.write(indent(2) + "out.println(\"" + s + "\");\n");
                    }
                    s = q;
                }
            } else {
                List<String> params = new ArrayList<String>();
                // The unescaped text is parsed only to learn the parameter names in the order
                // writeFunction will find them, so the call's arguments line up with the method's
                // parameters. Instance variables go into a throwaway list.
                replaceParamsAndI18n(cur.text, params, new ArrayList<String>());
                if (cur.name == null) throw new HtmlToJavaException("Unnamed tsistatic block");
                w.write(indent(2) + "write" + cur.name + "(out");

                // "#$param$"
                sz = params.size();
                for (String param : params) {
                    // Each argument is the literal marker text, so for `#$title$` display passes
                    // "#$title$" and the write method prints the placeholder back unchanged.
                    w.write(", \"" + PARAM_PREFIX + param + PARAM_SUFFIX + "\"");
                }
                w.write(");\n");
            }
        }
        w.write(indent(1) + "}\n\n\n");
    }

    private static void writePackage(Writer w, String pkg) throws IOException {
        if (pkg != null) w.write("package " + pkg + ";\n\n");
    }

    /**
     * The template's single import, if one was given, follows the fixed imports. Only one import=
     * value is read, because getValue returns just the first token.
     */
    private static void writeImports(Writer w, String imp) throws IOException {
        w.write("import com.bralatix.tools.HtmlCompiler;\n");
        w.write("import com.bralatix.sdk.i18n;\n");
        w.write("import " + WRITER_CLASS_SPEC + ";\n");
        w.write("import com.bralatix.sdk.Context;\n");
        w.write("import com.bralatix.sdk.sdl.*;\n");
        if (imp != null) w.write("import " + imp + ";\n");
        w.write(NL);
    }

    private static void writeClassOpen(Writer w, String outfile, String extend, String implement) throws IOException {

        w.write("@SuppressWarnings(\"unused\")\n");
        w.write("public class " + outfile);
        if (extend != null) w.write(" extends " + extend);
        if (implement != null) w.write(" implements " + implement);
        w.write(" {\n\n");
    }

    private static void writeInstanceVars(Writer w, List<String> instvars) throws IOException {
        w.write(NL);
        // Every generated class gets these two fields whatever the template holds, and generated
        // include calls read context_.
        w.write(indent(1) + "private String VERSION_ = tsi.admin.ServerAdmin.getServerDataInterpreter().getBumpedVersionString();\n");
        w.write(indent(1) + "private Context context_ = null;\n");
        int sz = instvars.size();
        for (String instvar : instvars) {
            w.write(indent(1) + "private String " + instvar + " = null;\n");
        }
        w.write(NL);
    }

    /**
     * Writes a constructor that takes each instance variable as a String named without its
     * trailing underscore (title_ becomes title), optionally preceded by a Context. genJava calls
     * it once without and once with context, and each call recurses once for a version without
     * variables. So fields [a_] yield C(String a), C(), C(Context context, String a) and C(Context
     * context), while no fields yield only C() and C(Context context).
     */
    private static void writeConstructors(Writer w, String clsname, List<String> instvars, boolean context) throws IOException  {

        w.write(NL + indent(1) + "public " + clsname + "(");
        boolean comma = false;
        if (context) {
            w.write("Context context");
            comma = true;
        }

        int sz = instvars.size();
        for (String instvar : instvars) {
            if (comma) w.write(", ");
            comma = true;
            w.write("String " + instvar.substring(0, instvar.length() - 1));
        }
        w.write(") {");
        if (context) {
            w.write(NL + indent(2) + "context_ = context;");
        }
        for (String instvar : instvars) {
            w.write(NL + indent(2) + instvar + " = " + instvar.substring(0, instvar.length() - 1) + ";");
        }
        // A constructor with nothing to assign stays on one line as `{}`.
        if (sz > 0 || context) w.write(NL + indent(1));
        w.write("}\n");

        // Recursively call to write a default constructor (without params)
        if (sz > 0) {
            writeConstructors(w, clsname, new ArrayList<String>(), context);
        }
    }

    private static void writeClassClose(Writer w) throws IOException {
        w.write("\n}\n");
    }

    /**
     * As a side effect this fills instvars, which genJava needs before it writes fields and
     * constructors.
     */
    private static void writeFunctions(Writer w, List<Block> blocks, List<String> instvars, boolean addOverrideAnnotation) throws IOException, HtmlToJavaException {

        int sz = blocks.size();
        for (Block block : blocks) {
            if (! block.ignore) {
                writeFunction(w, block.name, block.text, instvars, addOverrideAnnotation);
            }
        }
    }

    private static void writeFunction(Writer w, String name, StringBuilder block, List<String> instvars, boolean addOverrideAnnotation) throws IOException, HtmlToJavaException {

        // escape quotes/slashes, then split into text and inserted expressions

        block = escapeQuotes(block);
        List<String> params = new ArrayList<String>();
        StringBuilder[] blocks = replaceParamsAndI18n(block, params, instvars);
        writeFunctionSignature(w, name, params, addOverrideAnnotation);

        int sz = blocks.length;
        // With no markers there is one text section. The loop would treat it the same way, since
        // index 0 is always text.
        if (sz == 1) {
            writeSection(w, blocks[0], false);
        } else {
            for (int i = 0; i < sz; ++i) {
                writeSection(w, blocks[i], (i & 1) == 1);       // if i is odd, this is a parameter block
            }
        }
        w.write(indent(1) + "}\n\n\n");
    }

    /**
     * Text sections become string-literal prints and expression sections become bare prints. For
     * example, text "x\n\ny" gives println("x"), println() and print("y"), and a trailing line
     * break turns that last print into println. Expression sections never end a line.
     */
    private static void writeSection(Writer w, StringBuilder block, boolean paramblock) throws IOException {
        BufferedReader reader = new BufferedReader(new StringReader(block.toString()));

        String s = reader.readLine();
        String q = null;
        while (s != null) {
            q = reader.readLine();
            if (q == null) {
                // nothing, print()
                if (paramblock) {
                    w.write(indent(2) + "o.print(" + s + ");\n");
                } else if (block.charAt(block.length() - 1) == '\n' || block.charAt(block.length() - 1) == '\r') {
                    w.write(indent(2) + "o.println(\"" + s + "\");\n");
                } else {
                    w.write(indent(2) + "o.print(\"" + s + "\");\n");
                }
            } else {
                // more lines, println()
                if (paramblock) {
                    w.write(indent(2) + "o.print(" + s + ");\n");
                } else {
                    if (s.isEmpty()) {
                        w.write(indent(2) + "o.println();\n");
                    } else {
                        w.write(indent(2) + "o.println(\"" + s + "\");\n");
                    }
                }
            }
            s = q;
        }
    }

    /**
     * Parameters appear in the order their markers first occur, each as a String named after its
     * marker.
     */
    private static void writeFunctionSignature(Writer w, String name, List<String> params, boolean addOverrideAnnotation) throws IOException {
        if (addOverrideAnnotation) {
            w.write(indent(1) + "@Override\n");
        }
        w.write(indent(1) + "public void write" + name + "(" + WRITER_CLASS_NAME + " o");

        for (String param : params) {
            w.write(", String " + param);
        }
        w.write(") {\n");
    }
    
    
    /**
     * Parse a message.  Add the #$param$ names to <i>params</i>, and add names ending
     * in an underscore to <i>instvars</i>.  #[template#function]$ becomes an sdl include
     * and #{bundle#key} an i18n lookup.  Return an array of:
     *
     * even:    message text
     * odd:     inserted java expression
     *
     * @param block     block to search
     * @param params    list that collects all the parameters
     * @param instvars  list that collects all the instance variables found in the message
     *
     */
    private static  StringBuilder[] replaceParamsAndI18n(StringBuilder block, List<String> params, List<String> instvars) throws IOException, HtmlToJavaException {

        String source = block.toString();
        char[] chars = source.toCharArray();
        
        // text sections sit at even indices, inserted expressions at odd ones.  so for a simple
        // message without any params or i18n, size() == 1.

        List<StringBuilder> retvec = new ArrayList<StringBuilder>();
        StringBuilder ret = new StringBuilder();
        
        // Example: "Hi #$name$, #{b#k}" yields "Hi ", then name, then ", ", then
        // i18n.msg("b","k"), then an empty text section added after the loop.
        for (int i = 0; i < chars.length; ++i) {
            switch (chars[i]) {
                // There is no break before default. When no valid marker follows, the '#' falls
                // through and is kept as plain text, so "#$a b$" stays literal because the space
                // ends the search.
                case '#':
                    // Check next char: '$', '[' or '{'
                    
                    String insert = null;
                    int close = -1;
                    
                    if (i + 1 < chars.length) {
                        switch (chars[i+1]) {
                          case '$' :
                            // This could be a Param
                            close = findParamAndI18nClose(chars, i + 2, '$');
                            if (close != -1) {
                                insert = new String(chars, i + 2, close - (i + 2));
                                // A trailing underscore makes the name an instance variable rather
                                // than a method parameter. In both lists a repeated name is kept
                                // once.
                                if (insert.endsWith("_")) {
                                    if (! instvars.contains(insert)) instvars.add(insert);
                                } else {
                                    if (! params.contains(insert)) params.add(insert);
                                }
                            }
                            break;
                          case '[' :
                            // This could be a subtemplate
                            close = findParamAndI18nClose(chars, i + 2, ']');
                            if (close != -1) {
                                // template#function
                                String template = new String(chars, i + 2, close - (i + 2));
                                String function = null;
                                // Without '#', the whole text is the template, and null selects
                                // its root block.
                                int hash = template.indexOf('#');
                                if (hash != -1) {
                                    function = template.substring(hash + 1);
                                    template = template.substring(0, hash);
                                }
                            
                                if (function == null) {
                                    insert = "HtmlCompiler.sdl_include(context_,\"" + template + "\",null)";
                                } else {
                                    insert = "HtmlCompiler.sdl_include(context_,\"" + template + "\",\"" + function + "\")";
                                }
                            }
                            break;
                          case '{' :
                            // This could be an {bundle#key}
                            close = findParamAndI18nClose(chars, i + 2, '}');
                            if (close != -1) {
                                String key = new String(chars, i + 2, close - (i + 2));
                                String bundle = null;
                                
                                // Without '#', the key is looked up through i18n.core; with one,
                                // the part before it is the bundle.
                                int pound = key.indexOf('#');
                                if (pound != -1) {
                                    bundle = key.substring(0, pound);
                                    key = key.substring(pound + 1);
                                }
                                if (bundle == null) {
                                    insert = "i18n.core(\"" + key + "\")";
                                } else {
                                    insert = "i18n.msg(\"" + bundle + "\",\"" + key + "\")";
                                }
                            }
                            break;
                        }
                    }
                    if (insert != null) {
                        retvec.add(ret);
                        ret = new StringBuilder();
                        ret.append(insert);
                        retvec.add(ret);
                        ret = new StringBuilder();
                        // i jumps to the closing character, and the loop's ++i resumes just after
                        // it.
                        i = close;
                        break;
                    }
                default:
                    ret.append(chars[i]);
            }
        }
            
        retvec.add(ret);
        return retvec.toArray(new StringBuilder[retvec.size()]);
    }
    
    /**
     * Returns the index of the first close character at or after curindex. Returns -1 if the end
     * is reached, or if a listed delimiter other than close comes first. Unlisted characters, such
     * as letters, digits, '.', '_', '-' and '#', may appear inside, which is why `#{bundle#key}`
     * and `#[template#function]` parse.
     */
    private static final int findParamAndI18nClose(char[] chars, int curindex, char close) {
        for (int i = curindex; i < chars.length; ++i) {
            switch (chars[i]) {
                case ' ':               // SPACE      0010_0000   U+0020 32  0
                case '!':               // !          0010_0001   U+0021 33 !
                case '"':               // "          0010_0010   U+0022 34 "
                case '%':               // %          0010_0101   U+0025 37 %
                case '&':               // &          0010_0110   U+0026 38 &
                case '\'':              // '          0010_0111   U+0027 39 '
                case '(':               // (          0010_1000   U+0028 40 (
                case ')':               // )          0010_1001   U+0029 41 )
                case '*':               // *          0010_1010   U+002A 42 *
                case '+':               // +          0010_1011   U+002B 43 +
                case ',':               // ,          0010_1100   U+002C 44 ,
                case '/':               // /          0010_1111   U+002F 47 /
                case ':':               // :          0011_1010   U+003A 58 :
                case ';':               // ;          0011_1011   U+003B 59 ;
                case '<':               // <          0011_1100   U+003C 60 <
                case '=':               // =          0011_1101   U+003D 61 =
                case '>':               // >          0011_1110   U+003E 62 >
                case '[':               // [          0101_1011   U+005B 91 [
                case '\\':              // \          0101_1100   U+005C 92 \
                case ']':               // ]          0101_1101   U+005D 93 ]
                case '^':               // ^          0101_1110   U+005E 94 ^
                case '`':               // `          0110_0000   U+0060 96 `
                case '{':               // {          0111_1011   U+007B 123 {
                case '|':               // |          0111_1100   U+007C 124 |
                case '~':               // ~          0111_1110   U+007E 126 ~      
                case '\t':              // HT         0000_1001   U+0009 9   \t 
                case '\n':              // NL (LF)    0000_1010   U+000A 10  \n
                case '\r':              // CR         0000_1101   U+000D 13  \r
                    // For ']' and '}', close is itself a listed character, so this check lets it
                    // through to the match below.
                    if (chars[i] != close) return -1;
            }
            if (chars[i] == close) return i;
        }
        return -1;
    }
    
    /**
     * Parse a message.  Add the #$param$ names to <i>params</i>, and add names ending
     * in an underscore to <i>instvars</i>.  Return an array of:
     *
     * even:    message text
     * odd:     parameter name
     *
     * @param block     block to search
     * @param params    list that collects all the parameters
     * @param instvars  list that collects all the instance variables found in the message
     *
     */
    private static StringBuilder[] replaceParams(StringBuilder block, List<String> params, List<String> instvars) throws IOException, HtmlToJavaException {

        // Only `#$name$` markers are handled, through plain indexOf searches: the text up to each
        // `#$` becomes a text section and the name up to the next `$` becomes a name section.
        // Unlike replaceParamsAndI18n, this throws on a missing closing `$` or an empty name
        // instead of keeping the text. For example, "a#$x$b" gives a, x, b.
        String source = block.toString() ;
        int e = 0;
        int s;
        
        // text sections sit at even indices, parameter names at odd ones.  so for a simple
        // message without any params, size() == 1.

        List<StringBuilder> retvec = new ArrayList<StringBuilder>();
        StringBuilder ret = new StringBuilder();

        while ((s = source.indexOf(PARAM_PREFIX, e)) != -1) {

            // block
            ret.append(source, e, s);
            s = s + PARAM_PREFIX_LEN;

            e = source.indexOf(PARAM_SUFFIX, s);
            if (e == -1) {
                throw new HtmlToJavaException("There is no close " + PARAM_SUFFIX + " on a paramter in block: " + source);
            }
            String param = source.substring(s, e);
            if (param.isEmpty()) throw new HtmlToJavaException("0 Length parameter in block; " + source);

            if (param.charAt(param.length() - 1) == '_') {
                if (! instvars.contains(param)) instvars.add(param);
            } else {
                if (! params.contains(param)) params.add(param);
            }

            retvec.add(ret);
            ret = new StringBuilder();
            ret.append(param);
            retvec.add(ret);
            ret = new StringBuilder();
            // e points at the closing `$`. Stepping past it makes the next search, and the final
            // copy, start after the marker.
            e += PARAM_SUFFIX_LEN;
        }
        ret.append(source.substring(e));
        retvec.add(ret);

        return retvec.toArray(new StringBuilder[retvec.size()]);
    }

    /**
     * Inserts a backslash before each quote and backslash, changing str itself and returning it.
     * The ++i skips the original character that just shifted right, so it is not escaped again.
     * For example, say "hi" becomes say \"hi\".
     */
    private static StringBuilder escapeQuotes(StringBuilder str) {
        for (int i = 0; i < str.length(); ++i) {
            char c = str.charAt(i);
            switch (c) {
                case '"' : str.insert(i, '\\');  ++i; break;
                case '\\' : str.insert(i, '\\');  ++i; break;
            }
        }
        return str;
    }

    public static String readFile(String file) {
        try {
            // Files.readString decodes the file as UTF-8. Unreadable or non-UTF-8 input gives
            // null, which compile turns into false.
            return Files.readString(new File(file).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Holds one template block: the text between directives, ignore set for TSIGEN blocks, and the
     * name from the TSISTATIC name= value, null for TSIGEN.
     */
    private static class Block {
        StringBuilder text = null;
        boolean ignore = false;
        String name = null;
    }

}
