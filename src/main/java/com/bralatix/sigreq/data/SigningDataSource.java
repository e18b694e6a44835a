/*
 * Turns a submitted signing form into a signature response entry. setValues first reads the
 * signature requirement ID from the form's bootstrap properties and checks that the current user
 * can read it. When the context requires credentials, it then checks the submitted user name or
 * email address and password against the current user, and finally resolves the space to post
 * into. The result is a small override map (title, project, a "signs" relationship to the
 * requirement and the signer's user ID) layered over the submitted values before the superclass
 * saves them. Verification failures become errors saved on the entry instead of thrown exceptions.
 */
package com.bralatix.sigreq.data;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Authenticator;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.SimpleLogin;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sigreq.SignatureRequirementUtil;

import core.traction.sdk.security.PermissionsTestModerationMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tsi.auth.AuthProvider;
import tsi.http.TsiServletRequest;
import tsi.sdk.data.AbstractEntrySource;
import tsi.sdk.data.EntrySource;

/**
 * An {@link EntrySource} designed for accepting a signature in a response to a signature requirement.
 */
public class SigningDataSource extends EntrySource {
	/**
	 * Form bootstrap property holding the numeric ID of the signature requirement being signed;
	 * its absence is treated as a configuration error, not a user error.
	 */
	private static final String FORM_BOOTSTRAP_PROPERTY_NAME_TARGET_FQID = "targetfqid";

	/**
	 * Resolved from the current user directory on every call rather than stored in a field.
	 */
	private static final Authenticator authenticator() {
		return AuthProvider.getCurrentUserDirectory().getAuthenticator();
	}

	/**
	 * Immutable bundle of already-verified inputs, built by getVerifiedSignatureDataX and read by
	 * getSetValuesProperties and getNewRelationships.
	 */
	private static final class SignatureData {
		private final User signingUser;
		private final TractionId signatureRequirementId;
		private final Project postProject;

		private SignatureData(User signingUser, TractionId signatureRequirementId, Project postProject) {
			this.signingUser = signingUser;
			this.signatureRequirementId = signatureRequirementId;
			this.postProject = postProject;
		}

		@Override
		public final String toString() {
			// Used only in the info log of received signing data; it contains no password.
			return signingUser + ": for requirement " + signatureRequirementId + " (posting in " + postProject + " space)";
		}
	}

