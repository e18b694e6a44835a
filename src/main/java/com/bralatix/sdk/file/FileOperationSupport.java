package com.bralatix.sdk.file;

import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.OneTimePublishedAccessProvider;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Utilities relating to high-level file operations and whether their user interface should be shown. 
 */
public final class FileOperationSupport {
	
	/** Configuration type name for Microsoft Word. */
	public static final String APPLICATION_TYPE_MICROSOFT_WORD = "Word";
	
	/** Configuration type name for Microsoft Excel. */
	public static final String APPLICATION_TYPE_MICROSOFT_EXCEL = "Excel";
	
	/** Configuration type name for Microsoft Powerpoint. */
	public static final String APPLICATION_TYPE_MICROSOFT_POWERPOINT = "Powerpoint";

	/** I18n resource name in the core bundle for Microsoft Word. */
	public static final String APPLICATION_DISPLAYNAME_RESOURCE_NAME_MICROSOFT_WORD = "Microsoft_Word";
	
	/** I18n resource name in the core bundle for Microsoft Excel. */
	public static final String APPLICATION_DISPLAYNAME_RESOURCE_NAME_MICROSOFT_EXCEL = "Microsoft_Excel";
	
	/** I18n resource name in the core bundle for Microsoft Powerpoint. */
	public static final String APPLICATION_DISPLAYNAME_RESOURCE_NAME_MICROSOFT_POWERPOINT = "Microsoft_PowerPoint";
	
	/** Property name listing the MIME types of an application type. */
	public static final String MIMETYPE_PROPERTY_NAME = "mimetypes";
	
	/** Property name listing the file extensions of an application type. */
	public static final String EXTENSIONS_PROPERTY_NAME = "extensions";
	
	/** User agent property telling whether the web folder link is shown. */
	public static final String SHOW_WEB_FOLDER_LINK_PROP_NAME = "cfishowwebfolderlink";

	/** User preference property to indicate Attachment location will be exposed in file lists. */
	public static final String SHOW_ATTACHMENT_LOCATION_PROP_NAME = "showlocationforattachments";
	
	/** User agent property telling whether web folders are supported. */
    public static final String UA_PROP_NAME_SUPPORTS_WEB_FOLDERS = SHOW_WEB_FOLDER_LINK_PROP_NAME;

	/** High-level file operations whose user interface may be shown. */
	public static enum OperationType {
		
		RENAME,
		DELETE,
		REPLACE,
		ADVANCED,
		LOCATION,
		WRITE,
		CONTROLLED,
		OPEN_WEB_FOLDER;
		
		/**
		 * Matching ignores case and underscores on both sides, so "openWebFolder",
		 * "OPEN_WEB_FOLDER" and "open_webfolder" all give OPEN_WEB_FOLDER; null or unknown names
		 * give null.
		 */
		public static final OperationType fromName(String name) {
			if (name == null) {
				return null;
			}
			for (OperationType t : values()) {
				if (t.name().replace("_", "").equalsIgnoreCase(name.replace("_", ""))) {
					return t;
				}
			}
			return null;
		}
		

		public static final OperationType load(Configuration config, String propName) {
			// The property must be present and not blank, and an unrecognized value becomes a
			// ConfigurationException, so a bad setting fails when loaded rather than giving null
			// later.
			final String str = ConfiguredElement.getRequiredNonBlankProperty(config, propName);
			final OperationType op = fromName(str);
			if (op == null) {
				throw new ConfigurationException(ConfiguredElement.noRecognizedEnumValueException(config, propName, OperationType.class, str));
			}
			return op;
		}
	}

    /** 
	 * Display URLs for which rename is hidden unless advanced operations are shown. 
	 */
	public static final Pattern HIDE_RENAME_DISPLAYURL_PATTERN = 
			Pattern.compile("^(/db/?|/db/share/?|/db/share/[^/]+/?|/db/attachments/?|/db/attachments/[^/]+/?|"
					+ "/db/attachments/[^/]+/[0-9]+/?|/db/attachments/[^/]+/[0-9]+/[0-9]+/?|/db/attachments/[^/]+/[0-9]+/[0-9]+/.*|"
			        + "^/db/attachments/[^/]+/[0-9]+/share/?)$");
	
