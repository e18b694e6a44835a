/*
 * Records a wiki link by project id, fqid and whether the project was implied. Each time a token
 * is requested, a fresh WikiLinkTokenImpl is built and bound to that renderer. The inner token
 * looks up the historic page name through Engine.atoms with the renderer's journal request, then
 * derives a WikiLink from that name and the project, caching both. URL, label and class name all
 * come from those two lookups, and getURL withholds the page URL when the renderer's security
 * context denies access to the project.
 */
package tsi.render;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.WikiLink;
import com.bralatix.sdk.token.WikiLinkToken;
import com.bralatix.sdk.util.IOUtil;

import core.traction.Engine;
import core.traction.journal.atom.PageName_;

import java.util.Map;

import tsi.rs.WikiLinkProcessor;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;

public class tokenWikiLink extends tokenURLA {

	private final short projid;
	private final boolean projectImplied;
	private final long fqid;
	
	private final class WikiLinkTokenImpl extends AbstractLinkTokenImpl implements WikiLinkToken {
        
		private final TsiDbItemRenderer rend;
		/**
		 * name and wikilink start out null and are filled on first use, so one instance resolves
		 * each of them at most once.
		 */
		private PageName_ name;
    	private WikiLink wikilink = null;

		public WikiLinkTokenImpl(TsiDbItemRenderer rend) {
			super();
			this.rend = rend;
		}

		@Override
		public String getName() {
			return "wikilink";
		}

		@Override
		public boolean printRapidSelectorFormat(TokenContext tokenContext, Appendable out) {
			IOUtil.runIOOperationSafe(()->WikiLinkProcessor.printWikiLinkRsFormat(tokenContext.applyOutputTextFormat(out), url, name()));
			return true;
		}
        
		@Override
		public String getRapidSelectorFormatNoText(TokenContext tokenContext) {
			return getRapidSelectorFormat(tokenContext);
		}

    	@Override
		 public String getClassName() {
    		// Returns "newwikilink" when the resolved name is not assigned.
    		return name().isAssigned() ? "wikilink" : "newwikilink";
    	}
		
    	@Override
		 public String getURL() {
    		return getURL(null);
    	}
		@Override
		public String getURL(TractionUrlGenerator urlgen) {
        	// When the access check fails, the result is null rather than a URL.
        	if (checkSeeNameProject()) {
        		return name().getUrl(urlgen);
        	}
        	else {
        		return null;
        	}
		}

		@Override
		public String getProperty(String name) {
			// projid and projectImplied are answered here before the inherited properties are
			// consulted.
			if ("projid".equals(name)) return String.valueOf(projid);
            if ("projectImplied".equals(name)) return NativeTypeConversion.boolean2string(projectImplied);
			return super.getProperty(name);
		}
		
		@Override
		public Project getProject() {
			return projid != -1 ? Engine.atoms.getProject(projid) : null;
		}
		
		@Override
		public boolean isProjectImplied() {
			return projectImplied;
		}

    	@Override
		public String getLabel() {
    		final String label = wikilink().getLabel();
    		// A label carried by the parsed WikiLink is preferred; otherwise the page's current
    		// name is used.
    		return label != null ? label : name().getCurrentName();
    	}
		@Override
		public WikiLink getWikiLink() {
			return wikilink();
		}

    	private final PageName_ name() {
    		if (name == null) {
    			// The lookup uses the outer token's label and fqid together with the request's
    			// moderation parameters.
    			name = Engine.atoms.getHistoricName(projid, label, fqid, jreq().getRequestModerationParameters());
    		}
			return name;
    	}
    	
        private final JournalRequest_ jreq() {
            return (JournalRequest_) rend.getJournalRequest();
        }
        
    	private final WikiLink wikilink() {
        	if (wikilink == null) {
        		String nStr = name().getCurrentName();
        		// When the page has no current name, the stored historic name is used.
        		if (nStr == null) {
        			nStr = name().getName();
        		}
             	// The project argument is null when the project was implied, "*" when projid is
             	// -1, and otherwise the project's name; for example, projid 3 that is not implied
             	// passes project 3's name.
             	wikilink = WikiLinkProcessor.getWikiLink(nStr, projectImplied ? null : projid == -1 ? "*" : Engine.atoms.getProject(projid).getName(), properties);
        	}
        	return wikilink;
        }
        private final boolean checkSeeNameProject() {
            // Access is granted without a check when there is no project (-1), no renderer or no
            // context.
            if (projid != -1 && rend != null) {
                final Context_ ctx = ctx();
                return ctx != null ? ctx.security().checkAccessQ(getProject()) : true;
            }
            return true;
        }

        private final Context_ ctx() {
          return (Context_)rend.getContext();
        }
    }
	
    public tokenWikiLink(String s, String s1, boolean isTitleItem, short projid, long fqid, boolean projectImplied, Map<String,String> props)
    {
      super(s, s1, isTitleItem, props);
      this.projid = projid;
      this.fqid = fqid;
      this.projectImplied = projectImplied;
    }
    
	@Override
	protected final Token asToken(TsiDbItemRenderer rend) {
		// A new wrapper on every call, so cached lookups never outlive one renderer.
		return new WikiLinkTokenImpl(rend);
	}

	@Override
	protected final TokenRenderer getTokenRenderer(TsiDbItemRenderer rend) {
		return rend.getTokenRendererSet().getWikiLinkRenderer();
	}
	
	@Override
	public int getApproximateByteSize() {
		// Adds 2 bytes for the short projid, 8 for the long fqid and 4 more to the base estimate,
		// 14 in all.
		return 2 + 8 + 4 + super.getApproximateByteSize();
	}

}
