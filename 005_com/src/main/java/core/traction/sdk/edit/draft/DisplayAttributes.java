/*
 * Supplies display strings for a personal draft. The title is extracted from the record's display
 * title when the instance is made. The text and HTML descriptions are produced on demand by SDL
 * templates that have the draft set as the current personal draft.
 */
package core.traction.sdk.edit.draft;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.edit.tag.PersonalDraftsTag;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.Transformer;

import core.traction.journal.record.PrivateDraftRecord;

public final class DisplayAttributes {

  private static final String SDL_TEMPLATE_SPEC_descriptionText =
      "com.bralatix.sdl.draft.descriptions#text";

  private static final String SDL_TEMPLATE_SPEC_descriptionHtml =
      "com.bralatix.sdl.draft.descriptions#html";

  public static final DisplayAttributes getInstance(Context context, PrivateDraftRecord record) {
    return new DisplayAttributes(
        context,
        Transformer.textExtractionSnippets().transform(record.displayTitle));
  }

  private final Context context;

  private final String displayTitle;

  /**
   * Cached after the first getText call, so the draft passed to that first call decides the value
   * for every later call. A null result is recomputed on each call.
   */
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
    if (text == null) {
      text = getInitText(draft);
    }
    return text;
  }

  public final String getHtml(PrivateDraftRecordPersonalDraft draft) {
    if (html == null) {
      html = getInitHtml(draft);
    }
    return html;
  }

  private final String getInitText(PrivateDraftRecordPersonalDraft draft) {
    return getEvaluatedSdl(draft, SDL_TEMPLATE_SPEC_descriptionText);
  }

  private final String getInitHtml(PrivateDraftRecordPersonalDraft draft) {
    return getEvaluatedSdl(draft, SDL_TEMPLATE_SPEC_descriptionHtml);
  }

  /**
   * Builds a fresh evaluator for the given template spec and puts the draft into its scope through
   * PersonalDraftsTag before evaluating.
   */
  private final String getEvaluatedSdl(PrivateDraftRecordPersonalDraft draft, String functionSpec) {

    final SdlEvaluator sdlEval = context
        .getSdlFactory()
        .createSdlEvaluator(context, functionSpec);

    PersonalDraftsTag.setCurrentPersonalDraft(sdlEval.getScope(), draft);
    return sdlEval.eval();
  }

  @Override
  public final String toString() {
    return "\"" + displayTitle + "\"";
  }
}
