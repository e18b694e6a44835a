/*
 * Web view that pushes a single journal entry or file into Solr and prints Solr's raw response as
 * an HTML page. generate takes the entry id from the request URL first, then a non-blank "path"
 * parameter, and otherwise prints a usage hint. Both branches load the item through the journal
 * with a copied request set to volume 'n' and renderer "extsearch", send it through a client from
 * SolrEngine, commit, and show the escaped result. Journal and Solr failures are logged with their
 * cause and rethrown as MessageException, while authentication failures are passed to bail.
 */
package com.bralatix.search.solr.view;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.BatchForAdd;
import com.bralatix.sdk.search.IndexingModifierException;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.search.shared.modifier.TractionStandardFields;
import com.bralatix.search.solr.FileInfoContentStreamProvider;
import com.bralatix.search.solr.SolrConnector;
import com.bralatix.search.solr.SolrEngine;
import com.bralatix.search.solr.SolrIndexingContext;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.ContentStreamUpdateRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.NamedList;

public final class TestSolrIndex extends TractionView {
  public TestSolrIndex(ViewAssembly assembly) {
    super(assembly);
  }

  public final void generate() throws IOException {
    TractionId id = context.getUrl().getEntry();
    // A null or invalid entry id falls through to the path check, so an entry wins when both are
    // given.
    if (id != null && id.isValid()) {
      sendEntry(id);
      return;
    }

    // A missing parameter gives "", which isBlank treats the same as a whitespace-only path.
    String path = SimpleProperties.loadString(context.getUrl(), "path", "");
    if (!StringUtils.isBlank(path)) {
      sendFile(path);
      return;
    }

    writeResponse(
        "<p>Use the rec= parameter to refer to an entry ID"
            + " or the path= parameter to refer to a file.</p>");
  }

  @Override
  public final int getVolumeIndex() {
    return 0;
  }

  private final void sendEntry(TractionId id) throws IOException {
    // Starts as null. If no result is assigned, String.valueOf below prints it as the text "null".
    NamedList<Object> result = null;
    try {
      Entry entry = getEntry(id);
      result = send(entry);
    } catch (JournalException | SolrServerException | IndexingModifierException e) {
      Debug.logError(e, "Failed to send " + id + " to " + "the Solr server");
      // Only the message reaches the user; the full exception is kept in the log written just
      // above.
      throw new MessageException(e.getMessage());
    } catch (AuthenticationException e) {
      e.bail(context);
    }

    // Solr's reply is escaped, so markup characters in it appear literally inside the pre block.
    writeResponse("<p>Uploaded <b>" + id + "</b> content to Solr:</p>"
        + "<pre>" + StringEscapeUtils.escapeHtml4(String.valueOf(result)) + "</pre>");
  }

  private final void sendFile(String path) throws IOException {
    NamedList<Object> result = null;
    try {
      File file = getFile(path);
      result = send(file);
    } catch (SolrServerException | IndexingModifierException
        | DocumentLoadFailedException | FileNotFoundException e) {
      Debug.logError(e, "Failed to send " + path + " to " + "the Solr server");
      throw new MessageException(e.getMessage());
    } catch (AuthenticationException e) {
      e.bail(context);
    }

    // path comes from the request and must not be written as raw HTML
    writeResponse("<p>Uploaded <b>" + StringEscapeUtils.escapeHtml4(path) + "</b> to Solr:</p>"
        + "<pre>" + StringEscapeUtils.escapeHtml4(String.valueOf(result)) + "</pre>");
  }

  private final CJournalRequest getJournalRequest() {
    // Works on a copy, so setting the volume and renderer leaves the context's default request
    // unchanged.
    JournalRequest jrequest = context.getDefaultJournalRequest().copy();
    jrequest.setVolume('n');
    jrequest.setRenderer("extsearch");
    return jrequest;
  }

  private final Entry getEntry(TractionId id)
      throws JournalException,
      AuthenticationException {
    return context.getJournal().getEntry(id, getJournalRequest());
  }

  private final File getFile(String path)
      throws AuthenticationException,
      DocumentLoadFailedException,
      FileNotFoundException {
    return context.getJournal().getFile(path, getJournalRequest());
  }

