/*
 * Static helpers for the Solr integration, in two groups. The first covers availability: mayBeUsed
 * always returns true, the "solr_enabled" journal flag defaults to false, and two separate license
 * checks exist, one through a plugin lookup and one through a "solr+" component rule. The second
 * reads fields from a SolrDocument: a null field name gives null without touching the document,
 * and getTrackedDocumentId assembles a tracked id from the "documentid", "type" and "p" fields.
 */
package com.bralatix.search.solr;

import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.TrackedDocumentId;
import com.bralatix.sdk.util.StringUtil;

import java.util.Objects;
import java.util.function.Function;

import org.apache.solr.common.SolrDocument;

import tsi.admin.ServerAdmin;
import tsi.sdk.Server_;

/**
 * Provides utility methods for working with Solr.
 */
public final class SolrUtil {
  public static final boolean mayBeUsed() {
    return true;
  }

  public static final boolean hasBeenMarkedEnabled() {
    // Reads the properties without defaults, so an unset flag falls to the false given here.
    return SimpleProperties.loadBoolean(
        ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesNoDefaults(),
        "solr_enabled",
        false);
  }

  public static final boolean isLicensed() {
    Plugin solrPlugin = ServerConfiguration.getInstance().getPluginFactory().getPlugin("com.bralatix.extsearch.solr");
    // A missing plugin counts as unlicensed instead of raising an error.
    if (solrPlugin == null) return false;
    return solrPlugin.isLicensed();
  }

  public static final boolean isPlusLicensed() {
    return Server_.getInstance().getLicenseRules().componentLicensed("solr+");
  }

  public static final String getDocumentId(SolrDocument document) {
    // The null default makes a missing id return null rather than the text "null". A non-string id
    // such as 42 becomes "42".
    return Objects.toString(getFirstFieldValue(document, "id"), null);
  }

  public static final Object getFirstFieldValue(SolrDocument document, String name) {
    if (name == null) return null;
    return document.getFieldValue(name);
  }

  public static final <T> T getFirstFieldValue(SolrDocument document, String name, Function<Object, ? extends T> converter) {
    // The converter is still applied when the field is absent, so it must accept a null value.
    if (name == null) return null;
    return converter.apply(document.getFieldValue(name));
  }

  public static final TrackedDocumentId getTrackedDocumentId(SolrDocument resultDoc) {
    String documentId =
        getFirstFieldValue(resultDoc, "documentid", StringUtil::toStringOrNull);
    String typeName =
        getFirstFieldValue(resultDoc, "type", StringUtil::toStringOrNull);
    String projId =
        getFirstFieldValue(resultDoc, "p", StringUtil::toStringOrNull);
    // Only the project ID is required. A missing "p" throws NullPointerException with the message
    // "project ID", while documentid and type may stay null.
    Objects.requireNonNull(projId, "project ID");
    // The project string is converted with stringToInt, with -1 given as its default.
    return TrackedDocumentId.createInstanceFromSearchEngineResultData(
        documentId,
        typeName,
        NativeTypeConversion.stringToInt(projId, -1));
  }
}
