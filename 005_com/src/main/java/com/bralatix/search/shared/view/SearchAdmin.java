/*
 * Base for server-level admin dialogs that run operations on a search engine supplied by the
 * subclass through getEngine. process checks the request with the security manager and maps the
 * trigger plus URL parameters to an operation type. It asks the engine to run that operation and
 * turns the outcome into a confirmation or error message on the dialog. modifyScopeOther puts the
 * engine and its index admin data into the template scope. display renders the whole dialog, or,
 * for ajax requests, only the "mainbody" block of the SDL body in a freshly built scope.
 */
package com.bralatix.search.shared.view;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ForbiddenException;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.IndexAdminData;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchEngineDocumentTrackerModificationException;
import com.bralatix.sdk.search.SearchEngineIndexModificationException;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;
import com.bralatix.search.shared.tag.SearchEngineTag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.view.AdminDialog;
import tsi.sdk.view.AdminView;

/**
 * Superclass for search engine administration panels.
 */
public abstract class SearchAdmin extends AdminDialog {

	/**
	 * Names of the request URL parameters. OperationParameters reads them on demand from the
	 * current context, so it always sees the request being handled.
	 */
	private static final String URL_PARAM_RETRYTYPE = "retrytype";
	private static final String URL_PARAM_ERRORS = "extsearch-errors";
	
	/**
	 * Property names the engine asks for. OperationParameters maps each one onto one of the URL
	 * parameters above.
	 */
	private static final String PARAM_RETRY_TYPES = "retry_types";
	private static final String PARAM_RETRY_ERROR_IDS = "retry_ids";
	
	/**
	 * This name is used both as the property name and as the URL parameter name.
	 */
	private static final String PARAM_TOGGLE_INDEXADMIN_LOCKED_NEW_LOCK_STATUS = "new_locked_status";
	
	protected class OperationParameters implements GetProperty {
		@Override
		public final String getProperty(String name) {
			// The null case returns null for a null name instead of letting the switch throw. Any
			// unknown name also yields null.
			return switch (name) {
				case PARAM_RETRY_TYPES -> context.getUrl().getParameter(URL_PARAM_RETRYTYPE);
				case PARAM_RETRY_ERROR_IDS -> context.getUrl().getParameter(URL_PARAM_ERRORS);
				case PARAM_TOGGLE_INDEXADMIN_LOCKED_NEW_LOCK_STATUS -> context.getUrl().getParameter(PARAM_TOGGLE_INDEXADMIN_LOCKED_NEW_LOCK_STATUS);
				case null, default -> null;
			};
		}
		
		@Override
		public final boolean hasProperty(String name) {
			// A value that is empty or only whitespace counts as absent. For example,
			// "?retrytype=" gives hasProperty(PARAM_RETRY_TYPES) false, even though getProperty
			// returns "".
			return StringUtils.isNotBlank(getProperty(name));
		}
		
		@Override
		public final String[] getPropertyNames() {
			// Not every supported parameter name is listed here
			return new String[]{PARAM_RETRY_TYPES, PARAM_RETRY_ERROR_IDS};
		}
		
	}
	
	@Override
	protected AdminView.AdminType getAdminType() {
		// Server-level dialog whose only standard button is Close.
		return AdminView.AdminType.SERVER;
	}
	
	@Override
	protected Set<AdminView.StandardButtonType> getButtons() {
		return ImmutableSet.of(AdminView.StandardButtonType.CLOSE);
	}

	@Override
	protected final void modifyScopeOther(Scope scope) {
		super.modifyScopeOther(scope);
		
		// Like process, this allows for getEngine returning null; then nothing is put in scope.
		SearchEngine<?, ?> searchEngine = getEngine();
		if (searchEngine == null) {
			return;
		}
		// The engine is set in scope before the admin data is fetched. Template tags can still
		// find the engine when that data is unavailable.
		SearchEngineTag.setCurrentSearchEngine(scope, searchEngine);
		IndexAdminData indexAdminData = searchEngine.getIndexAdminData(scope.getContext());
		if (indexAdminData == null) {
			// A new MessageException is passed only so the warning carries a stack trace. Nothing
			// is thrown, and the scope is left without index admin data.
			Debug.logWarning(Debug.extsearch, new MessageException(),
					"Can't retrieve index admin data for " + searchEngine);
		} else {
			indexAdminData.modifyScope(scope);
		}
	}

	@Override
	protected void display(PrintWriter out) throws IOException {
		// The ajax flag defaults to false when the URL lacks it, so ordinary requests get the full
		// dialog.
		if (SimpleProperties.loadBoolean(context.getUrl(), "ajax", false))
			displayAjax(out);
		else
			super.display(out);
	}
	
