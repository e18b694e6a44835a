package com.bralatix.sdk;

import com.google.common.net.MediaType;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.export.ExportFailedException;
import com.bralatix.sdk.export.ExportSdlEvaluator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.ExportUtil;
import com.bralatix.sdk.util.HtmlCleanerAdapter;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;
import com.bralatix.sdk.util.process.ProcessingUtil;
import com.bralatix.sdk.util.process.Processor;
import com.bralatix.sdk.util.process.Producer;
import com.bralatix.sdk.util.process.Result;
import com.bralatix.sdk.util.process.ResultProvider;
import com.bralatix.sdk.util.process.ResultSender;
import com.bralatix.sdk.util.process.TempFileResult;
import com.bralatix.sdk.util.process.TempFileResultProvider;
import com.bralatix.sdk.view.IncludeManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * The class parent of all Exporters
 */
public abstract class Exporter
{
	/**
	 * The HTTP request parameter used to define the name of the file to export to as a download.
	 * This parameter is used in two separate ways:
	 * <ol>
	 * <li>
	 * A way to override a default name for a particular bookmark URL
	 * </li>
	 * <li>
	 * A way for scripts to redirect to a different name for short term purposes
	 * </li>
	 * </ol>
	 * For example, consider wanting to put multiple "Download to Word" links across your site:
	 * <ol>
	 * <li>
	 * If the exportfilename parameter is not used, each of the download URLs would need a different name.</li>
	 * <li>
	 * If exportfilename is used, all of those URLs could be made to be identical and just need to redirect to the various names.</li>
	 * </ol>
	 * In the second usage, the URL could reference a temporary script name in particular.
	 */
	public static final String EXPORT_FILE_NAME_PARAM_NAME = "exportfilename";

	/** The export file name if one isn't defined */
	public static final String DEFAULT_EXPORT_FILE_NAME = "Exported Articles";

	// ================  Configuration Properties
	/** The normal (non error) content type of this exporter */
	public static final String NORMAL_CONTENT_TYPE_PROPERTY_NAME = "Content-type";

	/** The file extension of this exporter */
	public static final String FILE_EXTENSION_PROPERTY_NAME = "extension";

	/** The default normal (non-error) content type is plain text */
	public static final String DEFAULT_NORMAL_CONTENT_TYPE = MediaType.PLAIN_TEXT_UTF_8.toString();
	// =================

	/**
	 * Cleanses thrown exceptions and converts them to the exceptions that are allowed to be thrown by producers and processors.
	 * @param t whatever the exception
	 * @throws IOException if the root cause is an IOException
	 * @throws ExportFailedException if the exporter itself has failed or the root cause is any other exception
	 */
	protected static final void cleanseExceptionForProduceOrProcess(Throwable t) throws IOException, ExportFailedException
	{
		// getRootCause returns null when t has no cause, so t itself is then the root. Errors pass
		// through unchanged, IOException and ExportFailedException are rethrown as themselves, and
		// anything else is wrapped so callers only see the two checked types a producer or
		// processor may throw.
		Throwable rootCause = ExceptionUtils.getRootCause(t);
		if (rootCause == null) // cheaper test than comparison with t
			rootCause = t;
		if (rootCause instanceof Error)
			throw (Error) rootCause;
		if (rootCause instanceof IOException)
			throw (IOException) rootCause;
		if (rootCause instanceof ExportFailedException)
			throw (ExportFailedException) rootCause;
		throw new ExportFailedException(rootCause);
	}

	// ==============================

	/** The external context, which receives the modified journal request as its default journal request */
	protected final Context context;

	/** The configuration */
	protected final Configuration config;

	/** The scope of the configuration file */
	protected final GetProperty settings;

	private final EntrySet entrySet;

	private final JournalRequest jrequest;

	/** The final result of this export (may be null) */
	private Result finalResult;

	// ===============

