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

/************************************************************************************
Converts an html template into java code that streams it to a PrintWriter.  Static
text is written as literals; only a small number of parameter values are inserted at
runtime.
*/
public class HtmlToJava {

    /********************************************************************************
    html to java directives
    */
    private static final String FILE        = "TSIFILE";
    private static final String STATIC      = "TSISTATIC";
    private static final String GEN         = "TSIGEN";

    /********************************************************************************
    any of the directives above must be within html comments using this delimiters.
    */
    private static final String SC = "<!--";
    private static final String EC = "-->";

    /********************************************************************************
    function parameters inserted into TSIGENerated blocks are marked with placeholders.
    this converter program parses the marked placeholders for use in function call
    parameter generation.  placeholders look like this #$PARAMNAME$.  the marked
    placemarkers are then read via functional paramters in genereated java.

    string display block:
    this html text "something #$param1$ other #$param2$"

    fuction in generated java:
    void writeBlockName(printwriter out,String param1,String param2);

    usage:
    write_block_name(out,"param1 value","param2 value");
    */
    private static final String PARAM_PREFIX    = "#$";
    private static final String PARAM_SUFFIX    = "$";

    /********************************************************************************
    some handy variables precalculated
    */
    private static final int PARAM_PREFIX_LEN   = PARAM_PREFIX.length();
    private static final int PARAM_SUFFIX_LEN   = PARAM_SUFFIX.length();

    /********************************************************************************
    writer type used by the generated code
    */
    private static final String WRITER_CLASS_NAME       =   "PrintWriter";
    private static final String WRITER_CLASS_SPEC       =   "java.io.PrintWriter";
    private static final boolean WRITE_THROWS_IO_EXCEPTION = false;

    /********************************************************************************
    indent increment
    */
    private static final int    INDENT  = 4;

    /********************************************************************************
    makes indent spaces
    */
    private static String indent(final int i) {
        char[] c = new char[i*INDENT];

        Arrays.fill(c,' ');

        return new String(c);
    }



    /****************************************************************************
    simple string ridden block no static string optimizations
    */
    private static class Block {
        StringBuilder text = null;

        /************************************************************************
        true for TSIGEN blocks.  the text is printed directly from the display
        function instead of getting its own write function.
        */
        boolean ignore = false;

        /************************************************************************
        if not ignored this must have a name, this is the name of the
        function getting created.
        */
        String name = null;
    }



    /********************************************************************************
    drives program
    */
    public static void main(String[] args) {
        int i=0;
        boolean r=false;
        while (i<args.length) {
            try {
                r = HtmlToJava.compile(args[i]);
            }
            catch (HtmlToJavaException e) { e.printStackTrace(System.err); r=false;  }

            if (r) System.out.println((i+1)+" success    "+args[i]);
            else System.out.println((i+1)+" failed     "+args[i]);
            i++;
        }
    }

