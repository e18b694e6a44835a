/*
 * Generates Java source text for a code generator and resolves simple class names to loaded
 * classes. findKnownClass fills one shared simple-name-to-package map the first time it is needed.
 * It does this by reading package listings as system class loader resources, starting from a fixed
 * set of packages and following only subpackages named "tag". The string-to-type methods turn a
 * primitive, boxed or enum type into a conversion call or function expression, reporting each
 * import the generated text needs through a callback. The remaining methods are reflection checks
 * on methods and their declared exceptions.
 */
package com.bralatix.tools.codegen.java;

import com.google.common.base.Splitter;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.JavaUtil;
import com.bralatix.sdk.util.StringUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;

public final class JavaCodeGenUtil {

  /**
   * Joins package parts when queuing subpackages, and is swapped for '/' when building resource
   * paths.
   */
  public static final char PACKAGE_PART_SEPARATOR_CHAR = '.';
  
  /**
   * Splits a fully qualified name at each '.', so "java.util.Map" yields "java", "util" and "Map".
   */
  public static final Splitter FQ_NAME_SPLITTER = Splitter.on(PACKAGE_PART_SEPARATOR_CHAR);

  private JavaCodeGenUtil() {
    // helpful static methods only
  }

  ///
  /// Class Resolution
  ///

  private static final class AutomaticallyLoadedPackages {

    /**
     * Maps each simple class name to its package. An empty map is the only sign that loading has
     * not yet succeeded.
     */
    private final Map<String, String> name2package = new HashMap<>();

    /**
     * Returns null for an unknown name. If the map holds "Map" -> "java.util", then "Map" yields
     * "java.util.Map".
     */
    public final String getFullyQualifiedName(String simpleName) throws IOException {
      ensureLoaded();
      String packageSpec = name2package.get(simpleName);
      if (packageSpec == null) {
        return null;
      }
      return packageSpec + '.' + simpleName;
    }

    private final void ensureLoaded() throws IOException {
      // Because emptiness marks "not loaded", a load that finds no classes at all is retried on
      // every call.
      if (name2package.isEmpty()) {
        try {
          Loader.createDefaultInstance(name2package).load();
        } catch (IOException | RuntimeException e) {
          // Clearing drops a partly filled map, so a failed load is never mistaken for a finished
          // one and the next call tries again.
          name2package.clear();
          throw e;
        }
      }
    }
  }

  private static final class Loader {

    static final Loader createDefaultInstance(Map<String, String> name2fqname) {
      // Set.of gives no fixed iteration order, so the order in which these starting packages are
      // visited is unspecified.
      return createInstance(name2fqname, Set.of("java.lang", "java.util", "java.util.function",
                                                "java.util.stream", "com.bralatix.sdk"));
    }

    static final Loader createInstance(Map<String, String> name2fqname,
                                       Set<String> packagesToLoad) {
      return new Loader(name2fqname, packagesToLoad);
    }

    /**
     * The map is owned by the caller and filled in place. The Loader keeps no results of its own.
     */
    private final Map<String, String> name2package;
    /**
     * Work queue of packages still to list. It starts with the initial packages and grows as "tag"
     * subpackages are found.
     */
    private final Queue<String> packages;

    private Loader(Map<String, String> name2package, Set<String> initialPackages) {
      this.name2package = name2package;
      this.packages = new LinkedList<>(initialPackages);
    }

    private final void load() throws IOException {
      // addPackage can append to the queue while a package is being listed, so the loop runs until
      // no newly found "tag" subpackage remains.
      while (!packages.isEmpty()) {
        loadPackage(packages, packages.poll());
      }
    }

    private final void loadPackage(Queue<String> packages, String packageSpec) throws IOException {
      // Each listed entry is routed by kind: subpackages go to addPackage and classes go to
      // addClass, both tagged with the package being listed.
      forEachDirectPackageMember(packageSpec, packageName -> addPackage(packageSpec, packageName),
                                 className -> addClass(packageSpec, className));
    }

    /**
     * Only subpackages named "tag" are followed; every other subpackage is ignored. For example,
     * "com.bralatix.sdk" queues "com.bralatix.sdk.tag" but not other nested packages.
     */
    private final void addPackage(String packageSpec, String newPackageName) {
      if (newPackageName.equals("tag")) {
        packages.offer(packageSpec + PACKAGE_PART_SEPARATOR_CHAR + newPackageName);
      }
    }

