package tsi.admin;

import core.traction.sdk.UserContext;
import com.bralatix.sdk.props.ObjectStore;

/**
 * Basic instance of CookieProperties.  Simply stores the properties that are passed into the
 * constructor to avoid degeneration into raw ObjectStore usage.
 */
public final class SimpleCookieProperties extends CookieProperties {
	
	private final ObjectStore store;
	
	/**
	 * The same store is kept for the object's life and returned by both getters.
	 */
	public SimpleCookieProperties(ObjectStore props) {
		store = props;
	}
	
	@Override
	public final ObjectStore getProperties() {
		return store;
	}
	
	/**
	 * The admin user context is ignored; every caller gets the one store given to the constructor.
	 */
	@Override
    public final ObjectStore getPropStore(UserContext adminUserContext) {
		return store;
	}

}
