/*
 * Decides whether an avatar image is shown for a profile token, based on the active token
 * renderer, the request's volume character and the view configuration name. isTrue first sorts the
 * renderer into a profile-title or profile-body context. A title shows the avatar only for a small
 * volume in a listed view. A body shows it only outside small volumes and outside the feed
 * summary. Any other renderer gives false.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.TokenRenderer;

public class ItemProfileTokenShowAvatar extends BooleanTag {
	public ItemProfileTokenShowAvatar(Configuration config) {
		super(config);
	}


	@Override
	public boolean isTrue(Scope scope) {

		// The two checks match different renderer names ("profiletitle" or "feedsummary" against
		// "profilebody"), so at most one branch can apply.
		if (inProfileTitleRenderer(scope)) {
			return showAvatarImagesInProfileTitle(scope);

		} else if (inProfileBodyRenderer(scope)) {
			return showAvatarImagesInProfileBody(scope);
		}

		return false;
	}

	/**
	 * Null here means no token renderer is active, which both context checks treat as not being a
	 * profile context.
	 */
	protected final String getCurrentTokenRendererName(Scope scope) {
		TokenRenderer tr = scope.getCurrentTokenRenderer();
		if (tr == null) {
			return null;
		}

		return tr.getName();
	}

	public boolean inProfileTitleRenderer(Scope scope) {
		String tokenRendererName = getCurrentTokenRendererName(scope);
		if (tokenRendererName == null) {
			return false;
		}

		// The feedsummary renderer also renders profile titles, so in that
		// renderer the current entry's type decides.
		if ("profiletitle".equals(tokenRendererName)) {
			return true;

		} else if ("feedsummary".equals(tokenRendererName)) {
			// In the feed summary, an entry whose custom type is "profile" counts as a title; a
			// null entry or any other type gives false.
			Entry currentEntry = scope.getCurrentEntry();
			if (currentEntry != null) {
				return "profile".equals(currentEntry.getCustomEntryType());
			}
		}

		return false;
	}

	public boolean inProfileBodyRenderer(Scope scope) {
		String tokenRendererName = getCurrentTokenRendererName(scope);
		if (tokenRendererName == null) {
			return false;
		}

		if ("profilebody".equals(tokenRendererName)) {
			return true;
		}

		return  false;
	}

	protected boolean showAvatarImagesInProfileTitle(Scope scope) {
		return (isSmallVolume(scope) && viewSupportsAvatarImageInTitle(scope));
	}

	protected boolean showAvatarImagesInProfileBody(Scope scope) {
		// Body avatars are the opposite volume case from title avatars. A body rendered inside the
		// feed summary never gets one.
		return !isSmallVolume(scope) && !TokenRenderer.inFeedSummary(scope);
	}

	/**
	 * Only the characters 't', 'd', 'f' and 's' count as a small volume; any other volume
	 * character does not.
	 */
	protected boolean isSmallVolume(Scope scope) {
		char volume = scope.getCurrentJournalRequest().getVolume();
		if ('t' == volume || 'd' == volume || 'f' == volume || 's' == volume) {
			return true;
		}

		return false;
	}


	protected boolean viewSupportsAvatarImageInTitle(Scope scope){

		// Some names must match exactly and others only by prefix, so for example "feed2" passes
		// through startsWith("feed"), while "homepage" fails because "home" is matched exactly.
		String viewType = scope.getContext().getViewAssembly().getConfiguration().getName();

		if (!(viewType.equals("np")
				|| viewType.equals("home")
				|| viewType.equals("userprofile")
				|| viewType.equals("cat")
				|| viewType.startsWith("addcat")
				|| viewType.startsWith("remcat")
				|| viewType.startsWith("single")
				|| viewType.startsWith("exactentry")
				|| viewType.startsWith("multi")
				|| viewType.equals("activethreads")
				|| viewType.equals("published")
				|| viewType.equals("unpublished")
				|| viewType.equals("locked")
				|| viewType.equals("unlocked")
				|| viewType.equals("rejected")
				|| viewType.equals("unrejected")
				|| viewType.equals("dashboard")
				|| viewType.startsWith("feed")
				|| viewType.startsWith("posts")
				|| viewType.equals("discussions")
				|| viewType.startsWith("moderation")
				|| viewType.startsWith("all")
				|| viewType.startsWith("tasks")
				|| viewType.startsWith("milestone")
				|| viewType.startsWith("project")
				|| viewType.equals("userprofile_feed")
				|| viewType.equals("userprofile_posts")
				|| viewType.equals("userprofile_discussions")
				|| viewType.startsWith("userprofile_moderation")
				|| viewType.equals("userprofile_all")
				|| viewType.startsWith("userprofile_tasks")
				|| viewType.equals("wiki"))) {
			return false;
		}

		return true;
	}
}
