package tsi.admin.tag;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import tsi.admin.ServerAdmin;

/**
 * Returns true when full text indexing is enabled, based on the property defined
 * for the server {@code ftbuild}
 */
public final class FTSearchEnabled extends BooleanTag {
    
    /**
     * Returns true if full text indexing is enabled, based on the property 
     * defined in the server properties {@code ftbuild}
     * 
     * @param context ignored
     * @return true if full text indexing is enabled, false otherwise
     */
    public static final boolean test(Context context) {
        // Read with defaults so server-level defaults apply when unset.
        GetProperty servProps = ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults();
        // A missing ftbuild property counts as enabled, since the fallback is true.
        if (!SimpleProperties.loadBoolean(servProps, "ftbuild", true))
            return false;
        return true;
    }
    
    /**
     * Returns true if full text indexing is enabled, based on the property 
     * defined in the server properties {@code ftbuild}
     * 
     * @param scope current scope
     * @return true if full text indexing is enabled, false otherwise
     */
    @Override public boolean isTrue(Scope scope) {
        // The scope only supplies its context; the result depends on server properties alone.
        return test(scope.getContext());
    }

}
