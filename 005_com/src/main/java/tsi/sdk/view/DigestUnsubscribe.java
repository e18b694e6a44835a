/*
 * Turns an encrypted user ID carried in a URL parameter into a verified user, checks that the
 * request may act for that user, and on an "Apply" trigger switches off all of that user's
 * digests. getUserParameterValue builds the parameter value that getVerifiedValidTargetUserFromUrl
 * later decrypts, so the two must use matching Crypt calls. generate sets targetUser before
 * checkUnsubscribeAllowedX and applyChanges read it. applyChanges sets unsubscribed before the
 * template is rendered, which is how the page learns the outcome.
 */
package tsi.sdk.view;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.io.IOException;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;
import tsi.util.Crypt;

/**
 * Provides an address for server admins to use to unsubscribe users from digests of information.
 *
 */
public final class DigestUnsubscribe
extends TractionView {

	public static final String PARAM_NAME_USER = "z";
	/**
	 * The user's numeric ID is turned into a string and encrypted, which is the form
	 * getVerifiedValidTargetUserFromUrl expects to find under PARAM_NAME_USER.
	 */
	public static final String getUserParameterValue(final User user) {
		return Crypt.journal_encrypt(String.valueOf(user.getId()));
	}
	
	@VisibleForTesting
	public static final User_ getVerifiedValidTargetUserFromUrl(final CTractionUrl url)
	throws IllegalArgumentException {
		// A missing parameter or a failed decrypt ends with a message-less
		// IllegalArgumentException, as does a user who is invalid, a visitor, super or owner, so
		// those accounts are never unsubscribed this way.
		String uidSspec = url.getParameter(PARAM_NAME_USER);
		if (uidSspec == null) {
			throw new IllegalArgumentException();
		}
		uidSspec = Crypt.journal_decrypt(uidSspec);
		if (uidSspec == null) {
			throw new IllegalArgumentException();
		}
		// A decrypted value that does not parse as an int is looked up as -1.
		User_ user = Engine.atoms.getUser(NativeTypeConversion.stringToInt(uidSspec, -1));
		if (!user.isValid() || user.isVisitor() || user.isSuper() || user.isOwner()) {
			throw new IllegalArgumentException();
		}
		return user;
	}

	private User_ targetUser;
	/**
	 * Set only after the property changes are committed, and rendered to the template as
	 * "unsubscribed".
	 */
	private boolean unsubscribed = false;
	
	@Override
	protected final void init(final Context context) {
		super.init(context);
	}

	private final void checkUnsubscribeAllowedX()
	throws IOException {
		// User-admin rights over the target are demanded only when the server setting requires
		// them; otherwise the encrypted parameter alone chooses the user.
		if (ServerAdmin.getServerDataInterpreter().getDigestUnsubscriptionRequiresUserSetupPermission()) {
			try {
				context.getSecurityManager().checkUserAdminX(targetUser);
			} catch (AuthenticationException e) {
				e.bail(context);
			}
		}
	}
	
	@Override
	public final void generate()
	throws IOException {
		// This must run first: both the permission check and applyChanges read targetUser.
		targetUser = getVerifiedValidTargetUserFromUrl(context.getUrl());
		checkUnsubscribeAllowedX();
		
		String trigger = context.getFormParser().findTrigger();
		// Only the "Apply" trigger writes anything; any other request just renders the page.
		if ("Apply".equals(trigger)) {
			applyChanges();
		}
		
		SdlFactory sdl = context.getSdlFactory();
		CompiledTemplate template = sdl.createTemplate("com.bralatix.sdl.admin.unsubscribe");
		Tag root = template.getRootBlock(sdl);
		Scope scope = sdl.createScope(template, context, root);
		// The scope's current user is the target, not the requester, so the template renders for
		// the user being unsubscribed.
		scope.setCurrentUser(targetUser);
		SimpleProperties.saveBoolean(scope, "unsubscribed", unsubscribed);
		root.eval(scope, context.getWriter());
	}

	@Override
	public final int getVolumeIndex() {
		return 0;
	}
	
	private final void applyChanges()
	throws IOException {
		// The browser ID is checked before any properties are touched.
		context.getSecurityManager().checkBrowserIdX(context);
		
		try {
			PropStore store = targetUser.getUserDataInterpreter().getPropStoreForReadWrite(((Context_)context).getUserContext());
			// Server digests are turned off and the digest list is emptied, and both changes are
			// committed together under an admin record.
			SimpleProperties.saveBoolean(store, "serverdigestson", false);
			SimpleProperties.saveString(store, "digestinfos", "");
			store.commitChanges(context.getSdkFactory().createAdminRecord());
			unsubscribed = true;
			// A log line is written only when someone unsubscribes a user other than themselves.
			if (!targetUser.equals(context.getUser())) {
				Debug.log.println("Allowed the user " + context.getUser() + " to unsubscribe " + targetUser + " from all digests.");
			}
		} catch (Exception e) {
			// Runtime exceptions pass through unchanged, while checked ones are wrapped in
			// TractionRuntimeException.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new TractionRuntimeException(e);
		}
	}
}
