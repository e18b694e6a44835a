package com.bralatix.sdk;

/**
 * Per-request state: the hidden-article query override, draft preview mode and the user context.
 */
public interface RequestContext {
    /**
     * Tells whether the request will override queries that would usually exclude hidden articles and return
     * hidden articles instead.
     *
     * @return true if queries against {@link Hideable} will include hidden articles, false if they will exclude them
     */
    public boolean includeHiddenArticles();

    /**
     * Turns on or off the feature that makes queries against Hideable implicitly exclude hidden articles.  This prevents
     * hidden articles from slipping unintentionally into, for instance, views.
     *
     * @param shouldInclude if the argument has the value true, then queries against {@link Hideable} decorators will
     *                      return hidden articles.  If the argument has the value false, then those queries will exclude
     *                      hidden articles.
     * @return the previous state of this flag before the method was called
     */
    public boolean includeHiddenArticles(boolean shouldInclude);

    /**
     * Tells whether draft preview mode is on at the request level.
     * @param project Project to check for permissions
     * @param referencedEntry
     */
    public boolean isDraftPreviewMode(Project project, TractionId referencedEntry);

    /**
     * Tells whether draft preview mode is on at the request level.
     *
     */
    public boolean isDraftPreviewMode();


    /**
     * Get this RequestContext's associated UserContext.
     * This UserContext is tied to the authentication token (if present).
     *
     * May not be available.
     *
     */

    public UserContext getUserContext();

}
