package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.User;

/**
 * A user picker built from a UserOracle; it is only created through the static factories.
 */
public class UserSearch extends SimpleSuggestBox<User, UserOracle> {
	
	public static UserSearch createDefaultInstance(){
		return createWithDefaultOptions(new UserOracle());
	}
	
	public static UserSearch createWithDefaultOptions(UserOracle oracle){
		// A null argument asks the factory for its default user-search options.
		return createInstance(oracle, SimpleSuggestBoxFactory.getOptionsForUserSearch(null));
	}
	
	public static UserSearch createInstance(UserOracle oracle, SimpleSuggestBoxOptions options){
		return new UserSearch(oracle, options);
	}

	/**
	 * Generic constructor using what you already have configured to work.
	 * @param oracle The suggestion oracle to use for suggestion display
	 * @param options Options for the suggest box
	 */
	private UserSearch(UserOracle oracle, SimpleSuggestBoxOptions options){
		super(oracle, options);		
	}
	

}