   /** 
	 * Display URLs for which delete is hidden unless advanced operations are shown. 
	 */
	public static final Pattern HIDE_DELETE_DISPLAYURL_PATTERN = 
			Pattern.compile("^(/db/?|/db/share/?|/db/share/[^/]+/?|/db/attachments/?|/db/attachments/[^/]+/?|"
					+ "/db/attachments/[^/]+/[0-9]+/?|/db/attachments/[^/]+/[0-9]+/[0-9]+/?|/db/attachments/[^/]+/[0-9]+/[0-9]+/.*)$");
	
   /** 
	 * Display URLs for which advanced operations are hidden, such as <code>/db</code> and <code>/db/share</code>.
	 */
	public static final Pattern HIDE_ADVANCED_DISPLAYURL_PATTERN = Pattern.compile("^(/db/?|/db/share/?|/db/share/[^/]+/?|/db/attachments/?|/db/attachments/[^/]+/?)$");
	
	   /** 
	 * Display URLs for which the location is hidden unless the user preference asks for it.
	 */
	public static final Pattern HIDE_LOCATION_DISPLAYURL_PATTERN = Pattern.compile("^(/db/attachments/?|/db/attachments/[^/]+/?|/db/attachments/[^/]+/[^/]+/?)$");

	/** 
	 * Display URLs for which the location is hidden outside a share folder unless the user preference asks for it.
	 */
	public static final Pattern HIDE_LOCATION_NON_SHARE_DISPLAYURL_PATTERN = Pattern.compile("^(/db/attachments/[^/]+/[^/]+/[^/]+/?|/db/attachments/[^/]+/[^/]+/[^/]+/[^/]+)$");
	
    /** 
	 * Display URLs for which write controls are hidden.
	 */
	public static final Pattern HIDE_WRITE_CONTROLS_DISPLAYURL_PATTERN = Pattern.compile("^(/db/?|/db/share/?|/db/attachments/?|/db/attachments/[^/]+/?|/db/attachments/[^/]+/[^/]+/?)$");

    /** 
	 * Display URLs of controlled folders.
	 */
	public static final Pattern CONTROLLED_FOLDER_DISPLAYURL_PATTERN = Pattern.compile("^(/db/?|/db/share/?|/db/share/[^/]+/?|/db/attachments/?|/db/attachments/[^/]+/?)$");

	/**
	 * Prefix for per-file show variables.
	 */
	private static final String VAR_PREFIX_FILE_SHOW = "current.File.show.";

    /**
     * Known applications that can edit files directly.
     */
	public static enum DirectEditApplicationType {
		
		MICROSOFT_WORD(APPLICATION_TYPE_MICROSOFT_WORD, APPLICATION_DISPLAYNAME_RESOURCE_NAME_MICROSOFT_WORD), 
		MICROSOFT_EXCEL(APPLICATION_TYPE_MICROSOFT_EXCEL, APPLICATION_DISPLAYNAME_RESOURCE_NAME_MICROSOFT_EXCEL), 
		MICROSOFT_POWERPOINT(APPLICATION_TYPE_MICROSOFT_POWERPOINT, APPLICATION_DISPLAYNAME_RESOURCE_NAME_MICROSOFT_POWERPOINT); 
		
		///// fields and methods for resolution against supplied Configuration
		
		private static volatile CachedTypes cache;
		
		/**
		 * The whole lookup table is rebuilt and swapped in one volatile write, so readers see
		 * either the old or the new maps, never a half-filled one.
		 */
		private static final void setConfiguration(Configuration config) {
			cache = new CachedTypes(config);
		}
		
		private static final Consumer<Configuration> CONFIGURATION_SETTER = DirectEditApplicationType::setConfiguration;
		
		/**
		 * The setter is handed out through a one-time publisher so only the first caller obtains
		 * the means to reconfigure the types.
		 */
		private static final OneTimePublishedAccessProvider<Consumer<Configuration>> PUBLISHED_CONFIGURATION_SETTER =
				new OneTimePublishedAccessProvider<Consumer<Configuration>>() {
					@Override protected final Consumer<Configuration> getPublishedObject() {
						return CONFIGURATION_SETTER;
					}
				};
		
		public static final Consumer<Configuration> getTypesConfigurationSetter() {
			return PUBLISHED_CONFIGURATION_SETTER.publish();
		}
				
		public static final DirectEditApplicationType file2apptype(File file) {
			// A content type match wins over the extension; file2apptype assumes the configuration
			// setter has already run, because cache is null before then.
			DirectEditApplicationType fromContentType = cache.forContentType(file.getMimetype());
			if (fromContentType != null) {
				return fromContentType;
			}
			String ext = file.getExtension();
			if (ext == null) {
				return null;
			}
			// Extensions are lower-cased here and when stored, so ".DOCX" and ".docx" map the
			// same; content types are matched exactly as configured.
			return cache.forExtension(ext.toLowerCase());
		}
		
