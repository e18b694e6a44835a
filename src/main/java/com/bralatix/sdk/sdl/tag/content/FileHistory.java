package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.iter.FileIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.query.tag.FileTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.view.ViewCompleteException;

import java.util.Objects;

/**
 * Loops over the history of the current file, making each historical version the current file
 * while the body is evaluated.
 */
public class FileHistory extends IteratorLoopTag<File, FileHistory.Results> {

	public static final class Results implements Iterable<File> {

		private final FileIterator history;

		private Results(FileIterator history) {
			this.history = history;
		}

		@Override
		public final FileIterator iterator() {
			return this.history;
		}

	}

	private static final String VAR_FILE_HISTORY_ERROR = "file.history.error";

	public FileHistory(Configuration config) {
		super(config);
	}

	@Override
	protected final Results getValues(Scope scope, Scope localScope) {
		// getFile is overridable so subclasses can pick a file other than the scope's current
		// file.
		File file = getFile(scope);
		if (file == null) {
			logMissingObjectWarning(scope, File.class);
			return null;
		}
		FileIterator history = getHistory(scope, file);
		// A null history means the failure was already reported according to the "denied" or
		// "otherError" attribute, so the loop body is skipped.
		if (history == null) {
			return null;
		}
		return new Results(history);
	}

	@Override
	protected void modifyScope(Scope scope, Results values, File file, int counter) {
		FileTag.setCurrentFile(scope, file);
	}

	protected File getFile(Scope scope) {
		return scope.getCurrentFile();
	}

	private final FileIterator getHistory(Scope scope, File file) {
		try {
			// AuthenticationException is caught before the general Exception so that it gets the
			// "denied" handling rather than the "otherError" handling.
			return file.getHistory();
		} catch (AuthenticationException e) {
			handleAuthenticationException(scope, file, e);
		} catch (Exception e) {
			handleOtherException(scope, file, e);
		}
		return null;
	}

	private final void handleAuthenticationException(Scope scope, File file, AuthenticationException e) throws MessageException {
		if (treatAsMain(scope, file)) {
			scope.getContext().getTractionView().addErrorMessage(e.getMessage());
		}
		// "denied" takes "login" to prompt for login and end the view, "error" to fail the tag,
		// and any other value (default "ignore") to store the message in file.history.error.
		String denied = this.getAttributeValue("denied", scope, "ignore");
		if (denied.equals("login")) {
			TractionSecurityException.sendLoginPrompt(e, scope.getContext());
			// ViewCompleteException stops further rendering once the login prompt has been sent.
			throw new ViewCompleteException();
		} else if (denied.equals("error")) {
			throw new MessageException(e.getMessage());
		} else {
			scope.setVariable(VAR_FILE_HISTORY_ERROR, e.getMessage());
		}
	}

	private final void handleOtherException(Scope scope, File file, Exception e) throws RuntimeException {
		String otherError = this.getAttributeValue("otherError", scope, "ignore");
		if (treatAsMain(scope, file)) {
			scope.getContext().getTractionView().addErrorMessage(e.getMessage());
		}
		if (otherError.equals("error")) {
			// An existing MessageException is rethrown as is, keeping its type and message rather
			// than wrapping it.
			if (e instanceof MessageException) {
				throw (MessageException) e;
			} else {
				throw new MessageException(e.getMessage());
			}
		} else {
			scope.setVariable(VAR_FILE_HISTORY_ERROR, e.getMessage());
		}
	}

	/**
	 * Determines whether an error for the specified file should be shown as a message on the main page,
	 * i.e. whether the file is treated as the main file of the page. The "main" attribute decides if it
	 * is present; otherwise the file is compared with the main file of the current view.
	 * @param scope
	 *   The current {@link Scope}.
	 * @param file
	 *   The file whose history could not be retrieved.
	 * @return
	 *   'true' if the error message should be treated as a message for the main page.
	 */
	protected boolean treatAsMain(Scope scope, File file) {
		String mainAttr = this.getAttributeValue("main", scope);
		if (mainAttr == null) {
			// Objects.equals keeps this null-safe when the view has no main file.
			return Objects.equals(scope.getContext().getTractionView().getMainFile(), file);
		} else {
			// An unparseable value counts as false.
			return NativeTypeConversion.stringToBoolean(mainAttr, false);
		}

	}

}
