/*
 * SOAP service methods that each authenticate the caller by creating a Context from the SOAP
 * context and the userpw string, perform one action, and close the context through
 * try-with-resources. Four methods run a named SDL template and return its output, reporting a
 * missing template as a ConfigurationException. Every method that can fail sends its exceptions
 * through exception2SoapException, so clients receive a SOAP fault.
 */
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

public class OSC {
	
	/** Version stamp */
	public static final int VERSION = 2;

	/** the SDL template specs used by the service methods */
	private static final String SDL_TEMPLATE_SPEC_GetProfile = "com.bralatix.sdl.osc.soap#GetProfile";
	private static final String SDL_TEMPLATE_SPEC_GetActivity = "com.bralatix.sdl.osc.soap#GetActivity";
	private static final String SDL_TEMPLATE_SPEC_GetXSDPath = "com.bralatix.sdl.osc.soap#GetXSDPath";
	private static final String SDL_TEMPLATE_SPEC_GetPersonActivity = "com.bralatix.sdl.osc.soap#GetPersonActivity";

	/**
	 * A SOAPException passes through unchanged; any other exception is wrapped as a server fault
	 * that keeps its message and cause. The stack trace is printed only when soap debugging is
	 * enabled.
	 */
	private static final SOAPException exception2SoapException(Exception e) {
		if (Debug.soap.enabled()) e.printStackTrace(Debug.soap);
		if (e instanceof SOAPException) {
			return (SOAPException) e;
		}
		return new SOAPException(Constants.FAULT_CODE_SERVER, e.getMessage(), e);
	}
	
	/**
	 * Throws the exception itself instead of returning it, so the throw at each call site is never
	 * reached; the exception is then caught by the caller and turned into a server SOAP fault.
	 */
	private static final ConfigurationException badSdlTemplateException(String methodName,
			String templateSpec) {
		throw new ConfigurationException("There was a problem with the " + methodName
			+ " request: the SDL template needed for this function, " + templateSpec + ", could not be found. Please contact an administrator or report this issue at support.example.");
	}
	
	public static final SoapConnector soapConnector() {
		return ServerConfiguration.getInstance().getServer().getSoapConnector();
	}
	
	/**
	 * The expect argument is not read; the reply is always VERSION.
	 */
	public int GetVersion(SOAPContext soapContext, int expect) throws SOAPException {
		return VERSION;
	}
	
	/**
	 * Succeeds only if a context can be created from the credentials, so a failed login reaches
	 * the client as a SOAP fault.
	 */
	public void VerifyLogin(SOAPContext soapContext, String userpw) throws SOAPException {
		try (Context context = soapConnector().createContext(soapContext, userpw)) {
			Debug.soap.println("Successfully verified login for ", context.getUser());
		} catch (Exception e) {
			throw exception2SoapException(e);
		}
	}
	
	public String GetProfile(SOAPContext soapContext, String userpw) throws SOAPException {
		try (Context context = soapConnector().createContext(soapContext, userpw)) {
			SdlEvaluator sdl = context.getSdlFactory().createSdlEvaluator(context, SDL_TEMPLATE_SPEC_GetProfile);
			if (!sdl.isValid()) {
				throw badSdlTemplateException("GetProfile", SDL_TEMPLATE_SPEC_GetProfile);
			}
			return sdl.eval();
		} catch (Exception e) {
			throw exception2SoapException(e);
		}	
	}
	
	public String GetActivity(SOAPContext soapContext, String userpw) throws SOAPException {
		try (Context context = soapConnector().createContext(soapContext, userpw)) {
			SdlEvaluator sdl = context.getSdlFactory().createSdlEvaluator(context, SDL_TEMPLATE_SPEC_GetActivity);
			if (!sdl.isValid()) {
				throw badSdlTemplateException("GetActivity", SDL_TEMPLATE_SPEC_GetActivity);
			}
			return sdl.eval();
		} catch (Exception e) {
			throw exception2SoapException(e);
		}	
	}
	
	/**
	 * The flag is inverted before use: unfollow=false calls setFollowing(user, true). The change
	 * takes effect only when submit runs.
	 */
	public void FollowUser(SOAPContext soapContext, String userpw, String emailAddress, boolean unfollow)
	throws SOAPException {
		try (Context context = soapConnector().createContext(soapContext, userpw)) {
			FollowListChanges changes = context.getSdkFactory().createFollowListChanges(context.getUser());
			User toFollowOrUnfollow = SdkServiceUtil.findUniqueUserByEmailAddress(context, emailAddress);
			changes.setFollowing(toFollowOrUnfollow, !unfollow);
			changes.submit();
		} catch (Exception e) {
			throw exception2SoapException(e);
		}	
	}
	
	public String GetXSDPath(SOAPContext soapContext, String userpw) throws SOAPException {
		try (Context context = soapConnector().createContext(soapContext, userpw)) {
			SdlEvaluator sdl = context.getSdlFactory().createSdlEvaluator(context, SDL_TEMPLATE_SPEC_GetXSDPath);
			if (!sdl.isValid()) {
				throw badSdlTemplateException("GetXSDPath", SDL_TEMPLATE_SPEC_GetXSDPath);
			}
			return sdl.eval();
		} catch (Exception e) {
			throw exception2SoapException(e);
		}	
	}
	
	public String GetPersonActivity(SOAPContext soapContext, String userpw, String email) throws SOAPException {
		try (Context context = soapConnector().createContext(soapContext, userpw)) {
			User targetUser = SdkServiceUtil.findUniqueUserByEmailAddress(context, email);
			// When the lookup returns null, the reply is an empty string and no template is
			// evaluated.
			if (targetUser == null) return "";
			SdlEvaluator sdl = context.getSdlFactory().createSdlEvaluator(context, SDL_TEMPLATE_SPEC_GetPersonActivity);
			if (!sdl.isValid()) {
				throw badSdlTemplateException("GetPersonActivity", SDL_TEMPLATE_SPEC_GetPersonActivity);
			}
			// Makes the template's current user the looked-up person, so its output describes that
			// person rather than the caller.
			sdl.getScope().setCurrentUser(targetUser);
			return sdl.eval();
		} catch (Exception e) {
			throw exception2SoapException(e);
		}	
	}
	
}
