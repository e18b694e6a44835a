/*
 * Generates one Java source file per SDL tag by reflecting over compiled classes, and records each
 * tag in an auto.json file. main walks the given directories for .class files and turns each path
 * into a class name. It calls generate for every class, which takes its tag prefix from the
 * class's @SDL annotation and collects its methods. generateTagForMethod filters each method,
 * builds the call expression, recurses into @SDL-annotated return types, and writes the tag source
 * through generateTagJavaFile before adding a json entry. The json handle must be opened, added to
 * and closed in that order. A Methods chain carries the class#method path from the root class,
 * which stops endless recursion.
 */
package tsi.sdk.sdl;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

// A java program that generates java files that represent sdl Tag's at
// runtime.  This allows sdl to call methods with @SDL annotations directly
// from templates.
public class TagGenerator2 {

    /**
     * Packages imported by every generated tag class; the generated code relies on them for
     * PrintWriter, IOException, Date, Scope and the tag base classes.
     */
    private static final String[] IMPORTS =
        new String[] {"java.io.*",
                      "java.util.Date",
                      "com.bralatix.sdk.*",
                      "com.bralatix.sdk.rs.*",
                      "com.bralatix.sdk.sdl.*" };

    private static final String OVERRIDE = "@Override";
    /**
     * Signature of the override that DATE_ALL_DAY tags add so the date defaults to all-day.
     */
    private static final String ISALLDAYTRUE =
        "protected final boolean isAllDayDefault()";
    /**
     * Relative to the working directory, so main must be run from the directory whose parent holds
     * config/sdl/tags; auto.json is written here.
     */
    private static final String TAG_CONFIG_DIR =
        ".." + File.separator + "config" + File.separator + "sdl" +
        File.separator + "tags";
    /**
     * Directory, relative to the working directory, where every generated tag source file is
     * written, one file per tag class.
     */
    private static final String TAG_IMPL_DIR =
        "com" + File.separator + "traction" + File.separator + "sdk" +
        File.separator + "sdl" + File.separator + "tag" +
        File.separator + "auto";
    /**
     * Package that is stated in each generated file and prefixed to the class names recorded in
     * auto.json.
     */
    private static final String TAG_IMPL_PKG = "com.bralatix.sdk.sdl.tag.auto";

    /**
     * Platform line separator, used for every line break in both the generated Java and auto.json.
     */
    public static String NL =
        System.getProperties().getProperty("line.separator");
    public static final int INDENT = 4;
    /**
     * Builds i levels of INDENT spaces each, so indent(2) gives 8 spaces and indent(0) gives an
     * empty string.
     */
    static String indent(int i) {
        char[] c = new char[i*INDENT];
        for ( int j = 0; j < c.length; j++ ) {
            c[j] = ' ';
        }
        return new String(c);
    }

    /**
     * Strips any directory part, then everything from the first dot, so "a/b/Foo.x.y" gives "Foo";
     * a name without separators or dots comes back unchanged.
     */
    static String name(String fname) {
        int slash = lastPathSeperator(fname);
        if ( slash != -1 ) { fname = fname.substring(slash + 1); }
        int dot = fname.indexOf('.');
        return dot == -1 ? fname : fname.substring(0, dot);
    }

    /**
     * Returns null when there is no separator. Otherwise it keeps the directory part and passes
     * each of '/', '\' and ':' to FormUtil.findReplace with '.' as the replacement.
     */
    static String pkg(String fname) {
        int slash = lastPathSeperator(fname);
        if ( slash == -1 ) { return null; }
        fname = fname.substring(0, slash);
        fname = FormUtil.findReplace(fname, "/", ".");
        fname = FormUtil.findReplace(fname, "\\", ".");
        fname = FormUtil.findReplace(fname, ":", ".");
        return fname;
    }

    /**
     * The dot search starts after the last separator, so dots in directory names are ignored:
     * "a.b/Foo.sdl" gives "a.b/Foo.java". With no separator, slash is -1 and the search starts at
     * 0.
     */
    static String output(String fname) {
        int slash = lastPathSeperator(fname);
        int dot = fname.indexOf('.', slash + 1);
        return (dot == -1 ? fname : fname.substring(0, dot)) + ".java";
    }

