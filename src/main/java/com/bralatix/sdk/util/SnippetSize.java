/*
 * Three integer limits used for sizing result snippets; SimpleStaticSnippetSize supplies fixed
 * values.
 */
package com.bralatix.sdk.util;

public interface SnippetSize {

    public int getMaxResultLength();

    public int getMaxAdjacentWords();

    public int getMaxBetweenWords();

}
