package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.common.MeterTimerTag;
import com.bralatix.sdk.util.meter.Meter;

/**
 * Metric collection for JSON generation involved with Documents page.
 * This metric is for file meta-data (Documents details) generation.
 * The associated {@link Meter} object is
 * {@link Meter#documentsFileMetadataJsonGenerate}.
 */
public final class MeterTimerDocumentsFileJsonGenerate extends MeterTimerTag
{
  public MeterTimerDocumentsFileJsonGenerate(Configuration config)
  {
    super( config );
  }

  @Override
  protected final Meter getMeter(Scope scope)
  {
    // Every scope reports to the same meter; the scope argument does not change which meter is
    // used.
    return Meter.documentsFileMetadataJsonGenerate;
  }
}