  /**
   * Builds the Solr document field by field: filename, a collection-qualified id, author id and
   * display name, MIME type, and optionally a description and traction id. It then sends the
   * document in one UpdateRequest and commits.
   */
  private final NamedList<Object> send(File file)
      throws IOException,
      IndexingModifierException,
      SolrServerException {
    SolrEngine engine = SolrEngine.get();
    SolrConnector connector = engine.getSearchConnector();
    // A batch is needed only to build the indexing context. It is created with 1 and two
    // Integer.MAX_VALUE limits.
    BatchForAdd batch = BatchForAdd.createInstance(
        1,
        Integer.MAX_VALUE,
        Integer.MAX_VALUE);
    // Nested try-with-resources closes the client first and the stream provider afterwards, on
    // success or failure.
    try (FileInfoContentStreamProvider streams = new FileInfoContentStreamProvider()) {
      SolrIndexingContext<BatchForAdd> indexingContext =
          SolrConnector.createIndexingContextForAdd(context, batch, streams);
      try (HttpSolrClient client = (HttpSolrClient) engine.getClient()) {
        connector.createStreamRequest(indexingContext, file).getParams();
        UpdateRequest up = new UpdateRequest();
        SolrInputDocument doc = new SolrInputDocument();
        doc.addField("filename", file.getFilename());
        // The id goes through the connector's addCollectionToId, so it is stored in that form
        // rather than as the bare document id.
        doc.addField(
            "id",
            engine.getSearchConnector()
                .addCollectionToId(file.getDocumentId()));
        User author = TractionStandardFields.getAuthor(file, context);
        doc.addField("authorid", author.getId());
        doc.addField("author", author.getDisplayName());
        doc.addField("mimetype", file.getMimetype());
        String desc = file.getDescription();
        // A null description is left out, so the Solr document simply has no description field.
        if (desc != null) {
          doc.addField("description", desc);
        }
        // The traction id is added only for attachments and only when one can be resolved.
        if (file instanceof Attachment) {
          TractionId fileTractionId = TractionStandardFields.getTractionId(file);
          if (fileTractionId != null) {
            doc.addField("tractionid", fileTractionId.getName());
          }
        }
        up.add(doc);
        NamedList<Object> ret = client.request(up);
        // Commits straight after the request so the test document is searchable at once. A failing
        // commit throws out of this method after the add has already been sent.
        client.commit();
        return ret;
      }
    }
  }

  /**
   * Uses the connector's content-stream request for the entry. No stream provider is passed,
   * unlike the file path.
   */
  private final NamedList<Object> send(Entry entry)
      throws IOException,
      IndexingModifierException,
      SolrServerException {
    SolrEngine engine = SolrEngine.get();
    SolrConnector connector = engine.getSearchConnector();
    BatchForAdd batch = BatchForAdd.createInstance(
        1,
        Integer.MAX_VALUE,
        Integer.MAX_VALUE);
    SolrIndexingContext<BatchForAdd> indexingContext =
        SolrConnector.createIndexingContextForAdd(context, batch, null);
    try (HttpSolrClient client = (HttpSolrClient) engine.getClient()) {
      ContentStreamUpdateRequest up = connector.createStreamRequest(indexingContext, entry);
      if (extractOnly())
        up.setParam("extractOnly", "true");
      NamedList<Object> ret = client.request(up);
      client.commit();
      return ret;
    } catch (SolrServerException e) {
      throw e;
    }
  }

  private final boolean extractOnly() {
    // Read from the request URL, and false when the parameter is absent.
    return SimpleProperties.loadBoolean(context.getUrl(), "extractOnly", false);
  }

  /**
   * Wraps the fragment in a complete HTML page. The fragment is printed verbatim, so callers must
   * escape any request or Solr text themselves.
   */
  private final void writeResponse(String html) throws IOException {
    PrintWriter out = context.getWriter();
    out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
    out.println("<html>");
    out.println("  <head>");
    out.println("    <title>Solr Indexing Test</title>");
    out.println("  </head>");
    out.println("  <body>");
    out.println("    <h1>Solr Indexing Test</h1>");
    out.println(html);
    out.println("  </body>");
    out.println("</html>");
  }
}
