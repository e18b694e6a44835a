/*
 * Runs the command-line security checks and key or certificate commands before the main process
 * starts. The constructor captures the security info and journal list, and doTestsAndImports is
 * the entry point. handleAll initializes SecurityAdmin, runs any trusted-certificate command when
 * a current journal exists, then branches on whether the maximum security level is above zero with
 * a journal present. Both branches can leave a keystore password in server_pw for a single
 * getPassword call, or set warnInsecure when a key or trusted CA list is missing. Many paths end
 * in exitTractionAfterKeypress.
 */
package core.traction.util.bootstrap;

import com.bralatix.sdk.i18n;

import core.traction.Engine;

import tsi.admin.DbList;
import tsi.admin.ServerAdmin;
import tsi.admin.security.CSecurityInfo;
import tsi.admin.security.SecurityAdmin;

/*
 * Handles security set-up and key importing from the command line. May call exitTractionAfterKeypress().
 */
public final class SecuritySetup {

	/**
	 * Parsed command-line flags and file arguments that choose which operations run.
	 */
	private final ArgumentInterpreter args;

	/**
	 * Set by ensureServerKey when no server key exists, and by handleSecurity when the level is
	 * above 1 but no trusted CA list exists.
	 */
	private boolean warnInsecure = false;

	private final CSecurityInfo seci;
	private final DbList dblist;

	/**
	 * Keystore password, set by handleNewServerKey or ensureServerKey and cleared once it is
	 * handed out.
	 */
	private char[] server_pw;

	/**
	 * Reads the security info and journal list once, and every later check in this class uses
	 * these copies.
	 */
	public SecuritySetup(final ArgumentInterpreter args) {
		this.args = args;
		seci = SecurityAdmin.getSecurityInfo();
		dblist = ServerAdmin.getDbList();
	}

	/**
	 * One-shot read: the field is cleared before returning, so a second call returns null.
	 */
	public final char[] getPassword() {
		final char[] ret = server_pw;
		forgetPassword();
		return ret;
	}

	public final void forgetPassword() {
		server_pw = null;
	}

	/*
	 * Perform certain tests and process commands that perform certain imports before starting Traction's main process.
	 */
	public final void doTestsAndImports() {

		// A mailbox import skips every security step, so server_pw stays null and warnInsecure
		// stays false.
		if (args.mboximport == null) {
			// Do not perform initializations if this is a mailbox import.
			handleAll();
		}

		if (warnInsecure) {
		}

	}

	private final void handleAll() {
		// Always attempt to initialize.
		if (!SecurityAdmin.init()) {
			Engine.shutdown.exitTractionAfterKeypress();
		}
		// The trusted-certificate commands need a current journal, so they are skipped without
		// one.
		if (dblist.hasCurrent()) {
			// Handle those imports that require a journal.
			handleTrustAndCaCertImports();
		}
		// Only allow creation of keys or certificates signing requests if the journal is secure.
		if (seci.getMaxSecure() > 0 && dblist.hasCurrent()) {
			handleSecureJournal();
		} else {
			// Reached when the level is 0 or no journal is current.
			handleInsecureOrNoJournal();
		}
	}

	private final void handleTrustAndCaCertImports() {

		// The trust and CA flags share one import path. Each command below ends in
		// exitTractionAfterKeypress, so only one of them is meant to run per launch.
		if (args.importtrustcert || args.importcacert) {
			if (args.cacert == null || args.alias == null) {
				System.err.println(i18n.core("console_message_must_supply_ca_cert_and_alias"));
				Engine.shutdown.exitTractionAfterKeypress();
			}
			SecurityAdmin.importTrustcert(args.cacert, args.alias, SecurityAdmin.getPassword());
			Engine.shutdown.exitTractionAfterKeypress();
		}

		if (args.listtrustcerts || args.listcacerts) {
			SecurityAdmin.listTrustcerts(SecurityAdmin.getPassword());
			Engine.shutdown.exitTractionAfterKeypress();
		}

		if (args.removetrustcert || args.removecacert) {
			if (args.alias != null) {
				SecurityAdmin.removeTrustcert(args.alias, SecurityAdmin.getPassword());
				Engine.shutdown.exitTractionAfterKeypress();
			} else {
				System.err.println(i18n.core("console_message_specify_ca_cert_to_remove_by_alias"));
				Engine.shutdown.exitTractionAfterKeypress();
			}
		}

	}

