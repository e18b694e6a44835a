/*
 * An abstract admin dialog tied to one search engine, which subclasses supply through getEngine.
 * Rendering puts that engine and its index admin data into the template scope, and an "ajax" URL
 * flag renders only the "mainbody" block with the same scope setup. A submission goes through
 * process: it checks the browser id, maps the trigger name and the URL parameters (adapted by
 * OperationParameters) to an operation type, and asks the engine to run it. The outcome becomes a
 * confirmation or error message, except that an authentication failure sends a login prompt and
 * ends the view.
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
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlUtil;
import com.bralatix.sdk.search.IndexAdminData;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchEngineDocumentTrackerModificationException;
import com.bralatix.sdk.search.SearchEngineIndexModificationException;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewCompleteException;
import com.bralatix.search.shared.tag.SearchEngineTag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.view.AdminDialog;
import tsi.sdk.view.AdminView;

/** Base class for an {@link AdminDialog} that is targeted at exactly one specific {@link SearchEngine}
 * configured against the journal.
 *
 */
public abstract class SearchAdmin extends AdminDialog {

  /**
   * URL parameter names, read by OperationParameters when the engine asks for the matching PARAM_
   * names below; the lock status parameter uses the same name on both sides.
   */
  private static final String URL_PARAM_RETRYTYPE = "retrytype";
  private static final String URL_PARAM_ERRORS = "extsearch-errors";
  private static final String PARAM_RETRY_TYPES = "retry_types";
  private static final String PARAM_RETRY_ERROR_IDS = "retry_ids";
  private static final String PARAM_TOGGLE_INDEXADMIN_LOCKED_NEW_LOCK_STATUS = "new_locked_status";

  // adapts various field names to satisfy GetProperty
  protected class OperationParameters implements GetProperty {

    protected OperationParameters() {}

    /**
     * Each call reads the current request URL, mapping the three known names to their URL
     * parameters. Any other name, null included, yields null.
     */
    @Override
    public final String getProperty(String name) {
      return switch (name) {
        case PARAM_RETRY_TYPES -> context.getUrl().getParameter(URL_PARAM_RETRYTYPE);
        case PARAM_RETRY_ERROR_IDS -> context.getUrl().getParameter(URL_PARAM_ERRORS);
        case PARAM_TOGGLE_INDEXADMIN_LOCKED_NEW_LOCK_STATUS -> context.getUrl().getParameter(PARAM_TOGGLE_INDEXADMIN_LOCKED_NEW_LOCK_STATUS);
        case null, default -> null;
      };
    }

    @Override
    public final boolean hasProperty(String name) {
      // A missing or blank parameter counts as absent, so "retrytype=" in the URL is treated as
      // not given.
      return hasNonBlankProperty(name);
    }

    public final boolean hasNonBlankProperty(String name) {
      return StringUtils.isNotBlank(getProperty(name));
    }

    @Override
    public final Set<String> getPropertyNames() {
      // Only the two retry names are enumerated. new_locked_status is still answered by
      // getProperty.
      return ImmutableSet.of(PARAM_RETRY_TYPES, PARAM_RETRY_ERROR_IDS);
    }

  }


  public SearchAdmin(ViewAssembly assembly) {
    super(assembly);
  }


  @Override
  protected AdminView.AdminType getAdminType() {
    return AdminView.AdminType.SERVER;
  }


  @Override
  protected Set<AdminView.StandardButtonType> getButtons() {
    // Close is the only standard button; engine operations arrive through process under their own
    // trigger names.
    return ImmutableSet.of(AdminView.StandardButtonType.CLOSE);
  }


  @Override
  protected final void modifyScopeOther(Scope ctx) {
    // The superclass scope setup runs first, so with no engine the scope is left exactly as the
    // superclass set it.
    super.modifyScopeOther(ctx);
    final SearchEngine engine = getEngine();
    if (engine == null) {
      return;
    }
    // Registers the engine on the scope so SearchEngineTag lookups during template evaluation find
    // it.
    SearchEngineTag.setCurrentSearchEngine(ctx, engine);
    IndexAdminData data = engine.getIndexAdminData(ctx.getContext());
    // Missing admin data only logs a warning, using a fresh MessageException for the stack trace,
    // and the page still renders without index data.
    if (data == null) {
      Debug.logWarning(Debug.extsearch, new MessageException(), "Can't retrieve index admin data for " + engine);
    } else {
      data.modifyScope(ctx);
    }
  }


  /** Detect if an AJAX request is being served and, if so, just return the mainbody contents directly.
   */
  @Override
  protected void display(PrintWriter out) throws IOException {
    // The "ajax" boolean defaults to false when the parameter is absent.
    if (SimpleProperties.loadBoolean(context.getUrl(), "ajax", false)) {
      displayAjax(out);
    } else {
      super.display(out);
    }
  }


