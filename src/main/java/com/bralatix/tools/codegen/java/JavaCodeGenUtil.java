/*
 * Builds pieces of Java source text for a code generator and answers the reflection questions that
 * generation needs. The main path turns a target Class into an expression, or a function
 * expression, that converts a String to that type. Each class the text refers to is reported
 * through an addImport callback, so the caller can later write the directives with printImports.
 * findKnownClass uses a lazily filled map from simple class names to packages, shared by every
 * caller, which is built by reading package directory listings as class loader resources,
 * breadth-first from a fixed set of root packages. The other helpers format method calls, casts,
 * class literals, string literals and Javadoc blocks.
 */
package com.bralatix.tools.codegen.java;

import com.google.common.base.Splitter;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.JavaUtil;
import com.bralatix.sdk.util.SimpleDurationUnit;
import com.bralatix.sdk.util.StringUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import org.apache.commons.lang3.Strings;

public final class JavaCodeGenUtil {
    /**
     * Not instantiable; every member is static.
     */
    private JavaCodeGenUtil() {}
    
    /**
     * Guava Splitter on '.', so "java.util.Map" splits into "java", "util" and "Map".
     */
    public static final Splitter FQ_NAME_SPLITTER = Splitter.on('.');

    /**
     * Class.getName puts this character between an outer class and its nested class, and the spec
     * helpers swap it for '.' to get the source form.
     */
    public static final char NESTED_CLASS_SPEC_QUALIFIER_CHAR = '$';
    public static final char ANNOTATION_PREFIX_CHAR = '@';
    
    public static final String NULL_LITERAL = "null";
    
    /**
     * Written after "::" in a method reference to denote a constructor, as in ArrayList::new.
     */
    public static final String CONSTRUCTOR_METHOD_REFERENCE_KEYWORD = "new";

    public static final int INDENT = 4;

    public static final String NL = "\n";
    public static final String OVERRIDE = "@" + Override.class.getSimpleName(); 

    // Javadoc constants
    public static final String JAVADOC_COMMENT_BEGIN = "/**";
    public static final String JAVADOC_COMMENT_END = " */";
    
    /**
     * forEachDirectPackageMember compares each listing line's extension with this value, and only
     * matching entries are reported as classes.
     */
    public static final String FILE_EXTENSION_JAVA_CLASS = "class";
    
    /**
     * getClassLiteralExpression fills this with a simple class spec, so String gives
     * "String.class".
     */
    public static final String CLASS_LITERAL_EXPRESSION_FORMAT = "%s.class";

    // Documentation fragments
    public static final String JAVADOC_COMMENT_LINE_PREFIX = " * ";
    /** This is a blank line with only the appropriate {@link #JAVADOC_COMMENT_LINE_PREFIX} prefix. */
    public static final String JAVDOC_COMMENT_BLANK_LINE = " *" + NL;
    /** This is a paragraph-starting/block-separating line with the appropriate prefix. */
    public static final String JAVADOC_COMMENT_BLOCK_SEPARATOR = JAVDOC_COMMENT_BLANK_LINE + " * <p>" + NL;


    /**
     * getName gives "java.util.Map$Entry" for the nested type, and the replacement turns it into
     * "java.util.Map.Entry", the form used in imports and qualified references. A '$' that is part
     * of a declared name is replaced too.
     */
    public static final String getClassSpec(Class<?> type) {
        return type.getName().replace(NESTED_CLASS_SPEC_QUALIFIER_CHAR, '.');
    }

    /**
     * Applies the same replacement to getSimpleName, which already leaves out the outer class of a
     * nested type, so Map.Entry gives "Entry".
     */
    public static final String getSimpleClassSpec(Class<?> type) {
        return type.getSimpleName().replace(NESTED_CLASS_SPEC_QUALIFIER_CHAR, '.');
    }


    /**
     * Maps a simple class name to its fully qualified name through a name-to-package table that
     * Loader fills on the first lookup. When two scanned packages hold classes with the same
     * simple name, the package Loader records first wins.
     */
    private static final class ClassNameResolver {
        /**
         * Maps a simple class name to a package spec. An empty map means not loaded, which is why
         * ensureLoaded tests for emptiness instead of keeping a flag.
         */
        private final Map<String, String> name2package = new HashMap<>();
        