	private final void handleSecureJournal() {

		// If both flags are given, key generation wins and the certificate request is not handled.
		if (args.genkey) {
			handleKeyGeneration();
		} else if (args.certreq) {
			handleCertRequirement();
		}

		// The providers are set up before a key is imported or read.
		SecurityAdmin.initSecurityProviders();

		System.err.println();

		if (args.importkey) {
			handleNewServerKey();
		} else {
			ensureServerKey();
		}

		if (seci.getMaxSecure() > 0) {
			handleSecurity();
		}

	}

	private final void handleInsecureOrNoJournal() {
		// Records whether a refused key operation needs the follow-up guidance printed at the end.
		boolean moreInstructions = false;

		// Server keys, certificate signing requests and imports are only allowed for secured journals.
		if (args.importkey || args.genkey || args.certreq) {
			moreInstructions = true;
			System.err.println(i18n.core("console_message_operation_requires_tls_or_tls_with_ca_to_perform"));
		}
		// secured servers must have a server key
		if (seci.getMaxSecure() > 0) {
			// This also covers a secured level with no current journal, so a missing key is still
			// reported.
			ensureServerKey();
		}

		if (moreInstructions) {
			System.err.println();
			// With a journal, the user is told to enable security in server setup. Without one,
			// they are told to create a journal first.
			if (dblist.hasCurrent()) {
				System.err.println(i18n.core("console_message_enable_security_from_server_setup_network_page"));
			} else {
				System.err.println(i18n.core("console_message_follow_link_to_create_new_journal"));
			}
		}
	}

	private final void handleKeyGeneration() {
		if (!SecurityAdmin.checkForRequiredSecurityProviders()) {
			Engine.shutdown.exitTractionAfterKeypress();
		}
		// Only prints instructions that name the keystore path. No key is created here.
		System.err.println(i18n.core("console_message_generating_a_key", new String[] { SecurityAdmin.getKeystoreFilePath() }));
		System.err.println(i18n.core("console_message_generating_a_key_tips", new String[] { SecurityAdmin.getKeystoreFilePath() }));
		Engine.shutdown.exitTractionAfterKeypress();
	}

	private final void handleCertRequirement() {
		if (!SecurityAdmin.checkForRequiredSecurityProviders()) {
			Engine.shutdown.exitTractionAfterKeypress();
		}
		// A certificate request needs an existing key. Otherwise the user is told to generate one
		// first.
		if (SecurityAdmin.keyExists()) {
			System.err.println(i18n.core("console_message_generating_certification_requests", new String[] { SecurityAdmin.getKeystoreFilePath() }));
			System.err.println(i18n.core("console_message_generating_certification_requests_tips", new String[] { SecurityAdmin.getKeystoreFilePath() }));
		} else {
			System.err.println(i18n.core("console_message_generate_key_before_cert_request"));
		}
		Engine.shutdown.exitTractionAfterKeypress();
	}

	private final void handleNewServerKey() {
		if (args.cert == null || args.key == null) {
			System.err.println(i18n.core("console_message_must_supply_key_and_cert_to_import_key"));
			Engine.shutdown.exitTractionAfterKeypress();
		}
		// The password returned by importKey is kept for getPassword.
		server_pw = SecurityAdmin.importKey(args.key, args.cert);
	}

	private final void ensureServerKey() {
		if (SecurityAdmin.keyExists()) {
			server_pw = SecurityAdmin.getPassword();
		} else {
			// The message takes the keystore path, the property name "secure" and the file
			// "Traction.properties".
			System.err.println(i18n.core("console_message_secure_server_has_no_key", new String[] { SecurityAdmin.getKeystoreFilePath(), "secure", "Traction.properties" }));
			warnInsecure = true;
		}
	}

	private final void handleSecurity() {
		if (!SecurityAdmin.trustcertsExists()) {
			// A missing trusted CA list matters only above level 1, which the message treats as
			// client authentication. At level 1 it is ignored.
			if (seci.getMaxSecure() > 1) {
				System.err.println(i18n.core("console_message_client_auth_server_has_no_tca_list", new String[] { SecurityAdmin.getTrustedFilePath(), "secure", "Traction.properties" }));
				System.err.println(i18n.core("console_message_client_auth_server_has_no_tca_list_details"));
				warnInsecure = true;
			}
		}
	}

}
