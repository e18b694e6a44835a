/*
 * Base class for exports that turns a journal's selected entries into a document and sends it to
 * the HTTP response. `init` must run first: it stores the context, configuration and settings,
 * builds the request and entry set, and sets the logo. `exportForView` and `exportForDownload`
 * pass the subclass's producer and its chain of processors to `ProcessingUtil`, keep the final
 * `Result`, send it inline or as an attachment, and then release it. The inner helper classes give
 * each stage a temp-file result provider tied to this export's context, name and debug log.
 */
package com.bralatix.sdk;

import com.google.common.net.MediaType;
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

@SuppressWarnings("unused")
public abstract class Exporter {

	/**
	 * This is the name of the URL parameter used to manually set the file name.
	 */
	public static final String EXPORT_FILE_NAME_PARAM_NAME = "exportfilename";
	
	/**
	 * This is the default download file name, used when the URL parameter
	 * {@link #EXPORT_FILE_NAME_PARAM_NAME} is missing, blank or just ".".
	 */
	public static final String DEFAULT_EXPORT_FILE_NAME = "Exported Articles";

	/**
	 * This is the export-level configuration property name for the content type.
	 */
	public static final String NORMAL_CONTENT_TYPE_PROPERTY_NAME = "Content-type";

	/**
	 * This is the default content type, which can be overridden by
	 * export-level configuration properties.
	 */
	public static final String DEFAULT_NORMAL_CONTENT_TYPE = MediaType.PLAIN_TEXT_UTF_8.toString();

	/**
	 * These fields are set only in `init`, so the export and getter methods rely on `init` having
	 * been called first.
	 */
	private Context context;
	private Configuration config;
	protected GetProperty settings;
	/**
	 * Written by `export`, then read by the send step and released by `afterResultSent`.
	 */
	private Result finalResult;
	private EntrySet entrySet;
	private JournalRequest jrequest;

	/**
	 * The fields are assigned before `ExportUtil.getModifiedJournalRequest(this)` and `getLogo`
	 * run, because both are given or read state from this object. `getLogo` reads `entrySet`, so
	 * the entry set must be loaded before it.
	 */
	public void init(Context context, Configuration config, GetProperty settings) {
		this.context = context;
		this.config = config;
		this.settings = settings;
		this.jrequest = ExportUtil.getModifiedJournalRequest(this);
		context.setDefaultJournalRequest(jrequest);

		entrySet = ExportUtil.getExportTargets(context, jrequest);
		// An empty entry set stops initialisation with a user-facing message, so no logo is set on
		// the context.
		if (entrySet.isEmpty()) {
			throw new MessageException("There were no entries to export.");
		}
		context.setLogo(getLogo());
	}

	/**
	 * This indicates that the export will be delivered to a view page.
	 */
	public final void exportForView() throws IOException {
		// The no-store header is set before any export output is produced or sent.
		setNoStoreCacheControl();

		try {
			export();
		} catch (ExportFailedException ex) {
			// `handleExportFailure` throws on every path, so a failed export never reaches the
			// send step or the release in `finally`.
			handleExportFailure(ex);
		}

		try {
			ResultSender.sendHttpNormal(context, finalResult, getContentType());
		} finally {
			// Releasing in `finally` frees the result's temp storage even if sending it to the
			// client throws.
			afterResultSent();
		}
	}

	/**
	 * This indicates that the export will be downloaded immediately.
	 */
	public final void exportForDownload() throws IOException {
		setNoStoreCacheControl();

		try {
			export();
		} catch (ExportFailedException ex) {
			handleExportFailure(ex);
		}

		try {
			ResultSender.sendHttpDownload(context, finalResult, getContentType(), getDownloadFileName());
		} finally {
			afterResultSent();
		}
	}