        /** Lookup a class name in the mapping structure. */
        public final String getFullyQualifiedName(String simpleName) throws IOException {
            // Fills the table before the first lookup, and a failed load propagates its exception
            // to the caller here.
            ensureLoaded();
            
            String packageSpec = name2package.get(simpleName);
            // Names outside the scanned packages are not found, and findKnownClass turns this null
            // into ClassNotFoundException.
            if (packageSpec == null) return null;
            
            // For example, "List" recorded under java.util gives "java.util.List".
            return packageSpec + "." + simpleName;
        }
        
        private final void ensureLoaded() throws IOException {
            // A scan that records no classes also leaves the map empty, so the scan runs again on
            // the next lookup.
            if (name2package.isEmpty()) {
                try {
                    // Loader writes directly into this map, so a partly filled table exists until
                    // the catch clears it.
                    Loader.createDefaultInstance(name2package).load();
                }
                catch (IOException | RuntimeException e) {
                    // Clearing removes the entries of a scan that failed midway, so the next call
                    // runs a full scan instead of treating a partial table as loaded.
                    name2package.clear();
                    throw e;
                }
            }
        }
    }

    /**
     * Scans package listings breadth-first. Packages still to be read wait in a FIFO queue, each
     * package read adds its classes to the shared map and puts its subpackages back on the queue,
     * and load runs until the queue is empty.
     */
    private static final class Loader {
        /**
         * The caller owns this map, and Loader only adds entries to it.
         */
        private final Map<String, String> name2package;
        /**
         * FIFO work list of package specs still to be read. It grows as subpackages are found.
         */
        private final Queue<String> packages;

        
        /**
         * Seeds the scan with five root packages. Every subpackage under them is scanned too,
         * except those skipped in addPackage. Set.of has no specified iteration order, so which
         * root is read first, and therefore which package wins a simple-name clash between roots,
         * is not fixed.
         */
        static final Loader createDefaultInstance(Map<String, String> name2fqname) {
            return createInstance(name2fqname, Set.of(
                    "java.lang",
                    "java.util",
                    "java.util.function",
                    "java.util.stream",
                    "com.bralatix.sdk"
                    ));
        }

        static final Loader createInstance(Map<String, String> name2fqname, Set<String> packagesToLoad) {
            return new Loader(name2fqname, packagesToLoad);
        }

        
        private Loader(Map<String, String> name2package, Set<String> initialPackages) {
            this.name2package = name2package;
            // Copying into a LinkedList gives a mutable queue, which the immutable Set.of input
            // could not provide. Later changes to the passed set do not affect the scan.
            this.packages = new LinkedList<>(initialPackages);
        }

        /**
         * Reading one package can queue more, so the loop ends only when no subpackage is left. A
         * package whose resource is missing throws IOException out of the loop and stops the scan.
         */
        private final void load() throws IOException {
            while (!this.packages.isEmpty()) {
                // poll takes the oldest entry, so all roots are read before any of their
                // subpackages, then the next level down, and so on.
                loadPackage(this.packages, this.packages.poll());
            }
        }

        private final void loadPackage(Queue<String> packages, String packageSpec)
            throws IOException
        {
            // Both callbacks receive names relative to packageSpec, so each one prefixes it before
            // storing.
            forEachDirectPackageMember(packageSpec,
                    newPackageName -> addPackage(packageSpec, newPackageName),
                    className -> addClass(packageSpec, className));
        }
        
        /** Queues a subpackage for loading unless it is one of the excluded names. */
        private final void addPackage(String packageSpec, String newPackageName) {
            // The comparison is case-sensitive. A subpackage named exactly "tag" or "html" is
            // skipped, together with everything beneath it.
            if (!Strings.CS.equalsAny(newPackageName, "tag", "html")) {
                // For example, "java.util" with "function" queues "java.util.function". That
                // package is also a root, so it is read twice, and putIfAbsent keeps the second
                // read from changing any entry.
                this.packages.offer(packageSpec + "." + newPackageName);
            }
        }
        