		private static final class CachedTypes {
			
			private final Map<String, DirectEditApplicationType> mimetype2apptype = new ConcurrentHashMap<>();
			private final Map<String, DirectEditApplicationType> ext2apptype = new ConcurrentHashMap<>();
			
			public CachedTypes(Configuration config) {
				// If two types list the same content type or extension, the later enum constant
				// overwrites the earlier one.
				for (DirectEditApplicationType at : values()) {
					final ArrayList<String> mimetypes = new ArrayList<String>();
					SimpleProperties.loadList(config, SimplePropertyNameMapper.ns(at.typename, MIMETYPE_PROPERTY_NAME), mimetypes, 1);
					for (String mt : mimetypes) {
						mimetype2apptype.put(mt, at);
					}
				}
				
				for (DirectEditApplicationType at : values()) {
					final ArrayList<String> extensions = new ArrayList<String>();
					SimpleProperties.loadList(config, SimplePropertyNameMapper.ns(at.typename, EXTENSIONS_PROPERTY_NAME), extensions, 1);
					for (String extension : extensions) {
						ext2apptype.put(extension.toLowerCase(), at);
					}
				}
			}
			
			public final DirectEditApplicationType forContentType(String mimeType) {
				if (mimeType == null) {
					return null;
				}
				return mimetype2apptype.get(mimeType);
			}
			
			public final DirectEditApplicationType forExtension(String extension) {
				if (extension == null) {
					return null;
				}
				return ext2apptype.get(extension);
			}
		}
		
		///// enum fields and methods

		private final String typename;
		private final String displayNameI18nResourceName;
		
		private DirectEditApplicationType(String typeName, String displayNameI18nResourceName) {
			this.typename = typeName;
			this.displayNameI18nResourceName = displayNameI18nResourceName;
		}

		public final String getTypeName(){
			return this.typename;
		}
		
		public final String getDisplayName(){
			return i18n.core(this.displayNameI18nResourceName);
		}
	}
	
	/**
	 * Returns the direct edit application type for the file's type, if any.
	 * @param file the file to check, or <code>null</code>, which yields <code>null</code>.
	 * @see DirectEditApplicationType#file2apptype(File)
	 */
	public static final DirectEditApplicationType getSupportedDirectEditApplicationType(File file) {
		if (file == null) {
			return null;
		}
		// The result is memoized per context under the display URL, so repeated checks for the
		// same file in one context do not repeat the permission and preference lookups.
		return file.getContext().getSharedData().getOrCreateAndPut(
				"dEdType:" + file.getDisplayURL(null), DirectEditApplicationType.class,
				() -> getSupportedDirectEditApplicationTypeImpl(file)
		);
	}
	
	/**
	 * Returns the direct edit application type for the scope's current file, if any. 
	 * @param scope the current scope
	 * @see DirectEditApplicationType#file2apptype(File)
	 */
	public static final DirectEditApplicationType getSupportedDirectEditApplicationType(Scope scope) {
		return getSupportedDirectEditApplicationType(scope.getCurrentFile());
	}
	
	/**
	 * Reports whether user interface for the operation should be shown for the scope's current file.
	 */
	public static final boolean shouldShowUI(Scope scope, OperationType opType) {
		
		final var file = scope.getCurrentFile();
		if (file == null) {
			return false;
		}

		// A file with no display URL for the current generator never shows file operation UI.
		if (file.getDisplayURL(scope.getCurrentUrlGenerator()) == null) {
			return false;
		}

		return shouldShowUI(file, opType);
	}
	
	/**
	 * Reports whether user interface for the operation should be shown for the file.
	 */
	public static final boolean shouldShowUI(File file, OperationType opType) {
		
		// Every constant must have a case; adding an OperationType without one stops this switch
		// from compiling.
		return switch (opType) {
			case RENAME -> shouldShowRename(file);
			case DELETE -> shouldShowDelete(file);
			case REPLACE -> shouldShowReplace(file);
			case ADVANCED -> shouldShowAdvanced(file);
			case LOCATION -> shouldShowLocation(file);
			case WRITE -> shouldShowWrite(file);
			case CONTROLLED -> shouldShowControlled(file);
			case OPEN_WEB_FOLDER -> shouldShowOpenWebFolder(file);
		};
	}
	