    private final void addClass(String packageSpec, String className) {
      // putIfAbsent lets the first package that lists a name keep it, so a later package with the
      // same simple name cannot override it.
      name2package.putIfAbsent(className, packageSpec);
    }
  }

  /**
   * One process-wide cache, filled on the first findKnownClass call and reused afterwards.
   */
  private static final AutomaticallyLoadedPackages autoLoad = new AutomaticallyLoadedPackages();

  public static final Class<?> findKnownClass(String simpleName)
      throws IOException, ClassNotFoundException {
    // May throw IOException when a package listing cannot be read. The next call then retries the
    // whole load.
    String fqClassName = autoLoad.getFullyQualifiedName(simpleName);
    if (fqClassName == null) {
      throw new ClassNotFoundException(simpleName);
    }
    // Class.forName loads and initializes the class through this class's own loader.
    return Class.forName(fqClassName);
  }

  /**
   * Reads the package listing one entry name per line. A line whose extension comes back as
   * "class" is passed, without its extension, to onClass. A line with no extension (the ""
   * default) is passed to onPackage. Any other extension is skipped.
   */
  public static final void forEachDirectPackageMember(String packageSpec,
                                                      Consumer<? super String> onPackage,
                                                      Consumer<? super String> onClass)
      throws IOException {
    // try-with-resources closes the reader even when a callback throws.
    try (BufferedReader packageContentsReader = getPackageContentsReader(packageSpec)) {
      for (String line = packageContentsReader.readLine(); line != null;
           line = packageContentsReader.readLine()) {
        switch (JavaFileUtil.getExtension(line, "")) {
        case "class":
          onClass.accept(JavaFileUtil.stripExtension(line));
          break;
        case "":
          onPackage.accept(line);
          break;
        }
      }
    }
  }

  public static final BufferedReader getPackageContentsReader(String packageSpec)
      throws IOException {
    // Resource names always use '/'.
    String packagePath = packageSpec.replace(PACKAGE_PART_SEPARATOR_CHAR, '/');
    InputStream packageStream = ClassLoader.getSystemClassLoader()
                                           .getResourceAsStream(packagePath);
    // A null stream means the system class loader found no resource at that path.
    if (packageStream == null) {
      throw new IOException("Failed to load resources for " + packageSpec + " from " + packagePath);
    }
    // The caller owns the returned reader and must close it.
    return IOUtil.getBufferedUtf8Reader(packageStream);
  }

  public static final boolean isBoxedPrimitiveType(Class<?> type) {
    // Covers only the eight wrapper types. Void.class and a null argument both give false.
    return Boolean.class.equals(type) ||
           Byte.class.equals(type) ||
           Short.class.equals(type) ||
           Character.class.equals(type) ||
           Integer.class.equals(type) ||
           Long.class.equals(type) ||
           Float.class.equals(type) ||
           Double.class.equals(type);
  }

  public static final String getMethodCall(String methodReferenceExpression, String... args) {
    // Joins the argument expressions with ", ", so ("Foo.bar", "a", "b") gives "Foo.bar(a, b)".
    return methodReferenceExpression + '(' + StringUtil.join(args, ", ") + ')';
  }

  public static final String getMethodCall(String methodReferenceExpression,
                                           Collection<String> args) {
    return methodReferenceExpression + '(' + StringUtil.join(args, ", ") + ')';
  }

  public static final String getStringLiteralExpression(String str) {
    // A null string becomes the Java literal null rather than a quoted text.
    if (str == null) {
      return "null";
    }
    // The content is escaped by JavaUtil and then wrapped in double quotes.
    return '"' + JavaUtil.getStringLiteral(str) + '"';
  }

