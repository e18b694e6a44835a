/*
 * Generates Java source files for tag classes by reflecting over SDL-annotated classes and their
 * methods, and registers each generated tag in a JSON configuration bundle. createTags opens the
 * bundle and runs one generator instance, which builds a State per input class, writes that
 * class's top-level tag, then walks its methods. Each method may recurse into its return type with
 * a nested State, and may also get its own tag file plus an optional HTML select variant. Every
 * State shares one sourceFiles list that collects the written files. Argument-generation failures
 * are gathered in the error field and rethrown once all classes are done.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.Server;
import com.bralatix.sdk.ServerSettings;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.admin.LicenseRules;
import com.bralatix.sdk.admin.LicenseSummary;
import com.bralatix.sdk.admin.LoginRules;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Outside code reaches this class only through createTags; an instance holds the output settings
 * and the error accumulator for a single run.
 */
final class TagCollectionSourceGenerator {

    /**
     * Guava's splitter keeps empty pieces untrimmed, so "a:x;;b:y" yields an empty middle entry,
     * which getAliases logs as missing a colon and skips.
     */
    private static final Splitter SEMI_SPLITTER = Splitter.on(';');

    /**
     * Immutable snapshot of one point in the walk; each step derives a new State instead of
     * changing one. The exception is sourceFiles, a single mutable list shared by every derived
     * State.
     */
    private static final class State {

        /**
         * The same list object flows through createInitial, withNewMethod and forNestedTag, so
         * every generated file from the whole run ends up in the list that run returns.
         */
        public final List<File> sourceFiles;
        public final Class<?> sourceClass;
        /**
         * Chain of "Class#method" entries leading to the current point, passed to each tag file
         * generator.
         */
        public final MethodChain methods;
        public final String tagPrefix;
        public final String classPrefix;
        /**
         * Java expression text evaluating to the current object, such as
         * "scope.getCurrent(Foo.class)", later extended with method calls.
         */
        public final String codePrefix;
        public final ImmutableSet<String> imports;

        /**
         * Returns null when the class is skipped or has no usable tag prefix; run relies on that
         * null to ignore the class. The imports builder must exist before codePrefix runs because
         * codePrefix adds its import through the callback.
         */
        static final State createInitial(Class<?> sourceClass, List<File> sourceFiles) {
            if (skipClass(sourceClass)) {
                return null;
            }
            String tagPrefix = getBaseTagPrefix(sourceClass);
            if (tagPrefix == null) {
                return null;
            }
            String classPrefix = classPrefix(sourceClass);
            ImmutableSet.Builder<String> imports = ImmutableSet.builder();
            String codePrefix = codePrefix(sourceClass, imports::add);
            return new State(
                sourceFiles,
                sourceClass,
                MethodChain.createInstance(sourceClass),
                tagPrefix,
                classPrefix,
                codePrefix,
                imports.build()
            );
        }

        private State(List<File> sourceFiles, Class<?> sourceClass, MethodChain methods, String tagPrefix, String classPrefix,
                      String codePrefix, ImmutableSet<String> imports) {
            this.sourceFiles = sourceFiles;
            this.sourceClass = sourceClass;
            this.methods = methods;
            this.tagPrefix = tagPrefix;
            this.classPrefix = classPrefix;
            this.codePrefix = codePrefix;
            this.imports = imports;
        }

        /**
         * Extends the chain with the declaring-walk class and method name, for example
         * "com.x.Foo#getBar"; the tag, class and code prefixes stay unchanged.
         */
        public final State withNewMethod(Method method) {
            return new State(
                sourceFiles,
                sourceClass,
                methods.add(sourceClass.getName() + "#" + method.getName()),
                tagPrefix,
                classPrefix,
                codePrefix,
                imports
            );
        }

        /**
         * Moves the walk into a method's return type. For tagPrefix "project", localTagName
         * "Users" and no local namespace, the new tag prefix is "project.users" and class prefix
         * "Project" becomes "Project_Users"; imports become a copied union of old and new.
         */
        public final State forNestedTag(Class<?> returnType, Method method, String localTagName, String newCodePrefix,
                                        Set<String> newImports) {
            return new State(
                sourceFiles,
                returnType,
                methods,
                getNestedTagPrefix(tagPrefix, localTagName, method),
                getFullClassName(classPrefix, localTagName),
                newCodePrefix,
                ImmutableSet.copyOf(Sets.union(imports, newImports))
            );
        }

    }

