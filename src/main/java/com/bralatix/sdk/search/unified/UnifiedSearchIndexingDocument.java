/*
 * Name, title, extra text and source of one item handed to an index.
 */
package com.bralatix.sdk.search.unified;

public interface UnifiedSearchIndexingDocument<T> {
    String getName();

    UnifiedSearchSource<T> getSource();

    String getTitle();

    String getOtherText();
}
