package com.bralatix.sdk.util.process;

import java.io.IOException;

/** Provides empty results in new temporary files. */
public final class TempFileResultProvider implements ResultProvider {

    private final TempFileResult.Helper helper;

    private TempFileResultProvider(final TempFileResult.Helper helper) {
        this.helper = helper;
    }

    public static final TempFileResultProvider getInstance(final TempFileResult.Helper helper) {
        return new TempFileResultProvider(helper);
    }

    @Override
    public final Result getEmptyResult() throws IOException {
        return TempFileResult.createInstance(helper);
    }

    @Override
    public final String toString() {
        return "TempFileResultProvider:{" + helper.getName() + "}";
    }
}
