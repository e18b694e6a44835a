/*
 * Visitor account data with fixed id -1 and name "Visitor"; getInstance builds a fresh object on
 * each call, and the display name, description and Visitor principal encoding come from localized
 * strings and Visitor.
 */
package tsi.atom.data;

import com.bralatix.sdk.i18n;

import tsi.sdk.admin.principal.Visitor;

public final class TsiDbVisitorUserData extends TsiDbCoreUserData {
	public TsiDbVisitorUserData(int id, String name)	{
		super(id, name);
	}

	public static final TsiDbVisitorUserData getInstance()	{
		return new TsiDbVisitorUserData();
	}
		
	private TsiDbVisitorUserData()	{
		super(-1, "Visitor");
	}
	
	@Override
	public final String getPrincipalEncoding()
			{ return Visitor.principalEncoding(); }
	
	@Override
	public final String getDisplayName()
			{ return i18n.core("Visitor"); }
	
	@Override
	protected final String getDescription()
			{ return i18n.core("Visitor_description"); }
}
