/*
 * Maps the draft-preview setting to one of two moderation modes, each carrying a draft flag and a
 * numeric code that the static factories convert back into a mode.
 */
package com.bralatix.sdk;

public enum ModerationMode {
    DRAFT(true, 1), PUBLISH(false, -1);

    public static final ModerationMode fromDraftPreviewModeOn(boolean draftPreviewOn) {
        return draftPreviewOn ? DRAFT : PUBLISH;
    }

    /**
     * Code 0 gives null and 1 gives DRAFT, while any other value, including PUBLISH's own -1,
     * gives PUBLISH, so each mode's getDraftPreviewModeCode round-trips through this method.
     */
    public static final ModerationMode fromDraftPreviewModeCode(int draftPreviewModeCode) {
        switch (draftPreviewModeCode) {
            case 0:
                return null;

            case 1:
                return DRAFT;

            default:
                return PUBLISH;
        }
    }

    private final boolean draftModeOn;
    private final int draftPreviewModeCode;

    private ModerationMode(boolean draftModeOn, int draftPreviewModeCode) {
        this.draftModeOn = draftModeOn;
        this.draftPreviewModeCode = draftPreviewModeCode;
    }

    public final boolean draftModeOn() {
        return this.draftModeOn;
    }

    public final int getDraftPreviewModeCode() {
        return this.draftPreviewModeCode;
    }
}
