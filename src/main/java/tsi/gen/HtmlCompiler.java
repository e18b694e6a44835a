/*
 * Translates an HTML template into Java source. compile splits the template at tsifile, tsistatic
 * and tsigen markers written as HTML comments, and stores the text between them as Block objects.
 * genJava then writes a class whose display method replays those blocks in order. Each tsistatic
 * block becomes a write method. In its text, #$param$ becomes a String argument, a name ending in
 * an underscore becomes an instance field set by a constructor, and #{key} or #{bundle#key}
 * becomes an i18n lookup. tsigen text is printed inline in display, and the output file is named
 * after the tsifile class value plus .java.
 */
package tsi.gen;

import com.bralatix.tools.HtmlCompilerException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.TreeSet;

public class HtmlCompiler {

    /**
     * Marker keywords, matched case-insensitively against the first token inside an HTML comment;
     * a comment whose token matches none of them stays in the template text.
     */
    private static final String FILE        = "TSIFILE";
    private static final String STATIC      = "TSISTATIC";
    private static final String GEN         = "TSIGEN";
    private static final String SC          = "<!--";
    private static final String EC          = "-->";
    /**
     * A placeholder is written #$name$; display rebuilds this exact text as the argument it passes
     * to each write method.
     */
    private static final String PARAM_PREFIX = "#$";
    private static final String PARAM_SUFFIX = "$";
    private static final int PARAM_PREFIX_LEN = PARAM_PREFIX.length();
    private static final int PARAM_SUFFIX_LEN = PARAM_SUFFIX.length();

    /**
     * Platform line separator ending every line of generated source; main refuses to run when it
     * is null.
     */
    private static String NL = System.getProperties().getProperty("line.separator");
    private static final int INDENT = 4;

    /**
     * Returns i levels of four spaces each, e.g. indent(2) is eight spaces.
     */
    private static String indent(int i) {
    char[] c = new char[i * INDENT];
    for(int j=0; j<c.length; j++)
        c[j] = ' ';
    return new String(c);
    }

    /**
     * Compiles each argument as a template file in turn and prints its 1-based position with
     * success or failed; an HtmlCompilerException is printed and counted as a failure without
     * stopping the files after it.
     */
    public static void main(String[] args) {
    if(NL == null) {
	    System.out.println("Failed to get line separator.");
	    return;
    }
    boolean r = false;
    for(int i=0; i<args.length; i++) {
  	    r = false;
        try { r = compile(args[i]); } catch(HtmlCompilerException e) { System.out.println(e.toString()); }
        if(r) System.out.println((i + 1) + " success    " + args[i]);
        else  System.out.println((i + 1) + " failed     " + args[i]);
    }
    }

