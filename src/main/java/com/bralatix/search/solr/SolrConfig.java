/*
 * Reads Solr connection settings (host, port, secure flag) from a properties file in the engine's
 * settings folder, a Properties object or a GetProperty source. Each constructor converts its
 * input and delegates down to the GetProperty one, which also hands the source to SearchConfig.
 * The URL methods build on one another: server base URL, then the /solr/ root, then the collection
 * under it. A blank host means no connection properties, and the base URL is then empty.
 */
package com.bralatix.search.solr;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.SearchConfig;

import core.traction.Engine;

import java.io.File;
import java.net.URI;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public final class SolrConfig extends SearchConfig {
  private static final String SOLR_CONNECTOR_CONFIGURATION_FILE_NAME = "solr.properties";
  /**
   * Built with File.separator, so the relative path matches the host platform.
   */
  private static final String SOLR_CONNECTOR_CONFIGURATION_FILE_PATH =
      "settings" + File.separator + SOLR_CONNECTOR_CONFIGURATION_FILE_NAME;

  private static final File getConnectorConfigurationFile() {
    return Engine.config.getMappedSystemFile(SOLR_CONNECTOR_CONFIGURATION_FILE_PATH);
  }

  public static final String INDEX_SIGNATURE = "__signature";
  public static final String INDEX_DOCUMENT_BODY_HEAD = "text_head";
  public static final String INDEX_HWBOOST = "hwboost";

  public final String host;
  public final int port;
  public final boolean secure;

  /**
   * Only "path" and names ending in "_nl" are rejected: "title_nl" gives false, "title" and null
   * give true.
   */
  public static final boolean hasField(String rawFieldName) {
    if ("path".equals(rawFieldName)) {
      return false;
    }
    if (rawFieldName != null && rawFieldName.endsWith("_nl")) {
      return false;
    }
    return true;
  }

  public SolrConfig() {
    this(getConnectorConfigurationFile());
  }

  @VisibleForTesting
  public SolrConfig(File propsFile) {
    this(loadProperties(propsFile));
  }

  @VisibleForTesting
  public SolrConfig(Properties props) {
    this(SimpleProperties.asGetProperty(props));
  }

  @VisibleForTesting
  public SolrConfig(GetProperty props) {
    super(props);

    this.host = SimpleProperties.loadString(props, "host", null);
    // Port defaults to 8983 and secure to false when absent.
    this.port = SimpleProperties.loadInt(props, "port", 8983);
    this.secure = SimpleProperties.loadBoolean(props, "secure", false);
  }

  public final String getEngineName() {
    return "solr";
  }

  public final String getAdminBaseUrl() {
    return getServerBaseUrl();
  }

  public final String getServerBaseUrl() {
    if (hasConnectionProperties()) {
      return (secure ? "https" : "http")
          + "://" + host + ":" + port;
    }

    // With no host, getClientConnectRoot becomes the relative URI "/solr/".
    return "";
  }

  /**
   * The Solr server's root, http(s)://host:port/solr/.
   */
  public final URI getClientConnectRoot() {
    return URI.create(getServerBaseUrl() + "/solr/");
  }

  /**
   * The collection's address under the server's root.
   */
  public final URI getClientConnect() {
    return getClientConnectRoot().resolve(getCollectionName());
  }

  public final boolean hasConnectionProperties() {
    // Null, empty and whitespace-only hosts all count as blank.
    if (StringUtils.isNotBlank(host)) {
      return true;
    }

    return false;
  }
}
