/*
 * Parses a compact filter encoding into a match type and an array of terms, and toString renders
 * them back in the same notation. A leading - makes the filter NONE, while a leading + or no sign
 * makes it ALL. A parenthesised group is split into several terms, and more than one term turns an
 * ALL filter into ANY.
 */
package com.bralatix.sdk.search;

import com.bralatix.sdk.util.StringSplitUtil;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements the core infrastructure for a filter on a collection of search results.
 */
public abstract class AbstractSearchFilter implements SearchFilter {

    private static final String SEARCH_FILTER_ELEMENT_SEPARATORS = " ";

    /**
     * Kept exactly as given, including sign and parentheses; the constructor parses a reassigned
     * local copy.
     */
    protected final String encoding;

    protected final String[] terms;
    
    protected final Type type;

    public AbstractSearchFilter ( String encoding ) {
        this.encoding = encoding;
        if ( StringUtils.isNotBlank( encoding ) ) {
            char first = encoding.charAt(0);
            encoding = encoding.substring(1);
            Type useType;
            // Examples: -(a b) gives NONE with terms a and b; (a b) gives ANY with a and b; +x and
            // x both give ALL with the single term x.
            if ( first == '-' ) {
                useType = Type.NONE;
            } else {
                useType = Type.ALL;
                // Any first character other than + belongs to the term, so it is put back.
                if ( first != '+' ) encoding = first + encoding;
            }
            if ( encoding.startsWith("(") ) {
                int close = encoding.lastIndexOf(')');
                // With a closing parenthesis anything after the last ) is dropped; without one,
                // the rest of the text forms the group.
                encoding = ( close != -1 ) ? encoding.substring(1,close) : encoding.substring(1);
                ArrayList<String> terms = new ArrayList<String>();
                // Terms are split on spaces by StringSplitUtil.parseQuotedGroupedList.
                StringSplitUtil.parseQuotedGroupedList(encoding,terms,SEARCH_FILTER_ELEMENT_SEPARATORS);
                int sz = terms.size();
                this.terms = terms.toArray(new String[sz]);
                // A NONE filter stays NONE however many terms it has.
                if ( useType != Type.NONE && terms.size() > 1 ) useType = Type.ANY;
            } else this.terms = new String[] { encoding };
            this.type = useType;
        } else {
            // A null or blank encoding yields an ALL filter with no terms.
            type = Type.ALL;
            terms = new String[0];
        }
    }

    @Override
    public abstract boolean equals ( Object o );

    @Override
    public abstract int hashCode();

    @Override
    public final String getEncoding() {
        return this.encoding;
    }
    
    @Override
    public final Type getType() {
        return this.type;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // ALL and ANY both print as +; parentheses appear only for more than one term, so +(a)
        // prints as +a.
        switch ( this.type ) {
            case NONE: sb.append('-'); break;
            default: sb.append('+'); break;
        }
        if ( this.terms.length > 1 ) sb.append('(');
        for ( int i = 0 ; i < this.terms.length ; ++i ) {
            if ( i != 0 ) sb.append(' ');
            sb.append(this.terms[i]);
        }
        if ( this.terms.length > 1 ) sb.append(')');
        return sb.toString();
    }
    
}