    /**
     * Without an SDL annotation on the method, the options are no new scope, no attribute
     * variables, and the default safe method.
     */
    private static final TagFileGenerator.Options getGeneratorOptions(Method method) {
        SDL sdl = method.getAnnotation(SDL.class);
        return new TagFileGenerator.Options() {
            @Override public boolean useNewScope() {
                return sdl != null && sdl.newScope();
            }
            @Override public boolean setAttributesAsNewScopeVariables() {
                return sdl != null && sdl.attributesAsNewScopeVariables();
            }
            @Override public boolean useDefaultSafeMethod() {
                return sdl == null || sdl.useDefaultSafeMethod();
            }
        };
    }

    /**
     * Same defaults as the per-method options, but read from the annotation on the class itself.
     */
    private static final TagFileGenerator.Options getTopLevelGeneratorOptions(Class<?> sourceClass) {
        SDL sdl = sourceClass.getAnnotation(SDL.class);
        return new TagFileGenerator.Options() {
            @Override public boolean useNewScope() {
                return sdl != null && sdl.newScope();
            }
            @Override public boolean setAttributesAsNewScopeVariables() {
                return sdl != null && sdl.attributesAsNewScopeVariables();
            }
            @Override public boolean useDefaultSafeMethod() {
                return sdl == null || sdl.useDefaultSafeMethod();
            }
        };
    }

    public static final List<File> createTags(File destinationDirectory, String destinationPackage, Set<Class<?>> classes,
                                              File jsonFile, NamedLogWriter log, boolean verbose) throws IOException {
        // Try-with-resources closes the JSON bundle even when generation throws.
        try (TagConfigurationBundleJson json = TagConfigurationBundleJson.createInstance(jsonFile)) {
            TagCollectionSourceGenerator generator = new TagCollectionSourceGenerator(
                destinationDirectory,
                destinationPackage,
                classes,
                json,
                log,
                verbose
            );
            return generator.run();
        }
    }

    /**
     * tagNamespace wins over tag; null when the annotation is absent or both values are empty,
     * which makes createInitial drop the class.
     */
    final static String getBaseTagPrefix(Class<?> cls) {
        SDL annotation = cls.getAnnotation(SDL.class);
        if (annotation == null) {
            return null;
        }
        String tagPrefix = annotation.tagNamespace();
        if (tagPrefix.isEmpty()) {
            tagPrefix = annotation.tag();
        }
        if (tagPrefix.isEmpty()) {
            return null;
        }
        return tagPrefix;
    }

    /**
     * Only tagNamespace counts here; an empty value means no local namespace, so
     * getNestedTagPrefix falls back to the tag name.
     */
    private final static String getLocalTagNamespace(Method method) {
        SDL annotation = method.getAnnotation(SDL.class);
        if (annotation == null) {
            return null;
        }

        String tagPrefix = annotation.tagNamespace();
        if (tagPrefix.isEmpty()) {
            return null;
        }
        return tagPrefix;
    }

    /**
     * The name is always lowercased; with no prefix, underscores become dots, so (null, "Foo_Bar")
     * gives "foo.bar" and ("app", "Foo_Bar") gives "app.foo_bar".
     */
    private final static String getFullTagName(String tagPrefix, String localTagName) {
        String ret = localTagName.toLowerCase();
        if (tagPrefix != null) {
            ret = tagPrefix + "." + ret;
        } else {
            ret = ret.replace('_', '.');
        }
        return ret;
    }

    /**
     * A local namespace replaces the tag name and is used as written, without lowercasing: ("app",
     * "Items", namespace "list") gives "app.list", while no namespace gives "app.items".
     */
    private static final String getNestedTagPrefix(String tagPrefix, String localTagName, Method method) {
        String localNamespace = getLocalTagNamespace(method);
        if (localNamespace == null) {
            return tagPrefix + "." + localTagName.toLowerCase();
        }
        return tagPrefix + "." + localNamespace;
    }

