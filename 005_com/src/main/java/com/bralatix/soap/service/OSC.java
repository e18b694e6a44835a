package com.bralatix.soap.service;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.FollowListChanges;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.soap.SoapConnector;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.log.Debug;

import org.apache.soap.Constants;
import org.apache.soap.SOAPException;
import org.apache.soap.rpc.SOAPContext;

/**
 * <p>Implementation of Traction's OSC API.
 * <p>This API allows you to request information about a user's
 * profile and activities.
 */
public class OSC {

  /**
   * The current API version
   */
  public static final int VERSION = 2;

  /**
   * Full path to the template we use to get responses
   */
  private static final String SDL_TEMPLATE_SPEC_GetProfile = "com.bralatix.sdl.osc.soap#GetProfile";
  private static final String SDL_TEMPLATE_SPEC_GetActivity = "com.bralatix.sdl.osc.soap#GetActivity";
  private static final String SDL_TEMPLATE_SPEC_GetXSDPath = "com.bralatix.sdl.osc.soap#GetXSDPath";
  private static final String SDL_TEMPLATE_SPEC_GetPersonActivity = "com.bralatix.sdl.osc.soap#GetPersonActivity";

  /**
   * @param e Exception to be converted
   * @return a SOAPException that matches the given Exception.
   */
  private static final SOAPException exception2SoapException(Exception e) {
    if (Debug.soap.enabled()) e.printStackTrace(Debug.soap);
    if (e instanceof SOAPException) return (SOAPException) e;
    return new SOAPException(Constants.FAULT_CODE_SERVER, e.getMessage(), e);
  }

  private static final ConfigurationException badSdlTemplateException(String methodName, String templateSpec) {
    throw new ConfigurationException("There was a problem with the " +
            methodName + " request: the SDL template needed " +
            "for this function, " + templateSpec + ", could not " +
            "be found. Please contact an administrator or report " +
            "this issue at support.example.");
  }

  /**
   * @return the server's SoapConnector.
   */
  public static final SoapConnector soapConnector() {
    return (ServerConfiguration.getInstance().getServer().getSoapConnector());
  }

  /**
   * @return the current version of the API.
   */
  public int GetVersion(SOAPContext soapContext, int expect) throws SOAPException {
    return VERSION;
  }

  /**
   * Verifies a set of credentials
   *
   * @param userpw username/password
   */
  public void VerifyLogin(SOAPContext soapContext, String userpw)
          throws SOAPException {
    try (Context context = soapConnector().createContext(soapContext, userpw)) {
      Debug.soap.println("Successfully verified login for ", context.getUser());
    } catch (Exception e) {
      throw exception2SoapException(e);
    }
  }

  /**
   * Get information about the user's profile
   *
   * @param userpw username/password
   */
  public String GetProfile(SOAPContext soapContext, String userpw)
          throws SOAPException {
    try (Context context = soapConnector().createContext(soapContext, userpw)) {
      SdlEvaluator sdl = context.getSdlFactory().createSdlEvaluator(context,
              SDL_TEMPLATE_SPEC_GetProfile);
      if (!sdl.isValid())
        throw badSdlTemplateException("GetProfile", SDL_TEMPLATE_SPEC_GetProfile);
      return (sdl.eval());
    } catch (Exception e) {
      throw exception2SoapException(e);
    }
  }

  /**
   * Get information about the user's activity stream
   *
   * @param userpw username/password
   */
  public String GetActivity(SOAPContext soapContext, String userpw)
          throws SOAPException {
    try (Context context = soapConnector().createContext(soapContext, userpw)) {
      SdlEvaluator sdl = context.getSdlFactory().createSdlEvaluator(context,
              SDL_TEMPLATE_SPEC_GetActivity);
      if (!sdl.isValid())
        throw badSdlTemplateException("GetActivity", SDL_TEMPLATE_SPEC_GetActivity);
      return (sdl.eval());
    } catch (Exception e) {
      throw exception2SoapException(e);
    }
  }

  /**
   * Follow or unfollow a user
   *
   * @param userpw       username/password
   * @param emailAddress email address of the user to follow/unfollow
   * @param unfollow     true to unfollow, false to follow
   */
  public void FollowUser(SOAPContext soapContext, String userpw, String emailAddress, boolean unfollow)
          throws SOAPException {
    try (Context context = soapConnector().createContext(soapContext, userpw)) {
      FollowListChanges changes = context.getSdkFactory().createFollowListChanges(context, context.getUser());
      User toFollowOrUnfollow = SdkServiceUtil.findUniqueUserByEmailAddress(context, emailAddress);
      changes.setFollowing(toFollowOrUnfollow, !unfollow);
      changes.submit();
    } catch (Exception e) {
      throw exception2SoapException(e);
    }
  }

  /**
   * Get the path to the XSD for the XML responses
   *
   * @param userpw username/password
   */
  public String GetXSDPath(SOAPContext soapContext, String userpw)
          throws SOAPException {
    try (Context context = soapConnector().createContext(soapContext, userpw)) {
      SdlEvaluator sdl = context.getSdlFactory().createSdlEvaluator(context,
              SDL_TEMPLATE_SPEC_GetXSDPath);
      if (!sdl.isValid())
        throw badSdlTemplateException("GetXSDPath", SDL_TEMPLATE_SPEC_GetXSDPath);
      return (sdl.eval());
    } catch (Exception e) {
      throw exception2SoapException(e);
    }
  }

  /**
   * Get information about another user's activity stream
   *
   * @param userpw   username/password
   * @param email    the email address of the user whose data is requested
   */
  public String GetPersonActivity(SOAPContext soapContext,
                                  String userpw,
                                  String email)
          throws SOAPException {
    try (Context context = soapConnector().createContext(soapContext, userpw)) {
      User targetUser = SdkServiceUtil.findUniqueUserByEmailAddress(context, email);
      if (targetUser == null) return "";
      SdlEvaluator sdl = context.getSdlFactory().createSdlEvaluator(context,
              SDL_TEMPLATE_SPEC_GetPersonActivity);
      if (!sdl.isValid())
        throw badSdlTemplateException("GetPersonActivity", SDL_TEMPLATE_SPEC_GetPersonActivity);
      sdl.getScope().setCurrentUser(targetUser);
      return sdl.eval();
    } catch (Exception e) {
      throw exception2SoapException(e);
    }
  }

}
