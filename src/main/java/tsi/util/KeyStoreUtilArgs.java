package tsi.util;

/**
 * Class to hold and parse command-line arguments.
 *
 **/
class KeyStoreUtilArgs {
	public KeyStoreUtilArgs(String[] args) {
		int i;
		if (args != null) {
			if (args.length < 1) {
				usage();
			}
			action = args[0];
			String key,val;
			// Options are read as pairs after the action word; an odd trailing option is ignored.
			for (i = 2; i < args.length; i+= 2) {
				key = args[i-1];
				val = args[i];
				if (key.equals("-keystore")) {
					keystore = val;
				} else if (key.equals("-storepass")) {
					storepass = val.toCharArray();
				} else if (key.equals("-keypass")) {
					keypass = val.toCharArray();
				} else if (key.equals("-keyfile")) {
					keyfile = val;
				} else if (key.equals("-certfile")) {
					certfile = val;
				} else {
					usage();
				}
			}
			// The key password falls back to the store password when it is not given.
			if (keypass == null) keypass = storepass; // give the new keypass the value of storepass if not specified.
		}

	}

	private void usage() {
		// Prints usage and exits with a non-zero status, so a bad command line is reported as a failure.
		System.err.println("usage: storekey [-keystore keystore] [-storepass storepass] [-certfile cert.pem] [-keyfile privkey.der]");
		System.exit(1);
	}

	public String action = null;
	public String keystore = "testkeys";
	public char[] storepass = "passphrase".toCharArray();
	public char[] keypass = null;
	public String alias = null;
	public String keyfile = "privkey.pem";
	public String certfile = "cert.pem";
}
