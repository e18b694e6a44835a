/*
 * Builds functions that turn unified search results into GWT RPC objects for the client. Projects
 * are converted directly. Users, principals and entries are converted by a per-type function and
 * then given display HTML rendered by an SDL template. Each template-backed function owns one
 * SdlEvaluator, created from the query's context with the query text set as q. Every apply call
 * resets that evaluator's scope, refills it with the current result and evaluates it.
 */
package com.bralatix.gwt.traction.server;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.search.unified.ScoredHit;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.tag.UnifiedSearchResults;

import java.util.Objects;
import java.util.function.Function;

public final class UnifiedSearch2GwtUtil {

  /**
   * Template used for entry display HTML when no spec is given.
   */
  private static final String DEFAULT_SDL_TEMPLATE_ENTRY_DETAILS = "com.bralatix.sdl.gwtrpc.data.search#entry-html";

  private UnifiedSearch2GwtUtil() {
  }

  /**
   * A function that converts a project {@link UnifiedSearchResult} into a GWT RPC project.
   * 
   * @param context
   * @return A new function.
   */
  public static final Function<? super UnifiedSearchResult<? extends Project>,com.bralatix.gwt.traction.client.Project> projectSearchResultToProject(final Context context) {

    // Unwraps the result's project and converts it; no template is involved.
    return result -> RpcFactory.createProject(context, result.getObject());
  }

  /**
   * Base of the display-HTML functions: one SdlEvaluator per instance, reused for every result it
   * is applied to.
   */
  public abstract static class AbstractUnifiedSearchResultSdlEvaluator<R> implements Function<UnifiedSearchResult<? extends R>,String> {

    private final SdlEvaluator sdlEval;

    /**
     * Creates the evaluator from the query's context and sets q to the query text once. Being
     * private, it can only be called by the nested subclasses in this file.
     */
    private AbstractUnifiedSearchResultSdlEvaluator(final UnifiedSearchQuery unifiedSearchQuery, final String sdlTemplateSpec) {

      this.sdlEval = unifiedSearchQuery.getContext().getSdlFactory().createSdlEvaluator(unifiedSearchQuery.getContext(), sdlTemplateSpec);
      this.sdlEval.setVariable("q", unifiedSearchQuery.getText());

    }

    @Override
    public final String apply(final UnifiedSearchResult<? extends R> result) {

      // Local variables are cleared first so values from an earlier result do not carry over. The
      // current result, the result's own variables and the subclass hook are then applied in that
      // order, so the hook can override what the result set.
      final Scope scope = this.sdlEval.getScope();
      scope.clearLocalVariables();
      UnifiedSearchResults.setCurrentResult(scope, result);
      result.modifyScope(scope);
      modifyScope(scope, result);

      return this.sdlEval.eval();

    }

    /**
     * Hook for per-type variables; it does nothing by default.
     */
    public void modifyScope(final Scope scope, final UnifiedSearchResult<? extends R> result) {

    }

  }

  public static final class UserUnifiedSearchResultSdlEvaluator extends AbstractUnifiedSearchResultSdlEvaluator<User> {

    private UserUnifiedSearchResultSdlEvaluator(final UnifiedSearchQuery unifiedSearchQuery, final String sdlTemplateSpec) {

      super(unifiedSearchQuery, sdlTemplateSpec);

    }

    /**
     * Sets matchedEmailAddress only when the hit came from a property whose name starts with
     * otheremail. Otherwise it clears the variable so it never shows another result's value.
     */
    @Override
    public final void modifyScope(final Scope scope, final UnifiedSearchResult<? extends User> result) {

      final ScoredHit hit = result.getScoredHit();
      if (hit.getHitPropertyName().startsWith("otheremail")) {
        scope.setVariable("matchedEmailAddress", hit.getHitPropertyValue());
      } else {
        scope.clearLocalVariable("matchedEmailAddress");
      }

    }

  }

  private static final class PrincipalUnifiedSearchResultSdlEvaluator extends AbstractUnifiedSearchResultSdlEvaluator<Principal> {

    private PrincipalUnifiedSearchResultSdlEvaluator(final UnifiedSearchQuery unifiedSearchQuery, final String sdlTemplateSpec) {

      super(unifiedSearchQuery, sdlTemplateSpec);

    }

    /**
     * Gives the template an iterator over the principal's email addresses, read with the scope's
     * context.
     */
    @Override
    public final void modifyScope(final Scope scope, final UnifiedSearchResult<? extends Principal> result) {

      scope.setVariable("emailAddresses", result.getObject().getEmailAddresses(scope.getContext()).iterator());

    }

  }

  /**
   * Keeps the base behavior; only the template spec passed in differs.
   */
  public static final class EntryDetailsUnifiedSearchResultSdlEvaluator extends AbstractUnifiedSearchResultSdlEvaluator<Entry> {

    private EntryDetailsUnifiedSearchResultSdlEvaluator(final UnifiedSearchQuery unifiedSearchQuery, final String sdlTemplateSpec) {

      super(unifiedSearchQuery, sdlTemplateSpec);

    }

  }

  /**
   * Converts the result's object to a GWT user, then sets its display HTML from the display
   * function. The returned user is the one the converter made, changed in place.
   */
  public static final class UnifiedSearchResult2GwtUser<R> implements Function<UnifiedSearchResult<? extends R>,com.bralatix.gwt.traction.client.User> {