    /**
     * "java.util.Date" gives "Date"; a name without dots is returned as is.
     */
    static String nopackage(String classname) {
        int i = classname.lastIndexOf('.');
        return  i != -1 ? classname.substring(i + 1) : classname;
    }

    /**
     * A top-level prefix is lowercased with underscores turned into dots, so "My_Tag" becomes
     * "my.tag". A nested prefix is "parent.child" with only the child lowercased, for example
     * ("user", "Manager") gives "user.manager", and underscores in it are kept.
     */
    static String tagprefix(String parent, String classname) {
        String ret = classname.toLowerCase();
        if ( parent != null ) {
            ret = parent + "." + ret;
        } else {
            ret = FormUtil.findReplace(ret, "_", ".");
        }
        return ret;
    }

    /**
     * Joins generated class names with '_', so ("User", "Manager") gives "User_Manager"; with a
     * null parent the name is kept.
     */
    static String classprefix(String parent, String classname) {
        String ret = classname;
        if ( parent != null ) {
            ret = parent + "_" + ret;
        }
        return ret;
    }

    /**
     * getMethod finds public methods, inherited ones included, and passing null means a method
     * with no parameters. A missing method shows up only as the caught exception, which leaves ret
     * false.
     */
    static boolean hasMethod(Class<?> cls, String name, Class<?>[] parameterTypes) {
        boolean ret = false;
        try {
            ret = cls.getMethod(name, parameterTypes) != null;
        } catch (NoSuchMethodException e) {
        }
        return ret;
    }

    static boolean hasDeclaredMethod(Class<?> cls, String name, Class<?>[] parameterTypes,
                                     boolean allowIgnored )
    {
        boolean ret = false;
        try {
            Method method = cls.getDeclaredMethod(name, parameterTypes);
            if ( method == null ) { return false; }
            if ( allowIgnored ) { return true; }
            SDL annotation = method.getAnnotation(SDL.class);
            if ( annotation == null || !annotation.ignore() ) {
                return true;
            } else {
                System.err.println("Ignoring method " + cls + "::" +
                                   method + " due to ignore=true annotation.");
                return false;
            }
        } catch (NoSuchMethodException e) {
        }
        return ret;
    }

    /**
     * Picks the Java expression the generated tag uses to reach the current object. If Scope has a
     * public no-argument getCurrent<classname>, that is called; for "User" this gives
     * "scope.getCurrentUser()". Otherwise scope.getVariable("current.<classname>") is cast to the
     * fully qualified class.
     */
    static String codeprefix(String classname, String fqclassname) {
        return hasMethod(Scope.class, "getCurrent" + classname, null)
            ? "scope.getCurrent" + classname + "()"
            : "((" + fqclassname + ") scope.getVariable(\"current." + classname + "\"))";
    }

    static String nameFromMethod(Method method) {
        SDL annotation = method.getAnnotation(SDL.class);
        if ( annotation != null &&
             annotation.tag() != null &&
             annotation.tag().length() > 0 )
        {
            return annotation.tag();
        }
        String name = method.getName();
        // The prefix tests run in this order, and only the first match applies.
        if ( name.startsWith("get") ) {
            return name.substring(3);
        } else if  ( name.startsWith("can") &&
                     ( name.length() <= 3 ||
                       !Character.isLowerCase(name.charAt(3)) ) ) {
            return name.substring(3);
        } else if  ( name.startsWith("has") ) {
            return name.substring(3);
        } else if  ( name.startsWith("was") ) {
            return name.substring(3);
        } else if  ( name.startsWith("is") ) {
            return name.substring(2);
        } else if  ( name.startsWith("show") ) {
            return name.substring(4);
        } else {
            return name;
        }
    }

    /**
     * Methods entries have the form "fq.ClassName#method", so this reports whether the class
     * already appears anywhere on the current recursion path.
     */
    private static boolean visited(Methods methodlist, String classname) {
        for ( Iterator<String> iter = methodlist.iterator(); iter.hasNext(); ) {
            if ( iter.next().startsWith(classname + "#") ) { return true; }
        }
        return false;
    }