	@Override
	protected final void process(String trigger) throws IOException {
		// The security check runs before the engine is resolved or any operation is requested. If
		// it throws, nothing is attempted.
		context.getSecurityManager().checkBrowserIdX(context);
		
		SearchEngine<?, ?> searchEngine = getEngine();
		if (searchEngine == null) {
			throw new MessageException("The target search engine is not yet configured.");
		}
		OperationParameters operationParams = new OperationParameters();
		// The engine decides which operation a trigger means. It may use OperationParameters, for
		// example the retry types and error ids, to choose.
		SearchEngine.OperationType operationType = searchEngine.getOperationType(trigger, operationParams);
		if (operationType == null) {
			throw new MessageException(
					"The requested operation trigger '" + trigger
					+ "' does not correspond to a known operation for " + searchEngine.getDisplayName() + ".");
		}
		
		try {
			getEngine().requestOperation(context, operationType, operationParams);
			addOperationConfirmationMessage(operationType);
		} catch (AuthenticationException e) {
			TractionSecurityException.sendLoginPrompt(e, context);
			throw new ViewCompleteException();
		} catch (SearchEngineIndexModificationException | SearchEngineDocumentTrackerModificationException e) {
			Debug.logWarning(Debug.extsearch, e, "The requested search engine admin operation for the " + searchEngine.getName() + " engine failed");
			addOperationErrorMessage(operationType, e);
		} catch (LicenseException e) {
			Debug.logWarning(Debug.extsearch, e, "The requested search engine admin operation for the " + searchEngine.getName() + " engine failed because a required capability is not licensed");
			addOperationErrorMessage(operationType, e);
		} catch (ConfigurationException e) {
			Debug.logWarning(Debug.extsearch, e, "The requested search engine admin operation for the " + searchEngine.getName() + " engine failed because the search engine configuration is incomplete or invalid");
			addOperationErrorMessage(operationType, e);
		} catch (ForbiddenException e) {
			Debug.logWarning(Debug.extsearch, e, "The requested search engine admin operation for the " + searchEngine.getName() + " engine is not currently allowed");
			addOperationErrorMessage(operationType, e);
		} catch (MessageException e) {
			Debug.logWarning(Debug.extsearch, e, "The requested search engine admin operation for the " + searchEngine.getName() + " engine failed due to an invalid request from the client");
			addOperationErrorMessage(operationType, e);
		} catch (RuntimeException e) {
			Debug.logError(e, "The requested search engine admin operation for the " + searchEngine.getName() + " engine failed due to an unexpected error");
			addOperationErrorMessage(operationType,
					i18n.core("extsearch_admin_operation_error_message_unexpected")
					+ " " + e.getMessage());
		}
	}
	
	protected abstract SearchEngine<?, ?> getEngine();
	
	protected void addOperationErrorMessage(SearchEngine.OperationType operationType, Exception error) {
		addOperationErrorMessage(operationType, error.getMessage());
	}
	
	protected void addOperationErrorMessage(SearchEngine.OperationType operationType, String errorMessage) {
		// The message key ends in "completed" or "started", depending on whether the operation
		// finishes immediately. For example, an immediate operation named "Rebuild" uses the
		// "_completed" key with "Rebuild" as its argument, followed by a space and the error text.
		addErrorMessage(
				i18n.core("extsearch_admin_operation_error_message_"
						+ (operationType.completesImmediately() ? "completed" : "started"),
						new String[]{operationType.getDisplayName()})
				+ " " + errorMessage);
	}
	
	protected void addOperationConfirmationMessage(SearchEngine.OperationType operationType) {
		addConfirmationMessage(
				i18n.core("extsearch_admin_operation_confirmation_message_"
						+ (operationType.completesImmediately() ? "completed" : "started"),
						new String[]{operationType.getDisplayName()}));
	}
    
    /**
     * Compiles the dialog's SDL body and evaluates only its "mainbody" block into out. This path
     * never calls super.display.
     */
    private final void displayAjax(PrintWriter out) throws IOException {

    	String sdlbody = getSdlBody();
    	
    	SdlFactory sdl = context.getSdlFactory();
    	
    	CompiledTemplate template = sdl.createTemplate(sdlbody);
    	Tag mainbody = template.getBlock(sdl, "mainbody");
    	
    	// The scope is built for the mainbody block alone. modifyScopeOther must fill it before
    	// eval, or the block's tags would find no current search engine or index admin data.
    	Scope scope = sdl.createScope(template, context, mainbody);
    	modifyScopeOther(scope);

    	mainbody.eval(scope, out);
    }
}
