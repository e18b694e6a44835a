/*
 * A heading with a level, its text, the format that text is written in, and a URL. The default
 * methods convert the text by checking its format. getHtml passes HTML through unchanged and
 * escapes anything else. getHtmlText maps each of the three formats to its text-only-for-HTML
 * form, and the switch names every TextFormat constant it must handle. isEmpty treats null or
 * whitespace-only text as empty.
 */
package com.bralatix.sdk.view;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.Transformer;

import org.apache.commons.lang3.StringUtils;

@SDL(tag = "heading")
@Beta
public interface Heading {
  int getLevel();

  TextFormat getTextFormat();

  String getText();

  default String getTextOnly() {
    return getTextFormat().getTextOnlyInput(getText());
  }

  default String getHtml() {
    TextFormat textFormat = getTextFormat();
    if (textFormat.isHtml()) {
      return getText();
    } else {
      return HtmlUtil.getLiteralText(getText());
    }
  }

  default String getHtmlText() {
    return switch (getTextFormat()) {
    case TEXT_ONLY_FOR_HTML -> {
      yield getText();
    }
    case HTML -> {
      yield Transformer.htmlToTextOnlyForHtml().transform(getText());
    }
    case TEXT_ONLY -> {
      yield HtmlUtil.getLiteralText(getText());
    }
    };
  }

  default boolean isEmpty() {
    return StringUtils.isBlank(getText());
  }

  String getUrl(TractionUrlGenerator urlgen);
}