    private static final String classPrefix(Class<?> cls) {
        return cls.getSimpleName();
    }

    /**
     * Dots in the local name become underscores: ("Proj", "a.b") gives "Proj_a_b", and a null
     * prefix gives just "a_b".
     */
    private final static String getFullClassName(String classPrefix, String localTagName) {
        final String className = localTagName.replace('.', '_');
        if (classPrefix == null) {
            return className;
        }
        return classPrefix + "_" + className;
    }

    /**
     * An explicit, non-empty tag in the annotation takes priority; otherwise the name is derived
     * from the method name.
     */
    final static String getLocalTagName(Method method) {
        SDL annotation = method.getAnnotation(SDL.class);
        if (annotation != null) {
            final String tag = annotation.tag();
            if (!tag.isEmpty()) {
                return tag;
            }
        }
        return getDefaultTagNameFromMethodName(method.getName());
    }

    /**
     * "is" is tested first, then the three-letter prefixes, then "show": "getName" gives "Name",
     * "hasNext" gives "Next", "showAll" gives "All", and a name with no known prefix is kept as
     * is.
     */
    private final static String getDefaultTagNameFromMethodName(String methodName) {
        if (methodName.startsWith("is")) {
            return getDefaultTagNameFromMethodNameStartingAt(methodName, 2);
        }
        if (StringUtils.startsWithAny(methodName, "get", "can", "has", "was")) {
            return getDefaultTagNameFromMethodNameStartingAt(methodName, 3);
        }
        if (methodName.startsWith("show")) {
            return getDefaultTagNameFromMethodNameStartingAt(methodName, 4);
        }
        return methodName;
    }

    // Keeps the whole method name when the prefix is not followed by a word boundary (e.g. "island")
    // or the name is no longer than the prefix.
    private final static String getDefaultTagNameFromMethodNameStartingAt(String methodName, int start) {
        // The test is only for a lowercase letter, so a digit or underscore after the prefix
        // counts as a boundary: "get_x" yields "_x", and "get" alone stays "get".
        if (methodName.length() <= start || Character.isLowerCase(methodName.charAt(start))) {
            return methodName;
        }
        return methodName.substring(start);
    }

    private final static String tagName(String tagPrefix, String nameFromMethod) {
        // Lowercases only the method-derived part: ("project", "Users") gives "project.users".
        return tagPrefix + "." + nameFromMethod.toLowerCase();
    }

    /**
     * Only the first matching branch runs, and replace swaps every occurrence. "app.projects"
     * gives "select.app.project", "app.users" gives "select.app.user", and "app.name" becomes
     * "select.app.name".
     */
    private final static String selectTagName(String tagName) {
        StringBuilder ret = new StringBuilder("select.");

        if (tagName.contains("project")) {
            ret.append(tagName.replace("projects", "project"));
        } else if (tagName.contains("users")) {
            ret.append(tagName.replace("users", "user"));
        } else if (tagName.contains("collections")) {
            ret.append(tagName.replace("collections", "collection"));
        } else {
            ret.append(tagName);
        }

        return ret.toString();
    }

    private final static String className(String classprefix, String nameFromMethod) {
        // ("Project", "project.users") gives "Project_project_users"; generateForTopLevel passes
        // the full tag prefix as the second argument.
        return classprefix + "_" + nameFromMethod.replace('.', '_');
    }

    private final static FileFilter classFileFilter() {
        FileFilter classFiles = JavaFileUtil.getFileFilterByExtension(".class");
        // Directories are accepted as well as .class files, so a directory walk using this filter
        // can descend into subfolders.
        return (File f) -> f.isDirectory() || classFiles.accept(f);
    }

    private final static boolean hasMethod(Class<?> cls, String name, Class<?>[] parameterTypes) {
        try {
            // Class.getMethod sees only public methods, inherited ones included, so a non-public
            // method with matching name and parameters reports false.
            cls.getMethod(name, parameterTypes);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }

    }

    /**
     * Static cache shared by all instances in the JVM; it is filled on the first lookup and never
     * cleared.
     */
    private static final Map<String, String> fqClassName2scopeExpression = new HashMap<>();

