package com.bralatix.sdk.sdl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Designates that the annotated method is suitable for use in SDL
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SDL {

    /**
     * Namespace prefix of the method tag
     *
     * This prefix is used to classify the namespace of the tag where this
     * method will be processed.
     */
    String tagNamespace() default "";

    /**
     * Fully qualified tag name this method will be used for.
     *
     * If this value is set, only the given tag will be used for this method. Otherwise either
     * the method or the class name will be used.
     *
     * Usually, the first letter of the method name will be lower cased, the name of the Java
     * class will be used in all other cases.
     *
     * Either 'foo' (Java method 'foo' on a class named Foo or IFoo) or 'bar:baz' (Java method 'baz'
     * on a class named Bar or IBar).
     */
    String tag() default "";

    /**
     * Never use this method in SDL scripts, i.e. when {@code true} this attribute
     * overrules all other attributes.
     */
    boolean ignore() default false;

    /**
     * List of regular expressions used to match the qualified method name, i.e. the
     * fully quality Java class name and the name of the method, used to include
     * certain methods in the SDL script.
     *
     * The default matches everything.
     */
    String includePaths() default "*";

    /**
     * List of regular expressions used to exclude certain methods from being
     * used in the SDL script.
     *
     * The default matches nothing,
     */
    String excludePaths() default "";

    /**
     * does this tag introduce a new
     * scope/context for content
     */
    boolean newScope() default false;

    /**
     * are the attributes to this tag added to the scope?
     */
    boolean attributesAsNewScopeVariables() default false;

    /**
     * use String.valueOf to render the output of
     * the method return object unless it's a string or null.
     *
     * this allows a method to return any object by default
     */
    boolean useDefaultSafeMethod() default true;

    /**
     * An empty string by default, like the other string options here.
     */
    String argumentFormula() default "";

    /**
     * @return if true then further children tags of this tag will be
     *                  processed, if false evaluation / rendering continues
     *                  with the tags right siblings and their children
     */
    boolean recurse() default true;

    /**
     * A comma-separated list of aliases, i.e. alternative tag names that are
     * bound to this method. Note that this only affects the parsing of aliases
     * in SDL, i.e. calling the Java method directly is unaffected by this
     * setting.
     */
    String aliases() default "";

    /**
     * True if the method should be rendered as a boolean
     * attribute, i.e. if a {@code false} should get the
     * whole tag omitted, if {@code true} should output
     *
     *   method="method"
     *
     * instead.
     */
    boolean voidAsBoolean() default false;

    /**
     * Ignore the XPATH &lt;select&gt; attribute. Otherwise, evaluate the tag
     * body according to how the select attribute affects the current context.
     */
    boolean includeSelectTag() default true;

    /**
     * An empty string by default.
     */
    String configurationProperties() default "";
}
