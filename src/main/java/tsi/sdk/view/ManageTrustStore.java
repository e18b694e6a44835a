/*
 * Shows and edits one of the server's standard keystores, chosen by the "name" URL parameter as
 * keys, trustcerts or untrusted. The constructor loads that store. If loading throws a
 * TractionRuntimeException, the request is redirected to the keystore password view with a return
 * URL that keeps the name parameter. process sends each trigger to a handler that checks the
 * browser id, changes the store, saves it and sets a feedback string, and uploaded temporary files
 * are deleted afterwards. modifyScopeOther then passes the name, feedback, description and, for
 * the key store, its key entry and signing request to the template scope.
 */
package tsi.sdk.view;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAssembly;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.security.KeyStoreWrapper;
import tsi.admin.security.SecurityAdmin;

public final class ManageTrustStore extends AdminDialog {

	/**
	 * process_ matches these trigger names. TRIGGER_NO_OP is the empty string, which is also what
	 * a null trigger becomes through StringUtils.defaultString.
	 */
	public static final String TRIGGER_ADD = "add";
	public static final String TRIGGER_REM = "rem";
	public static final String TRIGGER_IMPORTKEY = "importkey";
	public static final String TRIGGER_IMPORTSIGNED = "importsigned";
	public static final String TRIGGER_DELETE = "delete";
	public static final String TRIGGER_TRUSTCERT = "trustcert";
	public static final String TRIGGER_NO_OP = "";

	/**
	 * Parameter names read by the handlers: PARAM_CERTIFICATES carries selected aliases, while
	 * PARAM_NEWCERT, PARAM_CERT, PARAM_KEY and PARAM_SIGNCERT name uploaded files.
	 */
	public static final String PARAM_NAME = "name";
	public static final String PARAM_ALIAS = "alias";
	public static final String PARAM_CERTIFICATES = "certificates";
	public static final String PARAM_NEWCERT = "newcert";
	public static final String PARAM_CERT = "cert";
	public static final String PARAM_KEY = "key";
	public static final String PARAM_SIGNCERT = "signcert";

	/**
	 * Values of PARAM_NAME. Only NAME_KEYS and NAME_UNTRUSTED get their own description; any other
	 * value gets the trusted-certificates description.
	 */
	public static final String NAME_KEYS = "keys";
	public static final String NAME_TRUSTCERTS = "trustcerts";
	public static final String NAME_UNTRUSTED = "untrusted";

	/**
	 * A TractionRuntimeException from loading is treated as needing the keystore password, so the
	 * request is redirected to the storepass view. A new exception is then thrown, so the caller
	 * never continues without a store. An IOException becomes a ConfigurationException naming the
	 * type.
	 */
	public static final KeyStoreWrapper getKeyStoreWrapperOrForceSetPassword(Context context,
			SecurityAdmin.StandardKeyStoreType type, Collection<String> keepOnRedirect) {
		try {
			return SecurityAdmin.getStandardKeyStore(type);
		} catch (TractionRuntimeException e) {
			redirectToSetKeyStorePassword(context, keepOnRedirect);
			throw new TractionRuntimeException();
		} catch (IOException e) {
			throw new ConfigurationException("Failed to load keystore "+type, e);
		}
	}
	/**
	 * The returnto URL has the current view type and only the listed parameters copied from the
	 * current URL. For example, keepOnReturn {"name"} on a name=keys request returns to this view
	 * with name=keys. An IOException from the redirect is wrapped in a TractionRuntimeException.
	 */
	public static final void redirectToSetKeyStorePassword(Context context, Collection<String> keepOnReturn) {
		try {
			var cururl = context.getUrl();
			TractionUrl newurl = context.getSdkFactory().createUrl(false);
			var returnto = context.getSdkFactory().createUrl(false);
			for(var keep : keepOnReturn)
				returnto.setParameter(keep, cururl.getParameter(keep));
			returnto.setType(cururl.getType());
			newurl.setType("storepass");
			newurl.setParameter("returnto",returnto.toString());
			context.sendRedirectAndCompleteView(newurl.toString());
		} catch(IOException e) {
			throw new TractionRuntimeException(e);
		}		
	}

