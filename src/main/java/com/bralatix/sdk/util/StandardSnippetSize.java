package com.bralatix.sdk.util;

/**
 * Standard predefined enum-based implementation of SnippetSize with predefined sizes for highlighted search results.
 */
public enum StandardSnippetSize implements SnippetSize {

    /**
     * Constant for a short snippet size for search results highlighting, {@link SnippetSize} predefined implementation.
     */
    SHORT(4, 10, 120),
    /**
     * Constant for a medium (default size) snippet size for search results highlighting, {@link SnippetSize} predefined implementation.
     */
    MEDIUM(6, 15, 400),
    /**
     * Constant for a large snippet size for search results highlighting, {@link SnippetSize} predefined implementation.
     */
    LONG(8, 20, 750),
    /**
     * Constant for a shorter snippet size for search results highlighting, {@link SnippetSize} predefined implementation.
     */
    SHORTER(4, 10, 65),
    /**
     * Constant for a longer snippet size for search results highlighting, {@link SnippetSize} predefined implementation.
     */
    LONGER(10, 25, 1200);

	/**
	 * Use this method to obtain the StandardSnippetSize enum value corresponding to an integer constant.
	 * @param num The integer constant
	 * @return The StandardSnippetSize enum value corresponding to num
	 */
	public static final StandardSnippetSize fromConstant(int num) {
		// Mapping of stored integer constants: 0 SHORT, 1 MEDIUM, 2 LONG, 3 SHORTER, 4 LONGER. Any
		// other value, negatives included, falls back to MEDIUM, because default shares the case 1
		// branch.
		switch(num){
			case 0:
				return StandardSnippetSize.SHORT;
			default:
			case 1:
				return StandardSnippetSize.MEDIUM;
			case 2:
				return StandardSnippetSize.LONG;
			case 3:
				return StandardSnippetSize.SHORTER;
			case 4:
				return StandardSnippetSize.LONGER;
		}
	}

    /**
     * Values in order: maximum adjacent context words, maximum words in a gap that is still
     * bridged between two matches, and maximum result length in characters. The highlighter raises
     * the between value to at least twice the adjacent value. For LONG (8, 20) it stays 20, since
     * 20 is not below 16.
     */
    private final int defaultMaxAdjacentWords, defaultMaxBetweenWords, defaultMaxResultLength;
	
	StandardSnippetSize(int defaultMaxAdjacentWords, int defaultMaxBetweenWords, int defaultMaxResultLength) {
        this.defaultMaxAdjacentWords = defaultMaxAdjacentWords;
        this.defaultMaxBetweenWords = defaultMaxBetweenWords;
        this.defaultMaxResultLength = defaultMaxResultLength;
    }

	/**
	 * Returns the default max result length for this snippet size.
	 */
    @Override
	public final int getMaxResultLength() {
       return this.defaultMaxResultLength;
    }

	/**
	 * Returns the default max adjacent words for this snippet size.
	 */
    @Override
	public final int getMaxAdjacentWords() {
       return this.defaultMaxAdjacentWords;
    }

	/**
	 * Returns the default max between words for this snippet size.
	 */
    @Override
	public final int getMaxBetweenWords() {
       return this.defaultMaxBetweenWords;
    }
}
