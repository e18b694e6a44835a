package com.bralatix.sdk.sdl;

/**
 * Represents a request for a template inclusion.
 */
public interface IncludeRequest {

    /**
     * Gets the source information for this include request.
     *
     * @return the non-null source data.
     */
    public CompiledTemplate getSource();

    /**
     * The Tag that initiated this request.
     *
     * @return the tag.
     */
    public Tag getTag();

    /**
     * Gets the scope to use when generating the template specification.
     *
     * @return the non-null scope.
     */
    public Scope getScope();

    /**
     * Gets the requested template specification.
     *
     * @return the template specification.
     */
    public String getTargetTemplateSpecification();

    /**
     * Indicates if the creator of this request wants the result to be 'cacheable'
     * at some point.
     *
     * @return true or false
     */
    public abstract boolean wantsCacheable();

    /**
     * Gets the parent function name if this is a Function request. If this is not
     * a function, then null is returned.
     *
     * @return the function parent name or null.
     */
    public abstract String getFunctionParentName();

    /**
     * Notifies the user if an include request fails.
     *
     * @param e the error or null if a known error has already been logged at this
     *            time.
     */
    public void onError(Exception e);
}
