/*
 * Event recording a change of a user's principal encoding, built through createInstance so that
 * blank encodings are resolved to the id-derived encoding before the old and new values are
 * compared.
 */
package core.traction.journal.admin.event;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.admin.principal.TractionUser;

public final class UserPrincipalChangeEvent<D> {
	
	private final D dbManager;
	
	private final String oldPrincipalEncoding;
	
	private final String newPrincipalEncoding;
	
	public static <D> UserPrincipalChangeEvent<D> createInstance(D dbManager,int userId,String oldPrincipalEncoding,String newPrincipalEncoding) {
		// Both encodings are normalised before comparing, so a blank value matches a value
		// equal to the id-derived encoding.
		oldPrincipalEncoding = getEffectivePrincipalEncoding(userId,oldPrincipalEncoding);
		newPrincipalEncoding = getEffectivePrincipalEncoding(userId,newPrincipalEncoding);
		// Returns null when nothing effectively changed, so callers must check for null before
		// notifying; for example, an old blank value and a new value equal to
		// TractionUser.getEncodingForId(userId) yield null.
		if(oldPrincipalEncoding.equals(newPrincipalEncoding)) {
			return null;
		} else {
			return new UserPrincipalChangeEvent<D>(dbManager,oldPrincipalEncoding,newPrincipalEncoding);
		}
	}
	
	// A blank principal encoding stands for the encoding derived from the user id;
	private static final String getEffectivePrincipalEncoding(int userId,String principalEncoding) {
		if(StringUtils.isBlank(principalEncoding)) {
			return TractionUser.getEncodingForId(userId);
		} else {
			return principalEncoding;
		}
	}
	
	/**
	 * The public constructor skips the normalisation, so values passed here are stored exactly as
	 * given, blank or not.
	 */
	public UserPrincipalChangeEvent(D dbManager,String oldPrincipalEncoding,String newPrincipalEncoding) {
		this.dbManager = dbManager;
		this.oldPrincipalEncoding = oldPrincipalEncoding;
		this.newPrincipalEncoding = newPrincipalEncoding;
	}
	
	public final D getDbManager() {
		return dbManager;
	}
	
	public final String getOldPrincipalEncoding() {
		return oldPrincipalEncoding;
	}
	
	public final String getNewPrincipalEncoding() {
		return newPrincipalEncoding;
	}
	
}
