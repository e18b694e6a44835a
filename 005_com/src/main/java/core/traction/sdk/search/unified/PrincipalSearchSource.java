package core.traction.sdk.search.unified;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;

/**
 * Provides find results for principals (users and groups).
 */
public abstract class PrincipalSearchSource<T extends Principal> extends UnifiedSearchSource<T> {

}
