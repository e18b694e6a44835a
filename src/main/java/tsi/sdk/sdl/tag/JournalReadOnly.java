package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import tsi.admin.ServerAdmin;

/**
 * True when the server's journal is read-only.
 */
public final class JournalReadOnly extends BooleanTag {

   public JournalReadOnly(Configuration config){ super(config); }

   /**
    * An implementation of the Tag interface. See base class Tag for description.
    */
	public final boolean isTrue(Scope scope) {
		return ServerAdmin.isReadOnlyJournal();
	}
}
