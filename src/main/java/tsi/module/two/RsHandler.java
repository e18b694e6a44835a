package tsi.module.two;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.rs.RapidSelectorToken;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.Engine;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;
import tsi.rs.RsException;
import tsi.rs.RsProcessor;
import tsi.rs.RsResponse;
import tsi.rs.RsResponseEntry;
import tsi.rs.RsSyntaxException;
import tsi.rs.RsToken;
import tsi.rs.RsUnrecognizedException;
import tsi.sdk.Context_;
import tsi.sdk.rs.AmbiguousExpression_;
import tsi.sdk.rs.RapidSelectorToken_;
import tsi.sdk.settings.SkinSelect;
import tsi.view.URLspec;

public final class RsHandler {
  
  // Error prefixes placed in the rsin of a lookup redirect when an exception occurred
  public static final String UNRECOGNIZED_EXCEPTION = "not recognized";
  /**
   * Holds the same text as UNRECOGNIZED_EXCEPTION, so the rsin prefix alone cannot tell a syntax
   * error from an unrecognized term.
   */
  public static final String SYNTAX_EXCEPTION = "not recognized";
  
  /**
   * Generate a modified URLspec consistent with the two Rapid Selector lookup methods,
   * {@link tsi.module.two.RsHandler#handleRapidSelectorExpr(Context_,String, boolean)}
   * and {@link tsi.module.two.RsHandler#getUrlFromRapidSelectorExpr(Context_,String)}.
   * 
   * If the passed in rs is null, then an empty string will be used as the rs.
   * 
   * @return The URLspec to use in the Rapid Selector lookup, with the rsin and proj parameters
   *         properly set.
   */
  public static final URLspec getUrlCopyForRS(Context_ ctx, String rs) {
    if (rs == null) {
      rs = "";
    }
    // Works on a copy so the incoming request's urlspec keeps its rs and rsin.
    URLspec urlcopy = ctx.urlspec.copy();
    urlcopy.removeRs();
    urlcopy.setRsin(rs);
    
    // Without a project, use the project of the default journal request.
    if (urlcopy.getProj() == null) {
      // Fills the project from the default journal request, so the returned urlspec always carries
      // a project.
      urlcopy.setProj(ctx.getDefaultJournalRequest().getProject().getName());
    }
    
    return urlcopy;
  }
  
  /**
   * Call the Rapid Selector processor to perform a lookup.
   * 
   * If the passed in rs is null, then an empty string will be used as the rs.
   * 
   * @return The result of the lookup.
   * @throws RsException
   */
  public static final RsResponse lookup(Context_ ctx, URLspec urlcopy, String rs)
      throws RsException {
    
    if (rs == null) {
      rs = "";
    }
    
    return RsProcessor.lookup(rs, urlcopy, getRsProcessorMode(ctx));
  }
  
  /**
   * Attempt to perform RS on the given input.
   * Under error condition, redirects with the error message placed in the rsin.
   * Returns an AmbiguousExpression if the user input is ambiguous. Returns null, if the view is
   * already complete or if the view is complete after this method is called.
   */
  public static final AmbiguousExpression handleRapidSelectorExpr(Context_ ctx, String rs)
      throws IOException {
    return handleRapidSelectorExpr(ctx, rs, false);
  }
  