    // Lazily builds the map of class names to expressions reachable directly from the scope.
    private static final String getSpecialScopeQualifiedExpression(Class<?> cls) {
        // Emptiness serves as the "not yet built" flag. The fixed entries go in first, so the
        // putIfAbsent calls below cannot override them, and clashes are only reported on stderr.
        if (fqClassName2scopeExpression.isEmpty()) {
            fqClassName2scopeExpression.put(TractionRequest.class.getName(), "getContext().getRequest()");
            fqClassName2scopeExpression.put(ProjectSet.class.getName(), "getContext().getProjects()");
            fqClassName2scopeExpression.put(UserSet.class.getName(), "getContext().getJournal().getUsers(scope.getContext())");
            fqClassName2scopeExpression.put(UserSet.class.getName(), "getContext().getJournal().getUsers(scope.getContext())");
            fqClassName2scopeExpression.put(Server.class.getName(), "getContext().getServer()");
            fqClassName2scopeExpression.put(ServerSettings.class.getName(), "getContext().getServer().getSettings()");
            fqClassName2scopeExpression.put(LoginRules.class.getName(), "getContext().getServer().getLoginRules()");
            fqClassName2scopeExpression.put(LicenseSummary.class.getName(), "getContext().getServer().getLicenseSummary(scope.getContext())");
            fqClassName2scopeExpression.put(LicenseRules.class.getName(), "getContext().getServer().getLicenseRules()");

            // Scope methods qualify only when named getCurrent*, taking no parameters and
            // returning a value. getDeclaredMethods has no defined order, so when two such methods
            // return the same type, which one wins is not fixed.
            for (Method method : Scope.class.getDeclaredMethods()) {
                if (!method.getName().startsWith("getCurrent") || method.getParameters().length != 0) {
                    continue;
                }

                Class<?> returnType = method.getReturnType();
                if (void.class.equals(returnType) || Void.class.equals(returnType)) {
                    continue;
                }

                String already = fqClassName2scopeExpression.putIfAbsent(
                    method.getReturnType().getName(), method.getName() + "()");
                if (already != null) {
                    System.err.println(
                        "Ignoring special scope expression for " + method.getName() + "; already had " + already);
                }
            }
        }

        // Returns null for any class without a direct scope expression, which sends codePrefix to
        // the generic getCurrent form.
        return fqClassName2scopeExpression.get(cls.getName());
    }

    /**
     * A class with a special expression gets that expression and no import, for example ProjectSet
     * gives "scope.getContext().getProjects()". Any other class is imported by its binary name
     * with '$' turned into '.', and its code becomes "scope.getCurrent(Simple.class)".
     */
    private final static String codePrefix(Class<?> cls, Consumer<String> addImport) {
        String specialScopeQualifiedExpression = getSpecialScopeQualifiedExpression(cls);
        if (specialScopeQualifiedExpression != null) {
            return "scope." + specialScopeQualifiedExpression;
        }

        addImport.accept(cls.getName().replace('$', '.'));

        return "scope.getCurrent(" + cls.getSimpleName().replace('$', '.') + ".class)";
    }

    private static final List<Method> getUniqueMethods(Class<?> cls) {
        // The LinkedHashMap keeps first-seen order, and keying by name merges overloads into the
        // first one accepted. Since a class is scanned before its supertypes, its own declaration
        // wins over an inherited one of the same name.
        Map<String, Method> uniqueMethods = new LinkedHashMap<>();
        addMethods(cls, uniqueMethods);
        return new ArrayList<>(uniqueMethods.values());
    }

    private static final void addMethods(Class<?> sourceClass, Map<String, Method> uniqueMethods) {
        for (Method method : sourceClass.getDeclaredMethods()) {
            if (GenerateTagTest.shouldProcessMethod(sourceClass, method)) {
                uniqueMethods.putIfAbsent(method.getName(), method);
            }
        }

        // Interfaces follow every SDL-annotated super-interface; classes follow only the
        // superclass chain and stop at the first superclass lacking SDL.
        if (sourceClass.isInterface()) {
            for (Class<?> superiface : sourceClass.getInterfaces()) {
                if (superiface.isAnnotationPresent(SDL.class)) {
                    addMethods(superiface, uniqueMethods);
                }
            }
        } else {
            Class<?> superclass = sourceClass.getSuperclass();
            if (superclass != null && superclass.isAnnotationPresent(SDL.class)) {
                addMethods(superclass, uniqueMethods);
            }
        }
    }

