/*
 * Holds the common data of a content item (id, trimmed text, author, date, status bitmask, custom
 * entry type) and turns it into display text, HTML and a form value. The two factory methods build
 * display-value providers whose display text comes from getIdOrContentText or
 * getIdColonContentText with a fixed length limit. Display text and HTML prefer a display HTML
 * string set after construction and fall back to the id-and-text form. The project-aware methods
 * add the project's display name only when the item's project differs from the caller's context
 * project.
 */
package com.bralatix.gwt.traction.client;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;

import java.util.Date;

public abstract class ContentDetails implements ViewContent, HasDisplayValuePair {

	public static final DisplayValuePairProvider<ContentDetails> SERVER_DISPLAY = new ObviousDisplayValuePairProvider<ContentDetails>();

	// Possible values for status - these are bitwise flags.

	/** Draft content not published. */
	public static final int DRAFT       = 1;

	/** Published content. */
	public static final int PUBLISHED   = 2;

	/** Locked content. */
	public static final int LOCKED      = 4;

	/** Unlocked content. */
	public static final int UNLOCKED    = 8;

	/** Hidden content, i.e. not visible by default. */
	public static final int HIDDEN      = 16;

	/** Visible content. */
	public static final int VISIBLE     = 32;

	/** Historic content. */
	public static final int HISTORIC    = 64;

	/** Current content. */
	public static final int CURRENT     = 128;

	/**
	 * The returned provider overrides only the display text, using getIdOrContentText with the
	 * captured limit; a limit of zero or less disables truncation.
	 */
	public static final DisplayValuePairProvider<ContentDetails> getIdOrContentDisplayFqidValueProvider(final int maxLength) {
		return new ObviousDisplayValuePairProvider<ContentDetails>() {
			@Override
			public String getDisplayText(ContentDetails t) {
				return t.getIdOrContentText(maxLength);
			}
		};
	}

	/**
	 * The display text comes from getIdColonContentText with the captured limit, so the id name is
	 * always kept and only the content text is cut.
	 */
	public static final DisplayValuePairProvider<ContentDetails> getIdContentDisplayFqidValueProvider(final int maxlength) {
		return new ObviousDisplayValuePairProvider<ContentDetails>() {
			@Override
			public String getDisplayText(ContentDetails t) {
				return t.getIdColonContentText(maxlength);
			}
		};
	}

	/**
	 * Only the title attribute is escaped here; the body text goes in as given, so callers pass
	 * text they have already escaped. With a null style name the text is returned bare, with no
	 * span.
	 */
	protected static final String span(String text, String styleName, boolean isTitle) {
		if(styleName != null) {
			if(isTitle && text != null) {
				String title = SafeHtmlUtils.htmlEscapeAllowEntities(text);
				return "<span class=\"" + styleName + "\" title=\"" + title + "\">" + text + "</span>";
			}

			return "<span class=\"" + styleName + "\">" + text + "</span>";
		}

		return text;
	}

	private static String escapeText(String text) {
		return text == null ? null : SafeHtmlUtils.htmlEscape(text);
	}

	protected TractionId id;

	protected String contentText;

	protected String displayHtml;

	protected User author;

	protected Date date;

	protected int status;

	protected String customEntryType;

	/**
	 * No-arg constructor for use by GWT.
	 */
	public ContentDetails() {
		super();
	}

	public ContentDetails(TractionId id) {
		this.id = id;
	}

	/**
	 * Only this constructor trims the content text; the other two constructors leave it null.
	 */
	public ContentDetails(TractionId id, String contentText, User author, Date date, int status, String customEntryType) {
		this.contentText = contentText == null ? null : contentText.trim();
		this.id = id;
		this.author = author;
		this.date = date;
		this.status = status;
		this.customEntryType = customEntryType;
	}

	public final TractionId getId() {
		return id;
	}

	public final String getContentText() {
		return contentText;
	}

	public final User getAuthor() {
		return author;
	}

	public final Date getDate() {
		return date;
	}

	/**
	 * @return The status of this content as a bitmask as defined by the flags in this class.
	 */
	public final int getStatus() {
		return status;
	}

	/**
	 * Tests a single bit, so other flags do not matter: a status of 33 (DRAFT plus VISIBLE) gives
	 * true.
	 */
	public final boolean isDraft() {
		return (status & ContentDetails.DRAFT) != 0;
	}

	/**
	 * The limit covers the whole result including the id prefix and the "..." marker. Example:
	 * name "T1", text "Hello world", limit 10: the prefix "T1: " has length 4, 4 + 11 > 10, so 10
	 * - 3 - 4 = 3 characters are kept, giving "T1: Hel..." of exactly 10 characters.
	 */
	public final String getIdColonContentText(int maxLength) {
		String display = id.getName();

		if(contentText != null) {
			display = display + ": ";

			int len = display.length();
			if(maxLength > 0 && len + contentText.length() > maxLength)
				display = display + contentText.substring(0, Math.max(0, maxLength-3-len)) + "...";

			else
				display = display + contentText;
		}

		return display;
	}

	public final String getIdOrContentText(int maxLength) {
		if(contentText == null || contentText.isEmpty()) {
			if(id == null)
				return "";
			else
				return id.toString();
		}

		// Unlike getIdColonContentText, the "..." is added on top of the limit: a limit of 5 turns
		// "Hello world" into "Hello...", 8 characters.
		if(maxLength > 0 && contentText.length() > maxLength)
			return contentText.substring(0, maxLength)+"...";

		return contentText;
	}

	public void setDisplayHtml(String displayHtml) {
	  this.displayHtml = displayHtml;
	}

	/**
	 * A display HTML string that has been set is returned as the text too; otherwise the
	 * id-colon-content form is built with -1, so it is never truncated.
	 */
	@Override
	public String getDisplayText() {
		if(displayHtml == null)
			return getIdColonContentText(-1);

		return displayHtml;
	}

	@Override
	public String getDisplayHtml() {
		// Only the text fallback is escaped; display HTML that was set is markup already.
		if(displayHtml == null)
			return SafeHtmlUtils.htmlEscape(getDisplayText());
		return displayHtml;
	}


	/**
	 * Without an id, a null text gives "" and an empty text gives "-", so the two cases stay
	 * apart. With an id, the value joins the fqid, ".0" and the id's own id, and the text is
	 * ignored.
	 */
	@Override
	public String getValue() {
		if(id == null)
			if(contentText == null)
				return "";
			else if(contentText.isEmpty())
				return "-";
			else
				return contentText;

		return id.getFqid()+".0"+id.getId();
	}

	@Override
	public String toString() {
		if(id == null)
			return "<null>";

		return id.getName();
	}

	public final String getProjectAndContentText(Project contextProject) {
		TractionId id = getId();
		String title = getContentText();

		// The project is shown when the context project is null too, because a non-null project
		// never equals null.
		if(id != null && id.getProject() != null && !id.getProject().equals(contextProject))
			return id.getProject().getDisplayName() + ": " + title;

		return title;
	}

	public final String getProjectAndContentHtml(Project contextProject, String projectStyleName, String titleStyleName) {
		TractionId id = getId();
		String title = getContentText();

		String titlePart = span(escapeText(title), titleStyleName, true);

		// The project span and the title span are joined directly, with none of the ": " separator
		// used by the text version.
		if(id != null && id.getProject() != null && !id.getProject().equals(contextProject))
			return span(escapeText(id.getProject().getDisplayName()), projectStyleName, false) + titlePart;

		return titlePart;
	}
}
