package com.bralatix.search.shared.tag;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.search.SearchEngine;

/**
 * Boolean tag whose body renders only when debug output is enabled for the current search engine
 * in the scope.
 */
public final class SearchEngineDebug
extends BooleanTag {

    /**
     * Determines if debug mode is active for the given view based
     * on the following URL parameters:
     *
     * <ul>
     *   <li><tt><i>siname</i>-debug</tt></li>
     *   <li><tt>extsearch-debug</tt></li>
     * </ul>
     *
     * And if not and the debugging property is enabled in the
     * server settings for the given search engine.
     */
    public static final boolean isDebugModeActiveForView(SearchEngine<?, ?> engine, Context ctx) {
        if (engine == null) {
            return false;
        } else {
            CTractionUrl url = ctx.getOriginalUrl();
            // Either URL parameter turns debugging on for anyone, with no admin check; the
            // engine-specific name is built as the engine name plus "-debug".
            if (url.hasProperty("extsearch-debug") || url.hasProperty(engine.getName() + "-debug")) {
                return true;
            } else if (ctx.getSecurityManager().checkServerAdminQ()) {
                // The setting name is namespaced by the engine name and defaults to false when
                // absent.
                return SimpleProperties.loadBoolean(ctx.getServer().getSettings(), SimplePropertyNameMapper.ns(engine.getName(), "debug"), false);
            } else {
                return false;
            }
        }
    }

    @Override
    public final boolean isTrue(Scope scope) {
        // With no current search engine in the scope, the engine passed is null and the tag is
        // false.
        if (isDebugModeActiveForView(scope.getCurrent(SearchEngine.class), scope.getContext())) {
            return true;
        } else {
            return false;
        }
    }

}
