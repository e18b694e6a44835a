/*
 * Turns a media keyword and every token after it on the line into one RsMediaToken, then copies it
 * into the lookup entry as an RsMediaData. parse walks the tokens and fills resources (URLs or
 * attachment IDs), optional dimensions and leftover name/value properties. It also keeps one
 * Generifiable per consumed token, in order, in forGenericRs. getGenericRsText joins those pieces
 * with spaces to rebuild the text through an RsStringMapper, and processBatch reads the first two
 * resources and the dimensions. The helper parsers push their results onto lookup.tokenVec, and
 * parse pops each one at once so only the finished media token stays there.
 */
package tsi.rs;

import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class RsMediaToken extends RsConfiguredToken {

    /**
     * Only one of pei or url is set, depending on the constructor; processBatch treats a null pei
     * as meaning the resource is the url.
     */
    private static final class MediaResource {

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
     * Each consumed token is stored as one of these so the generic text can be rebuilt later with
     * whatever mapper is passed then.
     */
    private interface Generifiable {

        String toGenericString(RsStringMapper mapper);

    }



    /**
     * Holds tokens that need no mapping, such as the keyword, dimension text and leftover
     * properties, and returns them unchanged.
     */
    private static class AlreadyGeneric implements Generifiable {

        private final String s;

        private AlreadyGeneric(String s) {
            this.s = s;
        }

        @Override
        public String toGenericString(RsStringMapper mapper) {
            return s;
        }
    }



    private static class FromRsEntrySpec implements Generifiable {

        private final RsEntrySpec res;

        private FromRsEntrySpec(RsEntrySpec res) {
            this.res = res;
        }

        @Override
        public String toGenericString(RsStringMapper mapper) {
            return res.getGenericRsText(mapper);
        }
    }




    private static class FromRsUrlText implements Generifiable {

        private final RsUrlText url;

        private FromRsUrlText(RsUrlText url) {
            this.url = url;
        }

        @Override
        public String toGenericString(RsStringMapper mapper) {
            return url.getGenericRsText(mapper);
        }
    }


    /**
     * Index 0 is the main source and index 1 the preview; processBatch reads no entry beyond these
     * two.
     */
    protected ArrayList<MediaResource> resources = new ArrayList<MediaResource>();

    protected RsImageDimension dimensions = null;

    protected ArrayList<Generifiable> forGenericRs = new ArrayList<Generifiable>();

    protected RsMediaToken(String text, String type) {
        super(text, type);
    }


    @Override
    public String getGenericRsText( RsStringMapper mapper ) {
        Iterator<Generifiable> iter = forGenericRs.iterator();
        // Takes the first element without a check; parse adds at least the keyword token, so
        // tokens built there never have an empty list.
        StringBuilder sb = new StringBuilder(iter.next().toGenericString(mapper));
        while (iter.hasNext()) {
            sb.append(' ');
            sb.append(iter.next().toGenericString(mapper));
        }
        return sb.toString();
    }

    protected int processBatch(int tokenNum, RsLookup lookup) {
        lookup.entry.type = 32;
        lookup.entry.url = type;
        lookup.entry.properties = properties;
        RsMediaData d = new RsMediaData();
        // parse throws when no resource was found, so index 0 exists for tokens it built.
        MediaResource main = resources.get(0);
        if (main.pei == null) {
            d.src = main.url;
        } else {
            d.attach = main.pei;
        }
        if (resources.size() > 1) {
            MediaResource mr = resources.get(1);
            if (mr.pei == null) {
                d.previewSrc = mr.url;
            } else {
                d.previewAttach = mr.pei;
            }
        }
        if (dimensions != null) {
            d.width = dimensions.w;
            d.height = dimensions.h;
        }
        if (lookup.entry.misc == null) {
            lookup.entry.misc = new Vector<>();
        }
        lookup.entry.misc.add(d);
        return 1;
    }

    protected static int parse(int tokenNum, String curToken, String mediaTokenName, String tokenKeyword, char c[], RsLookup lookup) {
        if ((tokenNum + 1) >= lookup.numTokens) {
            throw new RsSyntaxException(lookup.formatXcp("media tokens require properties"));
        }

        // With a separate keyword token the text starts one token earlier: tokenNum 3 with a
        // keyword gives firstTokenNum 2, and tokens 2 and 3 both go into the generic text below.
        int firstTokenNum = tokenNum - (tokenKeyword == null ? 0 : 1);

        RsMediaToken token =
            new RsMediaToken(determineText(lookup.tokens[firstTokenNum],
                                           firstTokenNum,
                                           lookup.tokens,
                                           lookup.tokens.length - firstTokenNum - 1),
                             mediaTokenName);

        for( int preIdx = firstTokenNum; preIdx < tokenNum + 1; ++preIdx ) {
            token.forGenericRs.add( new AlreadyGeneric( lookup.tokens[preIdx] ));
        }

        ArrayList<String> remaining = new ArrayList<String>();

        ArrayList<RsProjectEntryID> otherIds = new ArrayList<RsProjectEntryID>();

        while ((tokenNum + 1) < lookup.numTokens) {
            tokenNum++;
            curToken = lookup.tokens[tokenNum];
            // The literal word url makes the next token the URL; the stored resource uses the
            // fixed text, while the generic form keeps the RsUrlText as written.
            if ("url".equals(curToken)) {
                if((tokenNum + 1) >= lookup.tokens.length) {
                    RsSyntaxException t = new RsSyntaxException("url requires a URL.");
                    t.printStackTrace(Debug.rs);
                    throw t;
                }

                String urlKeywordStr = curToken;

                tokenNum++;
                curToken = lookup.tokens[tokenNum];
                RsUrlText url = new RsUrlText(curToken, urlKeywordStr);
                String fixedUrlText = RsUrlText.fixUrlText(url.text);

                token.resources.add(new MediaResource(fixedUrlText));

                token.forGenericRs.add( new FromRsUrlText(url));

                continue;
            }

            // The parsers are tried in order: entry spec, dimension, bare URL, then leftover text.
            // A token that an earlier parser accepts never reaches a later one.
            int r = RsEntrySpec.parse(tokenNum, curToken, curToken.toCharArray(), lookup);

            if (r != 0) {
                RsEntrySpec entrySpec =
                    (RsEntrySpec)lookup.tokenVec.elementAt(lookup.tokenVec.size() - 1);
                token.forGenericRs.add(new FromRsEntrySpec(entrySpec));
                RsProjectEntryID pei = entrySpec.get();
                // Only type 2 IDs become resources, and a missing project name falls back to the
                // lookup's default before the ID is stored.
                if( pei.type == 2 ) {
                    if( pei.projectName == null ) {
                        pei.projectName = lookup.getDefaultProjectName();
                    }
                    token.resources.add(new MediaResource(pei));
                } else {
                    otherIds.add( pei );
                }
                // Pops the entry spec that the parser pushed, so tokenVec does not keep it beside
                // the media token.
                lookup.tokenVec.removeLastElement();
                continue;
            }

            r = RsImageDimension.parse(tokenNum, curToken, curToken.toCharArray(), lookup);

            if (r != 0) {
                // A later dimension token replaces an earlier one.
                token.dimensions =
                    (RsImageDimension)lookup.tokenVec.elementAt(lookup.tokenVec.size() - 1);
                lookup.tokenVec.removeLastElement();
                token.forGenericRs.add(new AlreadyGeneric(curToken));
                continue;
            }

            r = RsUrlText.parse(tokenNum, curToken, curToken.toCharArray(), lookup);

            if (r != 0) {
                RsUrlText url = (RsUrlText)lookup.tokenVec.elementAt(lookup.tokenVec.size() - 1);
                token.resources.add(new MediaResource(url.text));
                lookup.tokenVec.removeLastElement();
                token.forGenericRs.add(new FromRsUrlText(url));
                continue;
            }

            // Any token that no parser recognised is kept for the name/value parsing below.
            remaining.add(curToken);

            token.forGenericRs.add( new AlreadyGeneric(curToken));
        }

        if (token.resources.isEmpty()) {
            throw new RsSyntaxException(lookup.formatXcp("media tokens require an attachment ID or a URL to designate the resource being included."));
        }

        // The array is one slot longer than the list, so toArray leaves a null right after the
        // last leftover token.
        parseNameValuePairs(0, remaining.toArray(new String[remaining.size() + 1]), token.properties);

        lookup.tokenVec.addElement(token);

        // The loop has consumed every token up to numTokens, so the whole rest of the line belongs
        // to this media token.
        return lookup.numTokens;

    }

}
