/*
 * Template tag that writes the current unified search result as raw JSON data, looking the result
 * up in the scope through UnifiedSearchResults and letting the result write itself.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * SDL Tag for printing the current unified search result raw JSON data
 */
public class UnifiedSearchResultJSON extends Tag {

	public UnifiedSearchResultJSON(Configuration config) {
		super(config);
	}

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		UnifiedSearchResult<?> result = UnifiedSearchResults.getCurrentResult(scope);
		// A null current result writes nothing instead of failing, so the tag is harmless where no
		// result is current.
		if (result != null) {
			result.evalJSONData(scope, out);
		}
	}
	
}