    /********************************************************************************
    converts the html file into a java source file named after the class given in the
    TSIFILE directive
    */
    public static boolean compile(String file) throws HtmlToJavaException {
        String          outfile     = null;
        String          extend      = null;
        String          implement   = null;
        String          pkg         = null;
        String          imp         = null;

        List<Block> blocks          = new ArrayList<Block>();
        StringBuilder curBlock      = null;

        int e;  // def tag sp ep
        int s;  // static block start idx
        int sc; // search for open comment
        int ec; // search for close comment
        final String fdata = readFile(file);

        if (fdata==null) return false;
        // Upper-cased char by char, so offsets match fdata even where a character's upper case is
        // longer, such as the German sharp s.
        final char[] upperChars = fdata.toCharArray();
        for (int u=0;u<upperChars.length;++u) upperChars[u] = Character.toUpperCase(upperChars[u]);
        final String fdataUpper = new String(upperChars);

        // find open and close of high level def block or standard static block
        // allow constants to be set or convey string display block or code only block
        ec=-1;

        s=0;
        String nextname=null;
        boolean ignoreBlock = false;
        // Each pass resumes one past the previous close, so the first search starts at 0. A
        // comment with no close ends the scan.
        while ((sc=fdata.indexOf(SC,ec+1))!=-1) {
            ec = fdata.indexOf(EC,sc);
            if (ec==-1) break;
            final String type = getType(fdata,sc,ec);

            if (type.equalsIgnoreCase(FILE)) {
                e = sc;
                // Text before the first TSISTATIC or TSIGEN is dropped, because curBlock is still
                // null until one of them opens a block.
                appendToBlock(curBlock,fdata,s,e);

                // The upper-cased copy lets getValue match attribute names in any case while the
                // value is still read from the original text with its case kept.
                final String name = getValue("class",fdata,fdataUpper,sc,ec);
                if (name!=null) {
                    outfile = name;

                    extend    = getValue("extends",fdata,fdataUpper,sc,ec);
                    implement = getValue("implements",fdata,fdataUpper,sc,ec);
                    pkg       = getValue("package",fdata,fdataUpper,sc,ec);
                    imp       = getValue("import",fdata,fdataUpper,sc,ec);
                }
                // Text after a TSIFILE comment carries on in the current block, so a TSIFILE in
                // the middle of a block does not split it.
                s = ec+EC.length();
            }
            else if (type.equalsIgnoreCase(STATIC)) {
                e = sc;
                appendToBlock(curBlock,fdata,s,e);
                // This closes the previous block under the name taken from its own directive. The
                // name read below belongs to the block that starts here.
                storeBlock(curBlock,nextname,ignoreBlock,blocks);
                nextname = getValue("name",fdata,fdataUpper,sc,ec);

                curBlock = new StringBuilder();
                ignoreBlock = false;
                s = ec+EC.length();
            }
            else if (type.equalsIgnoreCase(GEN)) {
                e = sc;
                appendToBlock(curBlock,fdata,s,e);
                storeBlock(curBlock,nextname,ignoreBlock,blocks);
                // TSIGEN blocks have no name, because their text is printed directly from
                // display().
                nextname = null;

                curBlock = new StringBuilder();
                ignoreBlock = true;
                s = ec+EC.length();
            }
        }
        // The tail after the last directive goes to the last open block. When no TSISTATIC or
        // TSIGEN is present, nothing is stored.
        e = fdata.length();
        appendToBlock(curBlock,fdata,s,e);
        storeBlock(curBlock,nextname,ignoreBlock,blocks);

        // This is checked only after the whole file is parsed, so a missing TSIFILE still fails
        // with no output file written.
        if (outfile==null) throw new HtmlToJavaException("tsifile must appear");
        // take teh html file and file filename and place it int outcls
        return generateJava(outfile,extend,implement,pkg,imp,blocks);
    }

    /********************************************************************************
    appends the text between s and e to the current block, if there is one
    */
    private static void appendToBlock(StringBuilder curBlock, final String fdata, final int s, final int e) {
        if (curBlock != null) {
            curBlock.append(fdata,s,e);
        }
    }



    /********************************************************************************
    stores the most recently created block in the block list vector
    */
    private static int storeBlock(StringBuilder curBlock, String nextname,boolean ignoreBlock,List<Block> blocks) {
        // Returns -1 and stores nothing when no block is open yet.
        if (curBlock==null) return -1;
        Block b = new Block();
        b.text = curBlock;
        b.ignore = ignoreBlock;
        b.name = nextname;
        blocks.add(b);
        return blocks.size()-1;
    }



    /********************************************************************************
    get the type of the definition
    */
    private static String getType(final String fdata, int sc, int ec) {
        // Skips the "<!--" itself, so "<!-- TSISTATIC name=x -->" yields "TSISTATIC".
        return getToken(fdata,sc+SC.length());
    }



