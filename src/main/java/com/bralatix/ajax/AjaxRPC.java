package com.bralatix.ajax;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.util.Set;

/**
 * Base of the "ajaxrpc" views: the client names the method to call in the "method" parameter and
 * passes its arguments by position as "p0", "p1", ... (see RestService.getAjaxRpcRequestViewState).
 */
public abstract class AjaxRPC extends TractionView {

  /**
   * The AJAX methods a user whose password must be changed may still call. The forced
   * password-change page submits through the "auth" handler and calls no AJAX method, so none
   * may bypass the password change.
   */
  private static final Set<String> METHODS_OKAY_TO_BYPASS_PASSWORD_CHANGE = ImmutableSet.of();

  /**
   * @param params the request parameters of an "ajaxrpc" request
   * @return whether the method called may run while a password change is required
   */
  public static final boolean isMethodOkayToByPassWithPasswordChange(GetProperty params) {
    String method = SimpleProperties.loadString(params, "method", null);
    return method != null && METHODS_OKAY_TO_BYPASS_PASSWORD_CHANGE.contains(method);
  }

  public AjaxRPC(ViewAssembly assembly) {
    super(assembly);
  }

  /**
   * @param i the position of the argument
   * @return the i-th argument of the method called, or null if it was not passed
   */
  protected final String p(int i) {
    return SimpleProperties.loadString(context.getUrl(), "p" + i, null);
  }
}