	/**
	 * Each string stays empty unless its handler succeeds, and modifyScopeOther copies all four to
	 * the scope.
	 */
	private String addfeedback = "";
	private String remfeedback = "";
	private String keyfeedback = "";
	private String signedfeedback = "";

	/**
	 * Used when the URL carries no name parameter.
	 */
	private String name = NAME_TRUSTCERTS;

	private final String description;

	private final KeyStoreWrapper store;

	public ManageTrustStore(ViewAssembly assembly) {
		super(assembly);
		CTractionUrl url = context.getUrl();
		name = SimpleProperties.loadString(url, PARAM_NAME, name);
		// name is turned into the keystore type enum, with TRUSTED passed as the fallback. Keeping
		// PARAM_NAME across the password redirect brings the user back to the same store.
		store = getKeyStoreWrapperOrForceSetPassword(context,
				ObjectsUtil.enumFromString(SecurityAdmin.StandardKeyStoreType.class, name,
						SecurityAdmin.StandardKeyStoreType.TRUSTED), Collections.singleton(PARAM_NAME));
		if (NAME_KEYS.equals(name)) 
			description = i18n.core("managetruststore_keys_description",
					"Contains a single entry for the private key of the server.");
		else if (NAME_UNTRUSTED.equals(name)) 
			description = i18n.core("managetruststore_untrusted_description",
					"Contains certificates not trusted by Traction.");
		else
			description = i18n.core("managetruststore_trusted_description",
					"Certificates to trust for secure communication with services such as directory and mail servers.");
	}
	
	@Override
	protected AdminType getAdminType() {
		return AdminType.SERVER;
	}
	

	/**
	 * The finally block runs the cleanup even when a handler throws, so uploaded files do not
	 * outlive a failed request.
	 */
	@Override
	protected final void process(String trigger) throws IOException {
		try {
			process_(trigger);
		} finally {
			// make sure any temporary files are deleted after we
			// use them to populate the keystore
			FileUtil.deleteTemporaryFiles(context);
		}
	}

	private final void process_(String trigger) throws IOException {
		// Reset and Apply only clear isDirty. An unrecognised trigger is logged and otherwise
		// ignored.
		switch (StringUtils.defaultString(trigger)) {
		case "Reset":
		case "Apply":
			isDirty = false;
			break;
		case TRIGGER_ADD:
			addCertificate();
			break;
		case TRIGGER_REM:
			removeCertificate();
			break;
		case TRIGGER_TRUSTCERT:
			moveCertificatesFromUntrustedToTrusted();
			break;
		case TRIGGER_IMPORTKEY:
			importKey();
			break;
		case TRIGGER_IMPORTSIGNED:
			importSignedCsr();
			break;
		case TRIGGER_DELETE:
			deleteTrustStore();
			break;
		case TRIGGER_NO_OP:
			break;
		default:
			// unknown trigger
			Debug.logWarning("Unknown trust store manager trigger '" + trigger + "'");
		}
	}

	/**
	 * Removes the whole store after the browser-id check; no save follows.
	 */
	private final void deleteTrustStore() {
		ctx().checkBrowserIdX();
		store.delete();
	}

	/**
	 * Saves and sets feedback only when a file was uploaded and importSignedCertificate returned
	 * true, so a failed import leaves signedfeedback empty.
	 */
	private final void importSignedCsr() {
		ctx().checkBrowserIdX();
		TempFile signed = context.getRequest().getFile(PARAM_SIGNCERT);
		if (signed != null && store.importSignedCertificate(signed)) {
			signedfeedback = i18n.core("feedback_import_successful","Import successful.");
			store.save();
		}
	}

