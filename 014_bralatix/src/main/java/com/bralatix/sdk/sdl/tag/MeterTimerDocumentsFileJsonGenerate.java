package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.common.MeterTimerTag;
import com.bralatix.sdk.util.meter.Meter;

/**
 * Timing tag for collecting metrics on JSON (including metadata) generation for a single file result
 *
 */
public final class MeterTimerDocumentsFileJsonGenerate extends MeterTimerTag {

	@Override
	protected final Meter getMeter(final Scope scope) {
		// Every use of this tag is recorded against the documentsFileMetadataJsonGenerate meter,
		// which times JSON generation for a single file result.
		return Meter.documentsFileMetadataJsonGenerate;
	}
}