    private final Function<? super R, com.bralatix.gwt.traction.client.User> gwtUserProvider;
    private final Function<? super UnifiedSearchResult<? extends R>,String> displayProvider;

    private UnifiedSearchResult2GwtUser(final Function<? super R, com.bralatix.gwt.traction.client.User> gwtUserProvider,
                                        final Function<? super UnifiedSearchResult<? extends R>,String> displayProvider) {

      this.gwtUserProvider = gwtUserProvider;
      this.displayProvider = displayProvider;

    }

    @Override
    public final com.bralatix.gwt.traction.client.User apply(final UnifiedSearchResult<? extends R> result) {

      final com.bralatix.gwt.traction.client.User gwtRpcUser = this.gwtUserProvider.apply(result.getObject());
      gwtRpcUser.setDisplayHtml(this.displayProvider.apply(result));

      return gwtRpcUser;

    }

  }

  /**
   * Same pattern for entries: the provider builds the details object and the display function
   * fills its HTML.
   */
  public static final class UnifiedSearchResult2EntryDetails<E extends EntryDetails> implements Function<UnifiedSearchResult<? extends Entry>,E> {

    private final Function<? super Entry, E> entryDetailsProvider;
    private final Function<? super UnifiedSearchResult<? extends Entry>,String> displayProvider;

    public UnifiedSearchResult2EntryDetails(final Function<? super Entry, E> entryDetailsProvider,
                                            final Function<? super UnifiedSearchResult<? extends Entry>,String> displayProvider) {

      this.entryDetailsProvider = entryDetailsProvider;
      this.displayProvider = displayProvider;

    }

    @Override
    public final E apply(final UnifiedSearchResult<? extends Entry> result) {

      final E entryDetails = this.entryDetailsProvider.apply(result.getObject());
      entryDetails.setDisplayHtml(this.displayProvider.apply(result));

      return entryDetails;

    }

  }

  /**
   * Renders with the user-html template and converts through RpcFactory.sdkUser2gwtUser.
   */
  public static final Function<UnifiedSearchResult<? extends User>,com.bralatix.gwt.traction.client.User> userSearchResult2User(final UnifiedSearchQuery unifiedSearchQuery) {

    final Function<UnifiedSearchResult<? extends User>,String> displayProvider = new UserUnifiedSearchResultSdlEvaluator(unifiedSearchQuery, "com.bralatix.sdl.gwtrpc.data.search#user-html");

    return new UnifiedSearchResult2GwtUser<>(RpcFactory.sdkUser2gwtUser(unifiedSearchQuery.getContext()), displayProvider);

  }

  /**
   * Renders with the principal-html template, whose hook supplies the principal's email addresses.
   */
  public static final Function<UnifiedSearchResult<? extends Principal>,com.bralatix.gwt.traction.client.User> principalSearchResult2User(final UnifiedSearchQuery unifiedSearchQuery) {

    final Function<UnifiedSearchResult<? extends Principal>,String> displayProvider = new PrincipalUnifiedSearchResultSdlEvaluator(unifiedSearchQuery,
            "com.bralatix.sdl.gwtrpc.data.search#principal-html");

    return new UnifiedSearchResult2GwtUser<>(RpcFactory.sdkPrincipal2gwtUser(unifiedSearchQuery.getContext()), displayProvider);

  }

  /**
   * A method that creates a function that can be used to generate entry details for search results.
   * 
   * @param <E>
   * @param unifiedSearchQuery The query the results belong to
   * @param toEntryDetails A function that takes an entry and returns entry details
   * @return A new Function
   */
  public static final <E extends EntryDetails> Function<UnifiedSearchResult<? extends Entry>,E> entrySearchResult2EntryDetails(final UnifiedSearchQuery unifiedSearchQuery,
                                                                                                                              final Function<Entry, E> toEntryDetails) {

    // Passes a null spec, so the default entry template is used.
    return entrySearchResult2EntryDetails(unifiedSearchQuery, toEntryDetails, null);

  }

  /**
   * A method that creates a function that can be used to generate entry details for search results.
   * 
   * @param <E>
   * @param unifiedSearchQuery The query the results belong to
   * @param toEntryDetails A function that takes an entry and returns entry details
   * @param resultDisplaySdlTemplateSpec If specified, this template is evaluated for each entry
   * @return A new Function
   */
  public static final <E extends EntryDetails> Function<UnifiedSearchResult<? extends Entry>,E> entrySearchResult2EntryDetails(final UnifiedSearchQuery unifiedSearchQuery,
                                                                                                                              final Function<Entry, E> toEntryDetails,
                                                                                                                              final String resultDisplaySdlTemplateSpec) {

    // Objects.toString falls back to DEFAULT_SDL_TEMPLATE_ENTRY_DETAILS when the spec is null.
    final Function<UnifiedSearchResult<? extends Entry>,String> displayProvider = new EntryDetailsUnifiedSearchResultSdlEvaluator(unifiedSearchQuery,
            Objects.toString(resultDisplaySdlTemplateSpec, DEFAULT_SDL_TEMPLATE_ENTRY_DETAILS));

    return new UnifiedSearchResult2EntryDetails<>(toEntryDetails, displayProvider);

  }

}
