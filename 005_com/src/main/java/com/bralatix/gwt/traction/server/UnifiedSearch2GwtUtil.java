/*
 * Adapts unified search results into GWT RPC client objects as java.util.function.Function
 * instances. Projects convert directly through RpcFactory. Users and principals convert through
 * UnifiedSearchResult2GwtUser, which pairs an RpcFactory converter with an SDL evaluator that
 * renders each result's display HTML. The evaluator is built once per query with the query text as
 * q, and each apply call fills the shared scope with that result's variables before evaluating.
 */
package com.bralatix.gwt.traction.server;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.search.unified.ScoredHit;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.tractionsoftware.commons.util.ArraysUtil;

import java.util.function.Function;

import tsi.sdk.sdl.tag.UnifiedSearchResults;

public final class UnifiedSearch2GwtUtil {
	private UnifiedSearch2GwtUtil() {
		
	}
	
	public static final Function<? super UnifiedSearchResult<? extends Project>, com.bralatix.gwt.traction.client.Project> PROJECT_SEARCH_RESULT_2_PROJECT = 
			new Function<UnifiedSearchResult<? extends Project>, com.bralatix.gwt.traction.client.Project>() {
				public final com.bralatix.gwt.traction.client.Project apply(UnifiedSearchResult<? extends Project> result) {
					return RpcFactory.createProject(result.getObject());
				}
			};
	
	public abstract static class AbstractUnifiedSearchResultSdlEvaluator<R> 
			implements Function<UnifiedSearchResult<? extends R>, String> {
		/**
		 * Created once per query and reused for every result, so a variable set for one result
		 * stays in the scope until it is overwritten.
		 */
		private final SdlEvaluator sdlEval;
		
		private AbstractUnifiedSearchResultSdlEvaluator(UnifiedSearchQuery query, String templateSpec) {
			sdlEval = query.getContext().getSdlFactory().createSdlEvaluator(query.getContext(), templateSpec);

			sdlEval.setVariable("q", query.getText());
		}
		
		public final String apply(UnifiedSearchResult<? extends R> result) {
			Scope scope = sdlEval.getScope();
			
			// The result's own variables go in first, then the current-result marker, then the
			// subclass's variables, so later settings take the place of earlier ones with the same
			// name.
			result.modifyScope(scope);
			
			UnifiedSearchResults.setCurrentResult(scope, result);
			modifyScope(scope, result);
			
			return sdlEval.eval();
		}
		
		public abstract void modifyScope(Scope scope, UnifiedSearchResult<? extends R> result);
	}
	
	public static final class UserUnifiedSearchResultSdlEvaluator extends AbstractUnifiedSearchResultSdlEvaluator<User> {
		private UserUnifiedSearchResultSdlEvaluator(UnifiedSearchQuery query, String templateSpec) {
			super(query, templateSpec);
		}
		
		@Override
		public final void modifyScope(Scope scope, UnifiedSearchResult<? extends User> result) {
			ScoredHit hit = result.getScoredHit();
			// When the hit came from a property whose name starts with otheremail, its value is
			// exposed; otherwise the variable is set to null so that an earlier result's value in
			// the shared scope is not reused.
			if (hit.getHitPropertyName().startsWith("otheremail")) {
				scope.setVariable("matchedEmailAddress", hit.getHitPropertyValue());
			} else {
				scope.setVariable("matchedEmailAddress", null);
			}
		}
	}
	
	private static final class PrincipalUnifiedSearchResultSdlEvaluator extends AbstractUnifiedSearchResultSdlEvaluator<Principal> {
		private PrincipalUnifiedSearchResultSdlEvaluator(UnifiedSearchQuery query, String templateSpec) {
			super(query, templateSpec);
		}
		
		@Override
		public final void modifyScope(Scope scope, UnifiedSearchResult<? extends Principal> result) {
			// Exposes all of the principal's addresses to the template as an iterable.
			scope.setVariable("emailAddresses", ArraysUtil.iterable(result.getObject().getEmailAddresses()));
		}
	}
	
	/**
	 * Builds the client user from the result's object and sets its display text from the rendered
	 * HTML; the constructor is private, so instances come only from the two factory methods below.
	 */
	public static final class UnifiedSearchResult2GwtUser<R> implements Function<UnifiedSearchResult<? extends R>, com.bralatix.gwt.traction.client.User> {
		private final Function<? super R, com.bralatix.gwt.traction.client.User> gwtUserProvider;
		private final Function<? super UnifiedSearchResult<? extends R>, String> displayProvider;
		
		private UnifiedSearchResult2GwtUser(Function<? super R, com.bralatix.gwt.traction.client.User> gwtUserProvider, Function<? super UnifiedSearchResult<? extends R>, String> displayProvider) {
			this.gwtUserProvider = gwtUserProvider;
			this.displayProvider = displayProvider;
		}
		
		@Override
		public final com.bralatix.gwt.traction.client.User apply(UnifiedSearchResult<? extends R> result) {
			com.bralatix.gwt.traction.client.User gwtRpcUser = gwtUserProvider.apply(result.getObject());
			gwtRpcUser.setDisplay(displayProvider.apply(result));
			return gwtRpcUser;
		}
	}
	
	/**
	 * Each call creates a new evaluator bound to this query's text, so the returned function
	 * renders results with that query's q.
	 */
	public static final Function<UnifiedSearchResult<? extends User>, com.bralatix.gwt.traction.client.User> userSearchResult2User(UnifiedSearchQuery query) {
		Function<UnifiedSearchResult<? extends User>, String> displayProvider = 
			new UserUnifiedSearchResultSdlEvaluator(query, "com.bralatix.sdl.gwtrpc.data.search#user-html"); 
		return new UnifiedSearchResult2GwtUser<User>(RpcFactory.sdkUser2gwtUser, displayProvider);
	}
	public static final Function<UnifiedSearchResult<? extends Principal>, com.bralatix.gwt.traction.client.User> principalSearchResult2User(UnifiedSearchQuery query) {
		Function<UnifiedSearchResult<? extends Principal>, String> displayProvider = 
			new PrincipalUnifiedSearchResultSdlEvaluator(query, "com.bralatix.sdl.gwtrpc.data.search#principal-html");
		return new UnifiedSearchResult2GwtUser<Principal>(RpcFactory.sdkPrincipal2gwtUser, displayProvider);
	}
}
