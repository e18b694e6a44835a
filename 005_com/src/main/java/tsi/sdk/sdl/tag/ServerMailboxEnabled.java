/*
 * SDL boolean tag whose truth is the mailbox-enabled setting from the server journal's data
 * interpreter; the scope passed in is not consulted.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import tsi.admin.ServerAdmin;

public final class ServerMailboxEnabled extends BooleanTag {

	public ServerMailboxEnabled(Configuration config) {
		super(config);
	}
	
	@Override
	public final boolean isTrue(Scope scope) {
		return ServerAdmin.getJournalInfo().getJournalDataInterpreter().getMailboxEnabled();
	}

}