  // The internal flag is passed on to the redirects sent by this method.
  public static final AmbiguousExpression handleRapidSelectorExpr(Context_ ctx, String rs,
      boolean internal) throws IOException {
    
    if (rs == null) {
      rs = "";
    }
    
    String errorType = null;
    String errorDetail = null;
    RsResponse response = null;
    URLspec urlcopy = getUrlCopyForRS(ctx, rs);
    
    try {
      response = lookup(ctx, urlcopy, rs);
    } catch (RsUnrecognizedException e) {
      Debug.logWarning(Debug.view, e, "The rapid selector expression (" + rs
          + ") contained at least one unrecognized term");
      errorType = UNRECOGNIZED_EXCEPTION;
      errorDetail = e.getMessage();
    } catch (RsSyntaxException e) {
      Debug.logWarning(Debug.view, e, "The rapid selector expression (" + rs
          + ") contained a syntax error");
      errorType = SYNTAX_EXCEPTION;
      errorDetail = e.getMessage();
    }
    
    // If we encountered an error, then append the exception's message,
    // if any, and then dispatch to traction to remove the /rs/[rs]/ url.
    
    if (errorType != null) {
      String errorMessage = errorType;
      if (StringUtils.isNotBlank(errorDetail)) {
        errorMessage += " - " + StringUtils.trim(errorDetail);
      }
      // The rsin becomes "<type> - <detail>: [[<rs>]]"; for example "not recognized - bad term:
      // [[foo]]". A blank detail drops the " - <detail>" part.
      urlcopy.setRsin(errorMessage + ": [[" + rs + "]]");
      
      // Redirect back with the error message in the rsin.
      
      ctx.sendRedirectAndCompleteView(urlcopy.toStringKeepRSIN(), internal);
      
    }
    
    if (response == null) {
      // We cannot proceed unless the request is considered to be valid by the processor.
      // Any error conditions have already been handled above.
      
      return null;
    }
    
    else {
      
      if (response.areAmbiguities()) {
        
        AmbiguousExpression ambig = getAmbiguousExpression(ctx, response);
        // The rs is removed from the live urlspec so the page showing the ambiguity choices does
        // not run the lookup again.
        ctx.urlspec.removeRs();
        Debug.view.println("RsHandler found ambiguous expression ", ambig);
        return ambig;
        
      } else {
        
        // Type 13 bypasses redirection and streams two objects in order: the serialized result,
        // then the incoming URL with rs and rsin removed. A reader must read them in that order.
        if (response.getResult().type == 13) {
          // Write the serialized result and the incoming URL to the output stream
          ObjectOutputStream objOut = new ObjectOutputStream(ctx.getOutputStream());
          objOut.writeObject(response.getResult().serialized);
          URLspec url = response.getIncomingURL();
          url.removeRs();
          url.removeRsin();
          objOut.writeObject(url);
          objOut.flush();
        }
        
        else { // Standard redirection
          String url =
              getRedirection(ctx, rs, response, urlcopy, true /* encodeUrlAndParams */);
          if (Debug.view.enabled()) {
            Debug.view.println("RsHandler.redirect > ", url);
          }
          
          // Send the redirect for processing by the Servlet.
          
          ctx.sendRedirectAndCompleteView(url, internal);
          
          // Thrown even after sendRedirectAndCompleteView so callers never continue rendering past
          // a redirect.
          throw new ViewCompleteException();
        }
        
      }
    }
    
    return null;
  }
  
  public static final AmbiguousExpression_ getAmbiguousExpression(Context_ ctx,
      RsResponse response) {
    Enumeration<RsToken<?>> rstokens = response.getTokens();
    Vector<RapidSelectorToken_<?>> tokenvec = new Vector<>();
    
    while (rstokens.hasMoreElements()) {
      tokenvec.addElement(rstokens.nextElement().createSdkRsToken());
    }
    
    // Copies the SDK tokens into an array in the same order the response enumerated them.
    RapidSelectorToken<?>[] tokens = new RapidSelectorToken<?>[tokenvec.size()];
    tokenvec.copyInto(tokens);
    return new AmbiguousExpression_(tokens, response.wasEscaped(), response.getRsText());
  }
  