    /**
     * Walks the comments left to right; s marks where the pending text starts and curBlock
     * collects it. curBlock stays null until the first tsistatic or tsigen marker, so text before
     * that marker is dropped. Returns false when the file cannot be read or the output cannot be
     * written.
     */
    public static boolean compile(String file) throws HtmlCompilerException {
    String      outfile = null;
    String      extend = null;
    String      implement = null;
    String      pkg = null;
    String      imp = null;
    ArrayList<Block> blocks = new ArrayList<Block>();
    StringBuffer curBlock = null;
    String   fdata = readFile(file);
    if(fdata == null) return false;
    String fdataUpper = fdata.toUpperCase();
    int      sc = 0;                      // start comment index
    int      ec = -1;                     // end comment index
    int      s  = 0;                      // start index
    int      e  = 0;                      // end index
    String nextname = null;
    boolean ignoreBlock = false;
    int cur = 0;
    // Searching from ec + 1 moves past the previous comment; a comment of no known type is not
    // consumed and remains part of the surrounding text.
    while((sc = fdata.indexOf(SC, ec + 1)) != -1) {
        ec = fdata.indexOf(EC, sc);
        // An unclosed comment ends scanning, and the rest of the file from s goes to the last
        // block.
        if(ec == -1) break;
        String type = getType(fdata, sc, ec);
        if(type.equalsIgnoreCase(FILE)) {
        e = sc;

        // The tsifile comment is cut out of the text but starts no new block, so the text on both
        // sides of it joins the same block.
        appendToBlock(curBlock, fdata, s, e);

        String name = getValue("class", fdata, fdataUpper, sc, ec);
        // The other attributes are read only when a class attribute is present; a later tsifile
        // marker with a class replaces all five values, including with nulls.
        if(name != null) {
            outfile = name;
            extend = getValue("extends", fdata, fdataUpper, sc, ec);
            implement = getValue("implements", fdata, fdataUpper, sc, ec);
            pkg = getValue("package", fdata, fdataUpper, sc, ec);
            imp = getValue("import", fdata, fdataUpper, sc, ec);
        }

        s = ec + EC.length();
        continue;
        }

        if(type.equalsIgnoreCase(STATIC)) {
        e = sc;

        appendToBlock(curBlock, fdata, s, e);

        // Closes the block built so far under the name set by the previous tsistatic marker, then
        // opens a fresh buffer for the text after this marker.
        cur = storeBlock(curBlock, nextname, ignoreBlock, blocks);

        // A tsistatic without a name attribute leaves nextname null, which display later rejects.
        nextname = getValue("name", fdata, fdataUpper, sc, ec);

        curBlock = new StringBuffer();
        ignoreBlock = false;
        s = ec + EC.length();
        continue;
        }

        if(type.equalsIgnoreCase(GEN)) {
        e = sc;

        appendToBlock(curBlock, fdata, s, e);

        cur = storeBlock(curBlock, nextname, ignoreBlock, blocks);

        // tsigen text is written inline in display, so it needs no name.
        nextname = null;

        curBlock = new StringBuffer();
        ignoreBlock = true;
        s = ec + EC.length();
        continue;
        }

    }
    // The text after the last marker closes the final block.
    e = fdata.length();

    appendToBlock(curBlock, fdata, s, e);
    cur = storeBlock(curBlock, nextname, ignoreBlock, blocks);

    // Checked only after all blocks are built, so a template without a class attribute in a
    // tsifile marker writes no file.
    if(outfile == null) throw new HtmlCompilerException("tsifile must appear");

    return generateJava(outfile, extend, implement, pkg, imp, blocks);
    }

    /**
     * Does nothing while no block is open, which is how leading text gets dropped.
     */
    private static void appendToBlock(StringBuffer curBlock, String fdata, int s, int e) {
    if(curBlock != null) curBlock.append(fdata.substring(s, e));
    }

    /**
     * Stores the buffer as a Block and returns its index, or returns -1 without storing when no
     * block is open.
     */
    private static int storeBlock(StringBuffer curBlock, String nextname, boolean ignoreBlock,
                  ArrayList<Block> blocks) {
    if(curBlock == null) return -1;

    Block b = new Block();
    b.text = curBlock;
    b.ignore = ignoreBlock;
    b.name = nextname;
    blocks.add(b);

    return blocks.size() - 1;
    }

    /**
     * Reads the first token after <!--, e.g. <!-- tsistatic name=Header --> gives tsistatic.
     */
    private static String getType(String fdata, int sc, int ec) {
    return getToken(fdata, sc + SC.length());
    }

    // Get the value of a key construct of the form name = value.
    private static String getValue(String name,
                   String fdata, String fdataUpper,
                   int sc, int ec) {
    int s = 0;
    // The uppercased copy makes the match ignore case; a match starting after ec belongs to a
    // later comment and counts as absent.
    s = fdataUpper.indexOf(name.toUpperCase(), sc);
    if(s == -1 || s > ec) return null;
    // The value starts at the first '=' after the name; for name = Header, getToken skips the '='
    // and spaces and returns Header.
    int eq = fdata.indexOf('=', s);

    String ret = getToken(fdata, eq);

    return ret;
    }

