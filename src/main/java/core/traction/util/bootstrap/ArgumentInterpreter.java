/*
 * Parses the server's command-line arguments into public fields in one pass of the constructor,
 * then lets callers check the outcome and print help. Options are matched case-insensitively,
 * except the -debug prefix, and options that take a value read the next element. Unknown options,
 * and value options at the end of the list, do not throw but set printUsage. checkValidX later
 * turns that flag into a failure report to a TestResultHandler. The static printUsage overloads
 * all funnel into the PrintWriter version, which writes the help text and flushes.
 */
package core.traction.util.bootstrap;

import com.bralatix.sdk.util.TestResultHandler;

import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;

/** This class is responsible for holding the values of each of the
 * command-line boolean flag-based and twofer arguments passed into the
 * server, and for parsing them from the command line.
 */

public final class ArgumentInterpreter {

	/**
	 * Yields an instance with every field at its default, as if no arguments were given, so
	 * requireExitKeypress stays true.
	 */
	public static final ArgumentInterpreter createEmptyInstance() {
		return new ArgumentInterpreter(new String[0]);
	}

	public static final ArgumentInterpreter createInstance(final String[] args) {
		return new ArgumentInterpreter(args);
	}

// START Unsorted fields
	public String throttles = null;
	public boolean verify = false;
	public boolean rebuild = false;
	public boolean testRebuild = false;
	public boolean exitAfterRebuild = false;
	public boolean ignoreBadGrammars = false;
	public boolean requireExitKeypress = true;
	/**
	 * Starts true, so shutdown waits for a key unless -noexitkeypress clears it.
	 */
	public boolean restart = false;
	public boolean winservice = false;
	public boolean heartbeat = false;
	public boolean ignorelockfile = false;
	public String mboximport = null;
	public String proj = null;
	public String debuglevel = null;
	public boolean debug = false;
	public boolean importkey = false;
	public String cert = null;
	public String key = null;
	public boolean importcacert = false;
	public boolean importtrustcert = false;
	public boolean removecacert = false;
	public boolean removetrustcert = false;
	public String alias = null;
	public String cacert = null;
	public boolean listcacerts = false;
	public boolean listtrustcerts = false;
	public boolean genkey = false;
	public boolean certreq = false;
	public boolean disableEmail = false;
	public boolean migrate2webdav = false;
	public boolean fixR31acls = false;
	public boolean hashpwd = false;
	public boolean forceftrebuild = false;
	public boolean junit = false;
	/**
	 * Set by any unknown option or by a value option missing its value, and read by checkValidX.
	 * It is separate from the static printUsage methods that share its name.
	 */
	public boolean printUsage = false;
	public boolean dev = false;
	public boolean noAutomaticLicenseCreation = false;
// END
	public String serverHomeDirectory = null;