    /**
     * For example ("user", "Name") gives "user.name"; the method part is always lowercased.
     */
    static String tagname(String tagprefix, String nameFromMethod) {
        return tagprefix + "." + nameFromMethod.toLowerCase();
    }

    /**
     * For example ("User", "Name") gives "User_Name"; this becomes both the generated class name
     * and its file name.
     */
    static String classname(String classprefix, String nameFromMethod) {
        return classprefix + "_" + nameFromMethod;
    }

    // Find the last character that is a path seperator.  This includes
    // '/', '\', and ':'
    static final int lastPathSeperator(String fname) {
        // Returns the largest of the three indexes, which is -1 only when none of the characters
        // occurs.
        int fslash = fname.lastIndexOf('/');
        int bslash = fname.lastIndexOf('\\');
        int colon = fname.lastIndexOf(':');
        return ( fslash > bslash
                 ? ( fslash > colon ? fslash : colon )
                 : ( bslash > colon ? bslash : colon ) );
    }

    /**
     * Makes sure this directory exists on the disk.
     */
    static final void mkdir(String directory) {
        // mkdirs also creates any missing parent directories; an existing directory is left
        // untouched.
        File f = new File(directory);
        if ( !f.exists() ) { f.mkdirs(); }
    }

    static final void addClasses( String dir, ArrayList<String> classes ) {
        addClassesFromDirectory(new File(dir), classes);
    }

    /**
     * Recurses depth first. The class name comes from the whole file path including dir itself, so
     * dir must be given relative to the class root, for example "com" rather than an absolute
     * path. Then "com/x/Foo.class" drops its 6-character ".class" suffix and has its separators
     * replaced with '.'.
     */
    static final void addClassesFromDirectory( File dir, ArrayList<String> classes ) {
        File[] files = dir.listFiles();
        for ( File file : files ) {
            if ( file.isDirectory() ) {
                addClassesFromDirectory( file, classes );
            } else if ( file.getName().endsWith(".class") ) {
                String name = file.getPath();
                name = name.substring(0, name.length() - 6);
                name = FormUtil.findReplace(name, "/", ".");
                name = FormUtil.findReplace(name, "\\", ".");
                classes.add(name);
            }
        }
    }

    static final void addMethods(Class<?> cls, ArrayList<Method> methods ) {
        Method[] mymethods = cls.getDeclaredMethods();
        for ( Method m : mymethods ) { methods.add(m); }
        Class<?> superclass = cls.getSuperclass();
        if ( superclass != null &&
             superclass.isAnnotationPresent(SDL.class) )
        {
            addMethods(superclass, methods);
        }
    }

    /**
     * The messages writer is accepted but not stored.
     */
    public TagGenerator2( PrintWriter messages ) { }

    public static void main(String[] args) {
        boolean success = false;
        // Without arguments it prints usage and exits with status 0.
        if ( args.length == 0 ) {
            System.err.println("usage: java tsi.sdk.sdl.TagGenerator2 <class>");
            System.exit(0);
        }
        try {
            TagGenerator2 g = new TagGenerator2(Debug.err);
            ArrayList<String> classes = new ArrayList<String>();
            // Every directory is scanned before any output is opened, so auto.json covers the
            // classes from all arguments together.
            for ( String dir : args ) { addClasses(dir, classes); }
            mkdir(TAG_CONFIG_DIR);
            AutoDotJson json = new AutoDotJson(TAG_CONFIG_DIR);
            for ( String classname : classes ) {
                String nopackage = nopackage(classname);
                // Each class starts with a fresh Methods seeded with its simple name, which
                // writeClassOpen later uses in the javadoc of every tag reached from it.
                g.generate(json, classname, new Methods(nopackage));
            }
            // Closing writes the final braces; an exception before this point skips it, and
            // auto.json is left unterminated.
            json.close();
            success = true;
        } catch ( Exception e ) {
            e.printStackTrace();
            success = false;
        }
        // The result line names only the first argument, even when several directories were given.
        if ( success ) {
            System.out.println(" success    " + args[0]);
        } else {
            System.out.println(" failed     " + args[0]);
        }
    }