    /********************************************************************************
    get the value of the attribute from the current tag
    */
    private static String getValue(   final String name, final String fdata, final String fdataUpper
                                    , int sc, int ec) {
        int s;  // s ent

        // gen contains a value
        // look for the property name followed by the equal sign followed by the value
        // this points to the = sign

        s = fdataUpper.indexOf(name.toUpperCase(Locale.ROOT),sc);

        // An attribute found past this comment's close belongs to a later comment and is ignored.
        if (s!=-1 && s<=ec) {
            s = fdata.indexOf('=',s);
            // grab the token

            return getToken(fdata,s);
        }
        else return null;
    }



    /********************************************************************************
    retrives a token after the index and before a space performing no checks.  tokens
    must be sperated be white space
    */
    private static String getToken(final String fdata, int s) {
        // Leading spaces, '=' and '-' are skipped, and the token ends at the next one of them.
        // "class=Foo -->" gives "Foo", and a value cannot hold a '-'. There is no bounds check: a
        // token running to the end of the data throws StringIndexOutOfBoundsException.
        while (    fdata.charAt(s)==' '
                || fdata.charAt(s)=='='
                || fdata.charAt(s)=='-') s++;

        int e = s;
        while (    fdata.charAt(e)!=' '
                && fdata.charAt(e)!='='
                && fdata.charAt(e)!='-') e++;

        return fdata.substring(s,e);
    }


    /********************************************************************************
    generates the java source
    */
    private static boolean generateJava(final String outfile, final String extend, final String implement, final String pkg, final String imp,List<Block> blocks) throws HtmlToJavaException {
        try {
            return genJava(outfile,extend,implement,pkg,imp,blocks);
        }
        catch (IOException e) {
            // An I/O failure becomes a false result instead of an exception, so main reports
            // "failed".
            return false;
        }
    }



    /********************************************************************************
    need to worry about function and embedded parameters.  prefix function parameters
    with the string of the #$ and followed by a $ character of the same type in order
    to distinquish them between normal text.  also, embedded parameters ending in an
    underscore are treated as instance fields instead of function parameters
    */
    private static boolean genJava(final String outfile, final String extend, final String implement, final String pkg, final String imp,List<Block> blocks) throws IOException,HtmlToJavaException {
        try (BufferedWriter w = JavaFileUtil.getBufferedUtf8Writer(new File(outfile + ".java"))) {

            List<String>     instvars   = new ArrayList<String>();

            writePackage(w, pkg);
            writeImports(w, imp);

            // generate the open statements from stuff gathered above
            writeClassOpen(w, outfile, extend, implement);

            // When a superclass is given, display and the write methods are marked @Override.
            final boolean overrideto = extend != null;

            // write display function from above data
            writeDisplayFunction(w, blocks, overrideto);

            // write functions all left writing out java code
            writeFunctions(w, blocks, instvars, overrideto);

            // correct the instance var list
            instvars = new ArrayList<String>(new TreeSet<String>(instvars));     // uniquify and order instance field variables (non-parameters)
            // VERSION_ is always declared by writeInstanceVars, so a placeholder of that name must
            // not declare it a second time.
            instvars.remove("VERSION_"); // we'll be generating this as well
            // generate instance vars
            writeInstanceVars(w, instvars);

            // create executable constructor
            writeConstructors(w, outfile, instvars, false);

            // The second call emits the same constructors with a leading Context parameter that
            // sets context_.
            writeConstructors(w, outfile, instvars, true);

            writeClassClose(w);

            return true;
        }
    }

