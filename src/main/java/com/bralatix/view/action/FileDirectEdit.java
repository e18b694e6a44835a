/*
 * Offers a tool that opens the file in scope or view in a desktop editing application, using
 * FileOperationSupport to pick the application type. getFile is the single filter: a file counts
 * only when a direct-edit application type is supported for it. The tool mode, label and script
 * all follow from that. Clicking runs browser script only; the server handler is an
 * UnsupportedViewActionHandler.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;
import com.bralatix.sdk.file.FileOperationSupport;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

/**
 * Open a {@link File} in a suitable application upon:
 * <ul>
 * <li>a {@link File} is selected in scope and visible in view</li>
 * </ul>
 * or
 * <ul>
 * <li>{@link TractionUrl} parameters point at a {@link File}</li>
 * </ul>
 */
public final class FileDirectEdit extends ViewAction {

	private final class Display extends ToolViewActionDisplay {
		public Display(final Context context) {
			super(context);
		}

		/**
		 * Returns null both when there is no file and when no direct-edit application type
		 * supports it.
		 */
		private final File getFile()
		{
			final File file = this.getFileFromScopeOrView();
			if (null == file) {
				return null;
			} else if (FileOperationSupport.getSupportedDirectEditApplicationType(file) == null) {
				return null;
			} else {
				return file;
			}
		}

		@Override
		public final int showToolMode() {
			// TODO use specific permission instead?
			if (null == getFile()) {
				// Returns 0 without a supported file and -1 with one.
				return 0;
			} else {
				return -1;
			}
		}

		@Override
		public final String getToolDisplayName() {
			final FileOperationSupport.DirectEditApplicationType type = FileOperationSupport.getSupportedDirectEditApplicationType(getFile());
			if (null == type) {
				return null;
			} else {
				// The label is filled with the application type's display name; with no type found
				// it is null.
				return i18n.core("edit_file_button_long",
						new String[] { type.getDisplayName() });
			}
		}

		@Override
		public final String getJavascript(final String opttype) {
			final FileOperationSupport.DirectEditApplicationType type = FileOperationSupport.getSupportedDirectEditApplicationType(getFile());
			if (null == type) {
				return null;
			} else {
				// Calls Util.getEditAppAndOpen with the type name and the file's direct URL. The
				// ternary makes the whole expression yield true whatever that call returns.
				return
						"(Util.getEditAppAndOpen('" + type.getTypeName() + "','"
								+ getFile().getDirectURL(null) + "')?true:true)";
			}
		}
	}

	public FileDirectEdit(final Configuration config) {
		super(config);
	}

	@Override
	public final ViewActionDisplay createActionDisplay(final Context context) {
		return new Display(context);
	}

	@Override
	public final ViewActionHandler createActionHandler(final Context context) {
		return new UnsupportedViewActionHandler(context);
	}
}
