/*
 * A boolean scope tag that is true when a page name can be resolved from its attributes through
 * PageNameHistoryTag. On success the name is stored under VAR_PAGE_NAME, and nested content can
 * read it back with getCurrentPageName.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.PageNameHistoryTag;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public class PageNameTag extends BooleanScopeTag {

    public static final String VAR_PAGE_NAME="current.PageName";

    public static final void setCurrentPageName(Scope scope, PageName pn) {
        scope.setVariable(VAR_PAGE_NAME, pn);
    }

    public static final PageName getCurrentPageName(Scope scope) {
        return scope.getVariable(VAR_PAGE_NAME, PageName.class);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        PageName pageName = getPageName(scope);

        // When no page name resolves, nothing is stored and the tag is false.
        if (pageName != null) {
            setCurrentPageName(scope, pageName);
            return true;
        } else {
            return false;
        }
    }

    protected PageName getPageName(Scope scope) {
        // Subclasses can override this to resolve the page name another way.
        return PageNameHistoryTag.getPageNameFromAttributes(this, scope);
    }
}
