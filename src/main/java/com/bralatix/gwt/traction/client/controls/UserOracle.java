/*
 * Supplies user suggestions: once the inherited oracle's typing delay has passed, getSuggestions
 * sends a user search built from the typed text, the view state and the skin, and the answer flows
 * back through ResultCallback. Each user is listed by its display HTML and inserted into the box
 * by its name.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.rpc.query.UserQueryParameters;

/**
 * Looks up users through a suggestion component, querying the backend with the typed text.
 */
public class UserOracle extends TractionSuggestOracle<User> {


	public UserOracle(){
		super();
	}

	//====================================================================
	
	@Override
	public void getSuggestions(String query, int count){
		// The callback keeps the query so that gotSuggestions drops answers for text that is no
		// longer current.
		sdk().findUsers(getUserQueryParameters(query, count), new ResultCallback(query));
	}
	
	//--------------------------------------------------------------------
	
	@Override
	public String getResultName(String query, User user){
		return user.getDisplayHtml();
	}
	
	@Override
	public String getResultValue(User user){
		return user.getName();
	}
	
	//--------------------------------------------------------------------
	
	protected String getUseQueryString(String incomingText){
		// Subclasses can override this to rewrite the typed text before the search; here it is
		// passed through unchanged.
		return incomingText;
	}
	
	private final UserQueryParameters getUserQueryParameters(String queryText, int maxResults){
		// setup must supply options before the first query, because the no-argument constructor
		// leaves them unset.
		return UserQueryParameters.createSimplestInstance(options.getCurrentViewState(), options.getCurrentSkinName(), getUseQueryString(queryText), maxResults);
	}
	
	
}