    /**
     * Top-level entry: null prefixes make generate derive them from the class and its annotation,
     * and recursion into annotated return types is allowed.
     */
    public void generate( AutoDotJson json, String classname, Methods m )
        throws IOException
    {
        generate( json, classname, null, null, null, m, true );
    }

    /**
     * Generate all the tags for the api defined by a given interface.
     * If the class can't be found, a message is written to standard
     * output and the method returns.
     *
     * @param classname
     *   The name of the interface.
     * @param tagprefix
     *   The prefix for all tags defined.
     *   Note: if this is null, the tag prefix is taken from the tag of
     *   the class's @SDL annotation; classes without the annotation or
     *   with an empty tag are skipped.  If this prefix is given it is
     *   explicitly used no matter what.
     */
    public void generate( AutoDotJson json, String classname, String tagprefix,
                          String classprefix, String codeprefix,
                          Methods methodlist, boolean allowRecurseAgain )
        throws IOException
    {
        // Recursive calls pass non-null prefixes, so the annotation checks below apply only to
        // top-level classes. Class.forName needs the class on the classpath and initializes it.
        try {
            String nopackage = nopackage(classname);

            Class<?> cls = Class.forName(classname);
            if (tagprefix == null) {
                SDL annotation = cls.getAnnotation(SDL.class);
                if (annotation == null) { return; }
                tagprefix = annotation.tag();
                // A class whose @SDL tag is empty is skipped entirely and produces no tags.
                if (tagprefix != null && tagprefix.length() == 0) return;
            }
            if (classprefix == null) { classprefix = classprefix(null, nopackage); }
            // The annotation's classname, when set, chooses the Scope accessor name, for example
            // getCurrentUser, while the cast still uses the real fully qualified class name.
            if (codeprefix == null) {
                SDL annotation = cls.getAnnotation(SDL.class);
                if (annotation != null &&
                    annotation.classname() != null &&
                    annotation.classname().length() > 0)
                    {
                        codeprefix = codeprefix(annotation.classname(), classname);
                    } else {
                    codeprefix = codeprefix(nopackage, classname);
                }
            }

            ArrayList<Method> methods = new ArrayList<Method>();
            addMethods(cls, methods);
            // Each method gets its own extended copy of the path via Methods.add, so sibling
            // methods never see each other's entries and only the chain from the root is recorded.
            for ( Method cur : methods ) {
                generateTagForMethod( json, cur, tagprefix, classprefix, codeprefix,
                    methodlist.add(classname + "#" + cur.getName()), allowRecurseAgain );
            }
        } catch ( ClassNotFoundException e ) {
            System.out.println("couldn't find " + classname + ":");
            System.out.println(e);
        }
    }


