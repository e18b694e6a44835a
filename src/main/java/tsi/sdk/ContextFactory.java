package tsi.sdk;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.journal.atom.User_;

import java.io.IOException;

import tsi.auth.AuthException;
import tsi.auth.PasswordChangeRequiredException;
import tsi.http.NoHttpServletRequest;
import tsi.http.NoHttpServletResponse;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

public final class ContextFactory
{
	private static final class SimpleInitParameters implements Context_.InitParameters
	{
		private final boolean noUserOK;
		private final boolean noProjectOK;
		public SimpleInitParameters(boolean noUserOK, boolean noProjectOK)
		{
			this.noUserOK = noUserOK;
			this.noProjectOK = noProjectOK;
		}
		@Override
		public final boolean noProjectOk() {
			return this.noProjectOK;
		}
		@Override
		public final boolean noUserOk() {
			return this.noUserOK;
		}
	}
	/**
	 * The four shared parameter sets cover every combination of requiring a user and requiring a
	 * project.
	 */
	public static final Context_.InitParameters NO_USER_NO_PROJECT = new SimpleInitParameters(true, true);
	public static final Context_.InitParameters NO_USER_REQ_PROJECT = new SimpleInitParameters(true, false);
	public static final Context_.InitParameters REQ_USER_NO_PROJECT = new SimpleInitParameters(false, true);
	public static final Context_.InitParameters REQ_USER_REQ_PROJECT = new SimpleInitParameters(false, false);

	/**
	 * Create a new Context_ in the default configuration, which requires both a user and a project.
	 * On an AuthException, a redirect is sent.
	 *
	 * @param req the TsiServletRequest
	 * @param res the TsiServletResponse
	 * @return a new Context_
	 * @see Context_#createInstance(TsiServletRequest, TsiServletResponse, Context_.InitParameters)
	 */
	public static final Context_ createNormal(TsiServletRequest req,  TsiServletResponse res)
	{
		try
		{
			return ContextFactory.create(req, res, REQ_USER_REQ_PROJECT);
		}
		catch (AuthException e)
		{
			handleAuthException(req, res, e);
			// handleAuthException either redirects and is expected to short-circuit processing, or
			// throws ViewCompleteException, so reaching this line is an error.
			throw new AssertionError("Should have redirected and thrown an exception to short-circuit processing.", e);
		}
	}
	/**
	 * Like createNormal, but instead of redirecting it wraps the AuthException in an unchecked
	 * exception so the caller handles the failure.
	 */
	public static final Context_ createNormalWithAuthExceptionWrapping(TsiServletRequest req,  TsiServletResponse res)
	{
		try
		{
			return ContextFactory.create(req, res, REQ_USER_REQ_PROJECT);
		}
		catch (AuthException e)
		{
			throw new TractionRuntimeException(e);
		}
	}
	public static final Context_ createWithNoRedirect(TsiServletRequest req, TsiServletResponse res) throws AuthException
	{
		return ContextFactory.create(req, res, REQ_USER_REQ_PROJECT);
	}
	/**
	 * Creates a Context that has already been initialized with the user identified in the method signature,
	 * which is assumed to have been verified by the caller.
	 *
	 * @param req TsiServletRequest
	 * @param res TsiServletResponse
	 * @param verifiedUser User_
	 * @param noProjectOkay set to true if the created Context does not require a project
	 * @return Context
	 * @see Context_#createInstanceWithAlreadyVerifiedUser(TsiServletRequest, TsiServletResponse, User_, boolean)
	 */
	public static final Context_ createForVerifiedUser(TsiServletRequest req, TsiServletResponse res, User_ verifiedUser, boolean noProjectOkay)
	{
		return Context_.createInstanceWithAlreadyVerifiedUser(req, res, verifiedUser, noProjectOkay);
	}
	/**
	 * Creates a Context for logging a user in; neither a user nor a project is required.
	 *
	 * @param req TsiServletRequest
	 * @param res TsiServletResponse
	 * @return Context_
	 * @see Context_#createInstance(TsiServletRequest, TsiServletResponse, Context_.InitParameters)
	 */
	public static final Context_ createForLogin(TsiServletRequest req, TsiServletResponse res)
	{
		try
		{
			return ContextFactory.create(req, res, NO_USER_NO_PROJECT);
		}
		catch (PasswordChangeRequiredException e)
		{
			// redirect to password change form
			handleAuthException(req, res, e);
			throw new AssertionError("Should have redirected and thrown an exception to short-circuit processing.", e);
		}
		catch (AuthException e)
		{
			Debug.logError(e, "AuthException encountered in createForLogin");
			throw new TractionRuntimeException("There was an unexpected error while fulfilling this request (code 66394). " +
											   "Please submit this feedback report to Example Vendor.", e);
		}
	}
	/**
	 * Creates a Context for which a missing/unknown user is acceptable, but a project is required.
	 *
	 * @param req TsiServletRequest
	 * @param res TsiServletResponse
	 * @return Context_
	 * @see Context_#createInstance(TsiServletRequest, TsiServletResponse, Context_.InitParameters)
	 */
	public static final Context_ createContextDefaultToVisitor(TsiServletRequest req, TsiServletResponse res)
	{
		try
		{
			return ContextFactory.create(req, res, NO_USER_REQ_PROJECT);
		}
		catch (AuthException e)
		{
			// this should NEVER happen
			throw new AssertionError("Context_ should have been initialized and no AuthException should have been produced.", e);
		}
	}
	public static final Context_ create(TsiServletRequest req, TsiServletResponse res, Context_.InitParameters params) throws AuthException
	{
		return Context_.createInstance(req, res, params);
	}
	/**
	 * Creates a Context_ for use without HTTP, with the specified user set as the result of {@link Context_#getUser()}.
	 *
	 * @param req NoHttpServletRequest
	 * @param res NoHttpServletResponse
	 * @param asUser User_ for the desired {@link Context_#getUser()} result
	 * @return new Context_ instance
	 * @see Context_#createInstanceForNoHttp(NoHttpServletRequest, NoHttpServletResponse, User_)
	 */
	public static final Context_ createForNoHttp(NoHttpServletRequest req, NoHttpServletResponse res, User_ asUser)
	{
		return Context_.createInstanceForNoHttp(req, res, asUser);
	}
	/**
	 * If writing the redirect fails, ViewCompleteException is thrown so that processing still
	 * stops.
	 */
	private static final void handleAuthException(TsiServletRequest req, TsiServletResponse res, AuthException e)
	{
		try
		{
			e.sendRedirect(req, res);
		}
		catch (IOException ioe)
		{
			Debug.logWarning(Debug.sdk, ioe, "Unable to send redirect that resulted from an attempt to create a Context_");
			throw new ViewCompleteException();
		}
	}
}
