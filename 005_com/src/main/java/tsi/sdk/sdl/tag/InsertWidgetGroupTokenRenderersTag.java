package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.config.tag.TokenRenderersTag;
import com.bralatix.sdk.token.TokenRenderer;

import java.util.Collections;
import java.util.Iterator;

/**
 * List the widgets available for the current insert widget group.
 * <p>
 * This tag provides the following additional variables:
 * <ul>
 * <li> {@value com.bralatix.sdk.config.tag.TokenRenderersTag.VAR_RENDERER} - the
 * TokenRenderer
 * <li> {@value com.bralatix.sdk.config.tag.TokenRenderersTag#VAR_WIDGET_ID} - the
 * id of the widget, compatible with its use with
 * {@link com.bralatix.sdk.sdl.tag.RenderTokenTag#ATTR_ID}
 * </ul>
 * 
 */
public final class InsertWidgetGroupTokenRenderersTag extends TokenRenderersTag {

  public InsertWidgetGroupTokenRenderersTag(Configuration config) {
    super(config);
  }
  /*
   * (non-Javadoc)
   * 
   * @see
   * com.bralatix.sdk.config.tag.TokenRenderersTag#getConfiguredElements(com
   * .traction.sdk.sdl.Scope)
   */
  @Override
  protected final Iterator<? extends TokenRenderer> getConfiguredElements(Scope scope) {
    // With no current group the renderer list is empty rather than null.
    InsertWidgetTag.Group group = InsertWidgetGroupsTag.getCurrentGroup(scope);
    if (group == null) {
      return Collections.emptyIterator();
    } else {
      return group.getWidgets(scope);
    }
  }
}
