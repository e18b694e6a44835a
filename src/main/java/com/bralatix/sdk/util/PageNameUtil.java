/*
 * Null-tolerant static helpers that turn a PageName into project names, its current name or a
 * localized page-not-found message, and that derive a plain page name from title HTML. Each
 * PageName helper returns null for a null name. The project helpers return "*" for global names
 * without calling getProject. Title cleanup runs a text-extraction transformer, decodes HTML
 * entities, then collapses whitespace and trims.
 */
package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.i18n;

import org.apache.commons.text.StringEscapeUtils;

@Beta
public final class PageNameUtil {

    private static final String TRANSFORMER_TEXT_EXTRACTOR_PAGE_NAME_CLEANUP = "text_extract_page_name";

    private PageNameUtil() {
        // Prevent instance creation.
    }

    public static final String getProjectName(final PageName name) {
        if (name == null) {
            return null;
        } else if (name.isGlobal()) {
            return "*";
        } else {
            return name.getProject().getName();
        }
    }

    public static final String getProjectDisplayName(final PageName name) {
        if (name == null) {
            return null;
        } else if (name.isGlobal()) {
            return "*";
        } else {
            return name.getProject().getDisplayName();
        }
    }

    public static final String getCurrentName(final PageName name) {
        if (name == null) {
            return null;
        } else {
            return name.getCurrentName();
        }
    }

    public static final String getPageNotFoundMessage(final PageName name) {
        if (name == null) {
            return null;
        } else {
            // The message arguments are the project display name and then the current name, so a
            // global page shows "*" as its project.
            return i18n.core("pagenotfound_newentry_link_text", new String[]{getProjectDisplayName(name), getCurrentName(name)});
        }
    }

    public static final String getPageNameFromTitleHtml(final String titleHtml) {
        String titleExtracted = Transformer.getTransformer(TRANSFORMER_TEXT_EXTRACTOR_PAGE_NAME_CLEANUP).transform(titleHtml);
        titleExtracted = StringEscapeUtils.unescapeHtml4(titleExtracted);
        final String pageName = StringUtil.collapseAndNormalizeWhitespace(titleExtracted, true).trim();
        return pageName;
    }

}
