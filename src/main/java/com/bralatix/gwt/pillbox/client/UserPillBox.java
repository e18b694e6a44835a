/*
 * Builds pill boxes for picking users through three static factories that chain into one another
 * and end in the private constructor. The chain goes from a default user search, to a given search
 * paired with User.getIdAsValue, to a search and display/value pair fully supplied by the caller.
 * The constructor adds the pillbox-user style name after the PillBox constructor has run.
 */
package com.bralatix.gwt.pillbox.client;

import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBoxFactory;
import com.bralatix.gwt.traction.client.controls.UserOracle;
import com.bralatix.gwt.traction.client.controls.UserSearch;

public final class UserPillBox extends PillBox<User, UserOracle, UserSearch> {

	public static final UserPillBox createDefaultInstance() {
		
		final UserSearch search = SimpleSuggestBoxFactory.createForUser();

		return createInstanceWithDefaultPair(search);
		
	}

	public static final UserPillBox createInstanceWithDefaultPair(final UserSearch search) {
		
		final DisplayValuePairProvider<User> pair = User.getIdAsValue();
		
		return createInstance(search, pair);
		
	}
	
	public static final UserPillBox createInstance(final UserSearch search, final DisplayValuePairProvider<User> pair) {
		return new UserPillBox(search, pair);
	}
	
	
	private UserPillBox(final UserSearch search, final DisplayValuePairProvider<User> pair) {
		super(search, pair);
		super.addStyleName("pillbox-user");
	}

}