        private final void addClass(String packageSpec, String className) {
            // putIfAbsent keeps the first package recorded for a simple name, so a class with the
            // same simple name in a package read later does not replace the mapping.
            this.name2package.putIfAbsent(className, packageSpec);
        }
    }
    
    
    /**
     * One resolver is shared by every findKnownClass call. Its table is built on the first call
     * and reused by later calls.
     */
    private static final ClassNameResolver defaultClassNameResolver = new ClassNameResolver();
    
    /**
     * Looks up the package in the shared table, then loads the class with Class.forName, which
     * also initializes it. IOException comes from building the table on first use.
     * ClassNotFoundException covers both a simple name that is not in the table and a name the
     * class loader cannot load.
     */
    public static final Class<?> findKnownClass(String simpleName) throws IOException, ClassNotFoundException {
        String fqClassName = defaultClassNameResolver.getFullyQualifiedName(simpleName);
        if (fqClassName == null) throw new ClassNotFoundException(simpleName);

        return Class.forName(fqClassName);
    }
    
    /** Reports each direct subpackage name and each class simple name of the given package. */
    public static final void forEachDirectPackageMember(
            String packageSpec,
            Consumer<? super String> onPackage,
            Consumer<? super String> onClass)
        throws IOException
    {
        // Try-with-resources closes the reader on every path, including when a callback throws.
        try (BufferedReader packageContentsReader = getPackageContentsReader(packageSpec)) {
            for (String line = packageContentsReader.readLine(); line != null; line = packageContentsReader.readLine()) {
                // A line with no extension gets the fallback passed here, and the second case
                // matches it as a subpackage.
                String extension = JavaFileUtil.getExtension(line, "");
                switch (extension) {
                // For example, the line "String.class" reports "String" to onClass.
                case FILE_EXTENSION_JAVA_CLASS:
                    onClass.accept(JavaFileUtil.stripExtension(line));
                    break;
                // Entries without an extension are taken to be subpackage directories, such as
                // "function" under java.util.
                case "":
                    onPackage.accept(line);
                    break;
                // Entries with any other extension, such as resource files, are skipped.
                default:
                    break;
                }
            }
        }
    }

    /**
     * Opens a package's listing as a UTF-8 reader. The caller owns the reader and must close it,
     * as forEachDirectPackageMember does.
     */
    public static final BufferedReader getPackageContentsReader(String packageSpec) throws IOException {
        // Resource names always use '/'; reading a directory listing this way depends on the class
        // loader returning one line per entry for a directory resource, which holds for exploded
        // directories but not for every classpath form.
        String packagePath = packageSpec.replace('.', '/');

        // Always asks the system class loader, whichever loader loaded this class, so only
        // packages visible to it can be listed.
        InputStream packageStream = ClassLoader.getSystemClassLoader().getResourceAsStream(packagePath);
        // getResourceAsStream returns null for a path it cannot find, so an unknown package shows
        // up as an IOException that names both the package and the path, not as an empty listing.
        if (packageStream == null) {
            throw new IOException(
                    "Failed to load resources for " + packageSpec + " from " + packagePath
                    );
        }

        return IOUtil.getBufferedUtf8Reader(packageStream);
    }

    /**
     * Currently, we only accept {@link Boolean}, {@link Byte}, {@link Short}, {@link Character}, {@link Integer},
     * {@link Long}, {@link Float}, and {@link Double} as valid types.
     * 
     * @param returnType the type to test for boxed-primitive-ness
     * @return {@code true} if the provided type represents a boxed primitive value type
     */
    public static final boolean isBoxedPrimitiveType(Class<?> returnType) {
        // Compares exact classes, so primitive types such as int.class, Void.class, null and every
        // other class give false.
        if (Boolean.class.equals(returnType)
            || Byte.class.equals(returnType)
            || Short.class.equals(returnType)
            || Character.class.equals(returnType)
            || Integer.class.equals(returnType)
            || Long.class.equals(returnType)
            || Float.class.equals(returnType)
            || Double.class.equals(returnType)
            ) return true;
        
        return false;
    }

