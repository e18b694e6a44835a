package tsi.sdk.view;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.util.Collections;

import tsi.admin.ServerAdmin;
import tsi.admin.security.KeyStoreWrapper;
import tsi.admin.security.SecurityAdmin;
import tsi.admin.security.X500Wrapper;

public class GenKey extends AdminDialog {

	public static final String TRIGGER_GENERATE = "generate";

	public static final String PARAM_VALIDITY = "validity";
	public static final String PARAM_KEYSIZE = "keysize";
	public static final String PARAM_KEYALG = "keyalg";


	public static final String PARAM_CN = "cn";
	public static final String PARAM_OU = "ou";
	public static final String PARAM_O = "o";
	public static final String PARAM_L = "l";
	public static final String PARAM_S = "s";
	public static final String PARAM_C = "c";


	private KeyStoreWrapper store = null;

	@Override
	protected void init(Context context) {
		// Opens the KEYS store, or forces the user to set its password if that is needed.
		store = ManageTrustStore.getKeyStoreWrapperOrForceSetPassword(
				context,
				SecurityAdmin.StandardKeyStoreType.KEYS,
				Collections.emptyList());
	}


	@Override
	protected AdminView.AdminType getAdminType() {
		return AdminView.AdminType.SERVER;
	}

	@Override
	protected void process(String trigger) throws IOException {
		switch (trigger) {
			// Reset and Apply only clear the dirty flag; nothing is saved here.
			case "Reset", "Apply" -> isDirty = false;

			case TRIGGER_GENERATE -> {
				// The browser id is verified before a key is generated, so generation only happens
				// from a verified submit.
				ctx().verifyBrowserIdX();
				genKey();
			}

			// A null trigger would make a plain switch throw, so it is listed here and ignored
			// together with unknown triggers.
			case null, default -> {}
		}
	}


	@Override
	protected void modifyScopeOther(Scope scope) {
		super.modifyScopeOther(scope);

		store.modifyScope(scope);

		//
		// pre-populate the CN, using whatever we believe to
		// be the server's name.  The other fields need to be filled
		// in by the user.
		//
		String cn = ServerAdmin.getServerDataInterpreter().getAuthority(false);
		if (cn != null) {
			// strip any port from the provided name.
			int colon = cn.indexOf(':');
			// For example, "host:8443" gives "host".
			if (colon != -1) {
				cn = cn.substring(0, colon);
			}
		}
		SimpleProperties.saveString(scope, PARAM_CN, cn);
	}


	/**
	 * Generates a key under the alias "traction" from the request parameters
	 * and saves the keystore if the generation succeeds.
	 *
	 * @throws IOException if there is an issue saving the store.
	 */
	private final void genKey()  throws IOException {
		CTractionUrl url = context.getUrl();

		X500Wrapper x500 = new X500Wrapper(
				SimpleProperties.loadString(url, PARAM_CN ),
				SimpleProperties.loadString(url, PARAM_OU ),
				SimpleProperties.loadString(url, PARAM_O  ),
				SimpleProperties.loadString(url, PARAM_L  ),
				SimpleProperties.loadString(url, PARAM_S  ),
				SimpleProperties.loadString(url, PARAM_C  ));

		// The key algorithm defaults to RSA, the key size to 2048 and the validity to 365. When
		// generation fails, nothing is saved and the dialog is shown again.
		boolean genKeyResult = store.generateKey(
				"traction",
				SimpleProperties.loadString(url, PARAM_KEYALG, "RSA"),
				SimpleProperties.loadInt(url, PARAM_KEYSIZE, 2048),
				SimpleProperties.loadInt(url, PARAM_VALIDITY, 365),
				x500 );

		if (genKeyResult) {
			store.save();

			// now redirect to the keys view so the newly created
			// store shows up.

			TractionUrl newurl = url.copy();
			newurl.setType("managetruststore");
			newurl.setParameter("name", "keys");

			context.getResponse().sendRedirect(newurl.toString(), false);

			// Throwing ends the view after the redirect, so no page body is written on top of it.
			throw new ViewCompleteException();
		}

	}

}