	/**
	 * Lookup order: a custom logo from `ExportUtil`, then the logo of the entry set's single
	 * project, then the journal's default project logo when `getOnlyProject` returns null.
	 */
	protected Logo getLogo() {
		Logo customLogo = ExportUtil.getCustomLogoImage(this);
		if (customLogo == null) {
			Project p = entrySet.getOnlyProject();
			if (p == null) {
				return context.getJournal().getJournalProperties().getDefaultProjectSettings().getLogo(context);
			} else {
				return p.getSettings().getLogo(context);
			}
		} else {
			return customLogo;
		}
	}

	private final void setNoStoreCacheControl() {
		context.getServletResponse().setHeader("Cache-Control", "no-store");
	}

	private final void handleExportFailure(ExportFailedException ex) throws IOException {
		// Rethrow the root cause directly if it is unchecked or an IOException,
		// otherwise wrap it in a runtime exception.
		
		final Throwable rootCause = ExceptionUtils.getRootCause(ex);
		// If no root cause is found, the original exception is used instead of null.
		final Throwable toWrap = (rootCause == null) ? ex : rootCause;
		
		// A wrapped `RuntimeException` ends up here. `cleanseExceptionForProduceOrProcess` wraps
		// it in an `ExportFailedException`, and this step unwraps it again.
		if (toWrap instanceof RuntimeException) {
			throw (RuntimeException) toWrap;
		}
		if (toWrap instanceof IOException) {
			throw (IOException) toWrap;
		}
		// Any other checked root cause is wrapped unchecked, so both public export methods only
		// declare `IOException`.
		throw new TractionRuntimeException(toWrap);
	}
	
	private final void afterResultSent() {
		// Null check so that releasing is skipped when no result was stored.
		if (finalResult != null) {
			finalResult.release();
		}
	}
	
	public final Context getContext() {
		return context;
	}

	public final Configuration getConfiguration() {
		return config;
	}

	public final GetProperty getSettings() {
		return settings;
	}

	public final JournalRequest getModifiedJournalRequest() {
		return jrequest;
	}

	public final EntrySet getEntries() {
		return entrySet;
	}

	/**
	 * Get the value of the "renderer" property for this export.
	 *
	 * @return the renderer for this export, or null if none is configured
	 */
	public String getRenderer() {
		return SimpleProperties.loadString(getConfiguration(), "renderer", null);
	}

	public void modifyJournalRequest(JournalRequest jreq) {
		// do nothing by default
	}

	public void modifyScopeForInitialRendering(Scope scope) {
		// The iCalendar link is not shown during initial rendering.
		SimpleProperties.saveBoolean(scope, "showIcsLink", false);

		ExportUtil.setHeadersAndFooters(scope, this);
	}

	/**
	 * Get the replacement tokens for headers and footers for this export.  The
	 * default implementation returns null for no replacements.
	 *
	 * @param context allows access to things that may be useful while constructing header or footer replacements
	 * @return the header and footer replacements for this export
	 */
	public ExportUtil.HeaderFooterReplacements getHeadersAndFooters(Context context) {
		return null;
	}

	/**
	 * Returns the content type configured for this export, or
	 * {@link #DEFAULT_NORMAL_CONTENT_TYPE} if none is set.
	 */
	public String getContentType() {
		return SimpleProperties.loadString(config, NORMAL_CONTENT_TYPE_PROPERTY_NAME, DEFAULT_NORMAL_CONTENT_TYPE);
	}

	/**
	 * Takes the name from the URL parameter. For example, "report." has its trailing dot removed
	 * to give "report", which has no extension, so it becomes "report.pdf" when the extension
	 * setting is "pdf". A name like "data.csv" is kept as is. A blank name or "." gives "Exported
	 * Articles.pdf".
	 */
	public String getDownloadFileName() {
		final String PROPERTY_NAME = EXPORT_FILE_NAME_PARAM_NAME;
		String name = SimpleProperties.loadString(context.getUrl(), PROPERTY_NAME, "");
		if (StringUtils.isBlank(name) || ".".equals(name)) {
			name = DEFAULT_EXPORT_FILE_NAME + "." + getDownloadFileExtension();
		} else {
			name = StringUtils.removeEnd(name, ".");
			if (StringUtils.isBlank(JavaFileUtil.getExtension(name, ""))) {
				name = name + "." + getDownloadFileExtension();
			}
		}
		return name;
	}