    private final static boolean skipClass(Class<?> sourceClass) {
        // An SDL annotation always keeps the class. An unannotated class is skipped only when its
        // name is under the SDK package prefix and has no ".tag." segment.
        if (sourceClass.isAnnotationPresent(SDL.class)) {
            return false;
        }

        final String fqName = sourceClass.getName();
        if (fqName.startsWith("com.bralatix.sdk.") && !fqName.contains(".tag.")) {
            return true;
        }

        return false;
    }

    /**
     * Holds the first argument-generation failure, with later ones attached as suppressed
     * exceptions; run turns a non-null value into a RuntimeException.
     */
    public Exception error = null;
    private final File destinationDirectory;
    private final String destinationPackage;
    private final Set<Class<?>> classes;
    private final TagConfigurationBundleJson json;
    private final NamedLogWriter log;
    private final boolean verbose;

    private TagCollectionSourceGenerator(File destinationDirectory, String destinationPackage, Set<Class<?>> classes,
                                         TagConfigurationBundleJson json, NamedLogWriter log, boolean verbose) {
        this.destinationDirectory = destinationDirectory;
        this.destinationPackage = destinationPackage;
        this.classes = classes;
        this.json = json;
        this.log = log;
        this.verbose = verbose;
    }

    private final List<File> run() throws IOException {
        logInfo("using " + json.getFilePath() + " for tag configurations");

        // The 2000 only sets initial capacity; the list grows as needed and is shared through
        // every State.
        List<File> sourceFiles = new ArrayList<>(2000);

        // Every class is processed before the error check, so one method's argument failure does
        // not stop files being written for the rest.
        for (Class<?> sourceClass : classes) {
            State state = State.createInitial(sourceClass, sourceFiles);
            if (state != null) {
                generateForClass(state, true);
            }
        }

        // This message prints even when the run then fails on collected errors.
        console("Committing " + json.getFilePath());
        if (error != null) {
            throw new RuntimeException("Tag generation errors", error);
        }
        return sourceFiles;
    }

    private final void logInfo(String message) {
        // Messages reach stdout only in verbose mode but always go to the debug log.
        if (verbose) {
            System.out.println(message);
        }
        Debug.logInfo(log, message);
    }

    private final void console(String message) {
        System.out.println(message);
        log.println(message);
    }

    private final void logError(Throwable e, String message) {
        System.err.println("[ERROR] " + message);
        log.println("[ERROR] " + message + ":");
        // The stack trace goes only to the log writer; stderr gets the one-line message.
        e.printStackTrace(log);
    }

    /**
     * The top-level tag is written before any method tags. The recursion flag passed on is the
     * caller's flag AND the method's own SDL recurse setting.
     */
    private final void generateForClass(State state, boolean allowRecurseAgain) throws IOException {
        generateForTopLevel(state);

        List<Method> processMethods = getUniqueMethods(state.sourceClass);
        for (Method method : processMethods) {
            generateForMethod(state.withNewMethod(method), method, allowRecurseAgain && allowRecursion(method));
        }
    }

