/*
 * A boolean template tag that is true when the server's database list has a current entry, checked
 * afresh on each evaluation.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import tsi.admin.ServerAdmin;

public final class ServerHasJournal extends BooleanTag {

	public ServerHasJournal(Configuration config) {
		super(config);
	}
	@Override
	public final boolean isTrue(Scope scope) {
		return (ServerAdmin.getDbList().hasCurrent());
	}
}