	/**
	 * Sets up the modified journal request, the entries to export and the logo.
	 * @param context the external context with the current state of the system
	 * @param config the configuration of the exporter
	 * @param settings the settings as a configuration similar to config
	 * @throws MessageException when no entries are identified for export
	 */
	public Exporter(Context context, Configuration config, GetProperty settings)
	{
		// The order of the next three lines is CRITICAL.  Read the description of the Context.setDefaultJournalRequest(JournalRequest)
		this.context = context;
		this.config = config;
		this.settings = settings;
		// The modified request is built from this exporter, so context, config and settings must
		// already be assigned; it is then installed as the context's default before anything below
		// reads the context.
		jrequest = ExportUtil.getModifiedJournalRequest(this);
		context.setDefaultJournalRequest(jrequest);

		// Export targets are chosen from the modified request, so this must follow
		// setDefaultJournalRequest; an empty set aborts construction with a MessageException.
		this.entrySet = ExportUtil.getExportTargets(context, jrequest);
		if (this.entrySet.isEmpty())
			throw new MessageException("There were no entries to export.");  //TODO localize

		// The order of this line is CRITICAL.  YOU MUST SET THE LOGO
		context.setLogo(getLogo());
	}

	/**
	 * All the typical steps to export, which puts the result into the response stream.
	 * @throws IOException if there is a problem reading or writing files (or database)
	 */
	public final void exportForView() throws IOException
	{
		// Set before export so the header is in place even if the export fails and the response is
		// handled elsewhere.
		setNoStoreCacheControl();
		try
		{
			export();
		}
		catch (ExportFailedException e)
		{
			// This always throws, so the send below is reached only after a successful export.
			handleExportFailure(e);
		}
		try
		{
			// The finally releases the result's temporary file whether or not sending succeeds.
			ResultSender.sendHttpNormal(context, finalResult, getContentType());
		}
		finally
		{
			afterResultSent();
		}
	}

	/**
	 * All the typical steps to export, which puts the result into a download file stream.
	 * @throws IOException if there is a problem reading or writing files (or database)
	 */
	public final void exportForDownload() throws IOException
	{
		setNoStoreCacheControl();
		try
		{
			export();
		}
		catch (ExportFailedException e)
		{
			handleExportFailure(e);
		}
		try
		{
			// The download name depends on getContentType, so both must agree on the same
			// configuration.
			ResultSender.sendHttpDownload(context, finalResult, getContentType(), getDownloadFileName());
		}
		finally
		{
			afterResultSent();
		}
	}

	/**
	 * Get the logo for the export.
	 * Ultimately this method will need to accept the type of logo: print
	 * or online, but we aren't there yet.
	 * @return logo to use for the export
	 */
	protected Logo getLogo()
	{
		// A custom logo wins; otherwise the single project's logo is used, and when the entries
		// span several projects (getOnlyProject returns null) the journal's default project
		// settings supply it.
		Logo customLogo = ExportUtil.getCustomLogoImage(this);
		if (customLogo == null)
		{
			Project onlyProject = entrySet.getOnlyProject();
			if (onlyProject == null)
				return context.getJournal().getJournalProperties().getDefaultProjectSettings().getLogo(context); //REVIEW: Does this belong in ExportUtil instead?
			else
				return onlyProject.getSettings().getLogo(context);
		}
		else
		{
			return customLogo;
		}
	}

	private final void setNoStoreCacheControl()
	{
		context.getResponse().setHeader("Cache-Control", "no-store");
	}

	private final void handleExportFailure(ExportFailedException e) throws IOException
	{
		// Unwraps the export failure to its root: runtime exceptions and IOExceptions are rethrown
		// as is, and any other checked cause is wrapped in a TractionRuntimeException, so
		// exportForView and exportForDownload only declare IOException.
		Throwable rootCause = ExceptionUtils.getRootCause(e);
		if (rootCause == null) // cheaper test than comparison with e
			rootCause = e;
		if (rootCause instanceof RuntimeException)
			throw (RuntimeException) rootCause;
		if (rootCause instanceof IOException)
			throw (IOException) rootCause;
		throw new TractionRuntimeException(rootCause);
	}

