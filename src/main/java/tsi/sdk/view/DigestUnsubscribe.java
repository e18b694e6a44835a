/*
 * Serves a one-click page that turns off all digests for the user whose encrypted id is in the URL
 * parameter "z". getUserParameterValue produces that value, and getVerifiedValidTargetUserFromUrl
 * reverses it, so links built with the first are accepted by the second. generate decodes and
 * validates the user and optionally checks user-admin permission. It applies the change when the
 * "Apply" trigger is present, then renders the unsubscribe template with the target as current
 * user and an "unsubscribed" flag. Applying needs a valid browser id and commits both cleared
 * settings under one admin record.
 */
package tsi.sdk.view;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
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
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.sdk.view.InternalTractionView;

import java.io.IOException;

import tsi.admin.ServerAdmin;
import tsi.util.Crypt;

/**
 * Provides 'one-click' unsubscription from all digests to a specified user.
 */
public final class DigestUnsubscribe extends InternalTractionView {
    /**
     * URL parameter name for the encrypted user id.
     */
    public static final String PARAM_NAME_USER = "z";

    /**
     * Encrypts the user's numeric id with Crypt.journal_encrypt; the result is the value to send
     * as PARAM_NAME_USER.
     */
    public static final String getUserParameterValue(final User user) {
        return Crypt.journal_encrypt(String.valueOf(user.getId()));
    }

    /**
     * A missing parameter, an undecryptable value, an invalid user and a built-in account all end
     * in the same message-less IllegalArgumentException, so callers cannot tell these cases apart.
     */
    @VisibleForTesting
    public static final User_ getVerifiedValidTargetUserFromUrl(final CTractionUrl url) throws IllegalArgumentException {
        final String uidSspec = url.getParameter(PARAM_NAME_USER);
        if (uidSspec == null) {
            throw new IllegalArgumentException();
        }
        final String uidSpec = Crypt.journal_decrypt(uidSspec);
        if (uidSpec == null) {
            throw new IllegalArgumentException();
        }
        // A decrypted value that is not a number becomes -1, which is then looked up like any
        // other id.
        final User_ user = Engine.atoms.getUser(NativeTypeConversion.stringToInt(uidSpec, -1));
        if (!user.isValid() || user.isBuiltInAccount()) {
            throw new IllegalArgumentException();
        }
        return user;
    }

    /**
     * Set at the start of each generate call, then used by the permission check, applyChanges and
     * the render.
     */
    private User_ targetUser;
    /**
     * Becomes true only after the commit in applyChanges returns, and reaches the template as
     * "unsubscribed".
     */
    private boolean unsubscribed = false;

    public DigestUnsubscribe(final ViewAssembly va) {
        super(va);
    }

    @Override
    public final void generate() throws IOException {
        // Step 1: check for form parameter targeting a user to unsubscribe
        targetUser = getVerifiedValidTargetUserFromUrl(context.getUrl());

        // Runs before any Apply is honoured, so when the server requires it, a caller without
        // user-admin rights over the target is bailed before anything changes.
        checkUnsubscribeAllowedX();

        // Step 2: check for an "Apply" button response; if we got one, apply
        // the changes, and set a flag used to display a confirmation message.
        final String trigger = context.getFormParser().findTrigger();
        if ("Apply".equals(trigger)) {
            applyChanges();
        }

        // Step 3: set up rendering environment and render the output

        final SdlFactory sdl = context.getSdlFactory();

        final CompiledTemplate template = sdl.getCompiledTemplate("com.bralatix.sdl.admin.unsubscribe");
        final Tag root = template.getRootBlock();
        final Scope scope = sdl.createGlobalScope(template, context, root);

        // The template renders for the target user rather than for the requester.
        scope.setCurrentUser(targetUser);
        SimpleProperties.saveBoolean(scope, "unsubscribed", unsubscribed);

        root.eval(scope, context.getWriter());
    }

    @Override
    public final int getVolumeIndex() {
        return 0;
    }

    // Private Internals

    private final void checkUnsubscribeAllowedX() throws IOException {
        // The user-admin check applies only when this server setting is on; otherwise the decoded
        // link alone selects the user.
        if (ServerAdmin.getServerDataInterpreter().getDigestUnsubscriptionRequiresUserSetupPermission()) {
            try {
                context.getSecurityManager().checkUserAdminX(targetUser);
            } catch (final AuthenticationException e) {
                e.bail(context);
            }
        }
    }

    private final void applyChanges() throws IOException {
        // checkBrowserIdX runs before any property is read for writing or changed.
        context.checkBrowserIdX();

        try {
            final PropStore userProps = targetUser.getUserDataInterpreter().getPropStoreForReadWrite(ctx().getUserContext());

            // turn off server digests for the user
            SimpleProperties.saveBoolean(userProps, "serverdigestson", false);
            // clear the user's digest settings
            SimpleProperties.saveString(userProps, "digestinfos", "");

            // Both property changes are committed together, and unsubscribed is set only if this
            // call returns.
            userProps.commitChanges(context.getSdkFactory().createAdminRecord());

            unsubscribed = true;

            // Log if the person unsubscribing didn't just try to unsubscribe themselves
            if (!targetUser.equals(context.getUser())) {
                Debug.log.println("Allowed the user " + context.getUser() + " to unsubscribe " + targetUser + " from all digests.");
            }
        } catch (final RuntimeException e) {
            // Runtime failures are rethrown in wrapped form, leaving unsubscribed false.
            throw TractionRuntimeException.fromException(e);
        }
    }

}
