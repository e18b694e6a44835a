package tsi.sdk.gwt.sdl;

import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;
import com.bralatix.sdk.util.log.TeeLogWriter;
import com.tractionsoftware.commons.util.ThreadsUtil;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.config.ConfigurationManager;
import tsi.config.GwtFactory;
import tsi.config.GwtWidgetConfig;
import tsi.sdk.sdl.SdlFactory_;

import util.admin.Util;

/**
 * A class with a <code>main(String[] args)</code> method that generates Java
 * source code from SDL templates.
 *
 */
public final class GwtGenerator {
	/**
	 * The {@link NamedLogWriter} used as output for SDL template compilation.
	 */
	private static final class GwtGeneratorLogWriter extends NamedLogWriter {
		/**
		 * Creates and configures an instance of {@link NamedLogWriter} to use
		 * as a "log" for SDL template compilation, writing through a
		 * {@link TeeLogWriter} named "gwtgenerator" to the provided log
		 * writer.
		 * 
		 * @param log
		 *            The {@link PrintWriter} to use for logging
		 * @return A configured {@link NamedLogWriter}
		 */
		static final GwtGeneratorLogWriter createInstance(PrintWriter log) {
			// The tee is named "gwtgenerator" and forwards to the given writer, so compilation
			// messages go wherever that writer goes.
			TeeLogWriter tee = new TeeLogWriter("gwtgenerator");
			tee.add(log);
			GwtGeneratorLogWriter writer = new GwtGeneratorLogWriter(tee,
					"GwtGenerator", "GWT SDL-to-Java");
			// Enabled explicitly so info and warning messages are written rather than dropped.
			writer.setEnabled(true);
			return writer;
		}

		private GwtGeneratorLogWriter(TeeLogWriter tee, String name,
				String description) {
			super(tee, name, description);
		}
	}

	/**
	 * An encapsulation of the infrastructure necessary to compile template
	 * files: the {@link SdlFactory_}, the {@link GwtFactory}, and the logger.
	 */
	public static final class GeneratorState implements AutoCloseable {
		private final SdlFactory_ sdl;

		private final GwtFactory gwt;

		private final NamedLogWriter log;

		/**
		 * Creates an instance encapsulating the factories from the
		 * {@link ConfigurationManager}. This should only be called on a running
		 * server.
		 * 
		 * @return A new {@link GeneratorState} instance
		 * @throws IllegalStateException
		 *             If {@link ConfigurationManager} has not been initialized
		 */
		public static final GeneratorState createInstanceForRunningServer() {
			// Fails fast instead of initialising, because a running server is expected to have set
			// up the ConfigurationManager already.
			if (!ConfigurationManager.isInitialized()) {
				throw new IllegalStateException();
			}
			return new GeneratorState(ConfigurationManager.getSdlFactory(),
					ConfigurationManager.getGwtFactory());
		}

		/**
		 * Initialises the ConfigurationManager for standalone compilation if needed, so main can
		 * run outside a server.
		 */
		private static final GeneratorState createInstanceForCommandLine() {
			if (!ConfigurationManager.isInitialized()) {
				ConfigurationManager.initForGwtSdlToJavaCompilation();
			}
			return new GeneratorState(ConfigurationManager.getSdlFactory(),
					ConfigurationManager.getGwtFactory());
		}

		private GeneratorState(SdlFactory_ sdl, GwtFactory gwt) {
			// Logs to System.err through a writer that flushes instead of closing, so close() does
			// not shut stderr.
			this(sdl, gwt, IOUtil
					.getFlushInsteadOfClosePrintWriter(System.err));
		}

		private GeneratorState(SdlFactory_ sdl, GwtFactory gwt, PrintWriter log) {
			this.sdl = sdl;
			this.gwt = gwt;
			this.log = GwtGeneratorLogWriter.createInstance(log);
		}

		@Override
		public final void close() {
			// Closes only the log writer; the factories come from ConfigurationManager and are
			// left open.
			this.log.close();
		}

		public final SdlFactory sdlFactory() {
			return sdl;
		}

		public final GwtFactory gwtFactory() {
			return gwt;
		}
	}

	public static final void main(String[] args) throws IOException {
		ThreadsUtil.tryToSetCurrentThreadName("GwtGenerator");
		Util.basicInitForOtherProcess();
		try (GeneratorState state = GeneratorState
				.createInstanceForCommandLine()) {
			// With no arguments every configured widget is compiled; otherwise each argument is
			// looked up as a widget name.
			if (args.length == 0) {
				compileAll(state);
			} else {
				for (String arg : args) {
					GwtWidgetConfig widget = state.gwt.getWidget(arg);
					// An unknown name is logged and skipped, so the remaining arguments are still
					// processed.
					if (widget == null) {
						Debug.logWarning(state.log, "Widget not found: " + arg);
					} else {
						compile(state, widget);
					}
				}
			}
		}
	}

	public static final void compileAll(GeneratorState state)
			throws IOException {
		for (GwtWidgetConfig widget : state.gwt.getWidgets()) {
			compile(state, widget);
		}
	}

	public static final void compile(GeneratorState state, GwtWidgetConfig widget)
			throws IOException {
		// A widget without a template is reported and skipped rather than treated as an error.
		CompiledTemplate template = widget.getTemplate(state.sdl);
		if (template == null) {
			Debug.logInfo(state.log, "Nothing to do for " + widget
					+ " (no SDL template)");
			return;
		}
		if (!template.isValid()) {
			Debug.logError(state.log,
			/* ex */null, "SDL compilation for " + widget + " failed: "
					+ template.getFatalError());
			return;
		}
		Tag root = template.getRootBlock();
		Scope scope = state.sdl.createGlobalScope(template, null, root);
		// Tags find the factories through this scope entry; GwtOutput.includeSdl does nothing
		// without it.
		scope.setCurrent(GeneratorState.class, state);
		// Tags write their Java files themselves, so anything written to this stream goes to the
		// log.
		root.eval(scope, state.log);
		Debug.logInfo(state.log, "Completed compilation for " + widget);
	}
}