    private static void writeDisplayFunction(Writer w, List<Block> blocks, boolean overrideto) throws IOException, HtmlToJavaException {
        if (overrideto) {
            w.write(indent(1) + "@Override\n");
        }
        w.write(indent(1)+"public void display(PrintWriter out) {\n");

        blocks.size();
        for (Block block : blocks) {
            final Block cur = block;
            if (cur.ignore) {
                // write block literally
                final BufferedReader r = new BufferedReader(new StringReader(escapeQuotes(cur.text).toString()));
                String line = r.readLine();
                while (line!=null) {
                    final String next = r.readLine();
                    // Only the last line of text without a trailing newline uses print, so that
                    // text runs straight into whatever follows.
                    if (next == null && cur.text.charAt(cur.text.length()-1)!='\n' && cur.text.charAt(cur.text.length()-1)!='\r') w.write(indent(2)+"out.print(\"" + line + "\");\n");
                    else              w.write(indent(2)+"out.println(\"" + line + "\");\n");
                    line = next;
                }
            }
            else {
                // Build a list of write methods and call all write methods with
                // calculated argument lists.
                //
                List<String> params = new ArrayList<String>();
                // Only the parameter names are needed here. Instance-field names go into a
                // throwaway list, because writeFunctions collects those.
                replaceParamsAndI18n(cur.text,params,new ArrayList<String>());

                if (cur.name==null) throw new HtmlToJavaException("Unnamed tsistatic block");

                w.write(indent(2) + "write" + cur.name + "(out");
                int psz = params.size();

                for (String param : params) {
                    // Each parameter is passed its own placeholder text, e.g. "#$title$", so
                    // display() shows the markers themselves.
                    w.write(", \"" + PARAM_PREFIX + param + PARAM_SUFFIX + "\"");
                }

                w.write(");\n");
            }
        }

        w.write(indent(1) + "}\n\n\n"); // close display func
    }

    private static void writePackage(Writer w, String pkg) throws IOException {
        if (pkg != null) {
            w.write("package " + pkg + ";\n\n");
        }
    }

    private static void writeImports(Writer w, String imp) throws IOException {
        w.write("import com.bralatix.tools.codegen.java.HtmlToJava;\n");
        w.write("import com.bralatix.sdk.i18n;\n");
        w.write("import java.io.PrintWriter;\n");
        w.write("import com.bralatix.sdk.Context;\n");
        w.write("import com.bralatix.sdk.sdl.*;\n");
        if (imp != null) {
            w.write("import " + imp + ";\n");
        }
        w.write("\n");
    }

    private static void writeClassOpen(Writer w, String outfile, String extend, String implement) throws IOException {
        w.write("@SuppressWarnings(\"unused\")\n");
        w.write("public class " + outfile);
        if (extend != null) {
            w.write(" extends " + extend);
        }
        if (implement != null) {
            w.write(" implements " + implement);
        }
        w.write(" {\n\n");
    }

    private static void writeInstanceVars(Writer w, List<String> instvars) throws IOException {
        w.write("\n");
        w.write(indent(1) + "private String VERSION_ = tsi.admin.ServerAdmin.getServerDataInterpreter().getBumpedVersionString();\n");
        w.write(indent(1) + "private Context context_ = null;\n");
        for (String instvar : instvars) {
            w.write(indent(1) + "private String " + instvar + " = null;\n");
        }
        w.write("\n");
    }

    private static void writeConstructors(Writer w, String clsname, List<String> instvars, boolean context) throws IOException {
        w.write("\n" + indent(1) + "public " + clsname + "(");

        boolean comma = false;
        if (context) {
            w.write("Context context");
            comma = true;
        }

        int sz=instvars.size();
        for (String instvar : instvars) {
            if (comma) {
                w.write(", ");
            }
            comma = true;
            // The constructor parameter drops the trailing "_", so field title_ is set from
            // parameter title.
            w.write("String " + instvar.substring(0, instvar.length() - 1));
        }
        w.write(") {");
        if (context) {
            w.write("\n" + indent(2) + "context_ = context;");
        }
        for (String instvar : instvars) {
            w.write("\n" + indent(2) + instvar + " = " + instvar.substring(0, instvar.length() - 1) + ";");
        }
        // The newline before the closing brace is written only when the body has lines, so an
        // empty constructor closes as "() {}".
        if (sz > 0 || context) {
            w.write("\n" + indent(1));
        } // indent of final brace
        w.write("}\n");
        // When fields exist, a no-argument version is also emitted. It recurses with an empty
        // list, which stops the recursion.
        if (sz>0) {
            writeConstructors(w, clsname, new ArrayList<String>(), context);
        }
    }

