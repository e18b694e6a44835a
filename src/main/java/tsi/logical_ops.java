package tsi;

import java.io.IOException;
import java.util.List;

/**
 * Both methods return a long array combined from the hits of every term.
 */
interface logical_ops {
    /** 
     * Do a logical AND of a set of search result hits.
     * 
     * @param terms the terms to AND against
     * @param base the base value for the search
     */
    public long [] fn_and(List<ftsearch.hit_data> terms, int base) throws IOException;

    /** 
     * Do a logical OR of a set of search result hits.
     * 
     * @param terms the terms to OR against
     * @param base the base value for the search
     */
    public long [] fn_or(List<ftsearch.hit_data> terms, int base) throws IOException;
}
