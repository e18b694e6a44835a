package com.bralatix.sdk.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** A StreamTracker for input streams. */
public class InputStreamTracker extends StreamTracker<InputStream> {

    public InputStreamTracker(final String description) {
        super(description);
    }

    @Override
    protected final InputStream wrap(final InputStream real, final Runnable onClose) {
        return new FilterInputStream(real) {
            private boolean closed;

            @Override
            public void close() throws IOException {
                if (closed) return;
                closed = true;
                try {
                    super.close();
                } finally {
                    onClose.run();
                }
            }
        };
    }
}
