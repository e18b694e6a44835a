package tsi.module;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.log.Debug;

import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.module.one.OneModule;
import tsi.module.two.TwoModule;

/**
 * A static library for managing Modules.
 */
public class ModuleSet {
	/**
	 * Index of the TWO module.
	 */
	public static final int TWO = 0;

	/**
	 * Index of the ONE module.
	 */
	public static final int ONE = 1;

	/**
	 * The absolute default module.
	 */
	public static final int DEFAULT = ONE;

	/**
	 * The number of modules.
	 */
	public static final int MODULE_COUNT = 2;

	/**
	 * The list of modules.
	 */
	public static volatile Module[] modules = null;

	/**
	 * The names of the modules.
	 */
	public static volatile String[] names = null;

	/**
	 * Performs the initialization.
	 */
	public static final synchronized void init() {
		// Runs once. Later calls keep the existing arrays.
		if (modules == null) {
			modules = new Module[MODULE_COUNT];
			names = new String[MODULE_COUNT];
			{
				// Slots are filled by index, so modules[i] and names[i] must stay paired. TWO is
				// index 0 and is asked first in handoff.
				modules[ONE] = new OneModule("one");
				names[ONE] = "one";
			}
			{
				modules[TWO] = new TwoModule("two");
				names[TWO] = "two";
			}
		}
	}

	/**
	 * Determines which module is responsible for handling the request. Gives that module the request.
	 */
	public static final void handoff(final TsiServletRequest req,
			final TsiServletResponse res)
			throws Throwable {
		boolean processed = false;

		// Get the module attribute of the URL (if available).
		final String module = req.getModule();

		// If there is a module associated with the request, then do the following
		if (!processed)
			for (int i = 0; i < modules.length; i++)
				// if the specified module matches a name AND the module wants to
				// handle
				// the request, then have it handle the module.
				if (names[i].equals(module))
					if (modules[i].wants(req, res)) {
						// The first match that wants the request ends the search, even if process
						// returns false; the general scan below then runs.
						processed = handleUsingModule(modules[i], names[i], req, res);
						break;
					}

		// If there is no (valid) module associated with the request, then
		// do the following.
		if (!processed)
			// For each module, ask it if it wants to handle the request. If it
			// does,
			// then have it handle the request.
			for (int i = 0; i < modules.length; i++)
				if (modules[i].wants(req, res)) {
					// A module that already declined the named match is asked again here.
					Debug.module.println(names[i], " wants to handle the request.");
					processed = handleUsingModule(modules[i], names[i], req, res);
					break;
				} else
					Debug.module.println(names[i], " passed on the request.");

		// If no module has handled the request yet, then forward the request
		// to the default module.
		if (!processed)
			processed = handleUsingModule(modules[DEFAULT], names[DEFAULT], req, res);

		// Reached only when the default module also returns false from process.
		if (!processed)
			throw new TractionRuntimeException("No handler available to handle this request.");
	}

	/**
	 * Handles a request by giving the request to a specific module. Accepts the
	 * request objects, modifies the URL and forwards the request to another
	 * module.
	 */
	public static final boolean handleUsingModule(final Module mod,
			final String modname, final TsiServletRequest req,
			final TsiServletResponse res)
			throws Throwable {
		// Ensure that the default character encoding is set correctly on the
		// response object.
		res.setCharacterEncoding(Encoding.getExternalEncoding());
		// Set the current module
		req.setModule(modname);
		// Ask the module to modify the URL, if it needs to.
		mod.modifyURL(req, res);
		// Have the module handle the request.
		final boolean result = mod.process(req, res);
		return result;
	}
}