	/**
	 * Reports whether "Rename / Move" content should be shown.
	 */
	public static final boolean shouldShowRename(File file) {
		// Root folders can never be renamed or moved, whatever the URL patterns say.
		if (file == null || file.isRoot()) {
			return false;
		}
		return file.getContext().getSharedData().getOrCreateAndPut(
				OperationType.RENAME + ":" + file.getDisplayURL(null), Boolean.class,
				() -> shouldShowRenameImpl(file)
		);
	}
	
	/**
	 * Reports whether "Delete" content should be shown.
	 */
	public static final boolean shouldShowDelete(File file) {
		if (file == null || file.isRoot()) {
			return false;
		}
		return file.getContext().getSharedData().getOrCreateAndPut(
				OperationType.DELETE + ":" + file.getDisplayURL(null), Boolean.class,
				() -> shouldShowDeleteImpl(file)
		);
	}

	/**
	 * Reports whether "Replace" should be shown for the file per edit permission.
	 */
	public static final boolean shouldShowReplace(File file) {
		// Only plain files can be replaced; directories are rejected before any permission check.
		if (file == null || file.isDirectory()) {
			return false;
		}
		return file.getContext().getSharedData().getOrCreateAndPut(
				OperationType.REPLACE + ":" + file.getDisplayURL(null), Boolean.class,
				() -> shouldShowReplaceImpl(file)
		);
	}

	/**
	 * Reports whether advanced content should be shown.
	 */
	public static final boolean shouldShowAdvanced(File file) {
		if (file == null) {
			return false;
		}
		return file.getContext().getSharedData().getOrCreateAndPut(
				OperationType.ADVANCED + ":" + file.getDisplayURL(null), Boolean.class,
				() -> shouldShowAdvancedImpl(file)
		);
	}
	
	/**
	 * Reports whether the file's location should be shown.
	 */
	public static final boolean shouldShowLocation(File file) {
		if (file == null) {
			return false;
		}
		return file.getContext().getSharedData().getOrCreateAndPut(
				OperationType.LOCATION + ":" + file.getDisplayURL(null), Boolean.class,
				() -> shouldShowLocationImpl(file)
		);
	}
	
	/**
	 * Reports whether content editing functionality should be shown.
	 */
	public static final boolean shouldShowWrite(File file) {
		if (file == null) {
			return false;
		}
		return file.getContext().getSharedData().getOrCreateAndPut(
				OperationType.WRITE + ":" + file.getDisplayURL(null), Boolean.class,
				() -> shouldShowWriteImpl(file)
		);
	}

	/**
	 * Reports whether controlled folders content and features should be exposed.
	 */
	public static final boolean shouldShowControlled(File file) {
		if (file == null) {
			return false;
		}
		// The root always exposes controlled folders, so it skips the cache and the pattern.
		if (file.isRoot()) {
			return true;
		}
		return file.getContext().getSharedData().getOrCreateAndPut(
				OperationType.CONTROLLED + ":" + file.getDisplayURL(null), Boolean.class,
				() -> shouldShowControlledImpl(file)
		);
	}
	
	/**
	 * Reports whether web folder opening functionality should be exposed.
	 */
	public static final boolean shouldShowOpenWebFolder(File file) {
		if (file == null) {
			return false;
		}
		return file.getContext().getSharedData().getOrCreateAndPut(
				OperationType.OPEN_WEB_FOLDER + ":" + file.getDisplayURL(null), Boolean.class,
				() -> shouldShowOpenWebFolderImpl(file)
		);
	}
	
	///// private implementation methods
	
	private static final boolean shouldShowRenameImpl(File file) {
		final String fileUrl = file.getDisplayURL(null);
		// A protected URL is not refused outright; it becomes renamable only where advanced
		// operations are shown.
		if (HIDE_RENAME_DISPLAYURL_PATTERN.matcher(fileUrl).find()) {
			return shouldShowAdvanced(file);
		}
		return true;
	}
	
	private static final boolean shouldShowDeleteImpl(File file) {
		final String fileUrl = file.getDisplayURL(null);
		if (HIDE_DELETE_DISPLAYURL_PATTERN.matcher(fileUrl).find()) {
			return shouldShowAdvanced(file);
		}
		return true;
	}

	private static final boolean shouldShowReplaceImpl(File file) {
		final var secmgr = file.getContext().getSecurityManager();
		return AbstractFile.hasFilePermission(secmgr, Permission.EDIT, true, file);
	}

