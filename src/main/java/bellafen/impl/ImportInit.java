/*
 * A tag that reports true only on its first evaluation in the JVM and false on every later one, so
 * the import starts once.
 */
package bellafen.impl;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public class ImportInit
	extends	BooleanTag
{

	// We only want to initiate the import once.
	private static volatile boolean tagHasBeenUsed = false;

	public ImportInit(Configuration config) {
		super(config);
	}

	@Override
	public boolean isTrue(Scope scope) {
		// Reading and setting the flag under one lock means only one of several concurrent callers
		// can get true.
		synchronized (ImportInit.class) {
			boolean ret = !tagHasBeenUsed;
			tagHasBeenUsed = true;
			return ret;
		}
	}
}
