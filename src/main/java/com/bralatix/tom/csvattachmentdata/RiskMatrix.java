/*
 * Declares a matrix of cells, iterable as a whole or fetched one at a time by code, with a display
 * URL built from a context.
 */
package com.bralatix.tom.csvattachmentdata;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrlGenerator;

public interface RiskMatrix {
    public String getDisplayUrl(Context context, TractionUrlGenerator urlGenerator);
    public Iterable<? extends RiskMatrixCell> getCells();
    public RiskMatrixCell getCell(String code);
}
