/*
 * Reports whether full-text search is on by reading the server's "ftbuild" property; isTrue simply
 * delegates to the public static test, which callers holding a Context can use directly.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import tsi.admin.ServerAdmin;

/**
 * A boolean tag which indicates whether or not full-text
 * search is enabled.
 *
 */
public final class FTSearchEnabled
    extends BooleanTag
{

  public FTSearchEnabled(Configuration config) {
    super(config);
  }
    @Override
    public boolean isTrue(Scope scope) {
        return test(scope.getContext());
    }

    public static final boolean test(Context context) {
        final GetProperty servProps = ServerAdmin
                        .getServerDataInterpreter().getPropertiesWithDefaults();
        // Reads "ftbuild" from the server properties with defaults, passing true as the fallback;
        // the tag is false only when that read yields false.
        if (!SimpleProperties.loadBoolean(servProps,
                        "ftbuild",
                        true))
        {
            return false;
        }
        return true;
    }
}
