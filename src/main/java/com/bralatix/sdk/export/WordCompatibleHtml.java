/*
 * Exports request content as HTML that Word can open, declared with the XHTML media type. It
 * supplies the inherited default intermediate producer for the "html" format plus one processor
 * that converts HTML to XHTML.
 */
package com.bralatix.sdk.export;

import com.google.common.net.MediaType;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Exporter;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.process.Processor;
import com.bralatix.sdk.util.process.Producer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class WordCompatibleHtml extends Exporter {

    /**
     * @param context The context for the request.
     * @param config  The configuration for the request.
     * @param props   The request properties.
     */
    public WordCompatibleHtml(Context context, Configuration config, GetProperty props) {
        super(context, config, props);
    }

    @Override
    public final String getContentType() {
        // Dropping parameters strips the "charset=utf-8" part, so the result is the bare
        // "application/xhtml+xml".
        return MediaType.XHTML_UTF_8.withoutParameters().toString();
    }

    @Override
    protected final Producer<ExportFailedException> getProducer() {
        return getDefaultSdlEvaluatorIntermediateProducer("html");
    }

    @Override
    protected final Iterator<Processor<ExportFailedException>> getProcessors() {
        final List<Processor<ExportFailedException>> processors = new ArrayList<>(2);
        // The HTML-to-XHTML converter is the only processor, so the returned iterator yields
        // exactly one element.
        processors.add(getHtmlToXhtmlConverter());
        return processors.iterator();
    }
}
