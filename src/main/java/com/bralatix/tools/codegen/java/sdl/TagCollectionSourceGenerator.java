/*
 * Generates Java tag source files by reflecting over annotated classes, and records each generated
 * tag in a JSON configuration bundle. createTags opens the bundle and run walks every input class:
 * a State holding the tag prefix, class-name prefix, scope code prefix and imports is built for
 * it, then generateForClass writes the class's top-level tag and hands each unique method to
 * generateForMethod. A method can recurse into its return type with a derived nested State,
 * produce its own tag file plus an optional HTML select variant, or both. All States share one
 * list of written files, and argument-generation failures accumulate in the error field, which run
 * rethrows only after every class has been processed.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Server;
import com.bralatix.sdk.ServerSettings;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.VisibleProjects;
import com.bralatix.sdk.admin.LicenseRules;
import com.bralatix.sdk.admin.LicenseSummary;
import com.bralatix.sdk.admin.LoginRules;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;
import com.bralatix.tools.codegen.java.ArgumentsProvider;
import com.bralatix.tools.codegen.java.Import;
import com.bralatix.tools.codegen.java.JavaCodeGenUtil;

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
import org.apache.commons.lang3.Strings;

final class TagCollectionSourceGenerator
{
    /**
     * Splits the SDL aliases attribute into per-tag alias specs, one spec per semicolon-separated
     * segment.
     */
    private static final Splitter SEMI_SPLITTER = Splitter.on(';');
    /**
     * Separates the tag name in an alias spec from its alias list, as in "ns.a.name: n1".
     */
    private static final char ALIAS_SEPARATOR_CHAR = ':';

    /**
     * Holds the naming and code context for one class being walked; nested return types get a
     * derived copy built by forNestedTag, and every copy shares the same sourceFiles list, so
     * files written at any depth reach run's result.
     */
    private static final class State
    {
        public final List<File> sourceFiles;
        public final Class<?> sourceClass;
        public final MethodChain methods;
        public final String tagPrefix;
        public final String classPrefix;
        public final String codePrefix;
        public final ImmutableSet<Import> imports;

        //obtain the prefixes and imports to apply initially to the bean
        static final State createInitial(Class<?> sourceClass, List<File> sourceFiles)
        {
            // An annotated class is never skipped; an unannotated class in the SDK package without
            // ".tag." in its name yields no state.
            if (skipClass(sourceClass))
            {
                return null;
            }
            String tagPrefix = getBaseTagPrefix(sourceClass);
            // Without a tagNamespace or tag on the class annotation there is no prefix to build
            // names from, so run ignores the class.
            if (tagPrefix == null)
            {
                return null;
            }
            String classPrefix = classPrefix(sourceClass);
            ImmutableSet.Builder<Import> imports = ImmutableSet.builder();
            // codePrefix may register the class's import through the builder, so the builder must
            // be built only after this call.
            String codePrefix = codePrefix(sourceClass, imports::add);
            return new State(sourceFiles, sourceClass, MethodChain.createInstance(sourceClass), tagPrefix,
                    classPrefix, codePrefix, imports.build());
        }

        private State(List<File> sourceFiles, Class<?> sourceClass, MethodChain methods, String tagPrefix, String classPrefix,
                String codePrefix, ImmutableSet<Import> imports)
        {
            this.sourceFiles = sourceFiles;
            this.sourceClass = sourceClass;
            this.methods = methods;
            this.tagPrefix = tagPrefix;
            this.classPrefix = classPrefix;
            this.codePrefix = codePrefix;
            this.imports = imports;
        }

        //return a copy of this state with the given method appended to the method chain
        public final State withNewMethod(Method method)
        {
            // Each entry is "fully.qualified.Class#method", so the chain records the reflective
            // path that led to the current tag.
            return new State(sourceFiles, sourceClass, methods.add(sourceClass.getName() + "#" + method.getName()),
                    tagPrefix, classPrefix, codePrefix, imports);
        }

        /**
         * Moves the walk into a method's return type: the tag prefix gains the method's local name
         * or namespace, the class prefix gains "_" plus the local name, the code prefix becomes
         * the full method-call expression, and the method's argument imports join the current
         * ones; the method chain carries over unchanged.
         */
        public final State forNestedTag(Class<?> returnType, Method method, String localTagName, String newCodePrefix,
                Set<Import> newImports)
        {
            return new State(sourceFiles, returnType, methods, getNestedTagPrefix(tagPrefix, localTagName, method),
                    getFullClassName(classPrefix, localTagName), newCodePrefix,
                    ImmutableSet.copyOf(Sets.union(imports, newImports)));
        }
    }

    /**
     * Reads the method's SDL annotation once and exposes it as generator options; with no
     * annotation the first two options are false and the third is true.
     */
    private static final TagFileGenerator.Options getGeneratorOptions(Method method)
    {
        SDL sdl = method.getAnnotation(SDL.class);
        return new TagFileGenerator.Options()
        {
            @Override
            public boolean useNewScope()
            {
                return sdl != null && sdl.newScope();
            }

            @Override
            public boolean setAttributesAsNewScopeVariables()
            {
                return sdl != null && sdl.attributesAsNewScopeVariables();
            }

            @Override
            public boolean useDefaultSafeMethod()
            {
                return sdl == null || sdl.useDefaultSafeMethod();
            }
        };
    }

    /**
     * Same defaults as the per-method options, but read from the class-level annotation for the
     * top-level tag.
     */
    private static final TagFileGenerator.Options getTopLevelGeneratorOptions(Class<?> sourceClass)
    {
        SDL sdl = sourceClass.getAnnotation(SDL.class);
        return new TagFileGenerator.Options()
        {
            @Override
            public boolean useNewScope()
            {
                return sdl != null && sdl.newScope();
            }

            @Override
            public boolean setAttributesAsNewScopeVariables()
            {
                return sdl != null && sdl.attributesAsNewScopeVariables();
            }

            @Override
            public boolean useDefaultSafeMethod()
            {
                return sdl == null || sdl.useDefaultSafeMethod();
            }
        };
    }

    /**
     * The bundle is opened first and closed by try-with-resources after run returns or throws.
     */
    public static final List<File> createTags(File destinationDirectory, String destinationPackage, Set<Class<?>> classes,
            File jsonFile, NamedLogWriter log, boolean verbose) throws IOException
    {
        try (TagConfigurationBundleJson json = TagConfigurationBundleJson.createInstance(jsonFile))
        {
            TagCollectionSourceGenerator generator = new TagCollectionSourceGenerator(destinationDirectory, destinationPackage,
                    classes, json, log, verbose);
            return generator.run();
        }
    }

    //traction.account
    static final String getBaseTagPrefix(Class<?> type)
    {
        SDL annotation = type.getAnnotation(SDL.class);
        if (annotation == null)
        {
            return null;
        }
        String tagPrefix = annotation.tagNamespace();
        if (tagPrefix.isEmpty())
        {
            tagPrefix = annotation.tag();
        }
        if (tagPrefix.isEmpty())
        {
            return null;
        }
        return tagPrefix;
    }

    /**
     * Unlike the class-level lookup this does not fall back to tag, because the tag attribute on a
     * method names the tag itself, not its namespace.
     */
    private static final String getLocalTagNamespace(Method method)
    {
        SDL annotation = method.getAnnotation(SDL.class);
        if (annotation == null)
        {
            return null;
        }
        String tagPrefix = annotation.tagNamespace();
        if (tagPrefix.isEmpty())
        {
            return null;
        }
        return tagPrefix;
    }

    //traction.account.name
    private static final String getFullTagName(String tagPrefix, String localTagName)
    {
        String ret = localTagName.toLowerCase();
        if (tagPrefix != null)
        {
            ret = tagPrefix + "." + ret;
        }
        else
        {
            ret = ret.replace('_', '.');
        }
        return ret;
    }

    //traction.account, getOwner()
    //traction.account.owner
    private static final String getNestedTagPrefix(String tagPrefix, String localTagName, Method method)
    {
        String localNamespace = getLocalTagNamespace(method);
        if (localNamespace == null)
        {
            return tagPrefix + "." + localTagName.toLowerCase();
        }
        else
        {
            return tagPrefix + "." + localNamespace;
        }
    }

    //Account
    private static final String classPrefix(Class<?> type)
    {
        return type.getSimpleName();
    }

    //Account, Owner
    //Account_Owner
    private static final String getFullClassName(String classPrefix, String localTagName)
    {
        String className = localTagName.replace('.', '_');
        if (classPrefix == null)
        {
            return className;
        }
        return classPrefix + "_" + className;
    }

    // getOwner() -> Owner
    // isOwned() -> Owned
    // getCar() -> Car
    // etc.
    static final String getLocalTagName(Method method)
    {
        SDL annotation = method.getAnnotation(SDL.class);
        if (annotation != null)
        {
            String tag = annotation.tag();
            if (!tag.isEmpty())
            {
                return tag;
            }
        }
        return getDefaultTagNameFromMethodName(method.getName());
    }

    /**
     * "is" is tested first and strips two characters; "get", "can", "has" and "was" strip three;
     * "show" strips four. Any other name, such as "owner", is used unchanged.
     */
    private static final String getDefaultTagNameFromMethodName(String methodName)
    {
        if (methodName.startsWith("is"))
        {
            return getDefaultTagNameFromMethodNameStartingAt(methodName, 2);
        }
        else if (Strings.CS.startsWithAny(methodName, "get", "can", "has", "was"))
        {
            return getDefaultTagNameFromMethodNameStartingAt(methodName, 3);
        }
        else if (methodName.startsWith("show"))
        {
            return getDefaultTagNameFromMethodNameStartingAt(methodName, 4);
        }
        else
        {
            return methodName;
        }
    }

    /**
     * The prefix is stripped only when an uppercase-starting remainder follows: "island" stays
     * "island" because 'l' is lowercase, and "get" alone stays "get" because nothing follows.
     */
    private static final String getDefaultTagNameFromMethodNameStartingAt(String methodName, int start)
    {
        return methodName.length() <= start || Character.isLowerCase(methodName.charAt(start)) ? methodName : methodName.substring(start);
    }

    //traction.project.milestone
    private static final String tagName(String tagPrefix, String nameFromMethod)
    {
        return tagPrefix + '.' + nameFromMethod.toLowerCase();
    }

    //select.project.milestone
    private static final String selectTagName(String tagName)
    {
        //append select and singulize the ownership type
        StringBuilder ret = new StringBuilder(50);
        ret.append("select").append('.');
        if (tagName.contains("project"))
        {
            ret.append(tagName.replace("projects", "project"));
        }
        else if (tagName.contains("users"))
        {
            ret.append(tagName.replace("users", "user"));
        }
        else if (tagName.contains("collections"))
        {
            ret.append(tagName.replace("collections", "collection"));
        }
        else
        {
            ret.append(tagName);
        }
        return ret.toString();
    }

    /**
     * For example, ("Account", "ns.account") gives "Account_ns_account"; this is also how the
     * top-level class name is formed from the tag prefix.
     */
    private static final String className(String classprefix, String nameFromMethod)
    {
        return classprefix + '_' + nameFromMethod.replace('.', '_');
    }

    private static final FileFilter classFileFilter()
    {
        FileFilter classFiles = JavaFileUtil.getFileFilterByExtension("class");
        return f -> f.isDirectory() || classFiles.accept(f);
    }

    private static final boolean hasMethod(Class<?> type, String name, Class<?>[] parameterTypes)
    {
        try
        {
            type.getMethod(name, parameterTypes);
            return true;
        }
        catch (NoSuchMethodException e)
        {
            return false;
        }
    }

    /**
     * Static, so it is filled once and shared by every generator instance in the process.
     */
    private static final Map<String, String> fqClassName2scopeExpression = new HashMap<>();

    //e.g. "getContext().getServer()" for Server; null if the type has no special scope expression
    private static final String getSpecialScopeQualifiedExpression(Class<?> type)
    {
        // Filled lazily on the first lookup; the explicit entries go in before the Scope scan so
        // that putIfAbsent keeps them over any getCurrent method returning the same type.
        if (fqClassName2scopeExpression.isEmpty())
        {
            fqClassName2scopeExpression.put(Context.class.getName(), "getContext()");
            fqClassName2scopeExpression.put(TractionRequest.class.getName(), "getContext().getRequest()");
            fqClassName2scopeExpression.put(VisibleProjects.class.getName(), "getContext().getProjects()");
            fqClassName2scopeExpression.put(UserSet.class.getName(), "getContext().getJournal().getUsers()");
            fqClassName2scopeExpression.put(UserSet.class.getName(), "getContext().getJournal().getUsers()");
            fqClassName2scopeExpression.put(Server.class.getName(), "getContext().getServer()");
            fqClassName2scopeExpression.put(ServerSettings.class.getName(), "getContext().getServer().getSettings()");
            fqClassName2scopeExpression.put(LoginRules.class.getName(), "getContext().getServer().getLoginRules()");
            fqClassName2scopeExpression.put(LicenseSummary.class.getName(), "getContext().getServer().getLicenseSummary(scope.getContext())");
            fqClassName2scopeExpression.put(LicenseRules.class.getName(), "getContext().getServer().getLicenseRules()");
            for (Method method : Scope.class.getDeclaredMethods())
            {
                // Only no-argument getCurrent* methods with a real return type qualify; each maps
                // its return type to a call such as "getCurrentX()".
                if (method.getName().startsWith("getCurrent") && method.getParameters().length == 0)
                {
                    Class<?> returnType = method.getReturnType();
                    if (!void.class.equals(returnType) && !Void.class.equals(returnType))
                    {
                        String already = fqClassName2scopeExpression.putIfAbsent(method.getReturnType().getName(), method.getName() + "()");
                        if (already != null)
                        {
                            // A conflicting getCurrent method is reported but the existing
                            // expression is kept.
                            System.err.println("Ignoring special scope expression for " + method.getName() + "; already had " + already);
                        }
                    }
                }
            }
        }
        return fqClassName2scopeExpression.get(type.getName());
    }

    /**
     * A type with a known expression needs no import, for example Server gives
     * "scope.getContext().getServer()"; any other type is imported and looked up through a
     * scope.getCurrent call with its class literal.
     */
    private static final String codePrefix(Class<?> type, Consumer<Import> addImport)
    {
        //use a fixed scope expression for known types, otherwise look the type up in the scope
        String specialScopeQualifiedExpression = getSpecialScopeQualifiedExpression(type);
        if (specialScopeQualifiedExpression != null)
        {
            return "scope." + specialScopeQualifiedExpression;
        }
        addImport.accept(Import.forClass(type));
        return JavaCodeGenUtil.getMethodCall("scope.getCurrent", JavaCodeGenUtil.getClassLiteralExpression(type));
    }

    /**
     * Keyed by method name in insertion order, so overloads collapse to one entry and the output
     * keeps the order in which methods were found.
     */
    private static final List<Method> getUniqueMethods(Class<?> type)
    {
        Map<String, Method> uniqueMethods = new LinkedHashMap<>();
        addMethods(type, uniqueMethods);
        return new ArrayList<>(uniqueMethods.values());
    }

    //gather the methods of both the class and any parent classes facilitating Java inheritance, being sure to keep
    //methods with the most derived definition. add methods from implemented interfaces as well.
    private static final void addMethods(Class<?> sourceClass, Map<String, Method> uniqueMethods)
    {
        for (Method method : sourceClass.getDeclaredMethods())
        {
            if (GenerateTagTest.shouldProcessMethod(sourceClass, method))
            {
                uniqueMethods.putIfAbsent(method.getName(), method);
            }
        }
        if (sourceClass.isInterface())
        {
            for (Class<?> superiface : sourceClass.getInterfaces())
            {
                if (superiface.isAnnotationPresent(SDL.class))
                {
                    addMethods(superiface, uniqueMethods);
                }
            }
        }
        else
        {
            Class<?> superclass = sourceClass.getSuperclass();
            if (superclass != null && superclass.isAnnotationPresent(SDL.class))
            {
                addMethods(superclass, uniqueMethods);
            }
        }
    }

    private static final boolean skipClass(Class<?> sourceClass)
    {
        if (sourceClass.isAnnotationPresent(SDL.class))
        {
            return false;
        }
        String fqName = sourceClass.getName();
        if (fqName.startsWith("com.bralatix.sdk.") && !fqName.contains(".tag."))
        {
            return true;
        }
        return false;
    }

    private static final String getReferencedMethodNameForLogging(Method method)
    {
        return getReferencedMethodNameForLogging(method.getDeclaringClass(), method);
    }

    /**
     * Takes the class separately because a method may be inherited and logged against the class
     * being walked rather than its declaring class.
     */
    private static final String getReferencedMethodNameForLogging(Class<?> sourceClass, Method method)
    {
        return sourceClass.getName() + "::" + method.getName();
    }

    /**
     * Holds the first method failure, with later failures attached as suppressed exceptions; run
     * throws if it is set.
     */
    public Exception error = null;

    private final File destinationDirectory;
    private final String destinationPackage;
    private final Set<Class<?>> classes;
    private final TagConfigurationBundleJson json;
    private final NamedLogWriter log;
    //true iff to print details; if false, details will still be sent to the log writer.
    private final boolean verbose;

    private TagCollectionSourceGenerator(File destinationDirectory, String destinationPackage, Set<Class<?>> classes,
            TagConfigurationBundleJson json, NamedLogWriter log, boolean verbose)
    {
        this.destinationDirectory = destinationDirectory;
        this.destinationPackage = destinationPackage;
        this.classes = classes;
        this.json = json;
        this.log = log;
        this.verbose = verbose;
    }

    private final List<File> run() throws IOException
    {
        logInfo("using " + json.getFilePath() + " for tag configurations");
        // One list for the whole run; it is passed into every State so nested and top-level
        // generation append to it.
        List<File> sourceFiles = new ArrayList<>(2500);
        for (Class<?> sourceClass : classes)
        {
            State state = State.createInitial(sourceClass, sourceFiles);
            if (state != null)
            {
                generateForClass(state, true);
            }
        }
        console("Committing " + json.getFilePath());
        // Checked only after all classes so every failing method is logged before the run aborts.
        if (error != null)
        {
            throw new RuntimeException("Tag generation errors", error);
        }
        return sourceFiles;
    }

    /**
     * verbose only controls the console copy; the log writer receives every message.
     */
    private final void logInfo(String message)
    {
        if (verbose)
        {
            //to the console and the log
            System.out.println(message);
        }
        //to the log only
        Debug.formatInfo(log, message);
    }

    private final void console(String message)
    {
        //to the console and the log
        System.out.println(message);
        log.println(message);
    }

    private final void logError(Throwable e, String message)
    {
        //to the console and the log
        System.err.println("[ERROR] " + message);
        log.println("[ERROR] " + message + ":");
        // The full stack trace goes only to the log, while the console gets the one-line message.
        e.printStackTrace(log);
    }

    private final void logTagGeneration(String tagName)
    {
        logInfo("Generating tag " + tagName);
    }

    private final void logTagSourceFileCreation(String classSpec, Class<?> sourceClass, String tagTypeDesc)
    {
        logTagSourceFileCreation(classSpec, sourceClass.getName(), tagTypeDesc);
    }

    private final void logTagSourceFileCreation(String classSpec, Method method, String tagTypeDesc)
    {
        logTagSourceFileCreation(classSpec, getReferencedMethodNameForLogging(method), tagTypeDesc);
    }

    private final void logTagSourceFileCreation(String classSpec, String sourceDesc, String tagTypeDesc)
    {
        logInfo("Created " + classSpec + " source file for " + sourceDesc + " " + tagTypeDesc);
    }

    //recurse for methods returning classes referenced by methods already processed
    private final void generateForClass(State state, boolean allowRecurseAgain) throws IOException
    {
        generateForTopLevel(state);
        List<Method> processMethods = getUniqueMethods(state.sourceClass);
        for (Method method : processMethods)
        {
            generateForMethod(state.withNewMethod(method), method, allowRecurseAgain && allowRecursion(method));
        }
    }

    private final void generateForTopLevel(State state) throws IOException
    {
        // A class with no top-level tag type still has its methods processed by generateForClass.
        TagType type = TagType.getTopLevelType(state.sourceClass);
        if (type == null)
        {
            return;
        }
        String code = state.codePrefix;
        String tagName = state.tagPrefix;
        // For prefix "Account" and tag "ns.account" the file is "Account_ns_account.java" with tag
        // "ns.account".
        String className = className(state.classPrefix, tagName);
        Class<?> returnType = state.sourceClass;
        String classSpec = destinationPackage + "." + className;
        json.addTopLevel(state.sourceClass, tagName, classSpec);
        TagFileGenerator.Options options = getTopLevelGeneratorOptions(state.sourceClass);
        logTagGeneration(tagName);
        File javaFile = new File(destinationDirectory, className + ".java");
        try (PrintWriter javaWriter = JavaFileUtil.getBufferedUtf8PrintWriter(javaFile))
        {
            type.get().generate(javaWriter, TagFileGenerator.SimpleParameters.getInstance(className, code, state.methods,
                    state.imports, options));
            javaWriter.flush();
            // PrintWriter reports write failures only through checkError, so without this check a
            // failed write would still be recorded as generated.
            if (javaWriter.checkError())
            {
                throw new IOException("Failed to write " + javaFile);
            }
        }
        state.sourceFiles.add(javaFile);
        logTagSourceFileCreation(classSpec, state.sourceClass, "top level tag");
        // The select variant reuses the same code, imports and options, but gets a "Select_" class
        // name and a tag name from selectTagName.
        HtmlSelectTagType selectType = HtmlSelectTagType.getTopLevel(state.sourceClass);
        if (selectType != null)
        {
            tagName = selectTagName(tagName);
            logTagGeneration(tagName);
            className = "Select_" + className;
            classSpec = destinationPackage + "." + className;
            json.addTopLevel(state.sourceClass, tagName, classSpec);
            javaFile = new File(destinationDirectory, className + ".java");
            try (PrintWriter javaWriter = JavaFileUtil.getBufferedUtf8PrintWriter(javaFile))
            {
                selectType.get().generate(javaWriter, TagFileGenerator.SimpleParameters.getInstance(className, code,
                        state.methods, state.imports, options));
                javaWriter.flush();
                if (javaWriter.checkError())
                {
                    throw new IOException("Failed to write " + javaFile);
                }
            }
            state.sourceFiles.add(javaFile);
        }
    }

    /**
     * GenerateTagTest decides whether the method is skipped, recursed into, turned into a tag, or
     * both recursed and turned into a tag.
     */
    private final void generateForMethod(State state, Method method, boolean allowRecurseAgain) throws IOException
    {
        GenerateTagTest.Result result = GenerateTagTest.test(state.sourceClass, method, state.tagPrefix, allowRecurseAgain);
        if (result.skip())
        {
            // Routine skips are hidden unless verbose, while skips flagged important are always
            // logged.
            if (verbose || result.important())
            {
                logSkippedMethod(method, result.getMessage());
            }
            return;
        }
        // The call is built on the code prefix, e.g. "scope.getContext().getServer().getSettings"
        // for a method getSettings, and then gets its parenthesized argument list.
        String code = state.codePrefix + "." + method.getName();
        ArgumentsProvider methodArgs;
        try
        {
            methodArgs = ArgumentCodeProviders.generate(method);
        }
        catch (IllegalArgumentFormulaException e)
        {
            // Argument failures are collected rather than thrown, so the rest of the class is
            // still processed; the run fails at the end.
            logErrorOnMethod(e, method, "Failed to generate arguments for " + code);
            return;
        }
        String localTagName = getLocalTagName(method);
        Class<?> returnType = method.getReturnType();
        code = code + methodArgs.getParenthesizedArgumentsList();
        if (result.recurse())
        {
            // Overwrites the caller's flag: a method returning its own declaring type lets the
            // walk enter that type once, but inside it no method may recurse again, which stops
            // self-referencing types from looping.
            allowRecurseAgain = !method.getDeclaringClass().equals(returnType);
            // Nested tags are written before this method's own tag file, with the method call as
            // the nested code prefix.
            generateForClass(state.forNestedTag(returnType, method, localTagName, code, methodArgs.imports()),
                    allowRecurseAgain);
        }
        if (result.create())
        {
            // For class prefix "Account" and method getOwner this gives class "Account_Owner" and
            // tag "ns.account.owner".
            String className = className(state.classPrefix, localTagName);
            String tagName = tagName(state.tagPrefix, localTagName);
            String classSpec = destinationPackage + "." + className;
            Set<String> aliases = getAliases(method, tagName);
            // The tag is recorded in the bundle before the tag type is checked and before the file
            // is written.
            json.add(state.sourceClass, method, tagName, classSpec, aliases);
            TagType type = TagType.getMainType(method);
            if (type == null)
            {
                throw new IllegalArgumentException("Can't generate a tag for the method " +
                        getReferencedMethodNameForLogging(state.sourceClass, method));
            }
            TagFileGenerator.Options options = getGeneratorOptions(method);
            logTagGeneration(tagName);
            File javaFile = new File(destinationDirectory, className + ".java");
            // Two walk paths that produce the same class name would otherwise overwrite each
            // other's file, so an existing file aborts the run.
            if (javaFile.exists())
            {
                throw new IOException(javaFile + " already exists.");
            }
            try (PrintWriter javaWriter = JavaFileUtil.getBufferedUtf8PrintWriter(javaFile))
            {
                type.get().generate(javaWriter, TagFileGenerator.SimpleParameters.getInstance(className, code,
                        state.methods, Sets.union(state.imports, methodArgs.imports()), options));
                javaWriter.flush();
                if (javaWriter.checkError())
                {
                    throw new IOException("Failed to write " + javaFile);
                }
            }
            state.sourceFiles.add(javaFile);
            logTagSourceFileCreation(classSpec, method, type + " tag");
            //check if the return type is an HTML SELECT container
            HtmlSelectTagType selectType = HtmlSelectTagType.get(method);
            if (selectType != null)
            {
                tagName = selectTagName(tagName);
                logTagGeneration(tagName);
                className = "Select_" + className;
                classSpec = destinationPackage + "." + className;
                // Each alias goes through the same select renaming as the main tag name.
                json.add(state.sourceClass, method, tagName, classSpec, aliases.stream().map(TagCollectionSourceGenerator::selectTagName).collect(Collectors.toSet()));
                javaFile = new File(destinationDirectory, className + ".java");
                if (javaFile.exists())
                {
                    throw new IOException(javaFile + " already exists.");
                }
                try (PrintWriter javaWriter = JavaFileUtil.getBufferedUtf8PrintWriter(javaFile))
                {
                    selectType.get().generate(javaWriter, TagFileGenerator.SimpleParameters.getInstance(className, code,
                            state.methods, Sets.union(state.imports, methodArgs.imports()), options));
                    javaWriter.flush();
                    if (javaWriter.checkError())
                    {
                        throw new IOException("Failed to write " + javaFile);
                    }
                }
                state.sourceFiles.add(javaFile);
                logTagSourceFileCreation(classSpec, method, "HTML SELECT " + selectType + " tag");
            }
        }
    }

    /**
     * The aliases attribute holds specs like "ns.a.name: n1, n2; ns.a.other: o1". The first spec
     * whose trimmed tag name equals tagName exactly supplies the aliases, and malformed specs are
     * logged and skipped. No annotation, a blank attribute or no matching spec gives an empty set.
     */
    private final Set<String> getAliases(Method method, String tagName)
    {
        SDL annotation = method.getAnnotation(SDL.class);
        //omitting the annotation is allowed; provides a common path.
        if (annotation == null)
        {
            return ImmutableSet.of();
        }
        String aliases = annotation.aliases();
        if (StringUtils.isBlank(aliases))
        {
            return ImmutableSet.of();
        }
        for (String aliasSpec : SEMI_SPLITTER.split(aliases))
        {
            int colon = aliasSpec.indexOf(ALIAS_SEPARATOR_CHAR);
            if (colon == -1)
            {
                logInfo("Alias spec " + aliasSpec + " is missing a colon.");
                continue;
            }
            String aliasedTagName = StringUtil.getTrimmedSubstring(aliasSpec, 0, colon);
            if (aliasedTagName.isBlank())
            {
                logInfo("Alias spec " + aliasSpec + " has no tag name.");
                continue;
            }
            //find the specific alias list for the tag being generated
            if (tagName.equals(aliasedTagName))
            {
                //note that this is not sorted.
                return StringUtil.getTrimmedNonEmptyListElements(aliasSpec.substring(colon + 1)).
                        stream().collect(Collectors.toSet());
            }
        }
        return ImmutableSet.of();
    }

    /**
     * Methods without the annotation allow recursion by default.
     */
    private final boolean allowRecursion(Method method)
    {
        SDL annotation = method.getAnnotation(SDL.class);
        if (annotation == null)
        {
            return true;
        }
        return annotation.recurse();
    }

    private final void logSkippedMethod(Method method, String message)
    {
        logInfo("Skipping " + getReferencedMethodNameForLogging(method) + ": " + message);
    }

    private final void logErrorOnMethod(Exception e, Method method, String message)
    {
        // The first failure becomes the primary exception so its trace leads the RuntimeException
        // thrown by run.
        if (error == null)
        {
            error = e;
        }
        else
        {
            error.addSuppressed(e);
        }
        logError(e, "Failed to process " + getReferencedMethodNameForLogging(method) + ": " + message);
    }
}
