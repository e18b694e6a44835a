/*
 * Runs a configured JavaScript snippet as a tool for the file in scope or view. The constructor
 * reads the operation type and the script once from the configuration. The display then shows the
 * tool only for files that FileOperationSupport allows for that operation, and returns the wrapped
 * script. There is no server-side handling.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;
import com.bralatix.sdk.file.FileOperationSupport;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

/**
 * Invoke a Javascript function upon:
 * <ul>
 * <li>a {@link File} is selected in scope and visible in view</li>
 * </ul>
 * or
 * <ul>
 * <li>{@link TractionUrl} parameters point at a {@link File}</li>
 * </ul>
 */
public class FileOperation extends ViewAction {

	/**
	 * Operation type read from the "operation" property; getFile uses it to filter files.
	 */
	private final FileOperationSupport.OperationType opType;
	private final String js;

	protected class Display extends ToolViewActionDisplay {
		public Display(final Context context) {
			super(context);
		}

		private final File getFile()
		{
			final File file = this.getFileFromScopeOrView();
			if (null == file) {
				return null;
			} else if (!FileOperationSupport.shouldShowUI(file, opType)) {
				return null;
			} else {
				return file;
			}
		}

		@Override
		public final int showToolMode() {
			// TODO use specific permission instead?
			if (null == getFile()) {
				return 0;
			} else {
				return -1;
			}
		}

		@Override
		public final String getGwtActionKey() {
			return "form";
		}

		@Override
		public final String getJavascript(final String opttype) {
			if (null == js) return null;
			// Wrapping as "(js?true:true)" makes the expression yield true whatever the script
			// returns.
			return "(" + js + "?true:true)";
		}
	}

	public FileOperation(final Configuration config) {
		super(config);
		this.opType = getRequiredEnumPropertyValue(config, "operation", FileOperationSupport.OperationType.class);
		this.js = getRequiredNonBlankProperty(config, "javascript");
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
