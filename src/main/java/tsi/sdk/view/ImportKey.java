/*
 * Server-level admin dialog that imports a certificate and its private key into the KEYS key
 * store. The constructor obtains the store wrapper once. An "import" submission reads two uploaded
 * files into the store, and modifyScopeOther then exposes the store's variables plus a feedback
 * message to the template.
 */
package tsi.sdk.view;

import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import tsi.admin.security.KeyStoreWrapper;
import tsi.admin.security.SecurityAdmin;

public class ImportKey extends AdminDialog {

	public final static String TRIGGER_IMPORT = "import";

	private final KeyStoreWrapper store;
	private String keyfeedback;
	
	public ImportKey(final ViewAssembly assembly) {
		super(assembly);
		keyfeedback = "";
		store = ManageTrustStore.getKeyStoreWrapperOrForceSetPassword(
				context,
				SecurityAdmin.StandardKeyStoreType.KEYS,
				Collections.emptyList());
	}

	@Override
	protected AdminType getAdminType(){
		return AdminType.SERVER;
	}
	
	@Override
	protected void process(final String trigger) throws IOException {
		// The finally block clears the request's temporary upload files even when the import
		// throws.
		try {
			process_(trigger);
		} finally {
			FileUtil.deleteTemporaryFiles(context);
		}
	}
	
	private void process_(final String trigger) {
		switch (trigger) {
		case "Reset":
		case "Apply":
			isDirty = false;
			break;
		case TRIGGER_IMPORT:
			ctx().checkBrowserIdX();
			importKey();
			break;
		default:
			break;
		}
		
		FileUtil.deleteTemporaryFiles(context);
	}
	
	@Override
	protected void modifyScopeOther(final Scope scope) {
		super.modifyScopeOther(scope);
		
		store.modifyScope(scope);
		
		SimpleProperties.saveString(scope, "keyfeedback", keyfeedback);
	}
	
	private final void importKey() { 
		List<? extends TempFile> files = context.getRequest().getFiles();
		// Uploads are taken by position: the first is the certificate and the second is the key.
		// With fewer than two files nothing is imported and the feedback stays empty.
		if (files.size() >= 2) {
			TempFile certificate = files.get(0);
			TempFile key = files.get(1);
			// The store is saved and success reported only when importKey returns true.
			if (store.importKey(certificate, key)) {
				keyfeedback = i18n.core("feedback_import_successful", "Import successful.");
				store.save();
			}
		}
	}
	
}