    /**
     * Joins the argument expressions with ", " inside parentheses, so ("Foo.bar", "a", "b") gives
     * "Foo.bar(a, b)". Arguments are inserted as given, so each one must already be a complete
     * expression.
     */
    public static final String getMethodCall(String methodReferenceExpression, String... args) {
        return methodReferenceExpression + "(" + StringUtil.join(args, ", ") + ")";
    }
    
    /**
     * Produces the same output as the varargs form, for arguments collected in a Collection.
     */
    public static final String getMethodCall(String methodReferenceExpression, Collection<String> args) {
        return methodReferenceExpression + "(" + StringUtil.join(args, ", ") + ")";
    }

    /**
     * null gives the unquoted null literal. Any other string is escaped by
     * JavaUtil.getStringLiteral and wrapped in double quotes.
     */
    public static final String getStringLiteralExpression(String str) {
        if (str == null) return NULL_LITERAL;
        
        return "\"" + JavaUtil.getStringLiteral(str) + "\"";
    }
    
    /**
     * Builds an expression converting the given argument expression to the given type. A non-{@code null} default
     * value literal is validated and passed as an additional argument of the conversion call.
     * 
     * @param addImport it is the caller's responsibility to ensure that imports required for references from the
     * produced expression are present in the resulting compilation unit
     */
    public static final String getStringToTypeExpression(Class<?> returnType, String argumentExpression, String defaultValueLiteral, Consumer<Import> addImport) {
        // Each primitive branch imports NativeTypeConversion and emits its string2 call, with the
        // normalized default as an optional second argument. Each boxed branch wraps the
        // expression of its primitive in valueOf, so its default handling and its import come from
        // that recursive call.
        if (boolean.class.equals(returnType)) {
            addImport.accept(Import.forClass(NativeTypeConversion.class));
            
            if (defaultValueLiteral != null) {
                // Boolean.valueOf never throws. Any text other than "true", ignoring case, becomes
                // false, so "yes" is emitted as false and "TRUE" as true.
                boolean defaultValue = Boolean.valueOf(defaultValueLiteral);
                defaultValueLiteral = Boolean.valueOf(defaultValue).toString();
                return getMethodCall("NativeTypeConversion.string2boolean", argumentExpression, defaultValueLiteral);
            }
            else {
                return getMethodCall("NativeTypeConversion.string2boolean", argumentExpression);
            }

        }
        else if (Boolean.class.equals(returnType)) {
            // For example, Boolean with argument "v" and no default gives
            // "Boolean.valueOf(NativeTypeConversion.string2boolean(v))".
            return getMethodCall("Boolean.valueOf",
                    getStringToTypeExpression(boolean.class, argumentExpression, defaultValueLiteral, addImport));
        }
        else if (byte.class.equals(returnType)) {
            addImport.accept(Import.forClass(NativeTypeConversion.class));
            
            if (defaultValueLiteral != null) {
                try {
                    // Parsing and printing back both normalizes the literal and checks its range.
                    // "+007" becomes "7", while "300" is outside the byte range and ends up as an
                    // IllegalArgumentException.
                    byte defaultValue = Byte.valueOf(defaultValueLiteral);
                    defaultValueLiteral = Byte.valueOf(defaultValue).toString();
                }
                catch (NumberFormatException e) {
                    throw new IllegalArgumentException("The default value literal could not be parsed as a byte value.", e);
                }
                return getMethodCall("NativeTypeConversion.string2byte", argumentExpression, defaultValueLiteral);
            }
            else {
                return getMethodCall("NativeTypeConversion.string2byte", argumentExpression);
            }

        }
        else if (Byte.class.equals(returnType)) {
            return getMethodCall("Byte.valueOf",
                    getStringToTypeExpression(byte.class, argumentExpression, defaultValueLiteral, addImport));
        }
        else if (short.class.equals(returnType)) {
            addImport.accept(Import.forClass(NativeTypeConversion.class));
            
            if (defaultValueLiteral != null) {
                try {
                    // Uses the same parse and print-back as byte, within -32768 to 32767, so
                    // "40000" is rejected.
                    short defaultValue = Short.valueOf(defaultValueLiteral);
                    defaultValueLiteral = Short.valueOf(defaultValue).toString();
                }
                catch (NumberFormatException e) {
                    throw new IllegalArgumentException("The default value literal could not be parsed as a short value.", e);
                }
                return getMethodCall("NativeTypeConversion.string2short", argumentExpression, defaultValueLiteral);
            }
            else {
                return getMethodCall("NativeTypeConversion.string2short", argumentExpression);
            }

        }
        else if (Short.class.equals(returnType)) {
            return getMethodCall("Short.valueOf",
                    getStringToTypeExpression(short.class, argumentExpression, defaultValueLiteral, addImport));
        }
        else if (char.class.equals(returnType)) {
            addImport.accept(Import.forClass(NativeTypeConversion.class));
            
            if (defaultValueLiteral != null) {
                // Emitted as the first char of a quoted string literal, so any single character
                // yields a valid expression in the generated code.
                if (defaultValueLiteral.length() != 1) {
                    throw new IllegalArgumentException("The default value literal could not be handled as a single char.");
                }
                // For example, the default x gives the quoted literal "x" followed by .charAt(0)
                // as the second argument. Characters such as a quote or backslash are escaped by
                // getStringLiteralExpression.
                return getMethodCall("NativeTypeConversion.string2char", argumentExpression,
                        getStringLiteralExpression(defaultValueLiteral) + ".charAt(0)");
            }
            else {
                return getMethodCall("NativeTypeConversion.string2char", argumentExpression);
            }

        }
        else if (Character.class.equals(returnType)) {
            return getMethodCall("Character.valueOf",
                    getStringToTypeExpression(char.class, argumentExpression, defaultValueLiteral, addImport));
        }
        else if (int.class.equals(returnType)) {
            addImport.accept(Import.forClass(NativeTypeConversion.class));
            
            if (defaultValueLiteral != null) {
                try {
                    // Integer.valueOf accepts only decimal text with an optional sign, so "0x10"
                    // is rejected, and values outside the int range are rejected too.
                    int defaultValue = Integer.valueOf(defaultValueLiteral);
                    defaultValueLiteral = Integer.valueOf(defaultValue).toString();
                }
                catch (NumberFormatException e) {
                    throw new IllegalArgumentException("The default value literal could not be parsed as an int value.", e);
                }
                return getMethodCall("NativeTypeConversion.string2int", argumentExpression, defaultValueLiteral);
            }
            else {
                return getMethodCall("NativeTypeConversion.string2int", argumentExpression);
            }
        }
        else if (Integer.class.equals(returnType)) {
            return getMethodCall("Integer.valueOf",
                    getStringToTypeExpression(int.class, argumentExpression, defaultValueLiteral, addImport));
        }
        else if (long.class.equals(returnType)) {
            addImport.accept(Import.forClass(NativeTypeConversion.class));
            
            if (defaultValueLiteral != null) {
                try {
                    long defaultValue = Long.valueOf(defaultValueLiteral);
                    // The L suffix makes the literal a long. "5000000000" becomes "5000000000L",
                    // which would not compile as an int literal.
                    defaultValueLiteral = Long.valueOf(defaultValue) + "L";
                }
                catch (NumberFormatException e) {
                    throw new IllegalArgumentException("The default value literal could not be parsed as a long value.", e);
                }
                return getMethodCall("NativeTypeConversion.string2long", argumentExpression, defaultValueLiteral);
            }
            else {
                return getMethodCall("NativeTypeConversion.string2long", argumentExpression);
            }
        }
        else if (Long.class.equals(returnType)) {
            return getMethodCall("Long.valueOf",
                    getStringToTypeExpression(long.class, argumentExpression, defaultValueLiteral, addImport));
        }
        else if (float.class.equals(returnType)) {
            addImport.accept(Import.forClass(NativeTypeConversion.class));
            
            if (defaultValueLiteral != null) {
                try {
                    // Float.valueOf also accepts forms such as "1.5f" and "1e3", which are printed
                    // back as "1.5F" and "1000.0F".
                    float defaultValue = Float.valueOf(defaultValueLiteral);
                    // The F suffix keeps the literal a float; for example "1.5" becomes "1.5F"
                    // instead of a double literal, which would not convert implicitly. "NaN" and
                    // "Infinity" have no literal form and are emitted as the Float constants.
                    if (Float.isNaN(defaultValue)) defaultValueLiteral = "Float.NaN";
                    else if (Float.isInfinite(defaultValue)) defaultValueLiteral = defaultValue > 0 ? "Float.POSITIVE_INFINITY" : "Float.NEGATIVE_INFINITY";
                    else defaultValueLiteral = Float.valueOf(defaultValue) + "F";
                }
                catch (NumberFormatException e) {
                    throw new IllegalArgumentException("The default value literal could not be parsed as a float value.", e);
                }
                return getMethodCall("NativeTypeConversion.string2float", argumentExpression, defaultValueLiteral);
            }
            else {
                return getMethodCall("NativeTypeConversion.string2float", argumentExpression);
            }

        }
        else if (Float.class.equals(returnType)) {
            return getMethodCall("Float.valueOf",
                    getStringToTypeExpression(float.class, argumentExpression, defaultValueLiteral, addImport));
        }
        else if (double.class.equals(returnType)) {
            addImport.accept(Import.forClass(NativeTypeConversion.class));
            
            if (defaultValueLiteral != null) {
                try {
                    // A plain decimal is printed back in Double form with the suffix, so "2"
                    // becomes "2.0D" and "1e3" becomes "1000.0D".
                    double defaultValue = Double.valueOf(defaultValueLiteral);
                    // Parsing accepts "NaN" and "Infinity", which have no literal form and are
                    // emitted as the corresponding Double constants.
                    if (Double.isNaN(defaultValue)) defaultValueLiteral = "Double.NaN";
                    else if (Double.isInfinite(defaultValue)) defaultValueLiteral = defaultValue > 0 ? "Double.POSITIVE_INFINITY" : "Double.NEGATIVE_INFINITY";
                    else defaultValueLiteral = Double.valueOf(defaultValue) + "D";
                }
                catch (NumberFormatException e) {
                    throw new IllegalArgumentException("The default value literal could not be parsed as a double value.", e);
                }
                return getMethodCall("NativeTypeConversion.string2double", argumentExpression, defaultValueLiteral);
            }
            else {
                return getMethodCall("NativeTypeConversion.string2double", argumentExpression);
            }

        }
        else if (Double.class.equals(returnType)) {
            return getMethodCall("Double.valueOf",
                    getStringToTypeExpression(double.class, argumentExpression, defaultValueLiteral, addImport));
        }
        else if (returnType.isEnum()) {
            // Handles any enum type. The default literal is ignored and null is always passed as
            // the third argument, so TimeUnit with argument v gives
            // "ObjectsUtil.enumFromString(TimeUnit.class, v, null)". The enum is imported because
            // the class literal uses only its simple name.
            addImport.accept(Import.forClass(returnType));
            addImport.accept(Import.forClass(ObjectsUtil.class));

            return getMethodCall("ObjectsUtil.enumFromString",
                    getClassLiteralExpression(returnType), argumentExpression, "null");
        }
        else if (Charset.class.equals(returnType)) {
            // The Charset and Duration branches also ignore the default literal and pass only the
            // argument expression.
            addImport.accept(Import.forClass(IOUtil.class));
            
            return getMethodCall("IOUtil.getCharset", argumentExpression);
        }
        else if (Duration.class.equals(returnType)) {
            addImport.accept(Import.forClass(SimpleDurationUnit.class));
            
            return getMethodCall("SimpleDurationUnit.defaultParseValue", argumentExpression);
        }
        else {
            // Every other type is rejected, including String and array types. A null returnType
            // fails earlier with NullPointerException at isEnum, because each equals test against
            // a class constant returns false for null.
            throw new IllegalArgumentException("Don't know how to convert String to " + returnType);
        }
    }

