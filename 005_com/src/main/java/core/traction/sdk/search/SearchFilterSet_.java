package core.traction.sdk.search;

import com.bralatix.sdk.SearchFilter;
import com.bralatix.sdk.SearchFilterSet;
import com.bralatix.sdk.util.FormUtil;

import java.util.ArrayList;
import java.util.Collection;

public class SearchFilterSet_ implements SearchFilterSet {

    private SearchFilter_[] filters;
    private String encoding;

    public SearchFilterSet_(final String filter) {
        // The raw filter string is kept as the encoding and returned unchanged by getEncoding.
        this.encoding = filter;
        
        final Collection<String> filters = parseFilters( filter );
        final ArrayList<SearchFilter_> ret = new ArrayList<>(filters.size());
        
        for (final String f : filters) {
            ret.add(new SearchFilter_(f));
        }
        // getFilters returns this internal array itself, not a copy.
        this.filters = ret.toArray(new SearchFilter_[ret.size()]);
    }
    
    
    
    public static Collection<String> parseFilters( final String filter ) 
    {
    	final ArrayList<String> filters = new ArrayList<>();
    	
    	// Splits on spaces while keeping quoted groups together, matching the quoting done in
    	// SearchFilterBuilderSource.createFilter.
    	FormUtil.parseQuotedGroupedList( filter, filters, " " );
    	
    	return filters;
    }
    
    
    

    @Override
    public SearchFilter[] getFilters() {
        return this.filters;
    }

    @Override
    public String getEncoding() {
        return this.encoding;
    }
}
