/*
 * User data for the Owner principal. getInstance builds a new instance with id -69 and the name
 * "Owner". The display name and description come from i18n core keys, and the principal encoding
 * comes from Owner.
 */
package tsi.atom.data;

import com.bralatix.sdk.i18n;

import tsi.sdk.admin.principal.Owner;

/** User data for the Owner principal. */
public class TsiDbOwnerUserData extends TsiDbCoreUserData {

	public TsiDbOwnerUserData(int id, String name) {
		super(id, name);
	}

	public static final TsiDbOwnerUserData getInstance() {
		return new TsiDbOwnerUserData();
	}

	private TsiDbOwnerUserData() {
		super(-69, "Owner");
	}

	@Override
	public final String getDisplayName() {
		return i18n.core("principal_displayname_Owner");
	}

	@Override
	public final String getPrincipalEncoding() {
		return Owner.principalEncoding();
	}

	@Override
	protected final String getDescription() {
		return i18n.core("Owner_description");
	}
}