    /**
     * See {@link #getStringToTypeExpression(Class, String, String, Consumer)}.
     * 
     * @param addImport it is the caller's responsibility to ensure that imports required for references from the
     * produced expression are present in the resulting compilation unit
     * */
    public static final String getStringToTypeFunctionExpression(Class<?> returnType, Consumer<Import> addImport) {
        // Gives either a lambda over a parameter named s or a reference to a NativeTypeConversion
        // constant, and no default value takes part. Because the generated lambdas bind s, they
        // must be placed where no local variable s is in scope. The set of accepted types matches
        // getStringToTypeExpression.
        if (boolean.class.equals(returnType)) {
            addImport.accept(Import.forClass(NativeTypeConversion.class));

            return "s -> " + getMethodCall("NativeTypeConversion.string2boolean", "s");
        }
        else if (Boolean.class.equals(returnType)) {
            addImport.accept(Import.forClass(NativeTypeConversion.class));

            return "NativeTypeConversion.STRING2BOOLEAN";
        }
        else if (byte.class.equals(returnType)) {
            addImport.accept(Import.forClass(NativeTypeConversion.class));

            return "s -> NativeTypeConversion.string2byte(s)";
        }
        else if (Byte.class.equals(returnType)) {
            addImport.accept(Import.forClass(NativeTypeConversion.class));

            return "NativeTypeConversion.STRING2BYTE";
        }
        else if (short.class.equals(returnType)) {
            addImport.accept(Import.forClass(NativeTypeConversion.class));

            return "s -> " + getMethodCall("NativeTypeConversion.string2short", "s");
        }
        else if (Short.class.equals(returnType)) {
            addImport.accept(Import.forClass(NativeTypeConversion.class));

            return "NativeTypeConversion.STRING2SHORT";
        }
        else if (char.class.equals(returnType)) {
            addImport.accept(Import.forClass(NativeTypeConversion.class));

            return "s -> " + getMethodCall("NativeTypeConversion.string2char", "s") + ".charValue()";
        }
        else if (Character.class.equals(returnType)) {
            addImport.accept(Import.forClass(NativeTypeConversion.class));

            return "NativeTypeConversion.STRING2CHARACTER";
        }
        else if (int.class.equals(returnType)) {
            addImport.accept(Import.forClass(NativeTypeConversion.class));

            return "NativeTypeConversion.STRING2INT";
        }
        else if (Integer.class.equals(returnType)) {
            addImport.accept(Import.forClass(NativeTypeConversion.class));

            return "NativeTypeConversion.STRING2INTEGER";
        }
        else if (long.class.equals(returnType)) {
            addImport.accept(Import.forClass(NativeTypeConversion.class));

            return "NativeTypeConversion.STRING2L";
        }
        else if (Long.class.equals(returnType)) {
            addImport.accept(Import.forClass(NativeTypeConversion.class));

            return "NativeTypeConversion.STRING2LONG";
        }
        else if (float.class.equals(returnType)) {
            addImport.accept(Import.forClass(NativeTypeConversion.class));

            return "s -> NativeTypeConversion.string2float(s)";
        }
        else if (Float.class.equals(returnType)) {
            addImport.accept(Import.forClass(NativeTypeConversion.class));

            return "NativeTypeConversion.STRING2FLOAT";
        }
        else if (double.class.equals(returnType)) {
            addImport.accept(Import.forClass(NativeTypeConversion.class));

            return "NativeTypeConversion.STRING2D";
        }
        else if (Double.class.equals(returnType)) {
            addImport.accept(Import.forClass(NativeTypeConversion.class));

            return "NativeTypeConversion.STRING2DOUBLE";
        }
        else if (returnType.isEnum()) {
            addImport.accept(Import.forClass(returnType));
            addImport.accept(Import.forClass(ObjectsUtil.class));

            // For example, TimeUnit gives "s -> ObjectsUtil.enumFromString(TimeUnit.class, s,
            // null)".
            return "s -> " + getMethodCall("ObjectsUtil.enumFromString",
                    getClassLiteralExpression(returnType), "s", "null");
        }
        else if (Charset.class.equals(returnType)) {
            addImport.accept(Import.forClass(IOUtil.class));

            return "s -> " + getMethodCall("IOUtil.getCharset", "s");
        }
        else if (Duration.class.equals(returnType)) {
            addImport.accept(Import.forClass(SimpleDurationUnit.class));

            return "s -> " + getMethodCall("SimpleDurationUnit.defaultParseValue", "s");
        }
        else {
            throw new IllegalArgumentException("Don't know how to convert String to " + returnType);
        }

    }
    