    /**
     * Skips leading spaces, '=' and '-' from s, then takes characters up to the next space, '=' or
     * '-', so a value cannot contain those characters. A token needs one of them after it before
     * the text ends, which the closing --> provides.
     */
    private static String getToken(String fdata, int s) {
    int e;
    while(true) {
        if(fdata.charAt(s) == ' ') { s += 1; continue; }
        if(fdata.charAt(s) == '=') { s += 1; continue; }
        if(fdata.charAt(s) == '-') { s += 1; continue; }
        break;
    }

    e = s;
    while(true) {
        if(fdata.charAt(e) == ' ') { break; }
        if(fdata.charAt(e) == '=') { break; }
        if(fdata.charAt(e) == '-') { break; }
        e += 1;
    }

    String ret = fdata.substring(s, e);

    return ret;
    }

    /**
     * Turns an IOException during writing into a false result; HtmlCompilerException still reaches
     * the caller.
     */
    private static boolean generateJava(String outfile, String extend, String implement,
                    String pkg, String imp,
                    ArrayList<Block> blocks) throws HtmlCompilerException {
    try {
        boolean r = genJava(outfile, extend, implement, pkg, imp, blocks);

        return r;
    }
    catch(IOException e) {
        return false;
    }
    }

    private static boolean genJava(String outfile, String extend, String implement,
                   String pkg, String imp,
                   ArrayList<Block> blocks) throws IOException, HtmlCompilerException {
    // Creates or overwrites outfile.java; the finally block closes it even when generation throws.
    BufferedWriter w = new BufferedWriter(new FileWriter(outfile + ".java"));
    try {
    ArrayList<String> instvars = new ArrayList<String>();

    writePackage(w, pkg);
    writeImports(w, imp);
    writeClassOpen(w, outfile, extend, implement);
    writeNewLineVar(w);

    // display is written first and reads block texts before writeFunction escapes them in place.
    writeDisplayFunction(w, blocks);

    // writeFunctions fills instvars, so the fields and constructors must be written after it.
    writeFunctions(w, blocks, instvars);

    // The TreeSet sorts the field names and removes names repeated across blocks, which puts the
    // constructor arguments in alphabetical order.
    TreeSet<String> ts = new TreeSet<String>(instvars);
    instvars = new ArrayList<String>(ts);

    writeInstanceVars(w, instvars);

    writeConstructors(w, outfile, instvars);

    writeClassClose(w);
    w.flush();

    return true;
    } finally {
    w.close();
    }
    }

    /**
     * Builds display by walking the blocks in template order: tsigen text is printed line by line
     * with println for every line but the last, and each tsistatic block becomes a call to its
     * write method.
     */
    private static void writeDisplayFunction(Writer w, ArrayList<Block> blocks) throws IOException, HtmlCompilerException  {
    w.write(indent(1) + "public void display(TractionOutputStream out) throws IOException {" + NL);

    int sz = blocks.size();
    for(int i=0; i<sz; i++) {
        Block cur = blocks.get(i);
        if(cur.ignore) {
        // escapeQuotes changes cur.text itself; writeFunctions skips ignored blocks, so this text
        // is escaped only once.
        BufferedReader r = new BufferedReader(new StringReader(escapeQuotes(cur.text).toString()));
        String line = r.readLine();
        String next = line;
        while(line != null) {
            next = r.readLine();
            if(next == null)  w.write(indent(2) + "out.print(\"" + line + "\");" + NL);
            else w.write(indent(2) + "out.println(\"" + line + "\");" + NL);
            line = next;
        }
        }
        else {
        ArrayList<String> params = new ArrayList<String>();
        // Only the parameter list is needed here; the scratch list keeps underscore names out of
        // the call, since those are fields rather than arguments.
        replaceParamsAndI18n(cur.text, params, new ArrayList<String>());
        if(cur.name == null) throw new HtmlCompilerException("Unnamed tsistatic block");
        w.write(indent(2) + "write" + cur.name + "(out");
        int psz = params.size();
        for(int j=0; j<psz; j++) {
            // Each argument is the placeholder text itself, e.g. #$user$ becomes the string
            // literal "#$user$", so display reproduces the placeholders.
            w.write(", \"" + PARAM_PREFIX + params.get(j) + PARAM_SUFFIX + "\"");
        }
        w.write(");" + NL);
        }
    }

    w.write(indent(1) + "}" + NL + NL + NL);
    }