    private final void generateForTopLevel(State state) throws IOException {
        // Classes with no top-level tag type get no top-level file, but their methods are still
        // walked by generateForClass.
        TagType type = TagType.getTopLevelType(state.sourceClass);
        if (type == null) {
            return;
        }

        final String code = state.codePrefix;
        String tagName = state.tagPrefix;
        // The top-level tag name is the tag prefix itself, so prefix "project" with class prefix
        // "Project" produces class "Project_project".
        String className = className(state.classPrefix, tagName);
        Class<?> returnType = state.sourceClass;
        String classSpec = destinationPackage + "." + className;

        // The JSON entry is added before the file is written, so a failed write still leaves the
        // entry in the bundle.
        json.addTopLevel(state.sourceClass, tagName, classSpec);

        File javaFile;
        TagFileGenerator.Options options = getTopLevelGeneratorOptions(state.sourceClass);

        logInfo("* Generating tag " + tagName);
        javaFile = new File(destinationDirectory, className + ".java");
        try (PrintWriter javaWriter = JavaFileUtil.getBufferedUtf8PrintWriter(javaFile)) {
            type.get().generate(
                javaWriter,
                TagFileGenerator.SimpleParameters.getInstance(className, code, state.methods, state.imports, options)
            );
            javaWriter.flush();
            // PrintWriter hides I/O exceptions, so checkError after flush is the only way a failed
            // write is detected and turned into an IOException.
            if (javaWriter.checkError()) {
                throw new IOException("Failed to write " + javaFile);
            }
        }
        // A file is added to the returned list only after it has been written without error.
        state.sourceFiles.add(javaFile);
        logInfo("     created " + classSpec + " source file for " + state.sourceClass + " top level tag");

        // The select variant reuses the same code expression and options, with "Select_" in front
        // of the class name and a tag name from selectTagName.
        HtmlSelectTagType selectType = HtmlSelectTagType.getTopLevel(state.sourceClass);
        if (selectType != null) {
            tagName = selectTagName(tagName);

            logInfo("* Generating tag " + tagName);
            className = "Select_" + className;
            classSpec = destinationPackage + "." + className;

            json.addTopLevel(state.sourceClass, tagName, classSpec);

            javaFile = new File(destinationDirectory, className + ".java");
            try (PrintWriter javaWriter = JavaFileUtil.getBufferedUtf8PrintWriter(javaFile)) {
                selectType.get().generate(
                    javaWriter,
                    TagFileGenerator.SimpleParameters.getInstance(className, code, state.methods, state.imports, options)
                );
                javaWriter.flush();
                if (javaWriter.checkError()) {
                    throw new IOException("Failed to write " + javaFile);
                }
            }
            state.sourceFiles.add(javaFile);
            logInfo("     created " + classSpec + " source file for " + state.sourceClass + " top level HTML select tag");
        }
    }

    private final void generateForMethod(State state, Method method, boolean allowRecurseAgain) throws IOException {
        // The incoming flag decides, inside GenerateTagTest, whether this method may recurse; a
        // skip is logged only in verbose mode or when the result is marked important.
        GenerateTagTest.Result result = GenerateTagTest.test(state.sourceClass, method, state.tagPrefix, allowRecurseAgain);
        if (result.skip()) {
            if (verbose || result.important()) {
                logSkippedMethod(method, result.getMessage());
            }
            return;
        }

        File javaFile;
        String code = state.codePrefix + "." + method.getName();
        final ArgumentCode methodArgsCode;
        // A failure here is recorded in error and the method is dropped entirely, with no
        // recursion and no tag, while the walk carries on.
        try {
            methodArgsCode = ArgumentCodeProviders.generate(method);
        } catch (IllegalArgumentFormulaException e) {
            logErrorOnMethod(e, method, "Failed to generate arguments for " + code);
            return;
        }
        String localTagName = getLocalTagName(method);
        Class<?> returnType = method.getReturnType();
        // The code now reads like "scope.getCurrent(Foo.class).getBar(...)", the expression every
        // nested and own tag for this method builds on.
        code = code + methodArgsCode.parenthesizedArgumentsCode();

        if (result.recurse()) {
            // The flag for the nested walk is recomputed, not inherited: a method returning its
            // own declaring class recurses once, and the methods of that nested walk then get
            // false.
            allowRecurseAgain = !method.getDeclaringClass().equals(returnType);
            // Recursion runs before this method's own tag is created, so nested files come earlier
            // in the returned list.
            generateForClass(state.forNestedTag(returnType, method, localTagName, code, methodArgsCode.imports()), allowRecurseAgain);
        }

        if (result.create()) {
            String className = className(state.classPrefix, localTagName);
            String tagName = tagName(state.tagPrefix, localTagName);
            String classSpec = destinationPackage + "." + className;

            Set<String> aliases = getAliases(method, tagName);

            // The JSON entry is registered before the tag type is checked. The
            // IllegalArgumentException below is not gathered into error; it propagates out of run
            // and ends the whole generation.
            json.add(state.sourceClass, method, tagName, classSpec, aliases);

            TagType type = TagType.getMainType(method);
            if (type == null) {
                throw new IllegalArgumentException(
                    "Can't generate a tag for the method " + state.sourceClass + "::" + method.getName());
            }

            TagFileGenerator.Options options = getGeneratorOptions(method);

            logInfo("* Generating tag " + tagName);
            javaFile = new File(destinationDirectory, className + ".java");
            try (PrintWriter javaWriter = JavaFileUtil.getBufferedUtf8PrintWriter(javaFile)) {
                type.get().generate(
                    javaWriter,
                    TagFileGenerator.SimpleParameters.getInstance(
                        className, code, state.methods, Sets.union(state.imports, methodArgsCode.imports()), options)
                );
                javaWriter.flush();
                if (javaWriter.checkError()) {
                    throw new IOException("Failed to write " + javaFile);
                }
            }
            state.sourceFiles.add(javaFile);
            logInfo("     created " + classSpec + " source file for " + method.getDeclaringClass() + "::" + method.getName());

            HtmlSelectTagType selectType = HtmlSelectTagType.get(method);
            if (selectType != null) {
                tagName = selectTagName(tagName);

                logInfo("* Generating tag " + tagName);
                className = "Select_" + className;
                classSpec = destinationPackage + "." + className;
                json.add(state.sourceClass, method, tagName, classSpec,
                    aliases.stream().map(TagCollectionSourceGenerator::selectTagName).collect(Collectors.toSet()));

                javaFile = new File(destinationDirectory, className + ".java");
                try (PrintWriter javaWriter = JavaFileUtil.getBufferedUtf8PrintWriter(javaFile)) {
                    selectType.get().generate(
                        javaWriter,
                        TagFileGenerator.SimpleParameters.getInstance(
                            className, code, state.methods, Sets.union(state.imports, methodArgsCode.imports()), options)
                    );
                    javaWriter.flush();
                    if (javaWriter.checkError()) {
                        throw new IOException("Failed to write " + javaFile);
                    }
                }
                state.sourceFiles.add(javaFile);
                logInfo("     created " + classSpec + " source file for " + method.getDeclaringClass() + "::" + method.getName() +
                    " HTML select tag");
            }
        }
    }