    private static void writeClassClose(Writer w) throws IOException {
        w.write("\n" + indent(1) + "private static String sdl_include(Context context, String template, String function) {\n");
        w.write(indent(2) + "try { return HtmlToJava.sdl_include(context, template, function); }\n");
        w.write(indent(2) + "catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }\n");
        w.write(indent(1) + "}\n");
        w.write("\n}\n");
    }

    private static void writeFunctions(Writer w, List<Block> blocks, List<String> instvars, boolean overrideto) throws IOException, HtmlToJavaException {
        blocks.size();
        for (Block block : blocks) {
            if (!block.ignore) {
                writeFunction(w, block.name, block.text, instvars, overrideto);
            }
            // else ignore block has been already written in display func
        }
    }



    /********************************************************************************
    writes out a function which occasionally contains embedded function parameters.
    */
    private static void writeFunction(Writer w, String name, StringBuilder block, List<String> instvars, boolean overrideto) throws IOException,HtmlToJavaException {
        // The escaping happens in place, before splitting, so placeholder names and i18n keys also
        // pass through it. Placeholder names only hold characters that need no escaping.
        escapeQuotes(block);

        StringBuilder[]     blocks = null;
        final List<String>  params = new ArrayList<String>();

        blocks = replaceParamsAndI18n(block,params,instvars);
        writeFunctionSignature(w, name, params, overrideto);

        // intermix static text with the java code
        for (int i=0;i<blocks.length;i++) {
            // replaceParamsAndI18n alternates text and insert, so odd indexes hold Java
            // expressions and are printed without quotes.
            writeSection(w, blocks[i], (i&1)==1);
        }

        w.write(indent(1) + "}\n\n\n"); // close write func
    }


    private static void writeSection(Writer w, StringBuilder block, final boolean paramblock) throws IOException {
        final BufferedReader r = new BufferedReader(new StringReader(block.toString()));
        String line = r.readLine();
        while (line != null) {
            final String next = r.readLine();
            if (next == null) {
                if (paramblock) {
                    // An insert is always one line, so an expression is printed with print and
                    // adds no line break.
                    w.write(indent(2) + "o.print(" + line + ");\n");
                }
                else if (block.charAt(block.length()-1)=='\n' || block.charAt(block.length()-1)=='\r') w.write(indent(2) + "o.println(\"" + line + "\");\n");
                else            w.write(indent(2) + "o.print(\"" + line + "\");\n");
            }
            else {
                if (paramblock) {
                    w.write(indent(2) + "o.print(" + line + ");\n");
                }
                else if (line.isEmpty()) w.write(indent(2) + "o.println();\n");
                else                     w.write(indent(2) + "o.println(\"" + line + "\");\n");
            }
            line = next;
        }
    }

    private static void writeFunctionSignature(Writer w, String name, final List<String> params, boolean overrideto) throws IOException {
        if (overrideto) {
            w.write(indent(1) + "@Override\n");
        }

        w.write(indent(1)+"public void write"+name+"(PrintWriter o");
        final int psz = params.size();
        for (String param : params) {
            w.write(", String "+param);
        }

        w.write(") {\n");
    }

