/*
 * Adapts an informa feed item to the SDK's FeedEntry interface, reading the title, date, body and
 * enclosure from the item on each call. The owning feed is asked for the entry's post once, during
 * construction. The identifier getters each fall back through guid, link, body or title when a
 * value is absent.
 */
package core.traction.sdk.feed;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.feed.input.FeedEntry;
import com.bralatix.sdk.util.HtmlUtil;

import core.traction.journal.atom.TractionId_;

import de.nava.informa.core.ItemEnclosureIF;
import de.nava.informa.core.ItemGuidIF;
import de.nava.informa.core.ItemIF;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FeedEntry_ implements FeedEntry {
	private final ItemIF item;
	private final TractionId_ post;
	private Feed_ feed = null;

	public FeedEntry_(final ItemIF item, final Feed_ feed) {
		this.item = item;
		// The post is fixed here for the entry's lifetime, and hasPost and getPost only report
		// this stored value.
		this.post = feed.getPost(this);
		setFeed(feed);
	}
	

	@Override
	public String toString() {
		return(feed + ":" + getAnIdentifier());
	}

	/**
	 * Picks a label for toString: the permalink if it is non-blank, else the title if it is
	 * non-blank, else the item's id as text.
	 */
	private String getAnIdentifier() {
		String anId = this.getPermalink();
		if (StringUtils.isNotBlank(anId)) {
			return (anId);
		}
		anId = this.getTitle();
		if (StringUtils.isNotBlank(anId)) {
			return (anId);
		}
		return String.valueOf(this.item.getId());
	}


	public String getElementValue(final String xpath) {
		return this.item.getElementValue(xpath);
	}

	@Override
	public String getId() {
		return this.getGUID();
	}

	@Override
	public String getTitle() {
		return this.item.getTitle();
	}

	@Override
	public String getBody() {
		String body = this.item.getElementValue("content:encoded"); // this is a really hacky method to get
														// the content element as
														// opposed to the
														// description element
		
		if (body == null) {
			body = this.item.getDescription();
		}
		if (body != null) {
			// Bodies that still hold escaped markup such as &lt; are converted through HtmlUtil.
			// Other bodies pass through unchanged, and null stays null.
			if (body.contains("&lt;")) 
				body = HtmlUtil.getClassicTextHtml(body);
		}
		return body;
	}

	@Override
	public Date getDate() {
		return this.item.getDate();
	}

	/**
	 * The order of preference is guid location, then link, then full body, then title, so the
	 * result is null only when all four are absent. getId returns this value.
	 */
	public String getGUID() {
		final ItemGuidIF guid = this.item.getGuid();
		if (guid != null) {
			return guid.getLocation();
		}
		final URL link = this.item.getLink();
		if (link != null) {
			return link.toString();
		}
		final String body = getBody();
		if (body != null) {
			return body;
		}
		return getTitle();
	}

	/**
	 * Unlike getGUID, a guid wins first only when it is marked as a permalink. Otherwise the link
	 * is preferred, and a non-permalink guid is the last resort before null.
	 */
	@Override
	public String getPermalink() {
		final ItemGuidIF guid = this.item.getGuid();
		if ((guid != null) && guid.isPermaLink()) {
			return guid.getLocation();
		}
		final URL link = this.item.getLink();
		if (link != null) {
			return link.toString();
		}
		if (guid != null) {
			return guid.getLocation();
		}
		return null;
	}

	@Override
	public boolean hasPost() {

		return this.post != null;
	}

	@Override
	public TractionId getPost() {
		
		return this.post;
	}
	@Override
	public List<String> getEnclosureUrls() {
		// Builds a new list with at most one URL, because the item exposes a single enclosure. The
		// list is empty when the item has none.
		ArrayList<String> enclosures = new ArrayList<String>();
		final ItemEnclosureIF enclosure = this.item.getEnclosure();
		if (enclosure != null) {
			enclosures.add(enclosure.getLocation().toString());
		}
		return enclosures;
	}
	protected void setFeed(Feed_ feed) {
		this.feed = feed;
	}


	protected Feed_ getFeed() {
		return this.feed;
	}
	
	
}