    /**
     * getDeclaredMethod finds a method of any access that is declared in cls itself, but not an
     * inherited one. Parameter types must match exactly.
     */
    public static final boolean hasDeclaredMethod(
            Class<?> cls, String name, Class<?>... parameterTypes)
    {
        try {
            cls.getDeclaredMethod(name, parameterTypes);
            
            return true;
        }
        catch (NoSuchMethodException e) {
            return false;
        }
    }
    
    /**
     * getMethod finds only public methods, including those inherited from superclasses and
     * interfaces.
     */
    public static final boolean hasMethod(
            Class<?> cls, String name, Class<?>... parameterTypes)
    {
        try {
            cls.getMethod(name, parameterTypes);
            
            return true;
        }
        catch (NoSuchMethodException e) {
            return false;
        }
    }
    
    /**
     * Only an exact type match counts, so a method that declares IOException does not match
     * FileNotFoundException or Exception.
     */
    public static final boolean hasDeclaredException(Method method, Class<? extends Throwable> type) {
        for (Class<?> xcpType : method.getExceptionTypes()) {
            if (type.equals(xcpType)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * A checked type here is a subclass of Exception that is not a RuntimeException, so declared
     * Error types do not make this true.
     */
    public static final boolean hasDeclaredCheckedExceptions(Method method) {
        for (Class<?> xcpType : method.getExceptionTypes()) {
            // Theoretically, this should be sufficient to catch all checked exception types (e.g.,
            // InterruptedException, ClassNotFoundException, etc.)
            if (Exception.class.isAssignableFrom(xcpType)
                    && !RuntimeException.class.isAssignableFrom(xcpType)) return true;
        }
        
        return false;
    }
    
    /**
     * For Map.Entry the simple name gives "Entry.class", so the generated file must make that
     * short name resolvable, for example by importing it.
     */
    public static final String getClassLiteralExpression(Class<?> type) {
        return CLASS_LITERAL_EXPRESSION_FORMAT.formatted(getSimpleClassSpec(type));
    }

    /**
     * Prints one directive per line in the set's iteration order, then one empty line. An empty
     * set still prints that empty line.
     */
    public static final void printImports(PrintWriter out, Set<Import> imports) {
        for (Import imp : imports) {
            imp.printImportDirective(out);
            out.print(NL);
        }
        out.print(NL);        
    }
    
    /** Print the described documentation comment with no indentation. */
    public static final void printClassJavadocComment(PrintWriter out, ClassJavadocCommentGenerator doc) {
        out.print(JAVADOC_COMMENT_BEGIN);

        doc.printTagDescription(out);
        doc.printExtra(out);
        doc.printSee(out);

        out.print(JAVADOC_COMMENT_END);
        out.print(NL);
    }


    /** Builds a cast to the given type, using {@code ?} for each of its type parameters. */
    public static final String getCastExpression(Class<?> type, String expression) {
        // For example, (List.class, "x") gives "(List<?>) x" and (String.class, "x") gives
        // "(String) x". Only the simple name is written, so the type must be imported or in
        // java.lang.
        StringBuilder ret = new StringBuilder(50);
        ret.append("(");
        ret.append(type.getSimpleName());

        // Adds one "?" for each type variable declared by the class itself. Array and primitive
        // classes declare none, so they get no angle brackets.
        int paramCount = type.getTypeParameters().length;
        if (paramCount > 0) {
            ret.append("<");
            StringUtil.getNullSkippingJoiner(',').appendTo(
                    ret,
                    IntStream.range(0, paramCount).mapToObj(i -> "?").iterator()
                    );
            ret.append(">");
        }

        ret.append(") ");
        ret.append(expression);

        return ret.toString();
    }
}