	private final void afterResultSent()
	{
		// finalResult stays null if export threw before assigning it.
		if (finalResult != null) // defensive
			finalResult.release();
	}

	// ================  Exporter properties

	/**
	 * @return the external context object in its initialized state, based off the request object in the context
	 */
	public final Context getContext()
	{
		return context;
	}

	/**
	 * @return the export configuration in its initialized state, based off the request object in the context
	 */
	public final Configuration getConfiguration()
	{
		return config;
	}

	/**
	 * @return the export settings in its initialized state, based off the request object in the context
	 */
	public final GetProperty getSettings()
	{
		return settings;
	}

	/**
	 * @return the JournalRequest is the result of modifying the default journal request from the journal
	 */
	public final JournalRequest getModifiedJournalRequest()
	{
		return jrequest;
	}

	/**
	 * @return the entry set describing entries for this exporter
	 */
	public final EntrySet getEntries()
	{
		return entrySet;
	}

	/**
	 * If this String is used it will override the renderer parameter set by the interface with the included one here.
	 * <p>
	 * The base returns the "renderer" property of the configuration, or null.
	 *
	 * @return the String as defined in the Javadoc or null giving no override
	 */
	public String getRenderer()
	{
		return SimpleProperties.loadString(getConfiguration(), "renderer", null);
	}

	/**
	 * Modify the JournalRequest.  Subs can use this context, but look to the JournalRequest with most cases and to change the JournalRequest itself.
	 * @param jreq the JournalRequest to modify
	 */
	public void modifyJournalRequest(JournalRequest jreq)
	{
		// does nothing
	}

	// ================  Exporter functions

	/**
	 * Most exporters will want to not show the icslink and use the typical tab headers.
	 *
	 * @param scope of which to modify in lieu of being initialized
	 */
	public void modifyScopeForInitialRendering(Scope scope)
	{
		SimpleProperties.saveBoolean(scope, "showIcsLink", false);
		ExportUtil.setHeadersAndFooters(scope, this);
	}

	/**
	 * Supplies header and footer replacements for the export.  The base supplies none.
	 *
	 * @param context the external context
	 * @return the headers or null if not used
	 */
	public ExportUtil.HeaderFooterReplacements getHeadersAndFooters(Context context)
	{
		return null;
	}

	/**
	 * Content-type full content type of provided supplies the one from the configuration file,
	 * extension supplies a content type that will always be right
	 * @return the suggested content type to put into the header
	 */
	public String getContentType()
	{
		// Precedence: an explicit Content-type property, then a MIME type looked up from the
		// extension property, then plain text UTF-8. A blank value counts as absent.
		String contentType = SimpleProperties.loadString(config, NORMAL_CONTENT_TYPE_PROPERTY_NAME);
		if (StringUtils.isBlank(contentType))
		{
			String fileExtension = SimpleProperties.loadString(config, FILE_EXTENSION_PROPERTY_NAME);
			if (StringUtils.isNotBlank(fileExtension))
				return ServerConfiguration.getInstance().getServer().getMimeTypeFromExtension(fileExtension);
		}
		else
		{
			return contentType;
		}
		return DEFAULT_NORMAL_CONTENT_TYPE;
	}

	/**
	 * @return a suggested name for the downloaded file
	 */
	public String getDownloadFileName()
	{
		// Uses the exportfilename URL parameter when present, otherwise "Exported Articles"; the
		// content type is passed so the name can be given a matching extension.
		return JavaFileUtil.getMinimallyValidFileName(SimpleProperties.loadString(context.getUrl(), EXPORT_FILE_NAME_PARAM_NAME),
			() -> DEFAULT_EXPORT_FILE_NAME,
			getContentType());
	}

	/**
	 * Runs the producer through the chained processors and keeps the final result.
	 *
	 * @throws IOException if there is a problem reading/writing a file
	 * @throws ExportFailedException if there is a problem during the export
	 */
	private final void export() throws IOException, ExportFailedException
	{
		// The producer's output feeds the processors in order and the last result is kept for
		// sending; the processors are expected to be intermediate links followed by one final
		// link.
		finalResult = ProcessingUtil.getResultFromChainedProcessors(getProducer(), getProcessors());
	}

