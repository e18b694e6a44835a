/*
 * Parses a token as a clump of single-character keywords. Every character must be distinct and
 * must match an entry in the lookup's keywords; otherwise parse returns 0. The matched entries are
 * kept in character order. Processing starts a fresh state for each one at the same token
 * position.
 */
package tsi.rs;

import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import tsi.util.TsiSortedVector;

public class RsClump extends RsToken<RsClump> {
	public Vector<RsKeywordEntry> keywords;
	
	/**
	 * @return True if a duplicate exists, False otherwise
	 */
	private static boolean duplicateExists(char[] chars, int i) {
		// Each character is compared only with the ones after it, so the check in parse finds any
		// repeat. For example, "aba" fails at index 0.
		for (int j=i+1;j<chars.length;j++) {
			if ( chars[ i ] == chars[ j ] ) {
				return true;
			}
		}
		return false;
	}

	protected static int parse(int tokenNum, String curToken, char[]chars, RsLookup lookup) {
		// The matches are collected first, so nothing is added to tokenVec unless every character
		// is found.
		List<TsiSortedVector<RsKeywordEntry>.TsiIterator> iters = new ArrayList<>( chars.length );
		for (int i=0;i<chars.length;i++) {
			if ( duplicateExists( chars, i ) ) {
				return 0;
			}
			TsiSortedVector<RsKeywordEntry>.TsiIterator iter = lookup.keywords.search(new RsKeywordEntry(String.valueOf(chars[i]), null));
			iters.add( iter );
			if(!iter.isValid()) {
				if(Debug.rs.enabled()) Debug.rs.println("Clump: "+chars[i]+" failed to parse");
				return 0;
			}
		}
		
		Vector<RsKeywordEntry>keywords = new Vector<RsKeywordEntry>();
		for ( TsiSortedVector<RsKeywordEntry>.TsiIterator iter : iters ) {
			keywords.addElement( iter.current() );
		}
		
		lookup.tokenVec.addElement(new RsClump(curToken, keywords));
		return 1;
	}
	
	private RsClump(String text, Vector<RsKeywordEntry> keywords) {
		this.text = text;
		this.keywords = keywords;
	}
	
	@Override
	public String toString() {
		if(keywords.isEmpty()) {
			return "<no keywords>";
		} else {
			return StringUtil.join(keywords, ' ');
		}
	}

	@Override
	protected int processBatch(int tokenNum, RsLookup lookup) { 
		return modifyURL(tokenNum,lookup);
	}
	
	@Override
	protected int modifyURL(int tokenNum, RsLookup lookup) {
		for(RsKeywordEntry keyword : keywords) {
			// Each keyword gets a new state from its data, and the clump always counts as one
			// token whatever those states do.
			keyword.getData().createState().process(lookup, tokenNum);
		}
		return 1; 
	}
}