    // Alias specs are semicolon-separated entries of the form "tagName:aliases".
    private final Set<String> getAliases(Method method, String tagName) {
        SDL annotation = method.getAnnotation(SDL.class);
        if (annotation == null) {
            return ImmutableSet.of();
        }

        final String aliases = annotation.aliases();
        if (StringUtils.isBlank(aliases)) {
            return ImmutableSet.of();
        }

        for (String aliasSpec : SEMI_SPLITTER.split(aliases)) {
            int colon = aliasSpec.indexOf(':');
            if (colon == -1) {
                // Malformed specs are logged as info and skipped; they never add to error or stop
                // generation.
                logInfo("Alias spec " + aliasSpec + " is missing a colon.");
                continue;
            }

            String aliasedTagName = StringUtil.getTrimmedSubstring(aliasSpec, 0, colon);
            if (aliasedTagName.isBlank()) {
                logInfo("Alias spec " + aliasSpec + " has no tag name.");
                continue;
            }

            if (tagName.equals(aliasedTagName)) {
                return StringUtil.getTrimmedNonEmptyListElements(aliasSpec.substring(colon + 1)).collect(Collectors.toSet());
            }
        }

        return ImmutableSet.of();
    }

    /**
     * Methods without an SDL annotation permit recursion by default.
     */
    private final boolean allowRecursion(Method method) {
        SDL annotation = method.getAnnotation(SDL.class);
        if (annotation == null) {
            return true;
        }
        return annotation.recurse();
    }

    private final void logSkippedMethod(Method method, String message) {
        logInfo("Skipping " + method.getDeclaringClass().getName() + "::" + method.getName() + ": " + message);
    }

    private final void logErrorOnMethod(Exception e, Method method, String message) {
        // The first failure becomes the primary exception; each later one is attached as
        // suppressed, so every failure stays visible in the final RuntimeException's cause.
        if (error == null) {
            error = e;
        } else {
            error.addSuppressed(e);
        }

        logError(e, "Failed to process " + method.getDeclaringClass().getName() + "::" + method.getName() + ": " + message);
    }

}
