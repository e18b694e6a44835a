/*
 * Builds the display values for a private draft. The title is turned into a text snippet once,
 * when the instance is created. The text and HTML descriptions come from SDL templates, evaluated
 * with the draft set as the current PersonalDraft. The static helpers evaluate on every call. The
 * instance getters cache the first non-null result, so later calls return that cached value
 * whatever draft they are given.
 */
package core.traction.sdk.edit.draft;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.Transformer;

import core.traction.journal.record.PrivateDraftRecord;

/**
 * A holder for the display attributes we need to render draft options in
 * the UI (some of which are derived from SDL values, and thus our holder
 * needs to cache their values).
 */
public final class DisplayAttributes {
    
    private static final String SDL_TEMPLATE_SPEC_descriptionText =
            "com.bralatix.sdl.draft.descriptions#text";

    private static final String SDL_TEMPLATE_SPEC_descriptionHtml =
            "com.bralatix.sdl.draft.descriptions#html";
    
    public static final String getDescriptionText(Context context, PersonalDraft draft) {
        return getEvaluatedSdl(context, draft, SDL_TEMPLATE_SPEC_descriptionText);
    }

    public static final String getDescriptionHtml(Context context, PersonalDraft draft) {
        return getEvaluatedSdl(context, draft, SDL_TEMPLATE_SPEC_descriptionHtml);
    }
    
    private static final String getEvaluatedSdl(Context context, PersonalDraft draft, String functionSpec) {
        SdlEvaluator sdlEval = context.getSdlFactory().createSdlEvaluator(context, functionSpec);
        // The draft must be placed in the evaluator's scope before eval, so the template is
        // evaluated against this draft.
        sdlEval.getScope().setCurrent(PersonalDraft.class, draft);
        return sdlEval.eval();
    }
    
    /**
     * Creates an instance for the supplied private draft.
     */
    public static final DisplayAttributes getInstance(Context context, PrivateDraftRecord record) {
        // The title goes through the text-extraction snippet transformer only here, not on each
        // getDisplayTitle call.
        return new DisplayAttributes(
                context,
                Transformer.textExtractionSnippets().transform(record.displayTitle)
        );
    }
    
    private final Context context;
    
    private final String displayTitle;
    
    private String text;
    
    private String html;
    
    private DisplayAttributes(Context context, String displayTitle) {
        this.context = context;
        this.displayTitle = displayTitle;
    }
    
    public final String getDisplayTitle() {
        return displayTitle;
    }
    
    public final String getText(PrivateDraftRecordPersonalDraft draft) {
        // Null marks "not yet computed", so a null evaluation result is not cached and is
        // evaluated again on the next call.
        if (this.text == null) {
            this.text = getDescriptionText(context, draft);
        }
        
        return text;
    }
    
    public final String getHtml(PrivateDraftRecordPersonalDraft draft) {
        if (this.html == null) {
            this.html = getDescriptionHtml(context, draft);
        }
        
        return html;
    }
    
    @Override
    public final String toString() {
        // The title is wrapped in double quotes, so My plan becomes "My plan" and a null title
        // prints as "null".
        return "\"" + displayTitle + "\"";
    }
}
