/*
 * Records an add, remove or rename on a page name as a Reference, with its author, date, target id
 * and the same status flags as PageName. PageNameAction converts between one-character op codes
 * and the action strings declared here.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.HtmlUtil;

import java.util.Date;
import java.util.Set;

@SDL(tag = "pagenameoperation")
public interface PageNameOperation extends Reference {
    /**
     * The three action strings are passed into PageNameAction's constants, so each constant's
     * getName equals the matching string.
     */
    public static final String ACTION_ADD = "add";
    public static final String ACTION_REMOVE = "remove";
    public static final String ACTION_RENAME = "rename";

    public static enum PageNameAction {
        ADD('a', ACTION_ADD), REMOVE('x', ACTION_REMOVE), RENAME('r', ACTION_RENAME);
        /**
         * Only 'x' and 'r' are tested. 'a' and any other character fall through to ADD, so
         * fromOpCode('z') returns ADD, the same result as fromOpCode('a').
         */
        public static final PageNameAction fromOpCode(char opcode) {
            if (opcode == REMOVE.getOpCode()) {
                return REMOVE;
            } else if (opcode == RENAME.getOpCode()) {
                return RENAME;
            } else {
                return ADD;
            }
        }

        private final char opCode;
        private final String name;

        private PageNameAction(char opcode, String name) {
            this.opCode = opcode;
            this.name = name;
        }

        public char getOpCode() {
            return this.opCode;
        }

        public String getName() {
            return this.name;
        }

    }

    @Override
    String getURL(TractionUrlGenerator g);

    @Override
    String getTypeName();

    @Override
    ReferenceType getType();

    @Override
    Date getDate();

    @Override
    User getAuthor();

    @Override
    String getDescription();

    @Override
    String getHtmlDescription();

    @Override
    TractionId getTractionId();

    PageName getName();

    String getDisplayName();

    /**
     * Passes the display name through HtmlUtil.getLiteralText, so this HTML form is always derived
     * from getDisplayName and never stored separately.
     */
    default String getDisplayHtml() {
        return HtmlUtil.getLiteralText(getDisplayName());
    }

    TractionId getTarget();

    boolean isAssigned();

    String getAction();

    String getPortletURL(TractionUrlGenerator tractionUrlGenerator);

    boolean isDraft();

    boolean isPublished();

    boolean isHidden();

    boolean isVisible();

    boolean isEntryLocked();

    boolean isEntryUnlocked();

    boolean isHistoric();

    boolean isCurrent();

    int getStatus();

    Set<Status> getStatuses();

    String getStatusDisplayName();
}