  /**
   * Returns null on a syntax error, an unrecognized term, or an ambiguous expression. Passing
   * forNavigation=false means no skin or locale cookie is written and a missing attachment yields
   * null rather than an exception.
   */
  public static final String getUrlFromRapidSelectorExpr(Context_ ctx, String rs) {
    
    if (rs == null) {
      rs = "";
    }
    
    String url = null;
    URLspec urlcopy = getUrlCopyForRS(ctx, rs);
    RsResponse response;
    
    try {
      response = lookup(ctx, urlcopy, rs);
    } catch (RsUnrecognizedException e) {
      Debug.logWarning(Debug.view, e, "The rapid selector expression (" + rs
          + ") contained at least one unrecognized term");
      response = null;
    } catch (RsSyntaxException e) {
      Debug.logWarning(Debug.view, e, "The rapid selector expression (" + rs
          + ") contained a syntax error");
      response = null;
    }
    
    // We cannot proceed unless the request is considered to be valid by the processor.
    
    if (response != null && !response.areAmbiguities()) {
      url = getRedirection(ctx, rs, response, urlcopy, true, false);
    }
    return url;
  }
  
  public static final String getRedirection(Context_ ctx, String rs, RsResponse response,
      URLspec urlcopy, boolean encode) {
    return getRedirection(ctx, rs, response, urlcopy, encode, true);
  }
  
  /**
   * forNavigation controls side effects: when true, skin and locale choices are saved to cookies
   * and a missing attachment throws FileNotFoundException; when false, nothing is saved and the
   * method returns null.
   */
  public static final String getRedirection(Context_ ctx, String rs, RsResponse response,
      URLspec urlcopy, boolean encode, boolean forNavigation) {
    
    String ret = null;
    
    RsResponseEntry e = response.getResult();
    
    if ((e.type == 4) || (e.type == 14)) {
      // Direct URL to an attachment, a Traction URL or a plain URL
      
      if (e.object != null && e.object.type == 2) {
        ret = getAttachmentDirectUrl(ctx, e);
        if (ret == null) {
          if (forNavigation) {
            Debug.logWarning("RsHandler: The attachment "
                + e.object.toString() + " could not be found.");
            throw new FileNotFoundException("The attachment "
                + e.object.toString() + " could not be found.");
          }
          return null;
        }
        
      } else if (e.urlspec != null) {
        
        // Prefixes "/" to a non-empty rsin only for unescaped input whose parse flags hit the
        // mask.
        if ((!response.wasEscaped()) && (response.getParseFlags() & 0xf9bf9c9f) != 0
            && StringUtils.isNotBlank(e.urlspec.getRsin())) {
          e.urlspec.setRsin("/" + e.urlspec.getRsin());
        }
        
        // Regular Traction URL. Process new_skin/new_locale parameters if present.
        
        String skin = e.urlspec.getParam("new_skin");
        if (skin != null) {
          String newskin;
          // "default" maps to null, which clears the override and skips the validity check.
          if (skin.equals("default")) {
            newskin = null;
          } else {
            newskin = skin;
          }
          
          if (newskin != null
              && !ConfigurationManager.getNormalSkinFactory().isValidSkin(newskin)) {
            urlcopy.setRsin(RsHandler.UNRECOGNIZED_EXCEPTION + ": [[" + rs + "]]");
            // An invalid skin or locale sends the user back to the original URL with an
            // unrecognized-term rsin, and nothing is saved.
            return urlcopy.toStringKeepRSIN(encode);
          }
          
          if (forNavigation) {
            applyNewSkinSelection(ctx, newskin);
          }
          
          // Remove the parameter from the target URL
          
          e.urlspec.setParam("new_skin", null);
          // The parameter and the skin are both cleared so the target URL does not keep forcing
          // the selection.
          e.urlspec.setSkin(null);
        }
        
        
        String locale = e.urlspec.getParam("new_locale");
        if (locale != null) {
          String newlocale;
          if (locale.equals("default")) {
            newlocale = null;
          } else {
            newlocale = locale;
          }
          
          if (newlocale != null
              && !ConfigurationManager.getI18nFactory().isValidLocale(newlocale)) {
            urlcopy.setRsin(RsHandler.UNRECOGNIZED_EXCEPTION + ": [[" + rs + "]]");
            return urlcopy.toStringKeepRSIN(encode);
          }
          
          if (forNavigation) {
            applyNewLocaleSelection(ctx, newlocale);
          }
          
          // Remove the parameter from the target URL
          
          e.urlspec.setParam("new_locale", null);
        }
        
        ret = e.urlspec.toStringKeepRSIN(encode);
        
      } else {
        ret = e.url;
      }
      
    } else if (e.type == 17) {
      // Keep the requested URL as it is
      ret = urlcopy.toStringKeepRSIN(encode);
    } else {
      // Unexpected return type. Add an unrecognized message to the RS
      // and apply the request to the URL
      urlcopy.setRsin(RsHandler.UNRECOGNIZED_EXCEPTION + ": [[" + rs + "]]");
      // Any result type other than 4, 14 or 17 is reported as unrecognized.
      ret = urlcopy.toStringKeepRSIN(encode);
    }
    
    return ret;
  }
  
