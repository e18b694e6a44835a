/*
 * Adapts a Solr ContentStreamUpdateRequest so that indexing code can set document fields as
 * request parameters and attach content to it. Each field value is sent as a literal parameter
 * under a namespaced temporary name. The first write for a field also adds fmap parameters that
 * map the temporary name to the field and the field to its extracted name.
 */
package com.bralatix.search.solr;

import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.Arrays;
import java.util.Collection;

import org.apache.solr.client.solrj.request.ContentStreamUpdateRequest;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.ContentStream;

public final class SolrContentStreamUpdateRequestIndexingDocumentData
    extends SolrIndexingDocumentData<ContentStreamUpdateRequest>
{
  private static final String PARAM_NS_BOOST = "boost";

  private static final String getTemporaryFieldName(String fieldName) {
    return SimplePropertyNameMapper.ns("traction", fieldName);
  }

  /**
   * Returns the literal parameter name that a field's value is written under. The fmap parameters
   * are added only while the temporary name has no mapping, so repeated set or add calls for one
   * field write them once and later calls reuse the name.
   */
  private static final String getParameterNameAndSetFieldMapping(ModifiableSolrParams params, String fieldName) {
    // speculatively generate the names of the temporary field for the purpose of literals and its parameter name
    final String temporaryFieldName = getTemporaryFieldName(fieldName);
    final String temporaryFieldFmapParamName = SolrConnector.getFmapParameterName(temporaryFieldName);

    // see if the mapping has not been created yet and create it in such case
    if (params.get(temporaryFieldFmapParamName) == null) {
      params.set(temporaryFieldFmapParamName, fieldName);
      params.set(SolrConnector.getFmapParameterName(fieldName), SolrConnector.getExtractedFieldName(fieldName));
    }

    return SolrConnector.getLiteralFieldParameterName(temporaryFieldName);
  }



  /**
   * Reads the first value stored under the field's literal parameter; unlike the setters, it adds
   * no fmap mapping.
   */
  public static final String getParameter(ModifiableSolrParams params, String fieldName) {
    return params.get(SolrConnector.getLiteralFieldParameterName(getTemporaryFieldName(fieldName)));
  }

  public static final void setParameter(ModifiableSolrParams params, String fieldName, Object value) {
    final String paramName = getParameterNameAndSetFieldMapping(params, fieldName);

    // An empty array, including an empty String[], becomes null here, so it falls to the last
    // branch, which passes null rather than an empty array.
    if (value instanceof Object[] && (((Object[]) value).length == 0)) {
      value = null;
    }

    if (value instanceof String[]) {
      params.set(paramName, (String[]) value);
    } else if (value instanceof Boolean) {
      params.set(paramName, (boolean) value);
    } else if (value instanceof Integer) {
      params.set(paramName, (int) value);
    } else {
      params.set(paramName, fieldValueToParameterStringArray(value));
    }
  }

  /**
   * Values are appended to any already held under the literal name; varargs always arrive as an
   * Object[], so each element becomes one string.
   */
  public static final void addParameter(ModifiableSolrParams params, String fieldName, Object... value) {
    params.add(getParameterNameAndSetFieldMapping(params, fieldName), fieldValueToParameterStringArray(value));
  }

  /**
   * Null or an empty collection gives null, a collection or array gives one string per element,
   * and any other value gives its toString; for example, Float 2.0f gives {"2.0"}.
   */
  private static final String[] fieldValueToParameterStringArray(Object value) {
    if (value == null) {
      return null;
    } else if (value instanceof Collection<?>) {
      final Collection<?> collection = (Collection<?>) value;
      if (collection.isEmpty()) {
        return null;
      } else {
        return ObjectsUtil.toStringArray(collection);
      }
    } else if (value instanceof Object[]) {
      return ObjectsUtil.toStringArray(Arrays.asList((Object[]) value));
    } else {
      return new String[] { value.toString() };
    }
  }

  public SolrContentStreamUpdateRequestIndexingDocumentData(ContentStreamUpdateRequest wrapped) {
    super(wrapped);
    // Every request made through this wrapper starts with a title boost of 2.0, sent as the string
    // "2.0".
    wrapped.getParams().set(SimplePropertyNameMapper.ns(PARAM_NS_BOOST, "title", '.'),
        fieldValueToParameterStringArray(Float.valueOf(2.0f)));
  }

  @Override
  public final void setField(String fieldName, Object value) {
    setParameter(params(), fieldName, value);
  }

  @Override
  public final void addToField(String fieldName, Object... value) {
    addParameter(params(), fieldName, value);
  }

  @Override
  public final void addContent(SolrIndexingDocument<?> indexingDocument) {
    final ContentStream stream = indexingDocument.getContentStream();
    // A document with no content stream adds nothing, so only its literal field parameters are
    // sent.
    if (stream != null) {
      wrapped.addContentStream(stream);
    }
  }

  private final ModifiableSolrParams params() {
    return wrapped.getParams();
  }
}
