/*
 * Stores a wiki link as a name-link id, a project id and a flag for whether the project was
 * implied. It builds a fresh RenderToken for each ItemRenderer. The render token resolves the page
 * name through Engine.atoms, using the renderer's moderation mode for the project and its preview
 * flag. It caches the project, mode, page name and WikiLink it derives, then computes the URL,
 * label and CSS class from that cached name. The URL is withheld when the renderer's security
 * manager reports the name can't be seen.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.GetURL;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenPropertyKey;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.token.WikiLink;

import core.traction.Engine;
import core.traction.journal.atom.PageName_;
import core.traction.journal.content.parser.Parser;
import core.traction.journal.content.parser.RawEntry;
import core.traction.journal.content.parser.RawItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Map;

import tsi.rs.WikiLinkProcessor;
import tsi.sdk.TractionSecurityManager_;

@XmlType @XmlAccessorType(XmlAccessType.FIELD)
public class WikiLinkToken extends GenericToken {
	protected String nameLinkId = null;
	/**
	 * -1 means no explicit project; getProject only looks up non-negative ids.
	 */
	protected int projectId = -1;
	/**
	 * When true, getWikiLink passes no project name; when false, a negative projectId becomes "*"
	 * instead of a project name.
	 */
	protected boolean isProjectImplied = true;

	public WikiLinkToken() {}

	public com.bralatix.sdk.token.Token getToken(ItemRenderer rend) {
		return new RenderToken(rend);
	}
	
	/**
	 * Returns the same render object as getToken, typed as GetURL for callers that only need the
	 * link target.
	 */
	public GetURL getGetURL(ItemRenderer rend) {
		return new RenderToken(rend);
	}
	
	public class RenderToken extends GenericToken.RenderToken implements com.bralatix.sdk.token.WikiLinkToken {
		private Project project = null;
		private PageName_ pagename = null;
		private ModerationMode mode = null;
		private WikiLink wikilink = null;

		public RenderToken(ItemRenderer rend) {
			super(rend);
		}

		/**
		 * Cached after the first non-null result; getProject may return null when projectId is
		 * negative, and that null is passed to the renderer unchanged.
		 */
		protected ModerationMode mode() {
			if (mode == null)
				mode = rend.getModerationMode(getProject());
			return mode;
		}
	
		protected PageName_ name() {
			if (pagename == null) {
				// The lookup depends on the moderation mode, so mode() resolves first; a null
				// result is not cached, and the lookup repeats on the next call.
				pagename = Engine.atoms.getNameByNameLinkId(nameLinkId, mode(), rend.isForPreview());
			}
			return pagename;
		}
		
		@Override
		public String getName() {
			return "wikilink";
		}
	
		@Override
		public String getRapidSelectorFormatNoText(TokenContext tokenContext) {
			return WikiLinkProcessor.getWikiLinkRsFormat(getRapidSelectorFormat(), name());
		}
		
		public WikiLink getWikiLink() {
			if (wikilink == null) {
				PageName_ n = name();
				if (n == null)
					return null;
				
				// Prefers the page's current name and falls back to its stored name when that is
				// null.
				String currentName = n.getCurrentName();
				if (currentName == null)
					currentName = n.getName();
				
				// Project argument: null when implied, the project's name when projectId >= 0,
				// otherwise "*". For example, isProjectImplied false with projectId -1 yields "*".
				wikilink = WikiLinkProcessor.getWikiLink(currentName, 
						isProjectImplied ? null : 
						projectId >= 0 ? 
								getProject().getName() : "*", 
								getAttributes());
			}
			return wikilink;
		}
		
		public Project getProject() {
			if (project == null && projectId >= 0)
				project = Engine.atoms.getProject(projectId);
			return project;
		}
		
		public String getURL() {
			return getURL(null); 
		}
		
		public String getURL(TractionUrlGenerator urlgen) {
			PageName n = name();
			// Returns null both for an unresolved name and for a name the security manager hides,
			// so callers get no URL for a page the viewer can't see.
			if (isNullOrInvisibleName(n)) {
				return null;
			} else {
				// An explicit generator overrides the renderer's default; getURL() passes null to
				// get the default.
				return n.getUrl( (urlgen == null) ? rend.getUrlGenerator() : urlgen);
			}
		}

		private boolean isNullOrInvisibleName(PageName n) {
			if (n == null) {
				return true;
			}
			TractionSecurityManager_ security = rend.security();
			// With no security manager, any resolved name counts as visible.
			if ((security != null) && !security.checkSeeNameQ(n)) {
				return true;
			}
			return false;
		}
		
		public String getLabel() {
			WikiLink wl = getWikiLink();
			if (wl == null) {
				return null;
			} else {
				String label = wl.getLabel();
				// Label precedence: the link's explicit label, then the page's current name, then
				// its stored name. name() is non-null here because getWikiLink returned a link.
				String ret = label != null ? label : name().getCurrentName();
				if (ret == null) { 
					ret = name().getName();
				}
				return ret;
			}
		}
		
		public Map<String, String> getAttributes() {
			return WikiLinkToken.this.getAttributes();
		}
		
		public boolean isProjectImplied() {
			return WikiLinkToken.this.isProjectImplied();
		}
		
		@Override
		public String getClassName() {
			// An explicit CLASS property wins. Otherwise the class is "wikilink" for an assigned
			// page, "newwikilink" for an unassigned one, and "" when the name can't be resolved.
			String ret = SimpleProperties.loadString(this, TokenPropertyKey.CLASS.key, null);
			if (ret == null) {
				PageName n = name();
				if (n ==null) {
					ret = "";
				} else {
					ret = n.isAssigned() ? "wikilink" : "newwikilink";
				}
			}
			return ret;
		}

		@Override
		public String getTargetFrameName() {
			return WikiLinkToken.this.getTargetFrameName();
		}
	}

	public String getNameLinkId() {
		return nameLinkId;
	}

	public void setNameLinkId(String nameLinkId) {
		this.nameLinkId = nameLinkId;
	}

	public int getProjectId() {
		return projectId;
	}

	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}

	public boolean isProjectImplied() {
		return isProjectImplied;
	}

	public void setProjectImplied(boolean isProjectImplied) {
		this.isProjectImplied = isProjectImplied;
	}

	public String getTargetFrameName() {
		return getProperty(TokenPropertyKey.TARGET.key);
	}
	
	public void setTargetFrameName(String target) {
		putProperty(TokenPropertyKey.TARGET.key, target);
	}
	
	public TokenRenderer getRenderer(TokenRendererSet set) {
		return set.getWikiLinkRenderer();
	}

	@Override
	public <E extends RawEntry, I extends RawItem> Token apply(Parser<E, I> parser, E rawEntry, I rawItem) {
		// Double dispatch: the parser decides how a wiki link token is processed for this raw
		// entry and item.
		return parser.processWikiLinkToken(this, rawEntry, rawItem);
	}
}