    private static void writePackage(Writer w, String pkg) throws IOException {
    if(pkg != null ) {
        w.write("package " + pkg + ";" + NL + NL);
    }
    }

    /**
     * Always imports IOException, i18n and TractionOutputStream, which the generated methods and
     * lookups refer to; the tsifile marker may add one more import.
     */
    private static void writeImports(Writer w, String imp) throws IOException {
    w.write("import java.io.IOException;" + NL);
    w.write("import com.bralatix.sdk.i18n;" + NL);
    w.write("import com.bralatix.sdk.TractionOutputStream;" + NL);
    if(imp != null) w.write("import " + imp + ";" + NL);
    w.write(NL);
    }

    private static void writeClassOpen(Writer w, String outfile, String extend, String implement) throws IOException {
    w.write("public class " + outfile);
    if(extend != null) w.write(" extends " + extend);
    if(implement != null) w.write(" implements " + implement);
    w.write(" {" + NL + NL);
    }

    /**
     * Each underscore name becomes a private String field that starts as null.
     */
    private static void writeInstanceVars(Writer w, ArrayList<String> instvars) throws IOException {
    w.write(NL);

    int sz = instvars.size();
    for(int i=0; i<sz; i++) {
        w.write(indent(1) + "private String " + instvars.get(i) + " = null;" + NL);
    }

    w.write(NL);

    }

    /**
     * Writes a constructor taking each field name without its trailing underscore, e.g. [title_,
     * user_] gives Cls(String title, String user) assigning title_ = title and user_ = user. When
     * fields exist it recurses with an empty list to add a no-argument constructor; that empty
     * call does not recurse again.
     */
    private static void writeConstructors(Writer w, String clsname, ArrayList<String> instvars) throws IOException {

    w.write(NL + indent(1) + "public " + clsname + "(");

    int sz = instvars.size();
    for(int i=0; i<sz; i++) {
        if(i != 0) w.write(", ");
        String cur = instvars.get(i);
        w.write("String " + cur.substring(0, cur.length()-1));
    }

    w.write(") {");

    for(int i=0; i<sz; i++) {
        String cur = instvars.get(i);
        w.write(NL + indent(2) + cur + " = " + cur.substring(0, cur.length()-1) + ";");
    }

    if(sz > 0) w.write(NL + indent(1));
    w.write("}" + NL);

    if(sz > 0) {
        writeConstructors(w, clsname, new ArrayList<String>());
    }
    }

    private static void writeClassClose(Writer w) throws IOException {
    w.write(NL + "}" + NL);
    }

    private static void writeNewLineVar(Writer w) throws IOException {
    }

    /**
     * Only tsistatic blocks get a write method; tsigen text lives in display.
     */
    private static void writeFunctions(Writer w, ArrayList<Block> blocks, ArrayList<String> instvars) throws IOException, HtmlCompilerException {
    Block cur = null;
    int sz = blocks.size();
    for(int i=0; i<sz; i++) {
        cur = blocks.get(i);
        if(!cur.ignore) writeFunction(w, cur.name, cur.text, instvars);
    }
    }

    /**
     * Escapes quotes and backslashes first so literal text can sit inside Java string literals. It
     * then splits the block into pieces, where even-indexed pieces are literal text and
     * odd-indexed pieces are Java expressions, e.g. Hi #$name$! gives "Hi ", name and "!".
     */
    private static void writeFunction(Writer w, String name, StringBuffer block, ArrayList<String> instvars)
        throws IOException, HtmlCompilerException {

    block = escapeQuotes(block);

    ArrayList<String> params = new ArrayList<String>();

    ArrayList<StringBuffer> blocks = replaceParamsAndI18n(block, params, instvars);

    writeFunctionSignature(w, name, params);

    int sz = blocks.size();

    for(int i=0; i<sz; i++) {
        writeSection(w, blocks.get(i), (i % 2) == 1);
    }

    w.write(indent(1) + "}" + NL + NL + NL);
    }

