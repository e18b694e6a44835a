/*
 * Parses a media token expression into an RsMediaToken, then turns it into media data on a lookup
 * entry. parseMediaToken walks the tokens after the keyword and sorts each one as a URL, an
 * attachment id, image dimensions or a plain name/value token. It records every piece in
 * forGenericRs so getGenericRsText can rebuild the expression text later. The finished token is
 * pushed onto lookup.tokenVec, and processBatch later reads its resources, which parsing
 * guarantees hold at least one entry.
 */
package tsi.rs;

import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class RsMediaToken extends RsConfiguredToken {

	/**
	 * Holds one media source: the id constructor sets only pei and the URL constructor sets only
	 * url, so processBatch uses a null pei to mean a URL resource.
	 */
	final static class MediaResource {
		private RsProjectEntryID pei;
		private String url;
		private MediaResource(RsProjectEntryID pei) {
			this.pei = pei;
		}
		private MediaResource(String url) {
			this.url = url;
		}
	}

	/**
	 * Defers turning each parsed piece back into text until a string mapper is supplied, so ids
	 * and URLs can be rendered through it while plain tokens pass through unchanged.
	 */
	private interface Generifiable {
		public String toGenericString(RsStringMapper mapper);
	}
	
	private static class AlreadyGeneric implements Generifiable {
		private final String s;
		private AlreadyGeneric(String s) {
			this.s = s;
		}
		public String toGenericString(RsStringMapper mapper) {
			return s;
		}
	}
	
	private static class FromRsEntrySpec implements Generifiable {
		private final RsEntrySpec res;
		private FromRsEntrySpec(RsEntrySpec res) {
			this.res = res;
		}
		public String toGenericString(RsStringMapper mapper) {
			return res.getGenericRsText(mapper);
		}
	}
	
	private static class FromRsUrlText implements Generifiable {
		private final RsUrlText url;
		private FromRsUrlText(RsUrlText url) {
			this.url = url;
		}
		public String toGenericString(RsStringMapper mapper) {
			return url.getGenericRsText(mapper);
		}
	}

    /**
     * Filled in token order: index 0 becomes the main source and index 1 the preview; any later
     * entries are never read by processBatch.
     */
    private final ArrayList<MediaResource> resources = new ArrayList<MediaResource>();
    private RsImageDimension dimensions = null;
    /**
     * One element per consumed token, in input order, so the rebuilt text keeps the original token
     * order.
     */
    private final ArrayList<Generifiable> forGenericRs = new ArrayList<Generifiable>();
    
    protected RsMediaToken(String text, String type) {
    	super(text, type);
    }
    
    /*
     * Rebuilds a rough form of the Rs expression by joining the collected parts with spaces.
     */
    @Override
    public String getGenericRsText(RsStringMapper mapper) {
    	// Calls next() before checking hasNext(), so it relies on parseMediaToken having added at
    	// least the leading token; pieces are joined with single spaces.
    	Iterator<Generifiable> iter = forGenericRs.iterator();
    	StringBuilder sb = new StringBuilder(iter.next().toGenericString(mapper));
    	while (iter.hasNext()) {
    		sb.append(' ');
    		sb.append(iter.next().toGenericString(mapper));
    	}
    	return sb.toString();
    }

    @Override
	protected int processBatch(int tokenNum, RsLookup lookup) {
        // The entry's url carries this token's type name, not a resource URL; the resource
        // locations go into the RsMediaData added below.
        lookup.entry.type = 32;
        lookup.entry.url = this.type;
        lookup.entry.properties = this.properties;
        
        RsMediaData media = new RsMediaData();
        
        // The first resource is the main one, the second (if any) the preview.
        MediaResource main = resources.get(0);
        if (main.pei == null) {
        	media.src = main.url;
        } else {
        	media.attach = main.pei;
        }
        
        // A second resource becomes the preview, again either a URL or an attachment id.
        if (resources.size() > 1) {
            MediaResource preview = resources.get(1);
            if (preview.pei == null) {
                media.previewSrc = preview.url;
            } else {
            	media.previewAttach = preview.pei;
            }
        }

        if (dimensions != null) {
            media.width = dimensions.w;
            media.height = dimensions.h;
        }

        // The misc vector is created lazily, so media from several tokens can accumulate on the
        // same entry.
        if (lookup.entry.misc == null) {
            lookup.entry.misc = new Vector<>();
        }

        lookup.entry.misc.add(media);
        return 1;
    }
    
    protected static int parseMediaToken(
    		int tokenNum, String mediaTokenName, String tokenKeyword, char[] c, RsLookup lookup) {
        // At least one token must follow the media keyword, otherwise there is nothing to hold a
        // resource.
        if (tokenNum + 1 >= lookup.numTokens) {
            throw new RsSyntaxException(lookup.formatXcp("media tokens require properties"));
        }
        
        // With a tokenKeyword (e.g. 'audio=kitten 213') the expression starts one token earlier.
        int firstTokenNum = tokenNum - ((tokenKeyword == null) ? 0 : 1);
        // With a keyword, firstTokenNum is one less than tokenNum: for tokenNum 1 the expression
        // text starts at token 0.
        RsMediaToken token = new RsMediaToken(
                determineText(lookup.tokens[firstTokenNum], 
                		firstTokenNum,
                		lookup.tokens, 
                		lookup.tokens.length - firstTokenNum - 1),
                mediaTokenName);
        
        // Picks up any keywords or properties on the same line as the definition of this token.
        for (int preIdx = firstTokenNum; preIdx < tokenNum + 1; preIdx++) {
        	// Copies the leading tokens, firstTokenNum through tokenNum inclusive, unchanged into
        	// the generic form, which also guarantees forGenericRs is never empty.
        	token.forGenericRs.add(new AlreadyGeneric(lookup.tokens[preIdx]));
        }
        
        ArrayList<String> remaining = new ArrayList<String>();
        ArrayList<RsProjectEntryID> otherIds = new ArrayList<RsProjectEntryID>();
        
        // Every remaining token is consumed; parsers are tried in a fixed order (literal url
        // keyword, entry spec, image dimension, URL text), and the first match wins.
        while (tokenNum + 1 < lookup.numTokens) {
            ++tokenNum;
        	String curToken = lookup.tokens[tokenNum];
            if ("url".equals(curToken)) {
                if (tokenNum + 1 >= lookup.tokens.length) {
                    RsSyntaxException t = new RsSyntaxException("url requires a URL.");
                    t.printStackTrace(Debug.rs);
                    throw t;
                }
                final String urlKeywordStr = curToken;
                // The url keyword consumes the following token as its value; the resource stores
                // the fixed-up text while the generic form keeps the RsUrlText itself.
                ++tokenNum;
                curToken = lookup.tokens[tokenNum];
                RsUrlText url = new RsUrlText(curToken, urlKeywordStr);
                String fixedUrlText = RsUrlText.fixUrlText(url.text);
                token.resources.add(new MediaResource(fixedUrlText));
                token.forGenericRs.add(new FromRsUrlText(url));
                continue;
            }

            int r = RsEntrySpec.parse(tokenNum, curToken, curToken.toCharArray(), lookup);
            if (r != 0) {
            	// Grab the properties (which are stuffed into the lookup
            	// vector for handling) so we can make them into something we can generate
            	// back into an Rs expression if need be for display
            	RsEntrySpec entrySpec = (RsEntrySpec)(lookup.tokenVec.elementAt(lookup.tokenVec.size() - 1));
            	// RsEntrySpec.parse pushes its result onto tokenVec, so the last element is the
            	// spec just parsed; it is read here and removed below so only the media token
            	// stays on the vector.
            	token.forGenericRs.add(new FromRsEntrySpec(entrySpec));
            	
                RsProjectEntryID pei = entrySpec.get();
                if (pei.type == RsProjectEntryID.ATTACHMENT) {
                    if (pei.projectName == null) {
                        // Attachment ids without a project take the lookup's default project; ids
                        // of other types never become resources.
                        pei.projectName = lookup.getDefaultProjectName();
                    }
                    token.resources.add(new MediaResource(pei));
                } else {
                	otherIds.add(pei);
                }
                lookup.tokenVec.removeLastElement();
                continue;
            }

            r = RsImageDimension.parse(tokenNum, curToken, c, lookup);
            if (r != 0) {
                // If dimensions appear more than once, the last one wins.
                token.dimensions = (RsImageDimension) lookup.tokenVec.elementAt(lookup.tokenVec.size() - 1);
                lookup.tokenVec.removeLastElement();
                token.forGenericRs.add(new AlreadyGeneric(curToken));
                continue;
            }

            r = RsUrlText.parse(tokenNum, curToken, c, lookup);
            if (r != 0) {
                RsUrlText url = (RsUrlText) lookup.tokenVec.elementAt(lookup.tokenVec.size() - 1);
                token.resources.add(new MediaResource(url.text));
                lookup.tokenVec.removeLastElement();
                token.forGenericRs.add(new FromRsUrlText(url));
                continue;
            }
            
            // Unrecognised tokens are kept for name/value parsing into the token's properties.
            remaining.add(curToken);
            token.forGenericRs.add(new AlreadyGeneric(curToken));
        }
        
        // This check is what makes resources.get(0) in processBatch always valid.
        if (token.resources.isEmpty()) {
            throw new RsSyntaxException(lookup.formatXcp("media tokens require an attachment ID or a URL to designate the resource being included."));
        }
        
        // The array is one slot longer than the collected tokens, so its final element is null.
        parseNameValuePairs(0, remaining.toArray(new String[remaining.size() + 1]), token.properties);
        lookup.tokenVec.addElement(token);
        return lookup.numTokens;
    }
}
