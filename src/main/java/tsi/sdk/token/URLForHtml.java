package tsi.sdk.token;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.URLToken;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.SnippetUtil;

public class URLForHtml extends SDLTokenRenderer {

	/**
	 * Used when the token context has no Context, and passed as the default for the user-agent
	 * lookup.
	 */
	public static final int DEFAULT_MAX_LABEL_LENGTH = 20;
	
    /**
     * Plain label: the displayed text is the stored label, and there is no title tip.
     */
    protected static class UrlLabel {
        public final String label;
        public UrlLabel(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public String getTitle() {
            return null;
        }

        public boolean isShortened() {
            return false;
        }
    }

    /**
     * Label whose display text differs from the URL: getLabel returns the shortened text, while
     * getTitle returns the original URL for the tooltip.
     */
    protected static class ShortenedUrlLabel extends UrlLabel {

        public final String shortenedLabel;
        public ShortenedUrlLabel(String originalLabel, String shortenedLabel) {
            super(originalLabel);
            this.shortenedLabel = shortenedLabel;
        }

        @Override public String getLabel() {
            return shortenedLabel;
        }

        @Override public String getTitle() {
            return label;
        }

        @Override public boolean isShortened() {
            return true;
        }
    }

    public URLForHtml(Configuration config) {
        super(config);
    }

    @Override public boolean modifyScope(Token token, TokenContext tokenContext, Scope scope) {
        URLToken urlToken = getSupportedTokenType(token, tokenContext, URLToken.class);
        if (urlToken == null) {
            return false;
        }
	
        CJournalRequest jreq = scope.getCurrentJournalRequest();
      
        String target = urlToken.getTargetFrameName();
        // A target frame named on the token takes precedence over the journal request's link
        // target.
        if (target == null) {
            target = jreq.getLinkTarget();
        }
        String url = getLinkUrl(urlToken, tokenContext);
        UrlLabel label = getLinkLabel(urlToken, tokenContext);
        SimpleProperties.saveString(scope, "url", url);
        SimpleProperties.saveString(scope, "label", label.getLabel());
        // linkTitleTip is null unless the label was shortened.
        SimpleProperties.saveString(scope, "linkTitleTip", label.getTitle());
        SimpleProperties.saveBoolean(scope, "shortenedLabel", label.isShortened());
        SimpleProperties.saveBoolean(scope, "isTitle", tokenContext.isTitle());
        SimpleProperties.saveString(scope, "target", target);
        return true;
    }

    @Override public boolean isEmpty(Token token, TokenContext tokenContext) {
        return false;
    }

    private final String getLinkUrl(URLToken urlToken, TokenContext tokenContext) {
        // Inside a title no URL is produced, so "url" is saved as null.
        if (tokenContext.isTitle()) {
            return null;
        }
        String url = urlToken.getURL(); //perhaps an absolute URL
        if (urlToken.isHttpImplied()) {
            url = "http://" + url;
        }
        return url;
    }

    private final UrlLabel getLinkLabel(URLToken urlToken, TokenContext tokenContext) {
    	return getUrlLabel(urlToken.getURL(), tokenContext);
    }

    private final String getHtmlWithNonSpaceBreaks(String label, TokenContext tokenContext) {
        if (shouldInsertNonSpaceBreaks()) {
            return HtmlUtil.getHtmlWithNonSpaceBreaks(tokenContext.getContext(), label);
        }
        return label;
    }
    
    private final UrlLabel getUrlLabel(String url, TokenContext tokenContext) {
           // With shortening off, the URL is kept whole and only gets break insertion.
           if (!shortenUrlForLabel()) {
               return new UrlLabel(getHtmlWithNonSpaceBreaks(url, tokenContext));
           }

           String label = url;
           
           if (label.startsWith("http://"))
               label = label.substring("http://".length());
           else if (label.startsWith("https://"))
        	   label = label.substring("https://".length());

           if (label.startsWith("www."))
               label = label.substring("www.".length());

           label = SnippetUtil.truncate(label, getMaxLabelLength(tokenContext), "...");
           
           if (label.equals(url)) {
               return new UrlLabel(getHtmlWithNonSpaceBreaks(label, tokenContext));
           } else {
               return new ShortenedUrlLabel(url, getHtmlWithNonSpaceBreaks(label, tokenContext));
           }
    }

    /**
     * Reads "url_label_max_length" from the user agent, defaulting to DEFAULT_MAX_LABEL_LENGTH.
     */
    public static final int getMaxLabelLength(TokenContext tokenContext) {
    	final Context context = tokenContext.getContext();
    	if (context == null) {
    		return DEFAULT_MAX_LABEL_LENGTH;
    	}
    	return SimpleProperties.loadInt(context.getUserAgent(), 
    			"url_label_max_length",
    			DEFAULT_MAX_LABEL_LENGTH);
    }

    protected boolean shouldInsertNonSpaceBreaks() {
        return true;
    }

    protected boolean shortenUrlForLabel() {
        return true;
    }
}