	public String getDownloadFileExtension() {
		String ext = SimpleProperties.loadString(settings, "extension", null);
		// A missing "extension" setting becomes an empty string rather than null.
		return (ext == null) ? "" : ext;
	}

	private final void export() throws IOException, ExportFailedException {
		// The producer's output feeds the first processor, and the chained result is stored for
		// sending and later release.
		finalResult = ProcessingUtil.getResultFromChainedProcessors(getProducer(), getProcessors());
	}

	protected abstract Producer<ExportFailedException> getProducer();

	protected abstract Iterator<Processor<ExportFailedException>> getProcessors();
	
	/**
	 * Wraps SDL evaluation of this export as a producer. Subclasses of it supply only
	 * `getResultProvider`.
	 */
	private abstract class ExportSdlEvaluatorProducer implements Producer<ExportFailedException> {
		
		@Override
		public final void produce(TractionOutputStream tout) throws IOException, ExportFailedException {
			// The document scope is opened for the evaluation and closed by try-with-resources
			// before any exception is translated below.
			try (IncludeManager.DocumentScope docScope = createDocumentScope()) {
				ExportSdlEvaluator.getInstance(Exporter.this).eval(tout);
			} catch (Exception ex) {
				// This call always throws, so each failure leaves `produce` as an `Error`, an
				// `IOException` or an `ExportFailedException`.
				Exporter.cleanseExceptionForProduceOrProcess(ex);
			}
		}
	}
	
	/**
	 * Shared base for the temp-file helpers. It ties the temp files to this export's context, the
	 * configuration's name and the export debug log, and leaves only the file extension to
	 * subclasses.
	 */
	private abstract class ExportTempFileResultHelper implements TempFileResult.Helper {
		protected ExportTempFileResultHelper() {}
		
		@Override
		public final Context getContext() {
			return Exporter.this.context;
		}
		
		@Override
		public final String getName() {
			return Exporter.this.getConfiguration().getName();
		}

		@Override
		public final NamedLogWriter getDebugWriter() {
			return Debug.export;
		}
	}
	
	/**
	 * The final stage's temp file uses the download extension, so the stored file matches the name
	 * sent to the client.
	 */
	private final class FinalExportResultHelper extends ExportTempFileResultHelper {
		
		private FinalExportResultHelper() {}
		
		@Override
		public final String getSuggestedTempFileExtension() {
			return Exporter.this.getDownloadFileExtension();
		}
	}

	/**
	 * Intermediate stages use whatever extension the caller passes in, such as "xhtml".
	 */
	private final class IntermediateExportResultHelper extends ExportTempFileResultHelper {
		
		private final String fileExtension;
		
		private IntermediateExportResultHelper(String fileExtension) {
			this.fileExtension = fileExtension;
		}
		
		@Override
		public final String getSuggestedTempFileExtension() {
			return fileExtension;
		}
	}

	/**
	 * The result provider is created once per processor instance, in the constructor, and is
	 * returned on every call.
	 */
	private abstract class ExportResultProcessor implements Processor<ExportFailedException> {
		private final ResultProvider resultProvider;
		
		protected ExportResultProcessor(TempFileResult.Helper helper) {
			this.resultProvider = Exporter.this.createResultProvider(helper);
		}

		@Override
		public final ResultProvider getResultProvider() {
			return this.resultProvider;
		}
	}

	protected abstract class FinalResultProcessor extends ExportResultProcessor {

		protected FinalResultProcessor() {
			super(Exporter.this.createFinalResultHelper());
		}
	}

