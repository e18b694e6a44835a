package com.bralatix.sdk.token;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.i18n;

import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public enum TranscludeOption {
	/**
	 * Each option maps an entry ID plus a title lookup to link text. A null title always yields
	 * the ID alone, and a blank title becomes the localized "Untitled".
	 */
	NoTitle((target, getTitle) -> target.toString()),
	
	WithTitle((target, getTitle) -> {
		String title = getTitle.apply(target);
		if (title == null) {
			return target.toString();
		} else {
			if (StringUtils.isBlank(title)) {
				title = i18n.core("Untitled");
			}
			
			// For example, ID "12" with title "Plan" gives "12: Plan".
			return target.toString() + ": " + title;
		}
	}),
	
	OnlyTitle((target, getTitle) -> {
		String title = getTitle.apply(target);
		if (title == null) {
			return target.toString();
		} else {
			if (StringUtils.isBlank(title)) {
				return i18n.core("Untitled");
			}
			return title;
		}
	});

	private final BiFunction<TractionId, Function<TractionId, String>, String> entryTitleLinkText;

	private TranscludeOption(BiFunction<TractionId, Function<TractionId, String>, String> entryTitleLinkText) {
		this.entryTitleLinkText = entryTitleLinkText;
	}
	
	/**
	 * Return the text for the exported link formatted for this entry.  Depending on the mode, this is the
	 * title of the entry, the ID of the entry, or both.
	 * 
	 * @param target the target entry ID
	 * @param getTitle a way to query for the title; if it returns null, only the ID is used
	 * @return the link text for this entry formatted for this mode
	 */
	public final String getEntryLinkText(TractionId target, Function<TractionId, String> getTitle) {
		return this.entryTitleLinkText.apply(target, getTitle);
	}
	
}
