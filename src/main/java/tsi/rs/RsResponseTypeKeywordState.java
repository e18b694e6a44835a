package tsi.rs;

/**
 * A keyword state that sets a particular {@link RsResponseEntry} type number
 */
class RsResponseTypeKeywordState extends RsKeywordState {

    private int type;

    /**
     * @param type the integer representation of the response entry type
     */
    public RsResponseTypeKeywordState(final int type) {

        this.type = type;
    }

    @Override
    public int process(final RsLookup lookup, final int tokenNum) {

        // The token always counts as one consumed token.
        lookup.entry.type = type;

        return 1;
    }
}
