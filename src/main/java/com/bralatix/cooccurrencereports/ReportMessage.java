/*
 * Builds and sends one automatically generated email for an entry, listing its co-occurrence
 * reports with a CSV attachment for each. send creates the SMTP message and fills in sender,
 * subject, HTML body, recipients and attachments. It then sends the message and deletes the
 * temporary CSV files afterwards, even on failure. The CSV files and the title-to-link map are
 * created lazily on the first getAttachments call. The body template and the attachment list share
 * them, so each report is rendered once per instance.
 */
package com.bralatix.cooccurrencereports;

import com.google.common.net.MediaType;
import com.bralatix.cooccurrencereports.sdl.tag.EntryReports;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.mail.SmtpMessage;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends an email to an entry's {@code cooccurrencereport_recipients} with specified
 * reports attached and linked to.
 */
public final class ReportMessage {
	private static final String BODY_SDL_TEMPLATE_SPEC =
		"com.bralatix.cooccurrencereports.sdl.message#html";
	private static final String REPORT_CSV_SDL_TEMPLATE_SPEC =
		"com.bralatix.cooccurrencereports.sdl.csv#report";
	
	private final Context context;
	private final Entry reportTarget;
	/**
	 * Null until the first getAttachments call; after that it holds one temp file per report and
	 * is not rebuilt.
	 */
	private List<TempFile> csvFiles;
	
	/**
	 * Insertion order follows the report order, so the body template lists links in that order. A
	 * repeated title keeps its first position but gets the URL of the last report with that title.
	 */
	private final Map<String, String> reportTitle2csvUrl = new LinkedHashMap<String, String>();
	
	private ReportMessage(Context context, Entry reportTarget) {
		this.context = context;
		this.reportTarget = reportTarget;
	}
	
	public static final ReportMessage forEntry(Context context, Entry reportTarget) {
		return new ReportMessage(context, reportTarget);
	}

	/**
	 * The finally block runs whether creating, filling or sending the message fails, so temp files
	 * made before a failure are still removed.
	 */
	public final void send() throws AuthenticationException, IOException, MailConfigurationException, MessagingException {
		try {
			final SmtpMessage message = context.getSdkFactory().createAutomaticallyGeneratedSmtpMessage();
			setUpMessage(message);
			message.send();
		}
		finally {
			deleteTempFiles();
		}
	}

	private final void setUpMessage(SmtpMessage message) throws AddressException, IOException {
		message.setFrom(context.getServer().getSettings().getDefaultEmailFrom());
		message.setSubject(getSubject());
		// The body is built before the attachments are added: getBodyHtml triggers the CSV
		// generation, and the loop below reuses those same files.
		message.setBodyHtml(getBodyHtml());
		message.addRecipients(getRecipients(), Message.SupportedRecipientType.TO);
		for (FileInfo attach : getAttachments()) {
			message.addAttachment(attach, false);
		}
	}
	
	private final String getSubject() {
		return "Co-Occurrence Report: " + reportTarget.getTitleText();
	}
	
	private final String getBodyHtml() throws IOException {
		final SdlEvaluator evaluator = context.getSdlFactory().createSdlEvaluator(context, BODY_SDL_TEMPLATE_SPEC);
		final Scope scope = evaluator.getScope();
		getAttachments();  // fills in reportTitle2csvUrl
		scope.setCurrentEntry(reportTarget);
		// The template receives the map under the name reportUrl; it is empty when the entry has
		// no reports.
		scope.setVariable("reportUrl", reportTitle2csvUrl);
		return evaluator.eval();
	}
	
	public final String getRecipients() {
		// The raw property value is passed unchanged to addRecipients as the TO list.
		return reportTarget.getProperties().getProperty("cooccurrencereport_recipients");
	}
	
	private final void fillInCsvFiles() throws IOException {
		csvFiles = new ArrayList<TempFile>();
		final TractionUrlGenerator urlgen = context.getUrl().getUrlGenerator().setFullyQualifyMode(1);
		// The counter gives attachment names report-1.csv, report-2.csv and so on, in report
		// order.
		int i = 1;
		for (Report report : EntryReports.getReportsFromEntryUrls(reportTarget, context)) {
			TempFile tempFile = context.getSdkFactory().createNewTransientTempFile(null, FileData.createFromFileName("report-" + i + ".csv"), null);
			i++;
			tempFile.setContentType(MediaType.CSV_UTF_8.toString());
			writeReportToTempFile(report, tempFile);
			csvFiles.add(tempFile);
			reportTitle2csvUrl.put(report.getTitle(), tempFile.getDirectURL(urlgen));
		}
	}
	
	private void writeReportToTempFile(Report report, TempFile tempFile) {
		final SdlEvaluator reportAsCsv = context.getSdlFactory().createSdlEvaluator(context, REPORT_CSV_SDL_TEMPLATE_SPEC);
		final Scope scope = reportAsCsv.getScope();
		scope.setCurrentEntry(reportTarget);
		EntryReports.setCurrentReport(scope, report);
		try (PrintWriter tempWriter = tempFile.getUtf8PrintWriter()) {
			reportAsCsv.eval(tempWriter);
			tempWriter.flush();
		}
		catch (IOException e) {
			Debug.logError(e, "Failed to generate a temp file containing the CSV report due to:");
		}
	}

	private final Iterable<? extends FileInfo> getAttachments() throws IOException {
		if (csvFiles == null) fillInCsvFiles();
		return csvFiles;
	}
	
	private final void deleteTempFiles() {
		// Null means no CSV file was ever created, e.g. when building the message failed before
		// the body was rendered.
		if (csvFiles == null) return;
		for (TempFile tempFile : csvFiles) {
			tempFile.delete();
		}
	}
	
}