	// ================  Abstract Export Functionality (as well as component functionality)

	/**
	 * Called by {@link #export()} for creating the initial producer of the snippets.
	 * Typically {@link #getDefaultSdlEvaluatorFinalProducer()}
	 *
	 * @return the default SDL Evaluator Producer as appropriate with a final result
	 */
	protected abstract Producer<ExportFailedException> getProducer();

	/**
	 * Called by {@link #export()} together with {@link #getProducer()}.
	 *
	 * @return the processor(s) to use following the producer
	 */
	protected abstract Iterator<Processor<ExportFailedException>> getProcessors();

	/**
	 * Returns an instance of SDL Evaluator {@link Producer}.
	 * Use this if your option selects this.
	 *
	 * @return {@link Producer} option, which should be consulted first
	 */
	protected final Producer<ExportFailedException> getDefaultSdlEvaluatorFinalProducer()
	{
		return getDefaultSdlEvaluatorProducer(createFinalResultHelper());
	}

	/**
	 * @return helper designed for the final result
	 */
	protected final TempFileResult.Helper createFinalResultHelper()
	{
		return new FinalExportResultHelper();
	}

	/**
	 * @param fileExtension file extension of the intermediate result
	 * @return helper designed for at least one intermediate result before a final result
	 */
	protected final TempFileResult.Helper createIntermediateResultHelper(String fileExtension)
	{
		return new IntermediateExportResultHelper(fileExtension);
	}

	/**
	 * Returns an instance of SDL Evaluator {@link Producer}.
	 * Use this if your option selects this.
	 *
	 * @param fileExtension any file with the given extension
	 * @return {@link Producer} option, which should be consulted first
	 * @see #getDefaultSdlEvaluatorFinalProducer
	 */
	protected final Producer<ExportFailedException> getDefaultSdlEvaluatorIntermediateProducer(String fileExtension)
	{
		return getDefaultSdlEvaluatorProducer(createIntermediateResultHelper(fileExtension));
	}

	/**
	 * @param helper helper for the result
	 * @return the ResultProvider to provide a result with a {@link #getProducer() Producer}
	 */
	protected final ResultProvider createResultProvider(TempFileResult.Helper helper)
	{
		return TempFileResultProvider.getInstance(helper);
	}

	/**
	 * @param helper helper for the result
	 * @return default SDL {@link Producer} which takes a helper
	 */
	protected final Producer<ExportFailedException> getDefaultSdlEvaluatorProducer(TempFileResult.Helper helper)
	{
		ResultProvider resultProvider = createResultProvider(helper);
		return new ExportSdlEvaluatorProducer()
		{
			@Override
			public final ResultProvider getResultProvider()
			{
				return resultProvider;
			}
		};
	}

	/**
	 * @return the basic default include manager scope for any SDL export
	 */
	protected final IncludeManager.DocumentScope createDocumentScope()
	{
		IncludeManager include = context.getIncludeManager();
		// The scope is created before the include manager is modified, and the caller closes it
		// (see produce) once evaluation ends.
		IncludeManager.DocumentScope docScope = include.createDocumentScope();
		modifyIncludeManager(include);
		return docScope;
	}

	/**
	 * Modify the include manager to your advantage or your peril.
	 * @param include the include manager of the context
	 */
	protected void modifyIncludeManager(IncludeManager include)
	{
		// Only images are switched to local inclusion, and only when include_images_local is true;
		// other resource types keep their defaults.
		if (getConfiguration().getBooleanProperty("include_images_local", false))
			include.setDefaultIncludeMode(IncludeManager.ResourceType.IMAGE, IncludeManager.Mode.LOCAL);
	}

	// ================  Processor Helper Implementers