  public static final String getStringToTypeExpression(Class<?> type, String argumentExpression,
                                                       Consumer<String> addImport) {
    // Primitives call a NativeTypeConversion method directly. Each boxed type recurses into its
    // primitive branch and wraps the result in valueOf. That recursion is also what reports the
    // import for boxed types. For example, Integer with "v" gives
    // "Integer.valueOf(NativeTypeConversion.string2int(v))".
    if (boolean.class.equals(type)) {
      addImport.accept(NativeTypeConversion.class.getName());
      return getMethodCall("NativeTypeConversion.string2boolean", argumentExpression);
    } else if (Boolean.class.equals(type)) {
      return getMethodCall("Boolean.valueOf",
                           getStringToTypeExpression(boolean.class, argumentExpression, addImport));
    }
    else if (byte.class.equals(type)) {
      addImport.accept(NativeTypeConversion.class.getName());
      return getMethodCall("NativeTypeConversion.string2byte", argumentExpression);
    } else if (Byte.class.equals(type)) {
      return getMethodCall("Byte.valueOf",
                           getStringToTypeExpression(byte.class, argumentExpression, addImport));
    }
    else if (short.class.equals(type)) {
      addImport.accept(NativeTypeConversion.class.getName());
      return getMethodCall("NativeTypeConversion.string2short", argumentExpression);
    } else if (Short.class.equals(type)) {
      return getMethodCall("Short.valueOf",
                           getStringToTypeExpression(short.class, argumentExpression, addImport));
    }
    else if (char.class.equals(type)) {
      addImport.accept(NativeTypeConversion.class.getName());
      return getMethodCall("NativeTypeConversion.string2char", argumentExpression);
    } else if (Character.class.equals(type)) {
      return getMethodCall("Character.valueOf",
                           getStringToTypeExpression(char.class, argumentExpression, addImport));
    }
    else if (int.class.equals(type)) {
      addImport.accept(NativeTypeConversion.class.getName());
      return getMethodCall("NativeTypeConversion.string2int", argumentExpression);
    } else if (Integer.class.equals(type)) {
      return getMethodCall("Integer.valueOf",
                           getStringToTypeExpression(int.class, argumentExpression, addImport));
    }
    else if (long.class.equals(type)) {
      addImport.accept(NativeTypeConversion.class.getName());
      return getMethodCall("NativeTypeConversion.string2long", argumentExpression);
    } else if (Long.class.equals(type)) {
      return getMethodCall("Long.valueOf",
                           getStringToTypeExpression(long.class, argumentExpression, addImport));
    }
    else if (float.class.equals(type)) {
      addImport.accept(NativeTypeConversion.class.getName());
      return getMethodCall("NativeTypeConversion.string2float", argumentExpression);
    } else if (Float.class.equals(type)) {
      return getMethodCall("Float.valueOf",
                           getStringToTypeExpression(float.class, argumentExpression, addImport));
    }
    else if (double.class.equals(type)) {
      addImport.accept(NativeTypeConversion.class.getName());
      return getMethodCall("NativeTypeConversion.string2double", argumentExpression);
    } else if (Double.class.equals(type)) {
      return getMethodCall("Double.valueOf",
                           getStringToTypeExpression(double.class, argumentExpression, addImport));
    }
    // enum
    else if (type.isEnum()) {
      // Replacing '$' turns a nested enum's binary name into its import form, for example
      // "a.Outer$Color" becomes "a.Outer.Color". The generated text then uses only the simple
      // name.
      addImport.accept(type.getName().replace('$', '.'));
      addImport.accept(ObjectsUtil.class.getName());
      // For an enum Color and argument "v", this gives "ObjectsUtil.enumFromString(Color.class, v,
      // null)".
      return getMethodCall("ObjectsUtil.enumFromString", type.getSimpleName() + ".class",
                           argumentExpression, "null");
    } else {
      throw new IllegalArgumentException("Don't know how to convert String to " + type);
    }
  }

