package com.bralatix.sdk.admin;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.util.FormattedMessage;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

/**
 * A LoginManager that takes multiple login managers and delegates
 * to the first one that can handle a given login.
 */
public final class RoundRobinLoginManager extends AbstractLoginManager {

   private static final String ROUND_ROBIN_PROP_NAMESPACE = "roundrobin";

   private final List<LoginManager> subMgrs;

   public RoundRobinLoginManager(UserDirectory directory, String name) {
      super(directory, name);
      // Order of the sub-managers as loaded decides which one handles a login, since delegation
      // always picks the first match.
      subMgrs = UserDirectory.getUserDirectoryComponentFactory().loadSubLoginManagers(directory, ROUND_ROBIN_PROP_NAMESPACE);
   }

   /**
    * We do not support <tt>createLogin</tt>; this always returns null.
    */
   @Override
   public final Login<?> createLogin(TractionRequest req, String user, char[] password, ClientCertificate certificate) {
      return null;
   }

   @Override
   public final boolean keepLogin(TractionRequest req, TractionResponse res, User user) {
      // Never keeps a login itself, whatever the sub-managers would say.
      return false;
   }

   /**
    * We do not support findLogin; this always returns null.
    */
   @Override
   public final Login<?> findLogin(TractionRequest req, TractionResponse res) throws UserDirectoryException, ViewCompleteException, MessageException {
      return null;
   }

   /**
    * Delegates to the first sub-manager that can handle the login.
    */
   @Override
   public final void promptLogin(TractionRequest req, TractionResponse res, Login<?> login, FormattedMessage loginMessage, String afterLoginURL)
         throws UserDirectoryException, IOException {
      // The login may be null; each sub-manager's canHandleLogin decides whether it accepts that.
      Optional<LoginManager> manager = getHandlingLoginManager(req, login);
      if (manager.isPresent()) {
         manager.get().promptLogin(req, res, login, loginMessage, afterLoginURL);
      } else {
         // With no capable sub-manager, including an empty list, the call fails instead of
         // silently doing nothing.
         throw new UnsupportedOperationException();
      }
   }

   /**
    * Delegates to the first sub-manager that can handle the login.
    */
   @Override
   public final void setLogin(TractionRequest req, TractionResponse res, Login<?> login, long duration) throws UserDirectoryException, IOException, UnsupportedOperationException {
      Optional<LoginManager> manager = getHandlingLoginManager(req, login);
      if (manager.isPresent()) {
         manager.get().setLogin(req, res, login, duration);
      } else {
         throw new UnsupportedOperationException();
      }
   }

   /**
    * Remove the login by asking each sub-manager to do so.
    */
   @Override
   public final void removeLogin(TractionRequest req, TractionResponse res) throws UserDirectoryException,
                                                                                   IOException, ViewCompleteException {
      // Every sub-manager is asked, not only the one that created the login, so no sub-manager
      // keeps a stale login.
      removeLogin(req, res, subMgrs);
   }

   /**
    * @return true if any sub-manager can handle the login
    */
   @Override
   public final boolean canHandleLogin(TractionRequest req, Login<?> login) {
      // False when there are no sub-managers.
      return subMgrs.stream().anyMatch(mgr -> mgr.canHandleLogin(req, login));
   }

   /**
    * Computes whether we have a login manager that is an instance of the specified class.
    */
   public final <T extends LoginManager> boolean hasLoginManager(Class<T> loginManagerClass) {
      // Matches subclasses too, because isInstance is used rather than an exact class comparison.
      return subMgrs.stream().anyMatch(loginManagerClass::isInstance);
   }

   private final Optional<LoginManager> getHandlingLoginManager(TractionRequest req, Login<?> login) {
      return subMgrs.stream().filter(mgr -> mgr.canHandleLogin(req, login)).findFirst();
   }

}