  /** Determine the engine operation corresponding to the process trigger/submit button
   * name and run it, creating appropriate result messages.
   */
  @Override
  protected final void process(String trigger) throws IOException {
    // The browser id check runs before the engine lookup, so a failing check stops the request
    // before any operation is resolved.
    context.checkBrowserIdX();
    final SearchEngine engine = getEngine();
    if (engine == null) {
      throw new MessageException("The target search engine is not yet configured.");
    }
    final OperationParameters params = new OperationParameters();
    // The engine resolves the trigger together with the adapted parameters; null means the trigger
    // is unknown to this engine.
    SearchEngine.OperationType operationType = engine.getOperationType(trigger, params);
    if (operationType == null) {
      throw new MessageException("The requested operation trigger '" + trigger
          + "' does not correspond to a known operation for " + engine.getDisplayName() + ".");
    }
    try {
      getEngine().requestOperation(context, operationType, params);
      // The confirmation is added only if requestOperation returns without throwing.
      addOperationConfirmationMessage(operationType);
    } catch (AuthenticationException e) {
      // Sends the login prompt, then throws ViewCompleteException so that no further dialog output
      // or messages follow.
      TractionSecurityException.sendLoginPrompt(e, context);
      throw new ViewCompleteException();
    } catch (SearchEngineIndexModificationException | SearchEngineDocumentTrackerModificationException e) {
      Debug.logWarning(Debug.extsearch, e, "The requested search engine admin operation for the "
          + engine.getName() + " engine failed");
      addOperationErrorMessage(operationType, e);
    } catch (LicenseException e) {
      Debug.logWarning(Debug.extsearch, e, "The requested search engine admin operation for the "
          + engine.getName() + " engine failed because a required capability is not licensed");
      addOperationErrorMessage(operationType, e);
    } catch (ConfigurationException e) {
      Debug.logWarning(Debug.extsearch, e, "The requested search engine admin operation for the "
          + engine.getName() + " engine failed because the search engine configuration is incomplete "
          + "or invalid");
      addOperationErrorMessage(operationType, e);
    } catch (ForbiddenException e) {
      Debug.logWarning(Debug.extsearch, e, "The requested search engine admin operation for the "
          + engine.getName() + " engine is not currently allowed");
      addOperationErrorMessage(operationType, e);
    } catch (MessageException e) {
      Debug.logWarning(Debug.extsearch, e, "The requested search engine admin operation for the "
          + engine.getName() + " engine failed due to an invalid request from the client");
      addOperationErrorMessage(operationType, e);
    } catch (RuntimeException e) {
      // Logged at error level without the extsearch category. The user sees the localized
      // unexpected-error text followed by the exception message.
      Debug.logError(e, "The requested search engine admin operation for the "
          + engine.getName() + " engine failed due to an unexpected error");
      addOperationErrorMessage(operationType, i18n.core("extsearch_admin_operation_error_message_unexpected")
          + ' ' + e.getMessage());
    }
  }


  /** Returns the engine this dialog administers, or null if none is configured.
   */
  protected abstract SearchEngine getEngine();


  protected void addOperationErrorMessage(SearchEngine.OperationType operationType, Exception error) {
    addOperationErrorMessage(operationType, error.getMessage());
  }


  protected void addOperationErrorMessage(SearchEngine.OperationType operationType, String errorMessage) {
    // The key suffix follows completesImmediately. An operation that completes immediately uses
    // "extsearch_admin_operation_error_message_completed", otherwise "..._started". The display
    // name is the message argument, and the raw error text is appended after a space.
    addErrorMessage(i18n.core("extsearch_admin_operation_error_message_" + (operationType.completesImmediately() ? "completed" : "started"), new String[]{operationType.getDisplayName()}) + ' ' + errorMessage);
  }


  protected void addOperationConfirmationMessage(SearchEngine.OperationType operationType) {
    // Chooses the key as in the error message, "_completed" or "_started", and adds no error text.
    addConfirmationMessage(i18n.core("extsearch_admin_operation_confirmation_message_" + (operationType.completesImmediately() ? "completed" : "started"), new String[]{operationType.getDisplayName()}));
  }


  private final void displayAjax(PrintWriter out) throws IOException {
    // Evaluates only the "mainbody" block of the dialog's SDL body and runs modifyScopeOther to
    // fill the scope, just as a full render would.
    SdlUtil.evalBlock(context, getSdlBody(), "mainbody", this::modifyScopeOther, out);
  }

}