  public static final String getStringToTypeFunctionExpression(Class<?> type,
                                                               Consumer<String> addImport) {
    // Produces the text of a function from String to the type. boolean, byte, short, char, float
    // and enums get a lambda over the parameter "s". Every other supported type gets a constant on
    // NativeTypeConversion. Every branch reports the imports it uses.
    if (boolean.class.equals(type)) {
      // s -> NativeTypeConversion.string2boolean(s)
      addImport.accept(NativeTypeConversion.class.getName());
      return "s -> " + getMethodCall("NativeTypeConversion.string2boolean", "s");
    } else if (Boolean.class.equals(type)) {
      addImport.accept(NativeTypeConversion.class.getName());
      return "NativeTypeConversion.STRING2BOOLEAN";
    }
    else if (byte.class.equals(type)) {
      // s -> NativeTypeConversion.string2byte(s)
      addImport.accept(NativeTypeConversion.class.getName());
      return "s -> NativeTypeConversion.string2byte(s)";
    } else if (Byte.class.equals(type)) {
      addImport.accept(NativeTypeConversion.class.getName());
      return "NativeTypeConversion.STRING2BYTE";
    }
    else if (short.class.equals(type)) {
      // s -> NativeTypeConversion.string2short(s)
      addImport.accept(NativeTypeConversion.class.getName());
      return "s -> " + getMethodCall("NativeTypeConversion.string2short", "s");
    } else if (Short.class.equals(type)) {
      addImport.accept(NativeTypeConversion.class.getName());
      return "NativeTypeConversion.STRING2SHORT";
    }
    else if (char.class.equals(type)) {
      // s -> NativeTypeConversion.string2char(s).charValue()
      addImport.accept(NativeTypeConversion.class.getName());
      // Appends ".charValue()" to the string2char call's result, so char gives "s ->
      // NativeTypeConversion.string2char(s).charValue()".
      return "s -> " + getMethodCall("NativeTypeConversion.string2char", "s") + ".charValue()";
    } else if (Character.class.equals(type)) {
      addImport.accept(NativeTypeConversion.class.getName());
      return "NativeTypeConversion.STRING2CHARACTER";
    }
    else if (int.class.equals(type)) {
      addImport.accept(NativeTypeConversion.class.getName());
      return "NativeTypeConversion.STRING2INT";
    } else if (Integer.class.equals(type)) {
      addImport.accept(NativeTypeConversion.class.getName());
      return "NativeTypeConversion.STRING2INTEGER";
    }
    else if (long.class.equals(type)) {
      addImport.accept(NativeTypeConversion.class.getName());
      return "NativeTypeConversion.STRING2L";
    } else if (Long.class.equals(type)) {
      addImport.accept(NativeTypeConversion.class.getName());
      return "NativeTypeConversion.STRING2LONG";
    }
    else if (float.class.equals(type)) {
      // s -> NativeTypeConversion.string2float(s)
      addImport.accept(NativeTypeConversion.class.getName());
      return "s -> NativeTypeConversion.string2float(s)";
    } else if (Float.class.equals(type)) {
      addImport.accept(NativeTypeConversion.class.getName());
      return "NativeTypeConversion.STRING2FLOAT";
    }
    else if (double.class.equals(type)) {
      addImport.accept(NativeTypeConversion.class.getName());
      return "NativeTypeConversion.STRING2D";
    } else if (Double.class.equals(type)) {
      addImport.accept(NativeTypeConversion.class.getName());
      return "NativeTypeConversion.STRING2DOUBLE";
    }
    // enum
    else if (type.isEnum()) {
      addImport.accept(type.getName().replace('$', '.'));
      addImport.accept(ObjectsUtil.class.getName());
      // For an enum Color this gives "s -> ObjectsUtil.enumFromString(Color.class, s, null)".
      return "s -> " + getMethodCall("ObjectsUtil.enumFromString", type.getSimpleName() + ".class",
                                     "s", "null");
    } else {
      throw new IllegalArgumentException("Don't know how to convert String to " + type);
    }
  }

  public static final boolean hasDeclaredMethod(Class<?> cls, String name,
                                                Class<?>... parameterTypes) {
    // Sees only methods declared by cls itself, whatever their access, and not inherited ones. A
    // missing method yields false. A SecurityException from the lookup still propagates.
    try {
      cls.getDeclaredMethod(name, parameterTypes);
      return true;
    } catch (NoSuchMethodException e) {
    }
    return false;
  }

  public static final boolean hasMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
    // Sees public methods only, including those inherited from superclasses and interfaces.
    try {
      cls.getMethod(name, parameterTypes);
      return true;
    } catch (NoSuchMethodException e) {
    }
    return false;
  }

  public static final boolean hasDeclaredException(Method method,
                                                   Class<? extends Throwable> type) {
    for (Class<?> xcpType : method.getExceptionTypes()) {
      // Uses exact class equality on the throws clause, so a method declaring IOException does not
      // match FileNotFoundException, and the reverse also fails.
      if (type.equals(xcpType)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Any Exception subtype other than a RuntimeException counts; Error types do not.
   */
  public static final boolean hasDeclaredCheckedExceptions(Method method) {
    for (Class<?> xcpType : method.getExceptionTypes()) {
      // A bare "throws Throwable" is not counted, because Throwable is not assignable to
      // Exception.
      if (Exception.class.isAssignableFrom(xcpType)
          && !RuntimeException.class.isAssignableFrom(xcpType)) {
        return true;
      }
    }
    return false;
  }
}
