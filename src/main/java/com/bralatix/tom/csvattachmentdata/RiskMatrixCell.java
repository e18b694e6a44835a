/*
 * Declares one matrix cell's accessors: a code, text fields, an integer sort key, a color and an
 * immutable map of extra properties.
 */
package com.bralatix.tom.csvattachmentdata;

import com.google.common.collect.ImmutableMap;

public interface RiskMatrixCell {
    public String getCode();
    public String getClassification();
    public String getDescription();
    public int getSortValue();
    public String getColor();
    public ImmutableMap<String, String> getOtherProperties();
}
