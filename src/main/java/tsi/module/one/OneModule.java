/*
 * Sends each request for this module down one of two paths: UI handlers or a lookup path that ends
 * in a setup redirect or a not-found error. process takes the handler name from the URL spec,
 * fills it in from the type for home and search, and lowercases it. Handler names marked for
 * views, and any request carrying an rs, go to tsiLookup; the rest go to tsiUI. Before
 * dispatching, both paths redirect to license or journal setup when the server needs it, and end
 * the view with ViewCompleteException.
 */
package tsi.module.one;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.NotFoundMessageException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.sdk.ViewGenUtil_;
import core.traction.sdk.view.NoMatchingHandlerException;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.constants.HandlerName;
import tsi.http.DataParser;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.ui.admin.AdminHandler;
import tsi.ui.auth.AuthHandler;
import tsi.ui.feedback.FeedbackHandler;
import tsi.ui.rapidsel.RapidSelectorHandler;
import tsi.ui.serversetup.ServerSetup;
import tsi.ui.usersetup.UserSetup;

public final class OneModule implements tsi.module.Module {
  
  /**
   * Returned by both getName and toString.
   */
  public static final String NAME = "one";
  
  /**
   * Thrown by tsiLookup when no setup redirect applies; its message comes from the i18n key.
   */
  static final class NoMatchingModuleViewException extends NotFoundMessageException {
    
    private static final long serialVersionUID = 4513268333057308296L;
    
    private NoMatchingModuleViewException() {
      super(i18n.core("module_no_such_view"));
    }
    
  }
  
  /**
   * Created eagerly; the private constructor leaves this as the only instance.
   */
  private static final OneModule instance = new OneModule();
  
  public static final OneModule getInstance() {
    return instance;
  }
  
  private OneModule() {
    super();
  }
  
  @Override
  public final String toString() {
    return "OneModule: " + NAME;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see tsi.module.Module#getName()
   */
  @Override
  public final String getName() {
    return NAME;
  }
  
  @Override
  public final boolean wants(TsiServletRequest req, TsiServletResponse res) throws Throwable {
    // Always true, so this module accepts every request it is offered.
    return true;
  }
  
  @Override
  public final boolean process(TsiServletRequest req, final TsiServletResponse res)
      throws Throwable {
    
    String handler = req.getUrlspec().getHandler();
    
    // A missing handler is filled in only for the home and search types; the data parser gets the
    // same value so later readers of the "handler" parameter agree with the URL spec.
    if (handler == null) {
      if ("home".equals(req.getUrlspec().getType())) {
        handler = "home";
        req.getUrlspec().setHandler("home");
        
        req.modifyDataParser(dp -> dp.setValue("handler", "home"));
      } else if ("search".equals(req.getUrlspec().getType())) {
        handler = "search";
        req.getUrlspec().setHandler("search");
        
        req.modifyDataParser(dp -> dp.setValue("handler", "search"));
      }
    }
    
    if (handler != null) {
      // Lowercasing makes the switch in tsiUI case-insensitive, e.g. "Admin" dispatches to
      // AdminHandler.
      handler = handler.toLowerCase();
      
      // A nonblank rs forces the lookup path even when the handler names a UI page.
      if (HandlerName.isForView(handler) || StringUtils.isNotBlank(req.getUrlspec().getRs())) {
        tsiLookup(req, res);
      } else {
        // Null out any rs arg
        req.getUrlspec().removeRs();
        
        tsiUI(req, res, handler);
      }
      
    } else {
      // Reached when there is no handler and the type is neither home nor search.
      tsiLookup(req, res);
    }
    
    // Always true; failures and completed views surface as exceptions instead.
    return true;
    
  }
  
  public final void tsiLookup(TsiServletRequest req, TsiServletResponse res) throws Throwable {
    
    // License setup is checked before journal setup, so it wins when both are pending.
    if (ServerAdmin.redirectToLicenseSetup()) {
      res.sendRedirect("/traction?type=licensesetup");
      throw new ViewCompleteException();
    } else if (ServerAdmin.redirectToJournalSetup()) {
      // With no journals at all, the first-journal page is used instead of journal setup.
      if (ServerAdmin.getDbList().noJournals()) {
        res.sendRedirect("/traction?type=newjournal_first");
      } else {
        res.sendRedirect("/traction?type=journalsetup");
      }
      
      throw new ViewCompleteException();
    }
    
    // Reached only when no setup redirect is sent, so this path never renders a view itself.
    throw new NoMatchingModuleViewException();
  }
  
  public final void tsiUI(TsiServletRequest req, TsiServletResponse res, String handler)
      throws Throwable {
    
    DataParser dp = req.getDataParser();
    // The trigger is only logged here, not used for dispatch.
    String trigger = dp.findTrigger();
    
    
    if (trigger != null) {
      Debug.view.println("OneModule trigger ", trigger);
    }
    
    // Feedback is handled before the setup checks, so it stays reachable while license or journal
    // setup is pending.
    if (handler.equals("feedback")) {
      FeedbackHandler.handle(req, res);
      return;
    }
    
    
    // page=files in serversetup is exempted from license check
    if (handler.equals("serversetup") &&
        "files".equals(dp.getValue("page"))) {
      ServerSetup.handle(req, res);
      return;
    }
    
    // Check if we need to do the license and journal setup, even if the user
    // tries invoking the normal event handling pathway.
    if (ServerAdmin.redirectToLicenseSetup()) {
      res.sendRedirect("/traction?type=licensesetup");
      throw new ViewCompleteException();
    } else if (ServerAdmin.redirectToJournalSetup()) {
      if (ServerAdmin.getDbList().noJournals()) {
        res.sendRedirect("/traction?type=newjournal_first");
      } else {
        res.sendRedirect("/traction?type=journalsetup");
      }
      
      throw new ViewCompleteException();
    }
    
    // Only these five names dispatch to a handler; any other name reaches the default branch.
    switch (handler) {
      case "serversetup":
        ServerSetup.handle(req, res);
        break;
      case "personalsetup":
        UserSetup.handle(req, res);
        break;
      case "auth":
        AuthHandler.handle(req, res);
        break;
      case "rapidselector":
        RapidSelectorHandler.handle(req, res);
        break;
      case "admin":
        AdminHandler.handle(req, res);
        break;
      default:
        // For an unknown handler, a read-only journal is reported before a restricted read-only
        // license; only when neither applies is the handler itself reported as unmatched.
        if (ServerAdmin.isReadOnlyJournal()) {
          throw new MessageException(i18n.core("module_journal_readonly_message"));
        } else if (ServerAdmin.isRestrictedReadOnly()) {
          throw ViewGenUtil_.readOnlyLicenseException();
        }
        throw new NoMatchingHandlerException(handler);
    }
  }
  
  
}
