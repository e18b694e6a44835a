/*
 * Turns an HTML template into a Java source file, and at run time renders the template blocks that
 * the generated code includes. compile reads the file and scans its HTML comments for TSIFILE,
 * TSISTATIC and TSIGEN directives, splitting the text around them into Block records. TSIFILE
 * supplies the class name, superclass, interface, package and one import. genJava then writes a
 * display method that replays the blocks in order, one writeName method per TSISTATIC block, the
 * instance fields found while writing those methods, and the constructors. Inside TSISTATIC text,
 * #$name$ becomes a method parameter, or a field when the name has a trailing underscore;
 * #[template#function] becomes a call to sdl_include, and #{bundle#key} becomes an i18n lookup.
 */
package com.bralatix.tools;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.TreeSet;
import java.util.Vector;

 //* -------------------------------------------------------------------------

 /**
  * This tool is used to compile the html files into java classes which
  * will be used by Traction.
  */

public class
HtmlCompiler {

    //---------------------------------------------------------------------------
    private static final String FILE =      "TSIFILE";
    /**
     * Directive names are compared case-insensitively against the first token after "<!--".
     * TSISTATIC starts a named block that becomes a writeName method, TSIGEN starts an unnamed
     * block that display prints verbatim, and TSIFILE carries the class settings.
     */
    private static final String STATIC =    "TSISTATIC";
    private static final String GEN =       "TSIGEN";

    //---------------------------------------------------------------------------
    private static final String SC =        "<!--";
    /**
     * Only comments between these markers are inspected. A directive comment is removed from the
     * output text, while any other comment stays inside the surrounding block.
     */
    private static final String EC =        "-->";

    //---------------------------------------------------------------------------
    private static final String PARAM_PREFIX = "#$";
    /**
     * Parameter markers in template text take the form #$name$; display also uses these markers to
     * build the literal strings it passes as arguments.
     */
    private static final String PARAM_SUFFIX = "$";

    /**
     * Called by generated code for each #[template] or #[template#function] marker; it returns the
     * rendered text for the caller to print. It returns an empty string when context or template
     * is null, as it is in a generated object built without a Context. A missing template or block
     * yields an HTML comment describing the failure instead of an exception. With function null
     * the template's root block is rendered, otherwise the named block, evaluated against the
     * context's current scope.
     */
    public static String
    sdl_include(final Context context, final String template, final String function) throws IOException {
        final StringWriter sw = new StringWriter();
        if ((context != null) && (template != null)) {
            final SdlFactory sdl = context.getSdlFactory();
            final CompiledTemplate file = sdl.getCompiledTemplate(template);
            if (file == null) {
                sw.write("<!--XXX include failed.  template not found: '" + template + "' XXX-->");
            } else {
                final Tag tag = (function == null) ? file.getRootBlock() : file.getBlock(function);
                if (tag == null) {
                    sw.write("<!--XXX include failed.  function not found: '" + template + "#" + function + "' XXX-->");
                } else {
                    final PrintWriter pw = new PrintWriter(sw);
                    tag.eval(context.getCurrentScope(), pw);
                    // Flush so everything the tag printed reaches the StringWriter before it is
                    // read.
                    pw.flush();
                }
            }
        }
        return sw.toString();
    }

    private static final int PARAM_PREFIX_LEN = PARAM_PREFIX.length();
    private static final int PARAM_SUFFIX_LEN = PARAM_SUFFIX.length();
    //---------------------------------------------------------------------------
    private static String NL =              "\n";
    //---------------------------------------------------------------------------
    private static final int INDENT =       4;

    //---------------------------------------------------------------------------
    private static String
    indent(int i) {
        // Builds INDENT spaces per level, so indent(2) is eight spaces.
        char c[] = new char[i * INDENT];
        for (int j = 0; j < c.length; j++)
            c[j] = ' ';
        return new String(c);
    }

    //* ------------------------------------------------------------------------

    /**
     * This function is called from the command line
     * @param args - the set of html files to compile
     */

    //-----------------------------------------------------------------------------
    public static void
    main(String[] args) {
        boolean r = false;
        if (NL == null) {
            System.out.println("Failed to get line separator.");
            return;
        }
        // Each argument is compiled on its own. A failure, whether a false result or an
        // HtmlCompilerException, is reported and the loop moves on to the next file.
        for (int i = 0; i < args.length; i++) {

            r = false;
            try {
                r = compile(args[i]);
            } catch (HtmlCompilerException e) {
                System.out.println(e.toString());
                r = false;
            }
            // i + 1 is summed before string concatenation, so the first file is reported as "1
            // success" rather than "01 success".
            if (r)
                System.out.println(i + 1 + " success    " + args[i]);
            else
                System.out.println(i + 1 + " failed     " + args[i]);
        }
    }

    //-----------------------------------------------------------------------------
    public static boolean
    compile(String file) throws HtmlCompilerException {
        // Per-file settings from the TSIFILE directive. Each stays null when its key is absent,
        // and a later TSIFILE that has a class key replaces all of them.
        String outfile = null;
        String extend = null;
        String implement = null;
        String pkg = null;
        String imp = null;
        Vector<Block> blocks = new Vector<Block>();
        // Stays null until the first TSISTATIC or TSIGEN directive, so any text before that
        // directive is dropped by appendToBlock and storeBlock.
        StringBuffer curBlock = null;
        // Name of the block being collected. TSISTATIC sets it and TSIGEN clears it, and it is
        // stored with the block when the next directive or the end of the file closes that block.
        String nextname = null;
        // A missing or unreadable file yields false rather than an exception.
        String fdata = readFile(file);
        if (fdata == null)
            return false;
        // Upper-cased copy searched by getValue, so key names match in any case; the value itself
        // is then cut from fdata.
        String fdataUpper = fdata.toUpperCase();

        // s marks the start of block text not yet copied; ec starts at -1 so the first search
        // begins at index 0.
        int sc = 0, ec = -1, s = 0, e = 0;
        String type, name;
        boolean ignoreBlock = false;

        while (true) {
            // Each search starts one past the previous comment's close; a missing "-->" (ec ==
            // -1) ends the scan, leaving the rest of the file as block text.
            sc = fdata.indexOf(SC, ec + 1);
            if (sc == -1)
                break;

            ec = fdata.indexOf(EC, sc);
            if (ec == -1)
                break;

            // The type is the first token after "<!--", so "<!-- TSISTATIC name=header -->" gives
            // TSISTATIC. A comment whose first token is none of the three directives falls through
            // every branch without moving s, so it stays in the block text.
            type = getType(fdata, sc, ec);

            if (type.equalsIgnoreCase(FILE)) {
                // Text up to the directive joins the current block, but no new block starts, so
                // text on both sides of a TSIFILE comment lands in the same block.
                e = sc;
                appendToBlock(curBlock, fdata, s, e);

                name = getValue("class", fdata, fdataUpper, sc, ec);
                // Settings are taken only when the comment has a class key.
                if (name != null) {
                    outfile = name;
                    extend = getValue("extends", fdata, fdataUpper, sc, ec);
                    implement = getValue("implements", fdata, fdataUpper, sc, ec);
                    pkg = getValue("package", fdata, fdataUpper, sc, ec);
                    imp = getValue("import", fdata, fdataUpper, sc, ec);
                }

                // Skip past "-->" so the directive comment itself never appears in any block.
                s = ec + EC.length();
            } else if (type.equalsIgnoreCase(STATIC)) {
                e = sc;
                appendToBlock(curBlock, fdata, s, e);
                // Closes the block in progress, if there is one, before starting the new named
                // block.
                storeBlock(curBlock, nextname, ignoreBlock, blocks);

                nextname = getValue("name", fdata, fdataUpper, sc, ec);
                curBlock = new StringBuffer();
                ignoreBlock = false;

                s = ec + EC.length();
            } else if (type.equalsIgnoreCase(GEN)) {
                e = sc;
                appendToBlock(curBlock, fdata, s, e);
                storeBlock(curBlock, nextname, ignoreBlock, blocks);

                // TSIGEN blocks carry no name. They are marked ignore, which keeps them out of
                // writeFunctions and makes display print their text directly.
                nextname = null;
                curBlock = new StringBuffer();
                ignoreBlock = true;

                s = ec + EC.length();
            }
        }

        // The text after the last directive, up to the end of the file, closes the final block.
        e = fdata.length();
        appendToBlock(curBlock, fdata, s, e);
        storeBlock(curBlock, nextname, ignoreBlock, blocks);

        // Without a TSIFILE class there is no output class name, so no Java file is written.
        if (outfile == null) {
            throw new HtmlCompilerException("tsifile must appear");
        }

        return generateJava(outfile, extend, implement, pkg, imp, blocks);
    }

    //-----------------------------------------------------------------------------
    private static void
    appendToBlock(StringBuffer curBlock, String fdata, int s, int e) {
        // A null buffer means no block has started yet, so the text is dropped.
        if (curBlock != null)
            curBlock.append(fdata.substring(s, e));
    }
    //-----------------------------------------------------------------------------
    private static int
    storeBlock(StringBuffer curBlock, String nextname, boolean ignoreBlock, Vector<Block> blocks) {
        // Returns the new block's index, or -1 when there is no block; callers ignore the result.
        // The buffer itself is stored, and callers create a fresh one afterwards.
        if (curBlock == null) {
            return -1;
        } else {
            HtmlCompiler.Block b = new HtmlCompiler.Block();
            b.text = curBlock;
            b.ignore = ignoreBlock;
            b.name = nextname;
            blocks.addElement(b);
            return blocks.size() - 1;
        }
    }

    //-----------------------------------------------------------------------------
    private static String
    getType(String fdata, int sc, int ec) {
        // Reads the token that starts right after "<!--"; getToken skips any leading spaces.
        return getToken(fdata, sc + SC.length());
    }

    //-----------------------------------------------------------------------------
    private static String
    getValue(String name, String fdata, String fdataUpper, int sc, int ec) {
        int s = 0, eq;
        String ret;
        // Finds the first case-insensitive occurrence of the key at or after the comment start,
        // and rejects it if it lies beyond the comment's "-->". The key is matched as plain text,
        // not as a whole word.
        s = fdataUpper.indexOf(name.toUpperCase(), sc);
        if (s == -1 || s > ec)
            return null;
        eq = fdata.indexOf('=', s);
        // The value is the token after the next '='. For "<!-- TSIFILE class=Page extends=Base
        // -->", the key "extends" gives "Base".
        ret = getToken(fdata, eq);
        return ret;
    }

    //-----------------------------------------------------------------------------
    private static String
    getToken(String fdata, int s) {

        // Skips any run of spaces, '=' and '-' characters, then reads up to the next such
        // character, so "=Page -->" gives "Page". Tabs and line breaks are not separators, and a
        // value cannot hold a hyphen because '-' ends it.
        while (fdata.charAt(s) == ' '
                || fdata.charAt(s) == '='
                || fdata.charAt(s) == '-') {
            s++;
        }
        int e = s;
        while (fdata.charAt(e) != ' '
                && fdata.charAt(e) != '='
                && fdata.charAt(e) != '-') {
            e++;
        }
        String ret = fdata.substring(s, e);
        return ret;
    }

    //-----------------------------------------------------------------------------
    private static boolean
    generateJava(String outfile, String extend, String implement, String pkg, String imp, Vector<Block> blocks) throws HtmlCompilerException {
        // An I/O failure while writing is reported as false, while an HtmlCompilerException still
        // propagates to main.
        try {
            boolean r = genJava(outfile, extend, implement, pkg, imp, blocks);
            return r;
        } catch (IOException e) {
            return false;
        }

    }
    //-----------------------------------------------------------------------------
    private static boolean
    genJava(String outfile, String extend, String implement, String pkg, String imp, Vector<Block> blocks)
            throws IOException, HtmlCompilerException {
        // The file is named after the TSIFILE class and created relative to the working directory;
        // FileWriter overwrites an existing file of that name.
        BufferedWriter w = new BufferedWriter(new FileWriter(outfile + ".java"));
        try {
        // Collects #$name_$ markers found while the methods are written. Fields and constructors
        // can only be written once every block has been scanned, so they follow the methods in the
        // class.
        Vector<String> instvars = new Vector<String>();

        writePackage(w, pkg);

        writeImports(w, imp);

        writeClassOpen(w, outfile, extend, implement);


        writeNewLineVar(w);


        // With a superclass, display and every writeName method get @Override, so the superclass
        // must declare matching methods for the output to compile.
        boolean addOverrideAnnotation = (extend != null);
        // escapeQuotes edits a block's buffer in place, so each block must be escaped exactly
        // once: display escapes only TSIGEN blocks, and writeFunction escapes only TSISTATIC
        // blocks.
        writeDisplayFunction(w, blocks, addOverrideAnnotation);

        //add functions.
        writeFunctions(w, blocks, instvars, addOverrideAnnotation);

        //scrub the duplicates in the list.
        TreeSet<String> s = new TreeSet<String>(instvars);
        // The TreeSet also sorts the names, so fields and constructor parameters appear in
        // alphabetical order.
        instvars = new Vector<String>(s);
        // VERSION_ is always declared with its own initializer by writeInstanceVars, so it must
        // not become a plain field or a constructor parameter.
        instvars.remove("VERSION_");

        //write the instance vars.
        writeInstanceVars(w, instvars);

        //write the constructor.
        writeConstructors(w, outfile, instvars, false);

        //write the constructors with the context
        writeConstructors(w, outfile, instvars, true);

        //closers.
        writeClassClose(w);

        w.flush();
        return true;
        } finally {
            // The writer is closed even when a write fails, and the exception still reaches
            // generateJava.
            w.close();
        }
    }

    /**
     * Generates display(out), which renders every block in file order. TSIGEN text is printed
     * verbatim, and each TSISTATIC block becomes a call to its writeName method. An unnamed
     * TSISTATIC block is rejected because the method name is built from the block name.
     */
    private static void
    writeDisplayFunction(final Writer w, final Vector<Block> blocks, final boolean addOverrideAnnotation)
            throws IOException, HtmlCompilerException {
        //write out back to a java file.
        if (addOverrideAnnotation) {
            w.write(indent(1) + "@Override" + NL);
        }
        w.write(indent(1) + "public void display(TractionWriter out) throws IOException {" + NL);



        final int sz = blocks.size();
        for (int i = 0; i < sz; i++) {
            final Block cur = blocks.elementAt(i);

            if (cur.ignore == true) {
                // Escaping lets each line sit inside a Java string literal. readLine splits on \n,
                // \r or \r\n and drops the break, which is then restored by choosing println.
                final BufferedReader r = new BufferedReader(new StringReader(escapeQuotes(cur.text).toString()));
                String line = r.readLine();
                String next = line;

                while (line != null) {
                    next = r.readLine();
                    // Every line but the last is written with println and the last with print, so
                    // "a\nb" becomes println("a") then print("b").
                    if (next == null)
                        w.write(indent(2) + "out.print(\"" + line + "\");" + NL);
                    else
                        w.write(indent(2) + "out.println(\"" + line + "\");" + NL);
                    line = next;
                }
                continue;
            }


            Vector<String> params  = new Vector<String>();
            // Only the parameter names are wanted here, in the same first-appearance order
            // writeFunctionSignature will list them; the throwaway vector keeps instance variables
            // out of the real list.
            replaceParamsAndI18n(cur.text, params, new Vector<String>());
            if (cur.name == null)
                throw new HtmlCompilerException("Unnamed tsistatic block");
            w.write(indent(2) + "write" + cur.name + "(out");
            final int psz = params.size();
            for (int j = 0 ; j < psz; j++)
                w.write(", \"" + PARAM_PREFIX + params.elementAt(j) + PARAM_SUFFIX + "\"");

            w.write(");" + NL);
        }

        w.write(indent(1) + "}" + NL + NL + NL);

    }
    //-----------------------------------------------------------------------------
    private static void
    writePackage(Writer w, String pkg) throws IOException {
        if (pkg != null) {
            w.write("package " + pkg + ";" + NL + NL);
        }
    }
    //-----------------------------------------------------------------------------
    private static void
    writeImports(Writer w, String imp) throws IOException {
        // Fixed imports needed by the generated bodies and fields. The TSIFILE import key adds at
        // most one more, and it is a single token because values end at a space, '=' or '-'.
        w.write("import java.io.IOException;" + NL);
        w.write("import com.bralatix.tools.HtmlCompiler;" + NL);
        w.write("import com.bralatix.sdk.i18n;" + NL);
        w.write("import com.bralatix.sdk.TractionWriter;" + NL);
        w.write("import com.bralatix.sdk.Context;" + NL);
        w.write("import com.bralatix.sdk.sdl.*;" + NL);
        if (imp != null) {
            w.write("import " + imp + ";" + NL);
        }
        w.write(NL);
    }
    //-----------------------------------------------------------------------------
    private static void
    writeClassOpen(Writer w, String outfile, String extend, String implement) throws IOException {
        // Silences warnings for generated fields, such as VERSION_, that the class may never read.
        w.write("@SuppressWarnings(\"unused\")" + NL);
        w.write("public class " + outfile);
        if (extend != null)
            w.write(" extends " + extend);
        if (implement != null)
            w.write(" implements " + implement);
        w.write(" {" + NL + NL);
    }
    //-----------------------------------------------------------------------------
    private static void
    writeInstanceVars(Writer w, Vector<String> instvars) throws IOException {
        w.write(NL);
        // VERSION_ is declared here with its initializer, which is why genJava removes it from the
        // marker list.
        w.write(indent(1) + "private String VERSION_ = tsi.admin.ServerAdmin.getServerDataInterpreter().getBumpedVersionString();" + NL);
        // context_ is read by the generated sdl_include calls. It stays null unless a Context
        // constructor is used, and in that case includes render as empty strings.
        w.write(indent(1) + "private Context context_ = null;" + NL);

        final int sz = instvars.size();
        for (int i = 0; i < sz; i++) {
            // Each instance-variable marker becomes a String field that starts null and is
            // assigned by the constructors.
            w.write(indent(1) + "private String " + instvars.elementAt(i).toString() + " = null;" + NL);
        }

        w.write(NL);
    }

    //-----------------------------------------------------------------------------
    private static void
    writeConstructors(final Writer w, final String clsname, final Vector<String> instvars, final boolean context) throws IOException {
        // Writes one constructor taking a String for every field, named without the trailing
        // underscore, so [a_, b_] gives "(String a, String b)" with body "a_ = a; b_ = b;". With
        // context true, the Context parameter comes first and is stored in context_.
        w.write(NL + indent(1) + "public " + clsname + "(");
        boolean comma = false;
        if (context) {
            w.write("Context context");
            comma = true;
        }
        String cur = null;
        final int sz = instvars.size();
        for (int i = 0; i < sz; i++) {
            if (comma)
                w.write(", ");

            comma = true;
            cur = instvars.elementAt(i).toString();
            // Drops the last character, the underscore that every instance-variable name ends
            // with.
            w.write("String " + cur.substring(0, cur.length() - 1));
        }
        w.write(") {");

        if (context) {
            w.write(NL + indent(2) + "context_ = context;");
        }

        for (int i = 0; i < sz; i++) {
            cur = instvars.elementAt(i).toString();
            w.write(NL + indent(2) + cur + " = " + cur.substring(0, cur.length() - 1) + ";");
        }

        // A constructor with no body closes on the same line, as "public Page() {}".
        if ((sz > 0) || context) {
            w.write(NL + indent(1));
        }

        w.write("}" + NL);
        //write a default constructor.
        if (sz > 0) {
            // When fields exist, a second constructor with no field parameters is added. genJava
            // calls this method twice, so a class with fields gets four constructors and one
            // without fields gets two.
            writeConstructors(w, clsname, new Vector<String>(), context);
        }
    }

    //-----------------------------------------------------------------------------
    private static void
    writeClassClose(Writer w) throws IOException {
        w.write(NL + "}" + NL);
    }

    //-----------------------------------------------------------------------------
    private static void
    writeNewLineVar(Writer w) throws IOException {
    }

    //-----------------------------------------------------------------------------
    private static void
    writeFunctions(Writer w, Vector<Block> blocks, Vector<String> instvars, boolean addOverrideAnnotation)
            throws IOException, HtmlCompilerException {

        Block cur = null;
        int sz = blocks.size();
        for (int i = 0; i < sz; i++) {
            cur = blocks.elementAt(i);
            // TSIGEN blocks get no method, because display prints them directly.
            if (cur.ignore == false)
                writeFunction(w, cur.name, cur.text, instvars, addOverrideAnnotation);
        }
    }

    //-----------------------------------------------------------------------------
    private static void
    writeFunction(Writer w, String name, StringBuffer block, Vector<String> instvars, boolean addOverrideAnnotation)
            throws IOException, HtmlCompilerException {

        // Quotes and backslashes are escaped before splitting. findParamAndI18nClose rejects both
        // characters inside a marker, so the inserted expressions are unaffected.
        block = escapeQuotes(block);
        Vector<String> params = new Vector<String>();
        // The returned array alternates literal text and inserted expressions, starting with text,
        // so even indexes hold literals and odd indexes hold Java expressions; "Hi #$name$!" gives
        // ["Hi ", "name", "!"].
        StringBuffer[] blocks = replaceParamsAndI18n(block, params, instvars);
        writeFunctionSignature(w, name, params, addOverrideAnnotation);
        for (int i = 0; i < blocks.length; i++) {
            writeSection(w, blocks[i], (((i % 2) == 1) ? true : false));
        }
        w.write(indent(1) + "}" + NL + NL + NL);
    }

    //-----------------------------------------------------------------------------
    private static void
    writeSection(Writer w, StringBuffer block, boolean paramblock) throws IOException {
        BufferedReader r = new BufferedReader(new StringReader(block.toString()));
        // readLine drops line terminators, so whether the final line needs println is decided from
        // the buffer's last character.
        boolean endsNl = block.length() > 0
                && (block.charAt(block.length() - 1) == '\n' || block.charAt(block.length() - 1) == '\r');
        String line = r.readLine();
        String next = line;

        while (line != null) {
            next = r.readLine();
            // For text "ab\ncd" this writes println("ab") then print("cd"); for "ab\n" it writes
            // only println("ab"). Expression sections are always written unquoted with print, so
            // the expression's value is what gets output.
            if (next == null && (paramblock || !endsNl)) {
                //no eol char, finished the section without a \n
                if (paramblock)
                    w.write(indent(2) + "o.print(" + line + ");" + NL);
                else
                    w.write(indent(2) + "o.print(\"" + line + "\");" + NL);
            } else {

                //print a full line with a newline character added.
                if (paramblock) {
                    w.write(indent(2) + "o.print(" + line + ");" + NL);
                } else {
                    if (line.length() == 0) {
                        // An empty line becomes a bare println() so the blank line is kept.
                        w.write(indent(2) + "o.println();" + NL);
                    } else {
                        w.write(indent(2) + "o.println(\"" + line + "\");" + NL);
                    }
                }
            }
            line = next;
        }
    }

    //-----------------------------------------------------------------------------
    private static void
    writeFunctionSignature(Writer w, String name, Vector<String> params, boolean addOverrideAnnotation)
            throws IOException {
        if (addOverrideAnnotation) {
            w.write(indent(1) + "@Override" + NL);
        }
        // Parameters are listed in first-appearance order, the same order in which display passes
        // its arguments.
        w.write(indent(1) + "public void write" + name + "(TractionWriter o");
        final int sz = params.size();
        for (int i = 0; i < sz; i++) {
            w.write(", String " + params.elementAt(i));
        }
        w.write(") throws IOException {" + NL);
    }

    //-----------------------------------------------------------------------------
    private static StringBuffer[]
    replaceParamsAndI18n(StringBuffer block, Vector<String> params, Vector<String> instvars)
            throws IOException, HtmlCompilerException {

        // Scans one character at a time. A '#' followed by '$', '[' or '{' and a valid closing
        // character becomes an inserted expression; any other '#' is copied as text.
        final String wk = block.toString();
        final char[] c = wk.toCharArray();
        final Vector<StringBuffer> retvec = new Vector<StringBuffer>();
        StringBuffer ret = new StringBuffer();

        String insert = null;
        int close = -1;
        for (int i = 0; i < c.length; i++) {
            insert = null;
            switch (c[i]) {
                case '#' : {
                    close = -1;
                    // A '#' as the final character has nothing after it and is kept as text.
                    if ((i+1) < c.length) {
                        switch (c[i+1]) {
                            case '$': {
                                //param
                                close = findParamAndI18nClose(c, i + 2, '$');
                                if (close != -1) {
                                    final String param = new String(c, i + 2, (close - (i + 2)));
                                    insert = param;
                                    // A trailing underscore marks an instance variable, and other
                                    // names become method parameters; each name is listed once
                                    // however often it appears.
                                    if (param.endsWith("_")) {
                                        //an instance variable
                                        if (instvars.indexOf(param) == -1)
                                            instvars.addElement(param);
                                    } else {
                                        if (params.indexOf(param) == -1)
                                            params.addElement(param);
                                    }
                                }
                                break;
                            }
                            case '[': {
                                close = findParamAndI18nClose(c, i + 2, ']');
                                if (close != -1) {
                                    String template = new String(c, i + 2, (close - (i + 2)));
                                    String function = null;
                                    final int hash  = template.indexOf('#');
                                    if (hash != -1) {
                                        // #[page#header] gives template page and function header;
                                        // without a '#' the template's root block is included.
                                        function    = template.substring(hash + 1);
                                        template    = template.substring(0, hash);
                                    }
                                    if (function == null) {
                                        insert = "HtmlCompiler.sdl_include(context_,\"" + template + "\",null)";
                                    } else {
                                        insert = "HtmlCompiler.sdl_include(context_,\"" + template + "\",\"" + function + "\")";
                                       }
                                }

                                break;
                            }
                            case '{': {
                                //i18n
                                close = findParamAndI18nClose(c, i + 2, '}');
                                if (close != -1) {
                                    String key                  = new String(c, i + 2, (close - (i + 2)));
                                    String bundle               = null;
                                    // #{msgs#title} gives bundle msgs and key title and calls
                                    // i18n.msg; #{title} has no bundle and uses i18n.core.
                                    final int pound             = key.indexOf('#');
                                    if (pound != -1) {
                                        bundle = key.substring(0, pound);
                                        key     = key.substring(pound + 1);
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
                    }
                    //a replaced chunk becomes its own section
                    if (insert != null) {
                        // Closing the current literal and pushing the expression as its own
                        // section keeps literals at even indexes. When two markers are adjacent,
                        // an empty literal sits between them.
                        retvec.addElement(ret);
                        ret = new StringBuffer();
                        ret.append(insert);
                        retvec.addElement(ret);
                        ret = new StringBuffer();
                        // Resume at the closing character; the loop's i++ then moves past it.
                        i = close;
                        break; //of the switch
                    }
                }
                // When no marker matched, case '#' falls through to here, so the '#' is kept as
                // literal text.
                default: {
                    ret.append(c[i]);
                    break;
                }
            }
        }
        // The final literal section is always added, even when empty, so the array always has an
        // odd length.
        retvec.addElement(ret);

        return retvec.toArray(new StringBuffer[retvec.size()]);
    }

    private static final int
    findParamAndI18nClose(final char[] c, final int curindex, final char close)
    {
        // Returns the index of the first close character at or after curindex. It returns -1 if a
        // listed whitespace or punctuation character comes first or the text ends, so "#$a b$"
        // stays literal text. A listed character stops the scan only when it is not itself the
        // close character, as ']' and '}' are.
        for (int i = curindex; i < c.length; i++) {
            switch (c[i]) {
                case 0x09:
                case 0x0A:
                case 0x0D:
                case ' ':
                case '!':
                case '"':
                case '%':
                case '&':
                case 0x27:   // '
                case '(':
                case ')':
                case '*':
                case '+':
                case ',':
                case '/':
                case ':':
                case ';':
                case '<':
                case '=':
                case '>':
                case '[':
                case '\\':
                case ']':
                case '^':
                case '`' :
                case '{':
                case '|':
                case '~': {
                    //invalid character.
                    if (c[i] != close)
                        return (-1);
                    break;
                }
            }

            // Characters outside the list, such as letters, digits, '.', '_', '#', '$' and '-',
            // are allowed inside a marker.
            if (c[i] == close)
                return (i);
        }

        return (-1);
    }


    //-----------------------------------------------------------------------------
    @SuppressWarnings("unused")
    private static StringBuffer[]
    replaceParams(StringBuffer block, Vector<String> params, Vector<String> instvars)
            throws IOException, HtmlCompilerException {
        String param, wk;
        int s, e;

        e = 0;
        wk = block.toString();
        Vector<StringBuffer> retvec = new Vector<StringBuffer>();
        StringBuffer ret = new StringBuffer();


        while ((s = wk.indexOf(PARAM_PREFIX, e)) != -1) {
            ret.append(wk.substring(e, s));
            s += PARAM_PREFIX_LEN;
            e = wk.indexOf(PARAM_SUFFIX, s);
            if (e == -1) {
                throw new HtmlCompilerException("There is no close " + PARAM_SUFFIX + " on a paramter in block: " + wk);
            }
            param = wk.substring(s, e);
            if (param.length() == 0)
                throw new HtmlCompilerException("0 Length parameter in block; " + wk);

            if (param.charAt(param.length() - 1) == '_') {
                //an instance variable
                if (instvars.indexOf(param) == -1)
                    instvars.addElement(param);
            } else {
                if (params.indexOf(param) == -1)
                    params.addElement(param);
            }
            retvec.addElement(ret);
            ret = new StringBuffer();
            ret.append(param);
            retvec.addElement(ret);
            ret = new StringBuffer();

            e += PARAM_SUFFIX_LEN;
        }

        ret.append(wk.substring(e));
        retvec.addElement(ret);
        StringBuffer[] retarray = new StringBuffer[retvec.size()];
        retvec.copyInto(retarray);
        return retarray;
    }

    //-----------------------------------------------------------------------------
    private static StringBuffer
    escapeQuotes(StringBuffer str) {
        // Edits the buffer in place and returns it. Each backslash and double quote gets a
        // backslash inserted before it, and i++ steps over the original character so it is not
        // escaped twice; a"b\c becomes a\"b\\c.
        for (int i = 0; i < str.length(); i++) {

            switch (str.charAt(i)) {
                case '\\':
                    //insert a \. then increment the counter
                    str.insert(i, '\\');
                    i++;
                    break;
                case '"':
                    //insert a \ then increment the counter.
                    str.insert(i, '\\');
                    i++;

            }
        }

        return str;
    }

    //-----------------------------------------------------------------------------
    public static String
    readFile(String file) {
        BufferedReader r;
        String ret;
        try {
            // Returns null when the file cannot be opened, which compile turns into a false
            // result.
            r = new BufferedReader(new FileReader(file));
        } catch (FileNotFoundException e) {
            return null;
        }


        StringWriter sw;
        try {
            sw = new StringWriter();

            int bytesRead = 0;

            // read returns -1 at end of file, which ends the loop; FileReader decodes with the
            // platform default charset.
            while (bytesRead >= 0) {
                char[] c = new char[4096];
                bytesRead = r.read(c, 0, 4096);
                if (bytesRead > 0) {
                    sw.write(new String(c, 0, bytesRead));
                }
            }


            ret = sw.toString();

            sw.close();
            r.close();
        } catch (IOException e) {
            return null;
        }

        return ret;
    }

    //----------------------------------------------------------------------------------------
    private static class Block {
        StringBuffer text       = null;
        boolean ignore          = false;
        String name             = null;
    }
}
