package com.bralatix;

import com.bralatix.sdk.util.TestResultHandler;
import com.tractionsoftware.commons.util.OneTimeRunnable;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.Engine;
import core.traction.util.bootstrap.ArgumentInterpreter;
import core.traction.util.bootstrap.BootstrapUtil;
import core.traction.util.bootstrap.TractionServerFactory;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.lang3.StringUtils;

import tsi.file.webdav.slide.TractionHttpClientBuilderFactory;

public class Traction {

    /**
     * Invalid arguments print the usage and exit with status 1.
     */
    private static final class PrintUsageAndExitOnFailureTestHandler implements TestResultHandler {
        @Override public final void onSuccess() {}

        @Override public final void onFailure(Exception e) {
            printUsage();
            System.exit(1);
        }
    }

    private static final class TractionTask extends OneTimeRunnable {

        private final ArgumentInterpreter interpreter;

        private TractionTask(ArgumentInterpreter interpreter) {
            this.interpreter = interpreter;
        }

        @Override
        protected final void runImpl() {
            System.setProperty(
                    "org.apache.webdav.lib.WebdavClient.HttpClientBuilderFactory", 
                    TractionHttpClientBuilderFactory.class.getName()
                    );

            File home = getHomeDirectory(this.interpreter);
            // With no home from the arguments or the property, the engine's default home is kept.
            if (home != null) {
                try {
                    Engine.config.setHome(home, true);
                } catch (Exception e_configError) {
                    //In startup environment; stack trace is sufficient
                    e_configError.printStackTrace( System.err );
                    // A home directory that cannot be used ends the process before any server
                    // initialization.
                    System.exit(1);
                }
            }

            /* Before we start is where we do our own preparation of the server.
             */
            try {
                // Any initialization failure goes to the fatal handler. The server is started only
                // after this returns.
                ServiceEnvironmentInitializer.createInstance( this.interpreter ).run();
            } catch (Exception e_initServerConfiguation) {
                BootstrapUtil.handleFatalInitException(e_initServerConfiguation);
            }

            Engine.config.printServiceStartupMessage();

            TractionServerFactory.createDefaultInstance().createTractionServer().run();
        }

    }

    /**
     * Starts the server. The server home folder is taken from the command line arguments
     * or, failing that, from the system property <samp>com.bralatix.home</samp>.
     * 
     * @param args Command line arguments.
     */
    public static final void main(final String[] args) {
        ArgumentInterpreter interpreter = ArgumentInterpreter.createInstance(args);
        interpreter.checkValidX(new PrintUsageAndExitOnFailureTestHandler());

        new TractionTask(interpreter).run();
    }

    /**
     * Prints out the usage directions.
     */
    public static void printUsage() {
        // Intentionally direct System.err output, since engine not yet initialized.
        System.err.println("usage: com.bralatix.Traction");
        // Charset.defaultCharset() is used because System.err writes in the platform default
        // encoding.
        ArgumentInterpreter.printUsage( System.err, Charset.defaultCharset() );
        System.err.flush();

        // Give the error message the best chance of being printed before the JVM exits.
        ThreadsUtil.tryToSleep(250L);
    }


    private static final File getHomeDirectory(ArgumentInterpreter interpreter) {
        // The command-line value wins over com.bralatix.home. Blank values are treated as absent,
        // for example "  " falls through.
        if ( !StringUtils.isBlank( interpreter.serverHomeDirectory ) ) {
            return new File(interpreter.serverHomeDirectory);
        }

        String customHome = System.getProperty("com.bralatix.home");
        if ( ! StringUtils.isBlank(customHome) ) {
            return new File(customHome);
        }

        return null;
    }



}
