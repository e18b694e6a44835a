package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.config.ProxyRegistry;
import com.bralatix.sdk.event.Notifier;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.settings.SettingManager;
import com.bralatix.sdk.view.IncludeManager;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionHandler;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewGenUtil;

import java.io.PrintWriter;
import java.util.Date;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The primary interface to the SDK from which special SDK objects as well as the Traction namespace is 
 * made available.
 */

public abstract class Context implements UserContext {
	/* Volumes encode state within a view as letter codes. */
	public static final char VOL_FULL       = 'n';
	public static final char VOL_BRIEF      = 'y';
	public static final char VOL_TITLES     = 't';
	public static final char VOL_COMMENTS   = 'c';
	public static final char VOL_SNIPPETS   = 's';
	public static final char VOL_DETAILS    = 'd';
	public static final char VOL_FEED       = 'f';

	public static final char COMMENTVOL_EXPANDED = 'e';
	public static final char COMMENTVOL_COLLAPSED = 'c';
	public static final char COMMENTVOL_HIDDEN = 'h';
	/**
	 * Each type owns one block of volume state, addressed by its block index.
	 */
	public static enum VolumeType {
		/**
		 * The defaults strings are kept exactly as given; each character is a volume code from the
		 * constants above.
		 */
		CONTENT("ynfynnysf", 0),
		COMMENTS("eecceccce", 1);

		/**
		 * Must be greater than every block index, or getDefaultVolumeSettings goes out of bounds.
		 */
		public static final int COUNT = 2;

		private final String defaults;
		private final int blockIdx;

		private VolumeType(String _defaults, int _blockIdx) {
			defaults = _defaults;
			blockIdx = _blockIdx;
		}

		public String getDefaults() {
			return defaults;
		}

		public int getCookieBlockIndex() {
			return blockIdx;
		}

		public static final String[] getDefaultVolumeSettings() {
			String[] volDefaults = new String[VolumeType.COUNT];
			for (VolumeType volumeTypeNDX : VolumeType.values()) {
				// Stored by block index rather than ordinal, so the array order follows the
				// indexes.
				volDefaults[volumeTypeNDX.getCookieBlockIndex()] = volumeTypeNDX.getDefaults();
			}
			return volDefaults;
		}
	}

	@Beta
	public static enum Volume {
		TITLES('t'),
		DETAILS('d'),
		SNIPPETS('s'),
		FEED('f'),
		BRIEF('y'),
		FULL('n'),
		COMMENTS('c');

		public final char code;

		/**
		 * Returns the Volume associated with the given char, or the default
		 * if the char is invalid.
		 * @param c
		 * @param defaultValue
		 * @return the Result, which will be the value of the default if c is invalid
		 */
		public static final Volume fromChar(char c, Volume defaultValue) {
			// The cases use the VOL_ constants, so those constants and each enum's code must stay
			// in step.
			switch(c) {
			case VOL_TITLES: return TITLES;
			case VOL_DETAILS: return DETAILS;
			case VOL_SNIPPETS: return SNIPPETS;
			case VOL_FEED: return FEED;
			case VOL_BRIEF: return BRIEF;
			case VOL_FULL: return FULL;
			case VOL_COMMENTS: return COMMENTS;
			}
			// Any other character, including the comment volume letters 'e' and 'h', gives
			// defaultValue.
			return defaultValue;
		}

		private Volume(char code) {
			this.code = code;
		}
	}

	public abstract SharedData getSharedData();

	@Override
	public abstract TractionSecurityManager getSecurityManager();
	public abstract TractionSecurityManager getSecurityManager(User user);
	
	/**
	 * Return the current 'implied' ambiguous rapid selector expression.
	 */
	public abstract AmbiguousExpression getAmbiguousRapidSelectorExpression();
	
	public abstract CJournalRequest getDefaultJournalRequest();

	public abstract void setDefaultJournalRequest(JournalRequest request);

	public abstract Scope getCurrentScope();
	public abstract Scope setCurrentScope(Scope scope);
	public abstract RapidSelector getRapidSelector();

	/**
	 * Return today's date.
	 * This date may or may not agree with the local system's
	 * date/time setting.
	 */
	public abstract Date getTodaysDate();

	public abstract FormParser getFormParser();
	public abstract ViewGenUtil getViewGenUtil();

	public abstract ViewActionHandler getViewActionHandler();
	public abstract ViewAssembly getViewAssembly();
	
	public abstract TractionView getTractionView();

	/**
	 * @return	the {@link User} associated with this Context, or <code>null</code> 
	 * if and only if no user is currently associated with this context
	 */
	@Override
	public abstract User getUser();

	/**
	 * Return the URL that was initially associated with the current request.
	 * Clients should prefer {@link #getUrl} to {@link #getOriginalUrl}.
	 *
	 * @return the original URL of the current request
	 */
	public abstract CTractionUrl getOriginalUrl();
	
	/**
	 * @see #getOriginalUrl()
	 */
	public abstract CTractionUrl getUrl();

	/**
	 * @see #getOriginalUrl()
	 */
	public abstract void setUrl(CTractionUrl url);