	/**
	 * Both the certificate and the key file must be uploaded, and the store is saved only when
	 * importKey returns true.
	 */
	private final void importKey() {
		ctx().checkBrowserIdX();
		TempFile cert = context.getRequest().getFile(PARAM_CERT);
		TempFile key = context.getRequest().getFile(PARAM_KEY);
		if (cert != null && key != null && store.importKey(cert, key)) {
			keyfeedback = i18n.core("feedback_import_successful","Import successful.");
			store.save();
		}
	}

	/**
	 * An alias is removed from this store only when the trusted store accepted its certificate, so
	 * a rejected certificate stays where it was. Both stores are saved after the loop even if
	 * nothing moved. Loading the trusted store can redirect to the password view, just as the
	 * constructor can.
	 */
	private final void moveCertificatesFromUntrustedToTrusted() {
		ctx().checkBrowserIdX();
		ArrayList<String> trustcert = new ArrayList<String>();
		SimpleProperties.loadList(context.getUrl(), PARAM_CERTIFICATES, trustcert, 1);
		KeyStoreWrapper trusted = getKeyStoreWrapperOrForceSetPassword(
				context, SecurityAdmin.StandardKeyStoreType.TRUSTED, Collections.singleton(PARAM_NAME));
		for (String alias : trustcert) {
			X509Certificate cur = store.getCertificate(alias);
			if (trusted.addCertificate(cur)) {
				store.removeCertificate(alias);
				store.addFeedback("Added " + cur.getSubjectDN() + " to the trusted certificates.");
			}
		}
		trusted.save();
		store.save();
	}

	/**
	 * The count includes only aliases whose removal returned true. For example, three selected
	 * aliases, one of them already gone, report 2.
	 */
	private void removeCertificate() {
		ctx().checkBrowserIdX();
		List<String> remove = new ArrayList<String>();
		SimpleProperties.loadList(context.getUrl(), PARAM_CERTIFICATES, remove, 1);
		int count = 0;
		for (String s : remove) {
			if (store.removeCertificate(s))
				count++;
		}
		store.save();
		remfeedback = i18n.core("managetruststore_feedback_removed_cert_count", new String[] { String.valueOf(count) });
	}

	/**
	 * Returns without saving or feedback when there are no uploads or the newcert file is absent.
	 */
	private final void addCertificate() {
		ctx().checkBrowserIdX();
		if (context.getRequest().getFiles().isEmpty())
			return;
		TempFile newCert = context.getRequest().getFile(PARAM_NEWCERT);
		if (newCert == null)
			return;
		int count = store.addCertificates(getNewCertificateAlias(newCert), newCert);
		store.save();
		addfeedback = i18n.core("managetruststore_feedback_added_cert_count", new String[] { String.valueOf(count) });
	}

	@Override
	protected final void modifyScopeOther(Scope scope) {
		super.modifyScopeOther(scope);
		scope.setVariable(PARAM_NAME, name);
		scope.setVariable("addfeedback", addfeedback);
		scope.setVariable("remfeedback", remfeedback);
		scope.setVariable("keyfeedback", keyfeedback);
		scope.setVariable("signedfeedback", signedfeedback);
		scope.setVariable("description", description);
		scope.setVariable("genkey", context.getUrl().getUrlGenerator().view("genkey"));
		// The haskey flag and CSR apply only to the key store, and the CSR is generated only when
		// a "traction" key entry exists.
		if (NAME_KEYS.equals(name)) {
			boolean haskey = store.isKeyEntry("traction");
			SimpleProperties.saveBoolean(scope, "haskey", haskey);
			if (haskey)
				scope.setVariable("csr", store.generateCertificateSigningRequest("traction"));
		}
		store.modifyScope(scope);
	}

	/**
	 * The store picks a free alias from the optional alias parameter and the uploaded file's name.
	 */
	private final String getNewCertificateAlias(TempFile newCertFile) {
		return store.getAvailableAlias(SimpleProperties.loadString(context.getUrl(), PARAM_ALIAS),
				newCertFile.getFilename());
	}

}