    private static StringBuilder[] replaceParamsAndI18n(StringBuilder block, List<String> params, List<String> instvars) throws IOException,HtmlToJavaException {
        char c[] = block.toString().toCharArray();

        List<StringBuilder> retvec = new ArrayList<StringBuilder>();
        StringBuilder ret = new StringBuilder();

        for(int i=0;i<c.length;i++) {
            switch(c[i]) {
                case '#':
                    // scan to end	
                    {
                        int close = -1;
                        String insert = null;

                        //   
                        //   #$param$     
                        //   #$param_$     

                        if (i+1 < c.length) {
                            switch(c[i+1]) { 
                                case '$':
                                    close = findParamAndI18nClose(c,i+2,'$');	
                                    if (close != -1) {
                                        // A name ending in "_" becomes an instance field. Any
                                        // other name becomes a method parameter. Repeated names
                                        // are recorded once, in first-seen order.
                                        insert = new String(c,i+2,close-(i+2));
                                        // The inserted expression is the bare identifier, for
                                        // example "#$title$" inserts the expression title.
                                        if (insert.endsWith("_")) {
                                            if (!instvars.contains(insert) ) {
                                                instvars.add(insert);
                                            }
                                        }
                                        else {
                                            // not an instance var
                                            if (!params.contains(insert) ) {
                                                params.add(insert);
                                            }
                                        }
                                    }
                                    // continue below
                                    break;
                                case '{':
                                    close = findParamAndI18nClose(c,i+2,'}');	
                                    if (close != -1) { 
                                        String key=new String(c,i+2,close-(i+2));
                                        String bundle=null;

                                        int pound = key.indexOf('#');
                                        if (pound != -1) {
                                            bundle=key.substring(0,pound);
                                            key=key.substring(pound+1);
                                        }

                                        // "#{nav#home}" gives i18n.msg("nav","home"), and
                                        // "#{home}" gives i18n.core("home").
                                        if (bundle==null) insert = "i18n.core(\"" + key + "\")";
                                        else              insert = "i18n.msg(\"" + bundle + "\",\"" + key + "\")";
                                    }
                                    // continue below
                                    break;
                                case '[':
                                    close = findParamAndI18nClose(c,i+2,']');	
                                    if (close != -1) { 
                                        String template = new String(c,i+2,close-(i+2));
                                        String function = null;

                                        int hash = template.indexOf('#');
                                        if (hash != -1) {
                                            function=template.substring(hash+1);
                                            template=template.substring(0,hash);
                                        }
                                        if (function==null) insert = "sdl_include(context_,\"" + template + "\",null)";
                                        else              insert = "sdl_include(context_,\"" + template + "\",\"" + function + "\")";
                                    }
                                    // continue below
                                    break;
                            }
                        }
                        // A '#' whose form does not match or never closes falls through to default
                        // and stays literal text.
                        if (insert!=null) {
                            // # directive found
                            retvec.add(ret);
                            ret = new StringBuilder();
                            ret.append(insert);
                            retvec.add(ret);
                            ret = new StringBuilder();

                            // skip this block of parametized text
                            i = close;
                            break;
                        }
                    } 
                    // continued: a plain '#' is kept as text
                default:
                    ret.append(c[i]);
            }
        }

        // The trailing text is always added, so the array length is odd. With no inserts it is a
        // single element.
        retvec.add(ret);

        return retvec.toArray(new StringBuilder[retvec.size()]);
    }

    private final static int findParamAndI18nClose(final char[] c,int curindex,final char close) {
        for(int i=curindex;i<c.length;i++) {
            switch(c[i]) {
              // Punctuation and whitespace end the search with -1, unless that character is the
              // close being sought. A stray "#$" in prose therefore stays literal text.
              case '!': case '"': case '%':
              case '&': case '\'': case '(': case ')':
              case '*': case '+': case ',': case '/':
              case ':': case ';': case '<': case '=':
              case '>': case '[': case '\\': case ']':
              case '^': case '`': case '{': case '|':
              case '~': case ' ': case '\r': case '\t': case '\n':
                if (c[i] != close) return -1;
            }
            if (c[i] == close) return i;
        }
        return -1;
    }


