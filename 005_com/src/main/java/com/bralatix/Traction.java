/*
 * Entry point that starts the server process. main() can run only once per JVM, guarded by an
 * atomic flag. It checks the arguments (printing usage and exiting with status 1 if they are
 * invalid) and may set the home directory from the command line or the com.bralatix.home property.
 * It then runs the service environment initializer and finally builds and runs the server.
 * isReadyToGenerateViews() lets other code poll the running server through Engine.traction.
 */
package com.bralatix;

import com.bralatix.sdk.util.TestResultHandler;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.Engine;
import core.traction.util.bootstrap.ArgumentInterpreter;
import core.traction.util.bootstrap.BootstrapUtil;
import core.traction.util.bootstrap.TractionServer;
import core.traction.util.bootstrap.TractionServerFactory;

import java.io.File;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

import tsi.file.webdav.slide.TractionHttpClientBuilderFactory;

public class Traction {

	private static final AtomicBoolean hasRun = new AtomicBoolean(false);

	/*
	 * Main method. You may pass some arguments.
	 */
	public static final void main(final String[] args) throws IllegalStateException {
		// Use our own HttpClient builder factory for the WebDAV client.
		System.setProperty("org.apache.webdav.lib.WebdavClient.HttpClientBuilderFactory", TractionHttpClientBuilderFactory.class.getName());
		// compareAndSet makes any second call fail, even when two threads race; the flag is never
		// reset.
		if (! hasRun.compareAndSet(false, true)) {
			throw new IllegalStateException("com.bralatix.Traction has already been run.");
		}

		final ArgumentInterpreter argumentInterpreter = ArgumentInterpreter.createInstance(args);
		// On invalid arguments the handler exits the JVM, so the code below only runs with valid
		// arguments.
		argumentInterpreter.checkValidX(printUsageAndExitOnFailure());

		final File home = getHomeDirectory(argumentInterpreter);
		// The command-line home directory takes precedence over the com.bralatix.home property;
		// with neither, the home is left unchanged.
		if (home != null) {
			try {
				// Set the server home directory before the environment is initialized.
				Engine.config.setHome(home, true);
			} catch (Exception e) {
				// If setting home fails, the process ends with status 1 before any environment
				// initialization.
				e.printStackTrace(System.err);
				System.exit(1);
			}
		}

		try {
			ServiceEnvironmentInitializer.createInstance(argumentInterpreter).run();
		} catch (Exception e) {
			BootstrapUtil.handleFatalInitException(e);
		}

		Engine.config.printServiceStartupMessage();

		// The server is created only after the environment initializer has finished.
		final TractionServer server = TractionServerFactory.setUpAndCreate();
		server.run();
	}

	private static final TestResultHandler printUsageAndExitOnFailure() {
		return new TestResultHandler() {
			@Override
			public final void onSuccess() {}
			@Override
			public final void onFailure(final Exception e) {
				printUsage();
				System.exit(1);
			}
		};
	}

	public static void printUsage() {
		System.err.println("usage: com.bralatix.Traction");
		ArgumentInterpreter.printUsage(System.err, Charset.defaultCharset());
		System.err.flush();
		ThreadsUtil.tryToSleep(250l);	// Give the output stream a chance to flush.
	}

	public static boolean isReadyToGenerateViews() {
		final TractionServer server = Engine.traction;
		if (server == null) {
			// False while Engine.traction is still null, for example before a server has been
			// published there.
			return false;
		}
		return server.isReadyToGenerateViews();
	}

	private static final File getHomeDirectory(final ArgumentInterpreter argumentInterpreter) {
		// A blank or whitespace-only command-line value falls through to the property. For
		// example, a non-blank serverHomeDirectory of "data" wins even if com.bralatix.home is
		// also set.
		if (! StringUtils.isBlank(argumentInterpreter.serverHomeDirectory)) {
			return new File(argumentInterpreter.serverHomeDirectory);
		}

		final String customHome = System.getProperty("com.bralatix.home");
		if (! StringUtils.isBlank(customHome)) {
			return new File(customHome);
		}

		return null;
	}

}