	/**
	 * @see #setFullyQualifyLinks(boolean)
	 * @see #getFullyQualifyMode()
	 * @see #setFullyQualifyMode(int)
	 */
	public abstract boolean getFullyQualifyLinks();

	/**
	 * @deprecated use {@link #setFullyQualifyMode(int)}
	 * Set or unset  slower mode which fully qualifies all links.
	 *
	 * @see #setFullyQualifyMode(int)
	 * @see #getFullyQualifyLinks()
	 * @see #getFullyQualifyMode()
	 */
	@Deprecated
	public abstract void setFullyQualifyLinks(boolean fullyQualify);

	/**
	 * Set the mode which controls fully qualifying links.
	 *
	 * @see #getFullyQualifyMode()
	 */
	public abstract void setFullyQualifyMode(int mode);

	/**
	 * @return fully qualified links mode
	 * @see #setFullyQualifyMode(int)
	 */
	public abstract int getFullyQualifyMode();
	
	/**
	 * Set or unset draft preview mode, for example by a process that will take articles
	 * and manually write them out.
	 *
	 * @param	draftPreview value to set flag to
	 * @return	the actual new value, which may differ from the requested value
	 */
	public abstract boolean setDraftPreviewMode(boolean draftPreview);

	/**
	 * Set or unset the processing of hidden articles, for example by a process that will take articles
	 * and manually write them out.
	 * @param	includeHiddenArticles value to set flag to
	 * @return	the actual new value, which may differ from the requested value
	 */
	public abstract boolean setIncludeHiddenArticles(boolean includeHiddenArticles);

	/* state */

	public abstract Journal getJournal();

	/**
	 * Return the include manager of this context.
	 */
	public abstract IncludeManager getIncludeManager();

	public abstract SdkFactory getSdkFactory();
	public abstract SdlFactory getSdlFactory();
	
	public abstract Notifier getNotifier();

	/** @see com.bralatix.sdk.settings.SettingManager */
	public abstract SettingManager getSettingManager();

	/**
	 * Returns the ProxyRegistry associated with this Context object.
	 */
	public abstract ProxyRegistry getProxyRegistry();

	
	/**
	 * Return a traction output stream to which all normal output, except HTTP headers,
	 * should normally be written.
	 */
	public abstract TractionOutputStream getOutputStream();
	/**
	 * Return a PrintWriter to which all normal output, except HTTP headers,
	 * should normally be written.
	 */
	public abstract PrintWriter getWriter();

	/**
	 * Return the HTTP response object.
	 */
	public abstract HttpResponse getHttpResponse();

	/**
	 * @return	<code>true</code> if this request is being run during the handling of an
	 * existing HTTP request, and <code>false</code> otherwise.
	 */
	public abstract boolean isSelfInduced();

	/**
	 * Return the Traction request object.
	 */
	public abstract TractionRequest getRequest();

	/**
	 * Return the Traction response object. Mixing writes to different output streams
	 * will likely corrupt the output.
	 */
	public abstract TractionResponse getResponse();
	
	/**
	 * Return the original servlet request object. Be careful when using this.
	 * Never return this object to a client; and never add attributes through it.
	 */
	public abstract HttpServletRequest getServletRequest();

	/**
	 * Return the underlying Http response.
	 */
	public abstract HttpServletResponse getServletResponse();

	/** @see com.bralatix.sdk.UserAgent */
	public abstract UserAgent getUserAgent();

	/**
	 * @return values of the server properties used to initialize this
	 * request.
	 * @deprecated use {@link #getServer}
	 */
	@Deprecated
	public abstract GetProperty getServerProperties();

	/**
	 * @return the server settings for this request.
	 * @deprecated use {@link #getServer}
	 */
	@Deprecated
	public abstract ServerSettings getServerSettings();

	/**
	 * @return default project settings.
	 * @deprecated use {@link #getServer}
	 */
	@Deprecated
	public abstract ProjectSettings getDefaultProjectSettings();

	/**
	 * Return the server on which this request is being processed.
	 * @return	server never <code>null</code>
	 */
	public abstract Server getServer();
	/**
	 * Return the Logo object associated with this request
	 * @return	the logo object associated with this request, or <code>null</code>
	 * if none is associated
	 */
	public abstract Logo getLogo();
	
	/**
	 * Set the logo object associated with this request.
	 * @param logo
	 */
	public abstract void setLogo(Logo logo);

	public abstract void shutdown() throws Throwable;

	/**
	 * Return personalization settings for this request.
	 * 
	 * @return	the personalization object for this request
	 */
	public abstract Personal getPersonal();
	
	/**
	 * Provider that delegates to this context for the default project.
	 * @internal
	 */
	public final Supplier<Project> getDefaultProjectProvider() {
		// The project is looked up on each get(), so the supplier reflects the default journal
		// request at that moment rather than at creation.
		return new Supplier<Project>() {
			@Override
			public final Project get() {
				return getDefaultJournalRequest().getOnlyProject();
			}
		};
	}
	/**
	 * Provider for the current user associated with this context.
	 * @internal
	 */
	public final Supplier<User> getDefaultUserProvider() {
		// Reads the user on each get(); the result may be null when no user is associated.
		return new Supplier<User>() {
			@Override
			public final User get() {
				return getUser();
			}
		};
	}
}