    public void generateTagForMethod( AutoDotJson json, Method method,
                                      String tagprefix, String classprefix,
                                      String codeprefix, Methods methodlist,
                                      boolean allowRecurseAgain )
        throws IOException
    {
        // toString and static methods never become tags, and neither do methods marked
        // @SDL(ignore=true).
        if ( method.getName().equals("toString") ) { return; }
        if ( Modifier.isStatic(method.getModifiers()) ) { return; }
        SDL annotation = method.getAnnotation(SDL.class);
        if ( annotation != null && annotation.ignore() ) { return; }

        Class<?> returnType = method.getReturnType();
        // The void test must come before the list below, because void.class.isPrimitive() is true
        // and would otherwise let void methods through.
        if ( returnType == null || "void".equals(returnType.getName()) ) { return; }

        // Only @SDL-annotated types, String, Date, the listed boxed types and primitives can be
        // rendered by a tag; any other return type drops the method.
        if ( !returnType.isAnnotationPresent(SDL.class) &&
             !String.class.equals(returnType) &&
             !Date.class.equals(returnType) &&
             !Integer.class.equals(returnType) &&
             !Long.class.equals(returnType) &&
             !Double.class.equals(returnType) &&
             !Float.class.equals(returnType) &&
             !Boolean.class.equals(returnType) &&
             !returnType.isPrimitive() )
            { return; }

        // Builds the argument list of the generated call. Each parameter must be a Context,
        // CJournalRequest or TractionUrlGenerator type, which is supplied from the scope, so
        // foo(Context c) becomes "( scope.getContext() )". Any other parameter type drops the
        // method, even when earlier parameters matched.
        Class<?>[] parameters = method.getParameterTypes();
        String methodParams;
        if ( parameters.length > 0 ) {
            methodParams = "( ";
            for (int i = 0; i < parameters.length; ++i) {
                if (i > 0) methodParams += ", ";
                if (Context.class.isAssignableFrom(parameters[i])) {
                    methodParams += "scope.getContext()";
                } else if (CJournalRequest.class.isAssignableFrom(parameters[i])) {
                    methodParams += "scope.getCurrentJournalRequest()";
                } else if (TractionUrlGenerator.class.isAssignableFrom(parameters[i])) {
                    methodParams += "scope.getCurrentUrlGenerator()";
                } else {
                    return;
                }
            }
            methodParams += " )";
        } else {
            methodParams = "()";
        }


        boolean createTagForThisMethod = false;
        if ( returnType.isAnnotationPresent(SDL.class) )
        {
            try {
                // The class is looked up again by name; failure is treated as a plain value, and a
                // tag is still made for the method.
                Class<?> iface = Class.forName(returnType.getName());
                // An annotated return type gets its own tag only if it declares a non-ignored
                // toString to print with, or it is User or Project, which have dedicated tag
                // types.
                createTagForThisMethod =
                    hasDeclaredMethod(iface, "toString", null, false) ||
                    User.class.equals(returnType) ||
                    Project.class.equals(returnType);
                if(allowRecurseAgain) {
                    // Recursion continues at full depth only if the returned type differs from the
                    // declaring class and is not already on the path. Otherwise the nested
                    // generate still runs once with recursion off, so for example a
                    // User.getManager() returning User yields "user.manager.*" tags but no deeper
                    // level.
                    allowRecurseAgain = !method.getDeclaringClass().equals(iface) &&
                        !visited(methodlist, iface.getName());
                    String classname = iface.getName();
                    String nameFromMethod = nameFromMethod(method);
                    // The nested call extends all three prefixes: for getManager() under "user",
                    // "User" and "scope.getCurrentUser()" it passes "user.manager", "User_Manager"
                    // and "scope.getCurrentUser().getManager()".
                    generate(json, classname,
                             tagprefix( tagprefix, nameFromMethod ),
                             classprefix( classprefix, nameFromMethod ),
                             codeprefix + "." + method.getName() + methodParams,
                             methodlist, allowRecurseAgain);
                    }
            } catch (ClassNotFoundException e) {
                createTagForThisMethod = true;
            }
        } else {
            createTagForThisMethod = true;
        }

        if (createTagForThisMethod) {
            StringWriter sw = new StringWriter();
            String nameFromMethod = nameFromMethod(method);
            String classname = classname( classprefix, nameFromMethod );
            String code = codeprefix + "." + method.getName() + methodParams;
            // Only String results are written as they are; every other type, primitives and
            // Boolean included, goes through String.valueOf unless a branch below picks a
            // dedicated type.
            boolean wrapInValueOf = !String.class.equals(returnType);
            String tagname = tagname( tagprefix, nameFromMethod );
            TagType type;
            // Only primitive boolean becomes a BooleanTag; a Boolean return falls through to
            // VALUE_OF. Date tags are all-day only when the method's @SDL sets allday.
            if ( boolean.class.equals(returnType) )
                type = TagType.BOOLEAN;
            else if ( User.class.equals(returnType) )
                type = TagType.USER;
            else if ( Project.class.equals(returnType) )
                type = TagType.PROJECT;
            else if ( Date.class.equals(returnType) ) {
                boolean allDay = annotation != null && annotation.allday();
                if ( allDay )
                    type = TagType.DATE_ALL_DAY;
                else
                    type = TagType.DATE;
            }
            else if ( wrapInValueOf )
                type = TagType.VALUE_OF;
            else
                type = TagType.STRING;
            boolean success =
                generateTagJavaFile( sw, classname, code, type, methodlist );
            if ( success ) {
                System.out.println("* " + tagname);
                sw.flush();
                // The file is written only after the whole source is built in memory, and an
                // existing file with the same class name is overwritten.
                mkdir(TAG_IMPL_DIR);
                String javafname = TAG_IMPL_DIR + File.separator + classname + ".java";
                FileWriter javafile = new FileWriter(javafname);
                javafile.write(sw.toString());
                javafile.flush();
                javafile.close();
                System.out.println("     wrote " + javafname);
                // The json entry maps the dotted tag name to the fully qualified generated class.
                json.add(tagname, TAG_IMPL_PKG + "." + classname);
            }
        }
    }