	/**
	 * Get the HtmlToXhtmlConverter processor to put in your list by default.
	 * @return convert SDL -> HTML to SDL -> XHTML
	 */
	protected final Processor<ExportFailedException> getHtmlToXhtmlConverter()
	{
		return new IntermediateResultProcessor("xhtml")
		{
			@Override
			public final void process(InputStream html, TractionOutputStream xhtml) throws IOException, ExportFailedException
			{
				try
				{
					// Any failure from the cleaner is converted so only IOException or
					// ExportFailedException leaves this processor.
					HtmlCleanerAdapter.cleanHtml().clean(html, xhtml);
				}
				catch (Exception e)
				{
					cleanseExceptionForProduceOrProcess(e);
				}
			}
		};
	}

	// ================  Producer and result helpers

	private abstract class ExportSdlEvaluatorProducer implements Producer<ExportFailedException>
	{
		@Override
		public final void produce(TractionOutputStream out) throws IOException, ExportFailedException
		{
			// The document scope is closed by try-with-resources even when evaluation fails,
			// before the exception is converted.
			try (IncludeManager.DocumentScope docScope = createDocumentScope())
			{
				ExportSdlEvaluator.getInstance(Exporter.this).eval(out);
			}
			catch (Exception e)
			{
				cleanseExceptionForProduceOrProcess(e);
			}
		}
	}

	/**
	 * Shared helper for temp-file results: all of them report the exporter's context, the
	 * configuration name and the export debug writer.
	 */
	private abstract class ExportTempFileResultHelper implements TempFileResult.Helper
	{
		protected ExportTempFileResultHelper()
		{
		}

		@Override
		public final Context getContext()
		{
			return context;
		}

		@Override
		public final String getName()
		{
			return getConfiguration().getName();
		}

		@Override
		public final NamedLogWriter getDebugWriter()
		{
			return Debug.export;
		}
	}

	private final class FinalExportResultHelper extends ExportTempFileResultHelper
	{
		private FinalExportResultHelper()
		{
		}

		@Override
		public final String getSuggestedTempFileExtension()
		{
			// The final temp file takes the default extension for the exporter's content type, so
			// it matches what is sent.
			return ServerConfiguration.getInstance().getServer().getDefaultExtensionFromMimeType(getContentType());
		}
	}

	private final class IntermediateExportResultHelper extends ExportTempFileResultHelper
	{
		private final String fileExtension;

		private IntermediateExportResultHelper(String fileExtension)
		{
			this.fileExtension = fileExtension;
		}

		@Override
		public final String getSuggestedTempFileExtension()
		{
			// Intermediate files use the extension given by the processor, such as "xhtml" for the
			// HTML to XHTML step.
			return fileExtension;
		}
	}

	// ================  Export result processor

	private abstract class ExportResultProcessor implements Processor<ExportFailedException>
	{
		private final ResultProvider resultProvider;

		protected ExportResultProcessor(TempFileResult.Helper helper)
		{
			// Each processor gets its own result provider, built once when the processor is
			// created.
			this.resultProvider = createResultProvider(helper);
		}

		@Override
		public final ResultProvider getResultProvider()
		{
			return resultProvider;
		}
	}

	/**
	 * The final result processor (assume the pattern to be only intermediate result processor links and then one final result processor link).
	 * <p>
	 * You may not even want this, but if you need so, it's here.
	 */
	protected abstract class FinalResultProcessor extends ExportResultProcessor
	{
		protected FinalResultProcessor()
		{
			// Uses the final helper, so this link's output is typed by the exporter's content
			// type; it belongs last in the chain.
			super(createFinalResultHelper());
		}
	}

	/**
	 * An intermediate result processor (assume the pattern to be only intermediate result processor links and then one final result processor link).
	 */
	protected abstract class IntermediateResultProcessor extends ExportResultProcessor
	{
		protected IntermediateResultProcessor(String fileExtension)
		{
			// Uses an intermediate helper whose temp file carries the given extension.
			super(createIntermediateResultHelper(fileExtension));
		}
	}
}