	public SigningDataSource(Context context, Configuration configuration, FormDefinition definition, GetProperty properties, AbstractEntrySource.Parameters params) {
		super(context, configuration, definition, properties, params);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Configuration and message errors are saved against the entry instead of being thrown.
	 */
	@Override
	public void setValues(GetProperty values, GetPutProperty errors) {
		// Both verification inside getSetValuesProperties and the superclass save can raise these,
		// so a rejected signature surfaces as an entry error rather than failing the request.
		try {
			super.setValues(getSetValuesProperties(values), errors);
		} catch (ConfigurationException | MessageException e) {
			saveError(e, errors);
		}
	}

	/**
	 * Verification runs first, so nothing is built if the requirement, credentials or target space
	 * are rejected; the exceptions propagate to setValues.
	 */
	private final GetProperty getSetValuesProperties(GetProperty values) {
		SignatureData data = getVerifiedSignatureDataX(values);
		Debug.logInfo("Received signing data: " + data);

		Map<String, String> map = new HashMap<>();
		GetPutProperty props = SimpleProperties.asGetPutProperty(map);
		// The title is saved as a literal token string; it is not expanded here.
		SimpleProperties.saveString(props, "title", "[[ /token sig_title ]]");
		SimpleProperties.saveString(props, "project", data.postProject.getName());

		// The relationship to the requirement is written into the namespace named after the
		// catch-all reference bucket, so the superclass save picks it up with the other values.
		ReferenceBucket relationshipsBucket = ServerConfiguration.getInstance().getDataFactory().getCatchAllReferenceBucket();
		relationshipsBucket.saveToFieldValue(ctx, getNewRelationships(data), props.getNamespace(relationshipsBucket.getName()));

		// Store the signing user's ID with the entry.
		SimpleProperties.saveInt(props.getNamespace("property"), "userid", data.signingUser.getId());

		// Fall back to the submitted values for everything else.
		return SimpleProperties.asGetProperty(map).withDefaults(values);
	}

	/**
	 * Signatures have no draft display title.
	 */
	public String getDraftDisplayTitle(GetProperty values) {
		return null;
	}

	/**
	 * Signatures have no draft type.
	 */
	public PersonalDraftType getDraftType(GetProperty values) {
		return null;
	}

	/**
	 * Signatures have no dependent values.
	 */
	public Map<String, String> getUpdatedDependentValues(GetProperty currentValues, String modifiedKey) {
		return null;
	}

	/**
	 * Order matters: the requirement's existence and readability are checked before any credential
	 * check, so an unreadable requirement fails without asking for a password. The signer recorded
	 * is always ctx.getUser(), never the submitted user name.
	 */
	private final SignatureData getVerifiedSignatureDataX(GetProperty values) throws ConfigurationException, MessageException {
		TractionId signatureRequirementId = getSignatureRequirementId();
		if (SignatureRequirementUtil.signatureRequiresUserCredentials(ctx)) {
			authenticateRequestingUserForSignature(values);
		}
		Project postProject = getSignaturePostProject(signatureRequirementId);

		return new SignatureData(ctx.getUser(), signatureRequirementId, postProject);
	}

	private final TractionId getSignatureRequirementId() throws ConfigurationException, MessageException {
		if (!definition.getFormProperties().hasProperty(FORM_BOOTSTRAP_PROPERTY_NAME_TARGET_FQID)) {
			throw new ConfigurationException("Missing " + FORM_BOOTSTRAP_PROPERTY_NAME_TARGET_FQID + " form bootstarp property?");
		}
		// The -1 is only the loadLong default; presence of the property was checked just above.
		TractionId signatureRequirementId = ctx.getSdkFactory().createTractionId(SimpleProperties.loadLong(definition.getFormProperties(),
			FORM_BOOTSTRAP_PROPERTY_NAME_TARGET_FQID, -1));
		try {
			// An AuthenticationException is turned into a user-facing message that deliberately
			// does not say whether the ID is missing or only unreadable.
			ctx.security().checkReadX(signatureRequirementId, PermissionsTestModerationMode.PERMISSION);
		} catch (AuthenticationException e) {
			Debug.logWarning(Debug.forms, e, "Trying to set up a signature of an invisible signature requirement ID ");
			throw new MessageException("The signature requirement ID either does not exist or you don't have permission to read it.");
		}
		return signatureRequirementId;
	}

	private final Project getSignaturePostProject(TractionId signatureRequirementId) throws ConfigurationException {
		Project postProject = SignatureRequirementUtil.getSignaturePostProject(ctx, signatureRequirementId);
		// A project that resolves but is not valid stops the signature with a configuration error
		// asking for an administrator.
		if (!postProject.isValid()) {
			throw new ConfigurationException("Unable to determine a valid target space for this signature. Please contact a server administrator.");
		}
		return postProject;
	}

	private final void authenticateRequestingUserForSignature(GetProperty values) throws MessageException {
		// The user name is trimmed so stray whitespace cannot fail the comparison; the password is
		// used as submitted, and an empty one passes the null check here and is left to the login
		// verification.
		String userNameOrEmailAddress = StringUtils.trimToEmpty(values.getProperty("sigreq_username"));
		String password = values.getProperty("sigreq_password");
		try {
			if (StringUtils.isBlank(userNameOrEmailAddress) || (password == null)) {
				// Note that simple null checks are needed because it's possible the properties are just not there.
				throw new MessageException("Your user name and password are required for this signature.");
			}
			// The submitted name only has to identify the current user; the password check that
			// follows always logs in under the current user's own name.
			checkMatchesRequestingUserX(userNameOrEmailAddress);
			verifyRequestingUserLogin(password);
		} catch (MessageException e) {
			// Logs the submitted name (never the password) and rethrows so setValues saves the
			// message on the entry.
			Debug.logInfo("Failed to authenticate with user name / email address " + userNameOrEmailAddress + " to sign for " + sourceFactoryConfig);
			throw e;
		}
	}

	/**
	 * Accepts the value if it equals the current user's name or, when it contains '@', one of
	 * their email addresses, ignoring case; for example "Alice" matches the user name "alice". Any
	 * other value gets the generic bad-credentials message, which does not say whether the name or
	 * the password was wrong.
	 */
	private final void checkMatchesRequestingUserX(String userNameOrEmailAddress) {
		User user = ctx.getUser();
		// User names are compared case-insensitively.
		if (user.getName().equalsIgnoreCase(userNameOrEmailAddress)) {
			return;
		}
		if (userNameOrEmailAddress.indexOf('@') != -1) {
			// Check emails.
			for (String emailAddress : user.getEmailAddresses(ctx)) {
				if (userNameOrEmailAddress.equalsIgnoreCase(emailAddress)) {
					return;
				}
			}
		}
		// Report a generic bad credentials message.
		throw new MessageException(SecurityViolationType.BadCredentials.getMessage().toString());
	}

	private final void verifyRequestingUserLogin(String password) {
		// Built from the current user's name rather than the submitted value, along with any
		// client certificate on the request.
		SimpleLogin login = new SimpleLogin(ctx.getUser().getName(), password, ctx.getRequest().getClientCertificate());
		TsiServletRequest req = (TsiServletRequest)ctx.getRequest();
		try {
			// The directory's authenticator needs the servlet response as well, which is why the
			// request is cast to TsiServletRequest.
			authenticator().verifyLogin(req, req.getResponse(), login);
		} catch (UserDirectoryException e) {
			// Directory failures such as a wrong password are reported using the directory's own
			// message.
			throw new MessageException(e.getOriginalMessage().toString());
		}

		// A successful verification that yields a principal other than the session's principal
		// means the credentials belong to another identity; it is logged as an error and rejected.
		// A null principal skips this check.
		final Principal loginPrincipal = login.getPrincipal();
		if ((loginPrincipal != null) && (!loginPrincipal.equals(ctx.getPersonal().getPrincipal()))) {
			Debug.logError(
				new IllegalStateException(),
				"Verified user " + ctx.getUser() + " credentials but the logged in principal " + loginPrincipal + " does not match the user's principal " +
					ctx.getPersonal().getPrincipal());
			throw new MessageException("Failed to verify your credentials. There may be a problem with your account.");
		}
	}

	private final List<NewRelationship> getNewRelationships(SignatureData data) {
		// A single "+:response:signs" relationship pointing at the requirement by its name, so the
		// saved response is linked to the requirement it signs.
		return ImmutableList.of(ctx.getSdkFactory().createNewRelationship("+:response:signs", data.signatureRequirementId.getName()));
	}
}
