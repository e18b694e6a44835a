/*
 * Decides whether a user identifier is valid. It needs a non-null name and an id that is either
 * non-negative or one of three built-in negative ids.
 */
package core.traction.journal.atom;

public abstract class AbstractUniqueUserIdentifier
extends AbstractUniqueIdentifier
implements UniqueUserIdentifier {
	
	public static final boolean isBuiltInUserAccountId(int userId) {
		switch(userId) {
		case -1:
		case -69:
		case -126:
			return true;
		default:
			return false;
		}
	}
	
	@Override
	public boolean isValid( ) {
		return hasName( ) && hasApparentlyValidId( );
	}
	
	private final boolean hasName( ) {
		final String testName=getName( );
		if(testName == null) {
			return false;
		}
		// The name "Visitor" is only valid for the visitor user account itself;
		if("Visitor".equals(testName) && (getId( ) != -1)) {
			return false;
		}
		return true;
	}
	
	private final boolean hasApparentlyValidId( ) {
		if(idIsApparentlyNamedUserAccount( ) || isBuiltInUserAccount( )) {
			return true;
		} else {
			return false;
		}
	}
	
	private final boolean idIsApparentlyNamedUserAccount( ) {
		if(getId( ) >= 0) {
			return true;
		} else {
			return false;
		}
	}
	
	private final boolean isBuiltInUserAccount( ) {
		return isBuiltInUserAccountId(getId( ));
	}
	
}