	protected abstract class IntermediateResultProcessor extends ExportResultProcessor {
		
		protected IntermediateResultProcessor(String fileExtension) {
			super(Exporter.this.createIntermediateResultHelper(fileExtension));
		}
	}

	protected final Producer<ExportFailedException> getDefaultSdlEvaluatorFinalProducer() {
		return getDefaultSdlEvaluatorProducer(createFinalResultHelper());
	}

	protected final TempFileResult.Helper createFinalResultHelper() {
		return new FinalExportResultHelper();
	}

	protected final TempFileResult.Helper createIntermediateResultHelper(String fileExtension) {
		return new IntermediateExportResultHelper(fileExtension);
	}

	protected final Producer<ExportFailedException> getDefaultSdlEvaluatorIntermediateProducer(String fileExtension) {
		return getDefaultSdlEvaluatorProducer(createIntermediateResultHelper(fileExtension));
	}

	protected final ResultProvider createResultProvider(TempFileResult.Helper helper) {
		return TempFileResultProvider.getInstance(helper);
	}
	
	/**
	 * The provider is created once here and captured by the anonymous producer, so each call to
	 * `getResultProvider` returns the same instance.
	 */
	protected final Producer<ExportFailedException> getDefaultSdlEvaluatorProducer(TempFileResult.Helper helper) {
		final ResultProvider resultProvider = createResultProvider(helper);
		return new ExportSdlEvaluatorProducer() {

			@Override
			public final ResultProvider getResultProvider() {
				return resultProvider;
			}
		};
	}

	/**
	 * The caller owns the returned scope and must close it, as `produce` does with
	 * try-with-resources. The include-mode changes are applied after the scope is created.
	 */
	protected final IncludeManager.DocumentScope createDocumentScope() {
		IncludeManager include = context.getIncludeManager();
		IncludeManager.DocumentScope docScope = include.createDocumentScope();
		modifyIncludeManager(include);
		return docScope;
	}

	protected void modifyIncludeManager(IncludeManager include) {
		// The "include_images_local" configuration flag, which defaults to false, switches images
		// to local inclusion.
		if (getConfiguration().getBooleanProperty("include_images_local", false)) {
			include.setDefaultIncludeMode(IncludeManager.ResourceType.IMAGE, IncludeManager.Mode.LOCAL);
		}
	}

	/**
	 * Unwraps to the root cause, or to `t` itself if there is none. `Error`, `IOException` and
	 * `ExportFailedException` are rethrown as they are, and anything else, including runtime
	 * exceptions, is wrapped in `ExportFailedException`.
	 */
	protected final static void cleanseExceptionForProduceOrProcess(Throwable t) throws IOException, ExportFailedException {
		final Throwable rootCause = ExceptionUtils.getRootCause(t);
		final Throwable toWrap = (rootCause == null) ? t : rootCause;
		
		if (toWrap instanceof Error) {
			throw (Error) toWrap;
		} else if (toWrap instanceof IOException) {
			throw (IOException) toWrap;
		} else if (toWrap instanceof ExportFailedException) {
			throw (ExportFailedException) toWrap;
		} else {
			throw new ExportFailedException(toWrap);
		}
	}
	
	/**
	 * An intermediate processor that cleans HTML input into XHTML, writes it to a temp file with
	 * the "xhtml" extension, and sends failures through the same exception cleanup as the
	 * producer.
	 */
	protected final Processor<ExportFailedException> getHtmlToXhtmlConverter() {
		return new IntermediateResultProcessor("xhtml") {

			@Override
			public final void process(InputStream html, TractionOutputStream xhtml) throws IOException, ExportFailedException {
				try {
					HtmlCleanerAdapter.cleanHtml().clean(html, xhtml);
				} catch (Exception ex) {
					Exporter.cleanseExceptionForProduceOrProcess(ex);
				}
			};
		};
	}

	
}
