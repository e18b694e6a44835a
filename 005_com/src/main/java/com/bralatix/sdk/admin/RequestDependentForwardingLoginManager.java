/*
 * Forwards every login operation to a LoginManager chosen per request by the abstract
 * getDelegateForRequest, passing each argument through unchanged and returning the delegate's
 * result. Subclasses supply only that selection. The delegate is looked up again on each call, so
 * separate calls for one request reach the same manager only if the selection gives the same
 * answer each time for that request.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.User;
import com.bralatix.sdk.util.FormattedMessage;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;

public abstract class RequestDependentForwardingLoginManager extends AbstractLoginManager {

  /**
   * Called once for every forwarded operation; a null result makes that forwarded call throw
   * NullPointerException.
   */
  public abstract LoginManager getDelegateForRequest(TractionRequest req);

  @Override
  public Login<?> createLogin(TractionRequest req, String user, char[] password,
      ClientCertificate certificate) {
    return getDelegateForRequest(req).createLogin(req, user, password, certificate);
  }

  @Override
  public boolean keepLogin(TractionRequest req, TractionResponse res, User user) {
    return getDelegateForRequest(req).keepLogin(req, res, user);
  }

  @Override
  public Login<?> getLogin(TractionRequest req, TractionResponse res)
      throws UserDirectoryException, ViewCompleteException, MessageException {
    return getDelegateForRequest(req).getLogin(req, res);
  }

  @Override
  public void promptLogin(TractionRequest req, TractionResponse res, Login<?> loginAttemptResult,
      FormattedMessage loginMessage, String afterLoginURL)
      throws UserDirectoryException, IOException {
    getDelegateForRequest(req).promptLogin(req, res, loginAttemptResult, loginMessage,
        afterLoginURL);

  }

  @Override
  public void setLogin(TractionRequest req, TractionResponse res, Login<?> login,
      long authenticationAge)
      throws UserDirectoryException, IOException, UnsupportedOperationException {
    // Any exception the delegate throws, including UnsupportedOperationException, propagates to
    // the caller unchanged.
    getDelegateForRequest(req).setLogin(req, res, login, authenticationAge);
  }

  @Override
  public void removeLogin(TractionRequest req, TractionResponse res)
      throws UserDirectoryException, IOException, ViewCompleteException {
    getDelegateForRequest(req).removeLogin(req, res);

  }

}