	/**
	 * Walks args left to right. For value options the index is advanced with ++i so the value is
	 * not read again as an option: for example {"-t", "5", "-ver"} sets throttles to "5" and then
	 * sets verify.
	 */
	public ArgumentInterpreter(final String[] args) {
		for (int i = 0, argCount = args.length; i < argCount; ++i) {
	        // Tested before and outside the lowercased switch, so only lowercase -debug is seen
	        // here. Anything starting with it, such as -debugx, never reaches the default case.
	        if (args[i].startsWith("-debug")) {
                // A module list needs '=' right after -debug and more than eight characters in
                // total: -debug=db,net gives the level "db,net", and each further such argument is
                // appended after a comma.
                if (  (args[i].length() > 8) && (args[i].charAt(6) == '=')  ) {
                    debug = true;
                    String curdebug = args[i].substring(7);
                    if (debuglevel != null)
                        debuglevel = debuglevel + "," + curdebug;
                    else
                        debuglevel = curdebug;
                }
                else {
					// A -debug without a usable list turns debugging on and drops any modules
					// gathered from earlier -debug= arguments.
					debug = true;
					debuglevel = null;
				}
	        } else {
				// Lowercasing makes the cases below match mixed-case input such as -noExitKeypress
				// from the help text.
				switch (args[i].toLowerCase()) {
				case "-p":
					// -p still swallows its port value, so the number is not taken as an unknown
					// option; without a value it is a usage error.
					if (i+1 < argCount) {
						System.err.println("The -p command line argument for specifying a custom port is no longer supported. Ignoring -p "+args[++i]);
						break;
					} else
						printUsage = true;
					break;
				case "-t":
					if (i+1 < argCount)
						throttles = args[++i];
					else
						printUsage = true;
					break;
				case "-ver":
					verify = true;
					break;
				case "-rebuild":
					rebuild = true;
					break;
				case "-checkrebuild":
					testRebuild = true;
					break;
				case "-exitafterrebuild":
					exitAfterRebuild = true;
					break;
				case "-ignorebadgrammars":
					ignoreBadGrammars = true;
					break;
				case "-noexitkeypress":
					requireExitKeypress = false;
					break;
				case "-ignorelockfile":
					ignorelockfile = true;
					break;
				case "-ignored": // accepted without effect
					break;
				case "-restart":
					restart = true;
					break;
				case "-winservice":
					winservice = true;
					break;
				case "-heartbeat":
					heartbeat = true;
					break;
				case "-import":
					if (i+1 < argCount)
						mboximport = args[++i];
					else
						printUsage = true;
					break;
				case "-proj":
					if (i+1 < argCount)
						proj = args[++i];
					else
						printUsage = true;
					break;
				case "-ximportkey":
					importkey = true;
					break;
				case "-ximportcacert":
					importcacert = true;
					break;
				case "-ximporttrustcert":
					importtrustcert = true;
					break;
				case "-xcertreq":
					certreq = true;
					break;
				case "-xgenkey":
					genkey = true;
					break;
				// Each pair of labels here is an alias for the same flag.
				case "-xlistcacert":
				case "-xlistcacerts":
					listcacerts = true;
					break;
				case "-xremovecacert":
				case "-xremcacert":
					removecacert = true;
					break;
				case "-xlisttrustcert":
				case "-xlisttrustcerts":
					listtrustcerts = true;
					break;
				case "-xremovetrustcert":
				case "-xremtrustcert":
					removetrustcert = true;
					break;
				case "-alias":
					if (i+1 < argCount)
						alias = args[++i];
					else
						printUsage = true;
					break;
				case "-cert":
					if (i+1 < argCount)
						cert = args[++i];
					else
						printUsage = true;
					break;
				case "-cacert":
					if (i+1 < argCount)
						cacert = args[++i];
					else
						printUsage = true;
					break;
				case "-key":
					if (i+1 < argCount)
						key = args[++i];
					else
						printUsage = true;
					break;
				case "-xhashpwd":
					hashpwd = true;
					break;
				case "-disableemail":
					disableEmail = true;
					break;
				case "-migrate2webdav":
					migrate2webdav = true;
					break;
				case "-fixr31acls":
					fixR31acls = true;
					break;
				case "-forceftrebuild":
					forceftrebuild = true;
					break;
				case "-junit":
					junit = true;
					break;
				case "-dev":
					dev = true;
					break;
				case "-noautomaticlicensecreation":
					noAutomaticLicenseCreation = true;
					break;
				// These old spellings without the x prefix are reported and skipped. They do not
				// set printUsage, so startup still passes checkValidX.
				case "-importkey":
				case "-importcacert":
				case "-importtrustcert":
				case "-certreq":
				case "-genkey":
				case "-listcacert":
				case "-listcacerts":
				case "-removecacert":
				case "-remcacert":
				case "-listtrustcert":
				case "-listtrustcerts":
				case "-removetrustcert":
				case "-remtrustcert":
				case "-hashpwd":
					deprecated(args[i]);
					break;
				// Three spellings set the same home directory. The last one given wins, as it does
				// for every value option.
				case "-home":
				case "-serverhome":
				case "-serverhomedirectory":
					if (i+1 < argCount)
						serverHomeDirectory = args[++i];
					else
						printUsage = true;
					break;
				// Any other argument, including a stray value after a flag that takes none, marks
				// the command line as invalid.
				default:
					printUsage = true;
				}
	        }
        }
    }

	/**
	 * Reports to the handler whether the arguments could all be read: a failure when any option
	 * was unknown or lacked its value.
	 */
	public final void checkValidX(final TestResultHandler handler) {
		if (printUsage) {
			handler.onFailure(new IllegalArgumentException("Invalid command line arguments."));
		} else {
			handler.onSuccess();
		}
	}

	private static void deprecated(final String arg) {
		System.err.println("Ignoring deprecated option: "+arg);
	}

	/**
	 * Writes the help text to standard error.
	 */
	public static final void printUsage() {
		printUsage(System.err);
	}

	public static final void printUsage(final PrintStream ps) {
		// This PrintWriter uses the platform default charset; the overload below takes an explicit
		// one.
		printUsage(new PrintWriter(ps));
	}

	public static final void printUsage(final PrintStream ps, final Charset charset) {
		printUsage(new PrintWriter(new OutputStreamWriter(ps, charset)));
	}

	/**
	 * Flushes but does not close the writer, so the caller's stream stays open after the text is
	 * written.
	 */
	public static final void printUsage(final PrintWriter pw) {
		pw.println("  [ -rebuild       ]    rebuild the journal before starting");
		pw.println("  [ -restart       ]    enable restart feature.  Exit code 3=restart, 2=shutdown, -1=error.");
		pw.println();
		pw.println("  [ -noExitKeypress ]   do not require a keypress to acknowlege");
		pw.println("                        any messages the server displays on shutdown.");
		pw.println();
		pw.println();
		pw.println("  [ -debug=<module><,module>... ]    output debug messages.");
		pw.println("                        for the modules listed.");
		pw.println("                        Specify -debug=all for all modules.");
		pw.println();
		pw.println("  [ -home <path> ]      use the given path as the home directory.");
		pw.println("                        This is required for environments in which");
		pw.println("                        multiple TeamPage servers are to be run");
		pw.println("                        from the same installation, but is not");
		pw.println("                        otherwise necessarily or advised.");
		pw.println();
		pw.flush();
	}
}
