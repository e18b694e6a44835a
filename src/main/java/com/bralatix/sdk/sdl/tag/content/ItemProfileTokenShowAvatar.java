package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.token.TokenRenderer;

/**
 * Returns true if the current {@link Entry} is rendered as a "profile" object
 * during a token-rendering operation and if we are in a relevant place for
 * the user images to be rendered.
 * 
 */
public class ItemProfileTokenShowAvatar extends BooleanTag {
	/** {@inheritDoc} */
	public ItemProfileTokenShowAvatar(Configuration config) {
		super(config);
	}

	/** {@inheritDoc} */
	@Override
	public final boolean isTrue(Scope scope) {
		// The title check runs first, so a renderer that counts as both title and body is treated
		// as title.
		if (inProfileTitleRenderer(scope)) {
			// rendering the title of a profile entry
			return showAvatarImagesInProfileTitle(scope);
		} else if (inProfileBodyRenderer(scope)) {
			// rendering the body of a profile entry
			return showAvatarImagesInProfileBody(scope);
		} else {
			// not one where we worry about the avatar image
			return false;
		}
	}

	// ==========================================================================
	//   Variable Getters
	// ==========================================================================

	/**
	 * Helper method to pull the TokenRenderer and report a warning in case
	 * it isn't found.
	 * 
	 * @param scope
	 *            the current scope to pull the renderer from
	 * @return The {@link TokenRenderer#getName()} of the current TokenRenderer
	 *         or null if none is set, in this case a warning message is reported.
	 */
	protected final String getCurrentTokenRendererName(Scope scope) {
		// Every decision method calls this, so a missing renderer logs one warning per check and
		// makes all of them false.
		TokenRenderer tr = scope.getCurrentTokenRenderer();
		if (tr == null) {
			logMissingObjectWarning(scope, TokenRenderer.class);
			return null;
		} else {
			return tr.getName();
		}
	}

	// ==========================================================================
	//   Decision Methods
	// ==========================================================================

	/**
	 * This method determines if the current {@link TokenRenderer#getName()}
	 * is a title rendering operation: "profiletitle", or
	 * "feedsummary" where the current {@link Entry#getCustomEntryType()} is
	 * "profile".
	 * 
	 * @param scope
	 *            current scope to query the current entry and renderer from
	 * @return true if this renderer is for the profile title
	 */
	public boolean inProfileTitleRenderer(Scope scope) {
		String tokenRendererName = getCurrentTokenRendererName(scope);
		if (tokenRendererName == null) {
			return false;
		}

		if ("profiletitle".equals(tokenRendererName)) {
			return true;
		} else if ("feedsummary".equals(tokenRendererName)) {
			// decided by the custom entry type
			Entry currentEntry = scope.getCurrentEntry();
			// A feedsummary with no current entry is never a profile title.
			if (currentEntry != null) {
				return "profile".equals(currentEntry.getCustomEntryType());
			}
		}

		return false;
	}

	/**
	 * This method only checks the {@link TokenRenderer#getName()}
	 * for the value of "profilebody".
	 * 
	 * @param scope
	 *            the current scope to query the current renderer name from
	 * @return true if this renderer is for the profile body portion of the update
	 */
	public boolean inProfileBodyRenderer(Scope scope) {
		String tokenRendererName = getCurrentTokenRendererName(scope);
		if (tokenRendererName == null) {
			return false;
		}

		if ("profilebody".equals(tokenRendererName)) {
			return true;
		}

		return false;
	}

	// ==========================================================================
	//   Renderer-Specific Decision Methods
	// ==========================================================================

	/**
	 * Determines if we should show avatar images for profile objects when
	 * rendering in the title.
	 */
	protected boolean showAvatarImagesInProfileTitle(Scope scope) {
		// The title shows the avatar only for small volumes in a supporting view; this is the
		// reverse of the body rule.
		if (isSmallVolume(scope) && viewSupportsAvatarImageInTitle(scope)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Determines if we should show avatar images for profile objects when
	 * rendering in the body.
	 */
	protected boolean showAvatarImagesInProfileBody(Scope scope) {
		// The body shows the avatar in every other volume, except when rendering a snippet.
		if (isSmallVolume(scope) || TokenRenderer.isForSnippet(scope)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * True for the volumes in which the avatar is shown in the title
	 * rather than in the body.
	 */
	protected boolean isSmallVolume(Scope scope) {
		// Volumes d, f, s and t count as small; any other char, including an unknown one, is not.
		char volume = scope.getCurrentJournalRequest().getVolume();
		boolean result;
		switch (volume) {
		case 'd':
		case 'f':
		case 's':
		case 't':
			result = true;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	// only the listed views, and views with the listed prefixes, show the
	// avatar in the title
	protected boolean viewSupportsAvatarImageInTitle(Scope scope) {
		// The name must not be null here, since the switch on a String would throw.
		String viewType = scope.getContext().getViewAssembly().getConfiguration().getName();
		boolean result;
		switch (viewType) {
		case "np":
		case "home":
		case "userprofile": // user profile (widget)

		case "cat": // catalog detail (widget)
		case "addcat":
		case "addcatpresent":
		case "remcat":
		case "remcatgone":

		case "single": // feed detail
		case "exactentry": // single entry differential

		case "multi": // list
		case "activethreads":
		case "discussions":
		case "published":
		case "unpublished":
		case "locked":
		case "unlocked":
		case "rejected":
		case "unrejected":

		case "dashboard": // widget

		case "userprofile_feed": // user profile feed
		case "userprofile_posts":
		case "userprofile_discussions":
		case "userprofile_all":

		case "wiki":
			result = true;
			break;
		default:
			// Prefix matches are broad: "feedback" or "allusers" would also pass.
			result = viewType.startsWith("feed") || // rss feed
					viewType.startsWith("posts") || // profile posts drilldown
					viewType.startsWith("moderation") || // manage moderation
					viewType.startsWith("all") || // all feed
					viewType.startsWith("tasks") || // tasks workflow
					viewType.startsWith("milestone") || // milestones
					viewType.startsWith("project") || // all projects
					viewType.startsWith("userprofile_moderation") || // user
																		// profile
																		// moderation
					viewType.startsWith("userprofile_tasks"); // user profile
																// tasks

			break;
		}
		return result;
	}
}