    /********************************************************************************
    passes back a list of string parameters, this list can be used to call the
    function once the java has been genereated.  also creates a vector of static
    blocks, even elements on this array are block, odd lements are pramaters.
    */
    private static StringBuilder[] replaceParams(final StringBuilder block,final List<String> params, List<String> instvars) throws IOException,HtmlToJavaException {
        int e=0;
        int s;

        final String wk = block.toString();
        List<StringBuilder> retvec = new ArrayList<StringBuilder>();
        StringBuilder ret = new StringBuilder();

        // Unlike replaceParamsAndI18n, an unclosed or empty marker throws here instead of being
        // left as text.
        while ((s=wk.indexOf(PARAM_PREFIX,e))!=-1) {
            // insert static string text
            ret.append(wk,e,s);

            // parse paramater
            s+=PARAM_PREFIX_LEN;	
            e = wk.indexOf(PARAM_SUFFIX,s);
            if (e==-1) throw new HtmlToJavaException("There is no close "+PARAM_SUFFIX+" on a paramter in block: "+wk);

            // grab what is in between
            final String param = wk.substring(s,e);
            if (param.isEmpty()) throw new HtmlToJavaException("0 Length parameter in block; "+wk);

            if (param.charAt(param.length()-1)=='_') {
               if (!instvars.contains(param)) {
                   instvars.add(param);
               }
            }
            else if (!params.contains(param)) {
               params.add(param);
            }

            retvec.add(ret);
            ret = new StringBuilder();

            // The insert holds the bare parameter name, which the generated code reads as a
            // variable.
            ret.append(param); // skeleton insert holder for function parameters
            retvec.add(ret);
            ret = new StringBuilder();

            e+=PARAM_SUFFIX_LEN;
        }    
        ret.append(wk.substring(e));

        retvec.add(ret);

        return retvec.toArray(new StringBuilder[retvec.size()]);
    }    


    /**
     * Escapes double quotes and backslashes with a backslash, in place.
     * @param str     the string to process
     * @return        the same builder, escaped
     */

    private static StringBuilder escapeQuotes(StringBuilder str) {
        // Each insert shifts the text right, so i++ steps over the original character. Without it,
        // the same quote would be escaped again forever.
        for(int i=0;i<str.length();i++) {
            switch(str.charAt(i)) {
                case '"':
                    str.insert(i,'\\'); i++;
                    break;

                case '\\':
                    str.insert(i,'\\'); i++;
                    break;
            }
        }
        return str;
    }



    /********************************************************************************
    read the html file specified by file into susbequently converting it into a java
    file.
    */
    public static String readFile(final String file)
    {
        try {
            // Files.readString decodes the file as UTF-8. A read error or malformed input gives
            // null, which compile reports as failure.
            return Files.readString(new File(file).toPath());
        }
        catch (IOException e) {
            return null;
        }
    }
    public static String sdl_include(final Context context, final String template, final String function) throws IOException {
        final StringWriter sw = new StringWriter();

        // A missing context or template yields an empty string, so the generated code prints
        // nothing.
        if (context==null || template==null) return sw.toString();
        final SdlFactory sdl = context.getSdlFactory();

        final CompiledTemplate file = sdl.getCompiledTemplate(template);
        if (file==null) {
            // Failures are written as HTML comments into the output instead of thrown, so the page
            // still renders.
            sw.write(SC+"XXX include failed.  template not found: '"+template+"' XXX"+EC);
            return sw.toString();
        }
        // get the function
        final Tag tag = (function!=null) ? file.getBlock(function) : file.getRootBlock();
        if (tag==null) {
            // XXX include failed.  function not found
            sw.write(SC+"XXX include failed.  function not found: '"+template+"#"+function+"' XXX"+EC);
            return sw.toString();
        }

        // write the function: use a SingleThreadPrintWriter here
        final PrintWriter pw = SingleThreadPrintWriter.createInstance(sw);

        // eval the result
        tag.eval(context.getCurrentScope(),pw);

        // flush the print writer
        pw.flush();

        // return the results
        return sw.toString();
    }
}