	private static final boolean shouldShowAdvancedImpl(File file) {
		final String displayUrl = file.getDisplayURL(null);
		// Root and top-level share or attachment folders never show advanced operations, even to
		// server administrators.
		if (file.isRoot() || HIDE_ADVANCED_DISPLAYURL_PATTERN.matcher(displayUrl).find()) {
			return false;
		}
		if (HIDE_RENAME_DISPLAYURL_PATTERN.matcher(displayUrl).find() ||
				HIDE_DELETE_DISPLAYURL_PATTERN.matcher(displayUrl).find()) {
			// Share folders with a trailing slash stay hidden, so only other protected paths are
			// opened to administrators.
			if (displayUrl.endsWith("/share/")) {
				return false;
			}
			// Outside that case, advanced operations on protected paths are shown only to users
			// with server administration permission.
			return file.getContext().getSecurityManager().checkPermissionQ(Permission.SERVERADMIN);
		}
		// URLs outside the rename and delete patterns need no advanced controls, since rename and
		// delete are already shown there.
		return false;
	}
	
	private static final boolean shouldShowLocationImpl(File file) {
		String containingDir;
		if (file.isDirectory()) {
			// For a directory its own name is checked, so a folder named "share" counts as inside
			// a share.
			containingDir = file.getFilename();
		}
		else {
			try {
				final File parent = file.getParent();
				if (parent != null) {
					containingDir = parent.getFilename();
				}
				else {
					containingDir = "";
				}
			}
			catch (AuthenticationException | DocumentLoadFailedException | FileNotFoundException e) {
				containingDir = "";
			}
		}

		final String fileUrl = file.getDisplayURL(null);
		// Attachment paths are hidden, except deeper paths directly inside a share folder; the
		// user preference, false by default, can reveal them.
		if (HIDE_LOCATION_DISPLAYURL_PATTERN.matcher(fileUrl).find() || 
				(!containingDir.equals("share") && HIDE_LOCATION_NON_SHARE_DISPLAYURL_PATTERN.matcher(fileUrl).find())) {
			Context context = file.getContext();
			// check user pref
			return SimpleProperties.loadBoolean(
					context.getUser().getUserPreferences(context).getProperties(), SHOW_ATTACHMENT_LOCATION_PROP_NAME, false
			);
		}
		
		return true;
	}
	
	private static final boolean shouldShowWriteImpl(File file) {

		final var secmgr = file.getContext().getSecurityManager();
		boolean canAuthor = AbstractFile.hasFilePermission(secmgr, Permission.AUTHOR, true, file);
		// Write controls need author permission and a URL outside the top-level folders; either
		// failing hides them.
		if (canAuthor && !HIDE_WRITE_CONTROLS_DISPLAYURL_PATTERN.matcher(file.getDisplayURL(null)).find()) {
			return true;
		}
		return false;
	}

	private static final boolean shouldShowControlledImpl(File file) {
		// filter to show Browse to/from controlled folders
		return CONTROLLED_FOLDER_DISPLAYURL_PATTERN.matcher(file.getDisplayURL(null)).find();
	}

	private static final boolean shouldShowOpenWebFolderImpl(File file) {
		// The user agent property must say web folders are supported, false by default; then only
		// WebDAV directories qualify.
		if (SimpleProperties.loadBoolean(file.getContext().getUserAgent(), UA_PROP_NAME_SUPPORTS_WEB_FOLDERS, false)) {
			return file.isWebDAV() && file.isDirectory();
		}
		return false;
	}

	private static final DirectEditApplicationType getSupportedDirectEditApplicationTypeImpl(File file) {
		Context context = file.getContext();
		// Direct editing needs WebDAV and edit permission on the file before any user agent or
		// preference is checked.
		if (!file.isWebDAV() || !AbstractFile.hasFilePermission(context.getSecurityManager(), Permission.EDIT, true, file)) {
			return null;
		}
		if (SimpleProperties.loadBoolean(context.getUserAgent(), UA_PROP_NAME_SUPPORTS_WEB_FOLDERS, false)) {
			// The user preference defaults to true, so direct editing is offered unless the user
			// has turned it off.
			if (SimpleProperties.loadBoolean(context.getUser().getUserPreferences(context).getProperties(), "iewinwebdavshowmodifybutton", true)) {
				return DirectEditApplicationType.file2apptype(file);
			}
		}
		return null;
	}
}