    /**
     * Each line but the last ends with println so the source's line breaks survive; the last line
     * uses print unless the text ends with a newline. An expression piece never gets a
     * newline.
     */
    private static void writeSection(Writer w, StringBuffer block, boolean paramblock)
        throws IOException {
    BufferedReader r = new BufferedReader(new StringReader(block.toString()));
    // readLine drops the final line terminator, so it is checked here; e.g. a\nb gives
    // println("a") then print("b"), while a\n gives println("a"). An empty piece yields no lines
    // and writes nothing.
    boolean endsNl = block.length() > 0
        && (block.charAt(block.length()-1) == '\n' || block.charAt(block.length()-1) == '\r');
    String line = r.readLine();
    String next = line;
    while(line != null) {
        next = r.readLine();
        if(next == null && (paramblock || !endsNl)) {
        // An expression piece is emitted unquoted so the generated code prints the variable's
        // value or the lookup result.
        if(paramblock) w.write(indent(2) + "o.print(" + line + ");" + NL);
        else           w.write(indent(2) + "o.print(\"" + line + "\");" + NL);
        }
        else {
        if(paramblock) {
            w.write(indent(2) + "o.print(" + line + ");" + NL);
        }
        else {
            if(line.length() == 0)w.write(indent(2) + "o.println();" + NL);
            else                  w.write(indent(2) + "o.println(\"" + line + "\");" + NL);
        }
        }
        line = next;
    }
    }

    /**
     * Parameters appear in the order of their first use in the block.
     */
    private static void writeFunctionSignature(Writer w, String name, ArrayList<String> params) throws IOException {
    w.write(indent(1) + "public void write" + name + "(TractionOutputStream o");
    int sz = params.size();
    for(int i=0; i<sz; i++) w.write(", String " + params.get(i));
    w.write(") throws IOException {" + NL);
    }

    /**
     * Scans one character at a time. #$name$ becomes a parameter, or a field if the name ends in
     * _, while #{key} becomes i18n.core("key") and #{bundle#key} becomes i18n.msg("bundle","key").
     * Each match ends the current text piece and adds a piece holding the expression, so the list
     * alternates text and expression and ends with a text piece, possibly empty.
     */
    private static ArrayList<StringBuffer> replaceParamsAndI18n(StringBuffer block, ArrayList<String> params, ArrayList<String> instvars)
    throws IOException, HtmlCompilerException {

        String wk = block.toString();
    char[] c = wk.toCharArray();
    ArrayList<StringBuffer> retvec = new ArrayList<StringBuffer>();
    StringBuffer ret = new StringBuffer();
    
    for(int i=0; i<c.length; i++) {
        switch(c[i]) {
        case '#':
        //parameter, i18n.core, or i18n.msg
        int close = -1;
        String insert = null;
        if((i + 1) < c.length) {
            switch(c[i+1]) {
            case '$':
            //parameter
            close = findParamAndI18nClose(c, i+2, '$');
            if(close == -1) break;
            insert = new String(c, i+2, (close-(i+2)));
            if(insert.endsWith("_")) {
                if(instvars.indexOf(insert) == -1) instvars.add(insert);
            }
            else {
                if(params.indexOf(insert) == -1) params.add(insert);
            }
            break;
            
            case '{':
            //i18n core or msg
            close = findParamAndI18nClose(c, i+2, '}');
            if(close == -1) break;
            String key = new String(c, i+2, (close-(i+2)));
            String bundle = null;
            int pound = key.indexOf('#');
            if(pound != -1) {
                bundle = key.substring(0, pound);
                key = key.substring(pound+1);
            }
            if(bundle == null) {
                insert = "i18n.core(\"" + key +"\")";
            } else {
                insert = "i18n.msg(\"" + bundle + "\",\"" + key + "\")";
            }
            break;
            }
        }
        // When no closing character was found, insert stays null and control falls through to
        // default, which keeps the '#' as plain text.
        if(insert != null) {
            retvec.add(ret);
            ret = new StringBuffer();
            ret.append(insert);
            retvec.add(ret);
            ret = new StringBuffer();
            // The loop's i++ then resumes just past the closing character.
            i = close;
            break;
        }
        default:
        ret.append(c[i]);
        }
    }

    retvec.add(ret);
    return retvec;
    }