    /**
     * Writes auto.json one entry at a time, so the whole config never has to be held in memory.
     * The leading comment line and the two opening braces are written up front and closed by
     * close(), giving, for example,
     * {"config/sdl/tags/auto":{"user.name":{"class":"...User_Name"}}}.
     */
    private static final class AutoDotJson {

        private Writer out;
        /**
         * True until the first add, so the separating comma goes before every entry except the
         * first.
         */
        private boolean isFirst = true;

        /**
         * Construct an auto.json file handle.  Must call "add" then
         * "close" to actually write the auto.json contents.
         */
        public AutoDotJson(String dir) {
            // Opening or writing the header fails fast with a RuntimeException, which aborts main;
            // later add and close errors are only printed.
            String name = dir + File.separator + "auto.json";
            try {
                out = new BufferedWriter(new FileWriter(name));
                out.write("// AUTOMATICALLY GENERATED");
                out.write(NL);
                out.write("{\"config/sdl/tags/auto\":{");
            } catch ( IOException e ) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        /**
         * Add a sdl tag to the auto.json file.
         */
        public void add(String tagname, String classname) {
            // Neither tag names nor class names are escaped before being placed in quotes.
            try {
                if (isFirst) { isFirst = !isFirst; } else { out.write(","); }
                out.write(NL);
                out.write('\"');
                out.write(tagname);
                out.write("\":{\"class\":\"");
                out.write(classname);
                out.write("\"}");
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        }

        /**
         * Commits all your work and closes the auto.json file.
         */
        public void close() {
            // Write errors here are only printed, so main still reports success.
            try {
                out.write(NL);
                out.write("}}");
                out.write(NL);
                out.close();
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An enumeration of the different 'types' of sdl tag that can be generated.
     */
    private enum TagType {
        /**
         * Each constant pairs the base class the generated tag extends with the signature of the
         * method it overrides; STRING and VALUE_OF share the eval signature and differ only in
         * whether writeEval wraps the value.
         */
        STRING("Tag", "public final void eval(Scope scope, PrintWriter out) throws IOException"),
        VALUE_OF("Tag", "public final void eval(Scope scope, PrintWriter out) throws IOException"),
        BOOLEAN("BooleanTag", "public final boolean isTrue(Scope scope)"),
        DATE("DateTag", "public final Date getDate(Scope scope)"),
        /**
         * Same base class and method as DATE; generateTagJavaFile also adds the isAllDayDefault
         * override.
         */
        DATE_ALL_DAY("DateTag", "public final Date getDate(Scope scope)"),
        /**
         * Only USER and PROJECT carry an extra javadoc line, which writeClassOpen appends to the
         * class comment.
         */
        USER("tsi.sdk.sdl.tag.UserTag", "public final User getUser(Scope scope)", "@child user.*"),
        PROJECT("com.bralatix.sdk.tag.ProjectTag", "public final Project getProject(Scope scope)", "@child project.*");
        TagType(String parentClassName, String methodSignature)
        {
            this(parentClassName, methodSignature, null);
        }
        TagType(String parentClassName, String methodSignature, String javadoc)
        {
            this.parentClassName = parentClassName;
            this.methodSignature = methodSignature;
            this.javadoc = javadoc;
        }
        String parentClassName;
        String methodSignature;
        String javadoc;
    };


    /**
     * This method writes out the java source of the sdl tag class
     * 'classname' to 'out'.  The tag evaluates 'code' in the way
     * given by 'type'.
     *
     * @param out
     *   All the java source gets written here.
     *
     * @param classname
     *   The name of the class to generate.
     *
     * @return always true.
     */
    public boolean generateTagJavaFile( Writer out, String classname,
                                        String code, TagType type, Methods methodlist )
        throws IOException
    {
        // Parts are written in the order a Java file needs: header comment, package, imports,
        // class opening, body and closing brace.
        writeGeneratedByComment(out);
        writePackage(out, TAG_IMPL_PKG);
        writeImports(out, IMPORTS);
        writeClassOpen(out, classname, type, null, methodlist);

        // Types that return a value get writeMethod; the two printing types get writeEval, which
        // differs only in String.valueOf wrapping.
        switch ( type ) {
        case BOOLEAN:
        case DATE:
        case USER:
        case PROJECT:
            writeMethod( out, type, code );
            break;
        case DATE_ALL_DAY:
            writeMethod( out, type, code );
            out.write(NL);
            writeAllDayTrue(out);
            break;
        case VALUE_OF:
            writeEval(out, code, true);
            break;
        case STRING:
            writeEval(out, code, false);
            break;
        default:
        }

        writeClassClose(out);
        return true;
    }

    // Writes an AUTOMATICALLY GENERATED comment.
    static void writeGeneratedByComment( Writer w ) throws IOException {
        w.write("// AUTOMATICALLY GENERATED -- DO NOT MODIFY" + NL);
    }

    // Writes the package statement.
    static void writePackage( Writer w, String pkg ) throws IOException {
        if ( pkg != null ) {
            w.write("package " + pkg + ";" + NL + NL);
        }
    }

    // Writes the list of imports statements.
    static void writeImports( Writer w, String[] imp ) throws IOException {
        if ( imp != null ) {
            for ( int i = 0; i < imp.length; i++ ) {
                w.write("import " + imp[i] + ";" + NL);
            }
            w.write(NL);
        }
    }

    // Writes all the javadoc and public class statement for the class
    // this sdl-tag is representing.
    static void writeClassOpen(Writer w, String outfile, TagType type,
                               String implement, Methods methodlist)
        throws IOException
    {
        // The loop's update clause runs after each pass, so the first method is introduced with
        // "to" and every later one with "on". The list is newest first, so the sentence reads from
        // the tag's own method out to the root class.
        String to = "to";

        w.write("/**" + NL);
        w.write(" * ");
        w.write("This tag is automatically generated.  It evaluates ");
        for ( Iterator<String> iter = methodlist.iterator(); iter.hasNext(); to = "on" ) {
            w.write(to);
            w.write(" the result of calling {@link " + iter.next() + "} ");
        }
        w.write("on the current {@link " +
                methodlist.cls() +
                "} set on the {@link com.bralatix.sdk.sdl.Scope}.  If a " +
                "RuntimeException is thrown during the evaluation of the " +
                "tag, it is caught and ignored, resulting in no content " +
                "being printed for this tag." + NL);
        w.write(" * " + NL);
        for ( Iterator<String> iter = methodlist.iterator(); iter.hasNext(); ) {
            w.write(" * @see " + iter.next() + NL);
        }
        // The implement argument is null in every call shown, so no implements clause is written.
        if ( type.javadoc != null )
            w.write(" * " + type.javadoc + NL);
        w.write(" */" + NL);
        w.write("public class " + outfile);
        if ( type.parentClassName != null ) {
            w.write(" extends " + type.parentClassName);
        }
        if ( implement != null ) {
            w.write(" implements " + implement);
        }
        w.write(" {" + NL + NL);
    }

    // Writes the method with the type's signature that returns the
    // value of 'code'.
    static void writeMethod( Writer w, TagType type, String code ) throws IOException {
        // code is the full call chain, for example "scope.getCurrentUser().getName()", and becomes
        // the single return statement.
        w.write(indent(1) + OVERRIDE + NL);
        w.write(indent(1) + type.methodSignature + " {" + NL);
        w.write(indent(2) + "return " + code + ";" + NL);
        w.write(indent(1) + "}" + NL);
    }

    // writes the "protected final boolean isAllDayDefault()" method
    static void writeAllDayTrue( Writer w ) throws IOException {
        w.write(indent(1) + OVERRIDE + NL);
        w.write(indent(1) + ISALLDAYTRUE + " {" + NL);
        w.write(indent(2) + "return true;" + NL);
        w.write(indent(1) + "}" + NL);
    }


    // Writes the eval method that prints the value of 'code', optionally
    // converted with String.valueOf, ignoring RuntimeExceptions.
    static void writeEval( Writer w, String code, boolean wrapInValueOf ) throws IOException {
        // Both printing types use the STRING signature. A RuntimeException anywhere in the call
        // chain, such as from a null link, is swallowed, so the tag prints nothing instead of
        // failing.
        w.write(indent(1) + OVERRIDE + NL);
        w.write(indent(1) + TagType.STRING.methodSignature + " {" + NL);
        w.write(indent(2) + "try {" + NL);
        w.write(indent(3) + "write_if_not_null( out, ");
        if ( wrapInValueOf ) {
            w.write("String.valueOf(" + code + ")");
        } else {
            w.write(code);
        }
        w.write(" );" + NL);
        w.write(indent(2) + "} catch (RuntimeException e) {}" + NL);
        w.write(indent(1) + "}" + NL);
    }

    // Writes the closing bracket of the class.
    static void writeClassClose( Writer w ) throws IOException {
        w.write(NL + "}" + NL);
    }

    // Converts text to a string that is safe for writing out as a
    // java String.  This escapes '"' and '\' with a '\', and tabs,
    // newlines and carriage returns as \t, \n and \r.
    static String escape( String text ) {
        // Each escape lengthens the buffer by one character, and the extra i++ skips the inserted
        // or replaced pair so it is not processed again; for example a"b becomes a\"b and a tab
        // becomes \t.
        StringBuffer str = new StringBuffer(text);
        for( int i = 0; i < str.length(); ++i ) {
            switch( str.charAt(i) ) {
            case '"':
            case '\\':
                str.insert(i, '\\');
                i++;
                break;
            case '\n':
                str.replace(i, i+1, "\\n");
                i++;
                break;
            case '\r':
                str.replace(i, i+1, "\\r");
                i++;
                break;
            case '\t':
                str.replace(i, i+1, "\\t");
                i++;
                break;
            }
        }
        return str.toString();
    }

    // returns all tokens except for empty fixed text tokens.
    static Token[] removeEmptyFixedTextTokens( ArrayList<? extends Token> tokens ) {
        // A token is dropped only when its FIXED_TEXT flag bit is set and its value is null or
        // empty; all other tokens are kept in their original order.
        ArrayList<Token> keep = new ArrayList<Token>();
        for ( Iterator<? extends Token> i = tokens.iterator(); i.hasNext(); ) {
            Token cur = i.next();
            if ( ( ( cur.flags & Token.FIXED_TEXT ) != 0 ) &&
                 ( cur.value == null || cur.value.length() == 0) ) {
                ;
            } else {
                keep.add(cur);
            }
        }
        return keep.toArray(new Token[keep.size()]);
    }

    /**
     * Holds the path of "class#method" entries from the root class plus the root's simple name.
     * add never changes the receiver: it copies the list and prepends, so each recursion branch
     * keeps its own path.
     */
    private static final class Methods {
        String cls;
        ArrayList<String> methods;
        public Methods( String cls ) {
            this.cls = cls;
            this.methods = new ArrayList<String>();
        }
        /**
         * Takes the given list as is; add passes it a fresh copy, so no two Methods share one
         * list.
         */
        private Methods( String cls, ArrayList<String> methods ) {
            this.cls = cls;
            this.methods = methods;
        }
        public Methods add( String method ) {
            ArrayList<String> m = new ArrayList<String>(methods);
            Methods ret = new Methods( cls, m );
            ret.methods.add(0, method);
            return ret;
        }
        public Iterator<String> iterator() { return methods.iterator(); }
        public String cls() { return cls; }
    }
}
