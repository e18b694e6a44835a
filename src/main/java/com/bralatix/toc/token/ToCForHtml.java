/*
 * Fills a template scope for a table-of-contents token. It first picks the entry, reloading it on
 * volume 'n' unless it is already on 'c' or 'n'. It then checks the requested list type against
 * the options of the toc_list_type setting and builds an outline of headings from the start level
 * to start level plus depth. For "flat" it publishes the headings grouped by level, and for
 * "ol"/"ul" it publishes the outline with its list tag, along with the level and collapse
 * settings. The renderer turns down nested, feed-summary and snippet rendering.
 */
package com.bralatix.toc.token;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.Heading;
import com.bralatix.sdk.view.Outline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.Strings;

public final class ToCForHtml extends SDLTokenRenderer {

  /**
   * Get ToC entry whose journal request has a volume of either 'c' or 'n'.
   */
  private static final Entry getEntry(TokenContext tokenContext) {
    Entry entry = tokenContext.getEntry();
    CJournalRequest jrequest = entry.getJournalRequest();
    char vol = jrequest.getVolume();
    if (vol == 'n' || vol == 'c') {
      return entry;
    }
    JournalRequest jreq = jrequest.copy();
    jreq.setVolume('n');
    return entry.reload(jreq);
  }

  private static final boolean isValidListType(String listType) {
    // The allowed types are read again from the setting's configuration on every call, so changes
    // to the option set take effect without a restart.
    if (getSupportedListTypes().contains(listType)) {
      return true;
    }
    return false;
  }

  private static final Set<String> getSupportedListTypes() {
    return SimpleProperties.loadSet(getListTypeSetting(), "options");
  }

  private static final Configuration getListTypeSetting() {
    try {
      return ServerConfiguration.getInstance().getSettingFactory()
          .getSettingType("tokenattr").getSetting("toc_list_type")
          .getConfiguration();
    } catch (RuntimeException e) {
      // A failure to load the setting is logged and replaced by an empty configuration, so the
      // error does not reach the rendering path.
      Debug.logError(e, "Failed to load configuration for toc_list_type setting.");
      return SimpleProperties.emptyConfiguration();
    }
  }


  public ToCForHtml(Configuration config) {
    super(config);
  }

  @Override
  public final boolean modifyScope(final Token token, final TokenContext context,
      final Scope scope) {
    Entry entry = getEntry(context);

    // Validation below is an exact set lookup, so the type must match an option as written.
    String listType = SimpleProperties.loadString(token, "type", "ul");
    if (!isValidListType(listType)) {
      Debug.logWarning(Debug.render, new IllegalArgumentException(listType), "Invalid list type");
      // An invalid type returns false before any scope variable is set; an empty outline does the
      // same below.
      return false;
    }

    int minLevel = SimpleProperties.loadInt(token, "start_level", 1);
    int maxDepth = SimpleProperties.loadInt(token, "max_depth", 3);
    // With the defaults, start_level 1 and max_depth 3 give maxLevel 4.
    int maxLevel = minLevel + maxDepth;
    String title = SimpleProperties.loadString(token, "title",
        i18n.msg("@toc", "toc_title_default"));
    Outline outline = entry.getOutline(minLevel, maxLevel, title);
    if (outline.isEmpty()) {
      return false;
    }

    scope.setVariable("title", title);
    // A type that passes validation but is none of "flat", "ol" or "ul" skips both branches and
    // still gets the level, type and collapse values below.
    if ("flat".equals(listType)) {
      // group the non-empty headings by level
      Map<Integer, List<Heading>> level2headings = new TreeMap<>();
      for (Heading heading : outline.getHeadings()) {
        if (!heading.isEmpty()) {
          // The list for a level is created on its first heading, so headings keep their outline
          // order within each level.
          level2headings.computeIfAbsent(heading.getLevel(), k -> new ArrayList<>()).add(heading);
        }
      }
      scope.setVariable("level2headings", level2headings);
    } else if (Strings.CI.equalsAny(listType, "ol", "ul")) {
      // for unordered list or ordered list
      scope.setVariable("listTag", listType);
      scope.setVariable("outline", outline);
      scope.setVariable("headings", outline.getHeadings());
    }
    // The start_level and min_level properties both carry the same minLevel value.
    scope.putIntProperty("start_level", minLevel);
    scope.putIntProperty("min_level", minLevel);
    scope.putIntProperty("max_level", maxLevel);
    scope.putIntProperty("max_depth", maxDepth);
    scope.setVariable("list_type", listType);
    scope.setVariable("collapse", SimpleProperties.loadString(token, "collapse", "icon"));

    return true;
  }

  @Override
  protected final boolean shouldRenderNested(final Token token, final TokenContext context,
      final Scope scope, final Token containingToken) {
    // Returns false whatever the arguments are; the two hooks below do the same.
    return false;
  }

  @Override
  protected final boolean shouldRenderInFeedSummary(final Token token, final TokenContext context,
      final Scope scope) {
    return false;
  }

  @Override
  protected final boolean shouldRenderInSnippet(final Token token, final TokenContext context,
      final Scope scope) {
    return false;
  }

}
