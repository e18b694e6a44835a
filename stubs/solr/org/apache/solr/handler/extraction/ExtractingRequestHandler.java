package org.apache.solr.handler.extraction;

import java.io.IOException;
import java.io.Reader;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.ContentStream;
import org.apache.solr.handler.RequestHandlerBase;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.schema.DatePointField;
import org.apache.solr.schema.SchemaField;
import org.apache.solr.security.AuthorizationContext;
import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.processor.UpdateRequestProcessor;

/**
 * Stand-in for Solr Cell's /update/extract handler (Solr's extraction module, which no registry serves here), for
 * the Solr server that the tests start (src/test/solr/SolrLauncher.java, which compiles this file against Solr's
 * class path): the Solr engine of 080_solr sends each entry and file to it as a content stream with its fields as
 * literal.* parameters. Each stream becomes one document: its literal.NAME values, the stream's text as "content"
 * (HTML: the text between the tags, entities of &amp;, &lt;, &gt;, &quot;, &#39; and &nbsp; read, and the page
 * title as "title"; other text types as they are; other types give no text), each name first mapped by fmap.NAME
 * and, where the schema has no such field, given the prefix of uprefix; a value for a date field written as
 * Date.toString() writes it ("EEE MMM d HH:mm:ss zzz yyyy") is given in Solr's form. extractOnly=true answers the
 * text instead of indexing it.
 */
public class ExtractingRequestHandler extends RequestHandlerBase {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("EEE MMM d HH:mm:ss zzz yyyy", Locale.ROOT);
    private static final Pattern TITLE = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");
    private static final Pattern SKIPPED = Pattern.compile("(?is)<(script|style|head)[^>]*>.*?</\\1>");
    private static final Pattern TAG = Pattern.compile("(?s)<[^>]*>");

    @Override
    public void handleRequestBody(SolrQueryRequest req, SolrQueryResponse rsp) throws Exception {
        SolrParams params = req.getParams();
        boolean extractOnly = params.getBool("extractOnly", false);
        UpdateRequestProcessor processor = extractOnly ? null
                : req.getCore().getUpdateProcessorChain(params).createProcessor(req, rsp);
        try {
            for (ContentStream stream : req.getContentStreams()) {
                String type = stream.getContentType() == null ? "" : stream.getContentType().toLowerCase(Locale.ROOT);
                String text = type.startsWith("text/") ? read(stream) : null;
                String title = null;
                if (text != null && type.startsWith("text/html")) {
                    Matcher m = TITLE.matcher(text);
                    title = m.find() ? htmlToText(m.group(1)) : null;
                    text = htmlToText(SKIPPED.matcher(text).replaceAll(" "));
                }
                if (extractOnly) {
                    rsp.add(stream.getName() == null ? "content" : stream.getName(), text);
                    continue;
                }
                SolrInputDocument doc = new SolrInputDocument();
                for (Iterator<String> names = params.getParameterNamesIterator(); names.hasNext();) {
                    String name = names.next();
                    if (name.startsWith("literal.")) {
                        for (String value : params.getParams(name)) {
                            add(req, doc, name.substring("literal.".length()), value);
                        }
                    }
                }
                if (title != null && !title.isBlank()) add(req, doc, "title", title);
                if (text != null) add(req, doc, "content", text);
                AddUpdateCommand cmd = new AddUpdateCommand(req);
                cmd.solrDoc = doc;
                processor.processAdd(cmd);
            }
            if (processor != null) processor.finish();
        } finally {
            if (processor != null) processor.close();
        }
    }

    private static void add(SolrQueryRequest req, SolrInputDocument doc, String name, String value) {
        SolrParams params = req.getParams();
        String field = params.get("fmap." + name, name);
        String prefix = params.get("uprefix");
        if (prefix != null && req.getSchema().getFieldOrNull(field) == null) {
            field = prefix + field;
        }
        SchemaField schemaField = req.getSchema().getFieldOrNull(field);
        if (schemaField != null && schemaField.getType() instanceof DatePointField) {
            try {
                value = DATE.parse(value, Instant::from).toString();
            } catch (DateTimeParseException e) {
                // not in that form: Solr reads it as it is
            }
        }
        doc.addField(field, value);
    }

    private static String read(ContentStream stream) throws IOException {
        try (Reader reader = stream.getReader()) {
            StringBuilder text = new StringBuilder();
            char[] buf = new char[8192];
            for (int n; (n = reader.read(buf)) > 0;) text.append(buf, 0, n);
            return text.toString();
        }
    }

    private static String htmlToText(String html) {
        return TAG.matcher(html).replaceAll(" ").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&").replaceAll("\\s+", " ").trim();
    }

    @Override
    public String getDescription() {
        return "Adds the text of HTML and text content streams, with literal fields (stand-in for Solr Cell)";
    }

    @Override
    public Name getPermissionName(AuthorizationContext request) {
        return Name.UPDATE_PERM;
    }
}
