/*
 * Boolean template tag that is true unless the server properties turn "ftbuild" off; the static
 * test can also be called directly, and isTrue simply delegates to it with the scope's context.
 */
package tsi.admin.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import tsi.admin.ServerAdmin;

public final class FTSearchEnabled extends BooleanTag
{
	public FTSearchEnabled(Configuration config) { super(config); }

	public static final boolean test(Context context)
	{
		GetProperty servProps = ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults();
		// The default of true means a missing "ftbuild" value counts as enabled, so the result is
		// false only when the setting is explicitly false.
		if (!SimpleProperties.loadBoolean(servProps, "ftbuild", true))
			return false;

		return true;
	}

	@Override public boolean isTrue(Scope scope) { return test(scope.getContext()); }
}
