package tsi.admin.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import tsi.admin.ServerAdmin;

/**
 * This tag returns true if the journal is an unwritable data source
 * 
 *
 */
public final class JournalReadOnly extends BooleanTag
{
	public JournalReadOnly(Configuration config)
	{
		super(config);
	}

    @Override	
	public final boolean isTrue(Scope scope)
	{
		// Ignores the scope; the answer is server-wide.
		return ServerAdmin.isReadOnlyJournal();
	}
}