    /**
     * Returns the index of close at or after curindex, or -1 when whitespace, a quote or an
     * operator-like character comes first or the array ends, e.g. #$first name$ is left as text.
     */
    private static final int findParamAndI18nClose(char[] c, int curindex, char close) {

    int i = curindex;

    while(i < c.length) {
        switch(c[i]) {
        case '\'': case '\"': case '!': case '{': case '[': case ']': case '(': case ')': case '*': case '%': case '=':
        case '+': case ',': case '/': case '\\': case ';': case '\t': case '\r': case '\n': case ':': case ' ':
        case '>': case '<': case '&': case '|': case '^': case '`': case '~':
        return -1;

        default:
        if(c[i] == close) return i;
        }
        i++;
    }
    
    return -1;
    }

    /**
     * Splits on #$...$ like replaceParamsAndI18n but without i18n lookups, and throws for an
     * unclosed or empty placeholder instead of keeping it as text; the pieces alternate in the
     * same way.
     */
    private static ArrayList<StringBuffer> replaceParams(StringBuffer block, ArrayList<String> params, ArrayList<String> instvars)
    throws IOException, HtmlCompilerException {
        int s = 0;
        int e = 0;
        String wk = block.toString();
        ArrayList<StringBuffer> retvec = new ArrayList<StringBuffer>();
        StringBuffer ret = new StringBuffer();
        while((s = wk.indexOf(PARAM_PREFIX, e)) != -1) {
            ret.append(wk.substring(e, s));
            s += PARAM_PREFIX_LEN;
            e = wk.indexOf(PARAM_SUFFIX, s);
            if(e == -1) throw new HtmlCompilerException("There is no close " + PARAM_SUFFIX + " on a paramter in block: " + wk);
            String param = wk.substring(s, e);
            if(param.length() == 0) throw new HtmlCompilerException("0 Length parameter in block; " + wk);
            if(param.charAt(param.length()-1) == '_') {
                if(instvars.indexOf(param) == -1) instvars.add(param);
            }
            else {
                if(params.indexOf(param) == -1) params.add(param);
            }
            retvec.add(ret);
            ret = new StringBuffer();

            ret.append(param);
      
            retvec.add(ret);
            ret = new StringBuffer();

            e += PARAM_SUFFIX_LEN;
        }
        ret.append(wk.substring(e));
    
        retvec.add(ret);

        return retvec;
    }

    /**
     * Puts a backslash before every quote and backslash, changing str itself and returning it. i
     * skips the inserted backslash so each character is escaped once, e.g. a"b becomes a\"b.
     */
    private static StringBuffer escapeQuotes(StringBuffer str) {
    for(int i=0; i<str.length(); i++) {
        switch(str.charAt(i)) {
        case '"':
        str.insert(i, '\\');
        i += 1;
        break;
        case '\\':
        str.insert(i, '\\');
        i += 1;
        break;
        }
    }

    return str;
    }

    /**
     * Reads the whole file in 4096-character chunks using the platform's default charset; returns
     * null when the file cannot be opened or read, which compile reports as a failure.
     */
    public static String readFile(String file) {
    BufferedReader r = null;

    try { r = new BufferedReader(new FileReader(file)); }
    catch(FileNotFoundException e) { return null; }

    try {
        StringWriter sw = new StringWriter();
        int bytesRead = 0;
        while(bytesRead >= 0) {
        char[] c = new char[4096];
        bytesRead = r.read(c, 0, 4096);
        if(bytesRead > 0) sw.write(new String(c, 0, bytesRead));
        }
        String ret = sw.toString();
        sw.close();
        r.close();
        return ret;
    }
    catch(IOException e) { return null; }
    }

    /**
     * One stretch of template text: ignore is true for tsigen text that display prints inline, and
     * name is the tsistatic name that becomes the write method's suffix.
     */
    private static class Block {
    public Block() {
    }

    StringBuffer text = null;
    boolean      ignore = false;
    String       name = null;
    }
}
