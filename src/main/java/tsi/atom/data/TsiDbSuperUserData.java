/*
 * Superuser account data with fixed id -126 and name "(super)"; getInstance builds a new object on
 * each call, and the display name, description and principal encoding come from localized strings
 * and Superuser.
 */
package tsi.atom.data;

import com.bralatix.sdk.i18n;

import tsi.sdk.admin.principal.Superuser;

public class TsiDbSuperUserData extends TsiDbCoreUserData {
	public TsiDbSuperUserData(int id, String name)	{
		super(id, name);
	}

	public static final TsiDbSuperUserData getInstance()	{
		return new TsiDbSuperUserData();
	}

	private TsiDbSuperUserData()	{
		super(-126, "(super)");
	}

	@Override
	public final String getDisplayName()
			{ return i18n.core("principal_displayname_Superuser"); }
	
	@Override
	public final String getPrincipalEncoding()
			{ return Superuser.principalEncoding(); }
	
	@Override
	protected final String getDescription()
			{ return i18n.core("Super_description"); }
}