  private static final String getAttachmentDirectUrl(Context_ ctx, RsResponseEntry respEntry) {
    // If no entry is set, use the first entry of the current URL
    
    if (respEntry.object.entry == -1) {
      SequencedSet<? extends TractionId> ids = ctx.getUrl().getEntries();
      if (!ids.isEmpty()) {
        // Writes into the response entry, so the change is visible to later readers of the same
        // entry.
        respEntry.object.entry = ids.getFirst().getEntry();
        Debug.view.println("RsHandler: Changed entry to: ", respEntry.object.entry);
      }
    }
    
    TractionId attachmentId = Engine.atoms.getId(respEntry.object);
    try {
      return ctx.getJournal().getAttachment(attachmentId, ctx.createCleanJournalRequest())
          .getDirectURL(ctx.getUrl().getUrlGenerator());
    } catch (AuthenticationException e) {
      Debug.logInfo(Debug.render, e, "Failed to retrieve attachment " + attachmentId);
    } catch (DocumentLoadFailedException | RuntimeException e) {
      Debug.logWarning(Debug.render, e, "Failed to retrieve attachment " + attachmentId);
    }
    return null;
  }
  
  public static final void applyNewSkinSelection(Context_ ctx, String newSkin) {
    try {
      PropStore cookieStore = getCookieStore(ctx);
      GetPutProperty skinNs = cookieStore.getNamespace("skin").toReadWrite();
      SkinSelect.setSkinOverride(skinNs, newSkin);
      int commit = cookieStore.commitChanges(ctx.getSdkFactory().createAdminRecord());
      // A commit result of 1 is treated as failure and only logged; the caller's redirect still
      // goes ahead.
      if (commit == 1) {
        Debug.logWarning("Failed to apply new skin selection '" + newSkin + "'");
      }
    } catch (Exception e) {
      Debug.logWarning(Debug.view, e, "Failed to apply new skin selection '" + newSkin + "'");
    }
  }
  
  public static final void applyNewLocaleSelection(Context_ ctx, String newLocaleName) {
    try {
      PropStore cookieStore = getCookieStore(ctx);
      SimpleProperties.saveString(cookieStore, "locale", newLocaleName);
      int commit = cookieStore.commitChanges(ctx.getSdkFactory().createAdminRecord());
      if (commit == 1) {
        Debug.logWarning(
            "Failed to apply new locale selection '" + Objects.toString(newLocaleName, "default")
                + "'");
      }
    } catch (Exception e) {
      Debug.logWarning(Debug.view, e, "Failed to apply new locale selection '"
          + Objects.toString(newLocaleName, "default") + "'");
    }
  }
  
  private static final PropStore getCookieStore(Context_ ctx) throws AuthenticationException {
    return ctx.getCookieProperties().getPropStore(ctx.getUserContext());
  }
  
  /**
   * Maps form mode 1 to processor mode 4, 2 to 5, and any other value to 2.
   */
  private static final int getRsProcessorMode(Context_ ctx) {
    int i;
    switch (ctx.getFormParser().getRapidSelectorMode()) {
      case 1:
        i = 4;
        break;
      case 2:
        i = 5;
        break;
      default:
        i = 2;
    }
    return i;
  }
  
}
