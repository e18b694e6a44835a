/*
 * Runs HTML text through an HtmlCleanerAdapter configured from the "cleaner" namespace of the
 * transformer's configuration. Both public transform methods adapt their input and output to a
 * Reader and Writer and funnel into the private transform, which times each clean.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.meter.Meter;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.commons.io.output.StringBuilderWriter;
import org.apache.commons.lang3.StringUtils;

public final class HtmlCleanerAdapterTransformer extends Transformer {

  private final HtmlCleanerAdapter cleaner;

  public HtmlCleanerAdapterTransformer(Configuration config) {
    super(config);

    cleaner = HtmlCleanerAdapter.getInstance(config.getNamespace("cleaner"));
  }

  @Override
  public final String transform(final String text) {
    // Null or empty input comes back as given, so the cleaner never sees it.
    if (StringUtils.isEmpty(text)) {
      return text;
    }

    try (final StringReader reader = new StringReader(text)) {
      try (final StringWriter writer = new StringWriter()) {
        transform(reader, writer);
        return writer.toString();
      } catch (final IOException e) {
        throw new TractionRuntimeException(e);
      }
    }
  }

  @Override
  public final void transform(final CharSequence text, final Appendable out) {
    if (StringUtils.isEmpty(text)) {
      return;
    }

    try (final StringReader reader = new StringReader(text.toString())) {
      // A Writer receives output directly, and a StringBuilder is wrapped so output lands in it
      // without an interim string. Any other Appendable gets the whole result appended once
      // cleaning finishes.
      if (out instanceof Writer w) {
        transform(reader, w);
      } else if (out instanceof StringBuilder buff) {
        final StringBuilderWriter w = new StringBuilderWriter(buff);
        transform(reader, w);
        w.flush();
      } else {
        try (final StringWriter sw = new StringWriter()) {
          transform(reader, sw);
          StringWriteUtil.safeAppend(out, sw.toString());
        } catch (final IOException e) {
          // shouldn't ever happen
        }
      }
    }
  }

  private final void transform(final Reader reader, final Writer writer) {
    // Closing the timer resource in try-with-resources ends the timing even when clean throws.
    try (final Resource runningTimer = getTimer().start()) {
      cleaner.clean(reader, writer);
    } catch (final IOException e) {
      throw new TractionRuntimeException(e);
    }
  }

  private final Timer getTimer() {
    // The constant comes first, so a null configuration name falls through to NO_OP.
    if ("cleanhtml2text".equals(getConfiguration().getName())) {
      return Meter.xfPlainText.getTimer();
    }

    return Timer.NO_OP;
  }
}
