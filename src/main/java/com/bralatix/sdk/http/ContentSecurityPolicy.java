package com.bralatix.sdk.http;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationUtils;

/**
 * The Content-Security-Policy of the server's responses. For each fetch directive
 * ({@link SourceType}) the allowed sources are the built-in ones, the ones given in the server
 * settings (property named by the lowercased type, e.g. <code>script</code>) and the ones the
 * enabled plugins declare in their <code>external_sources</code> configuration. No header is sent
 * unless the <code>enabled</code> property is set.
 * <p>
 * Header:
 *     <p><code>Content-Security-Policy: default-src 'self'; script-src 'self' ...</code>
 */
@Beta
public final class ContentSecurityPolicy extends HttpServletResponseHeadersPolicy {

    public static final String HEADER_NAME = "Content-Security-Policy";

    private static final String PROP_ENABLED = "enabled";

    /**
     * The fetch directives a policy gives sources for, each with the sources Traction's own pages
     * always need.
     */
    public enum SourceType {

        DEFAULT("default-src", "'self'")
        ,SCRIPT("script-src", "'self'", "'unsafe-inline'", "'unsafe-eval'")
        ,STYLE("style-src", "'self'", "'unsafe-inline'")
        ,IMG("img-src", "'self'", "data:", "blob:")
        ,FONT("font-src", "'self'", "data:")
        ,CONNECT("connect-src", "'self'")
        ,MEDIA("media-src", "'self'", "blob:")
        ,FRAME("frame-src", "'self'")
        ,WORKER("worker-src", "'self'", "blob:")
        ,OBJECT("object-src", "'self'")
        ;

        private final String directive;
        private final ImmutableSet<String> alwaysAllowedSources;

        private SourceType(final String directive, final String... alwaysAllowedSources) {
            this.directive = directive;
            this.alwaysAllowedSources = ImmutableSet.copyOf(alwaysAllowedSources);
        }

        /**
         * @return the directive name in the header, e.g. <code>script-src</code>.
         */
        public final String getDirective() {
            return directive;
        }

        /**
         * @return the sources allowed whatever the settings say.
         */
        public final Set<String> getAlwaysAllowedSources() {
            return alwaysAllowedSources;
        }
    }

    private static final Pattern KEYWORD_SOURCE = Pattern.compile(
            "'(self|none|unsafe-inline|unsafe-eval|unsafe-hashes|strict-dynamic|report-sample|wasm-unsafe-eval)'");
    private static final Pattern NONCE_OR_HASH_SOURCE = Pattern.compile(
            "'(nonce|sha256|sha384|sha512)-[A-Za-z0-9+/_-]+={0,2}'");
    private static final Pattern SCHEME_SOURCE = Pattern.compile("[A-Za-z][A-Za-z0-9+.-]*:");
    private static final Pattern HOST_SOURCE = Pattern.compile(
            "([A-Za-z][A-Za-z0-9+.-]*://)?(\\*|(\\*\\.)?[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*)(:(\\d+|\\*))?(/[^\\s;,']*)?");

    /**
     * @return whether <code>source</code> is a well-formed CSP source expression: a keyword such
     *         as <code>'self'</code>, a nonce or hash, a scheme such as <code>https:</code> or a
     *         host such as <code>https://*.example.com:8443/path</code>.
     */
    public static final boolean isValidSource(final String source) {
        if (StringUtils.isBlank(source)) {
            return false;
        }
        final String s = source.trim();
        return KEYWORD_SOURCE.matcher(s).matches()
                || NONCE_OR_HASH_SOURCE.matcher(s).matches()
                || SCHEME_SOURCE.matcher(s).matches()
                || HOST_SOURCE.matcher(s).matches();
    }

    public static final ContentSecurityPolicy load(final GetProperty props) {
        final boolean enabled = NativeTypeConversion.stringToBoolean(props.getProperty(PROP_ENABLED), false);

        final Map<SourceType, ImmutableSet<String>> configured = new EnumMap<>(SourceType.class);
        final Map<SourceType, ImmutableMap<String, ImmutableSet<String>>> plugins = new EnumMap<>(SourceType.class);
        for (final SourceType type : SourceType.values()) {
            final String value = props.getProperty(type.name().toLowerCase());
            configured.put(type, StringUtils.isBlank(value)
                    ? ImmutableSet.of()
                    : ImmutableSet.copyOf(NativeTypeConversion.string2list(value).stream()
                            .map(String::trim)
                            .filter(StringUtils::isNotEmpty)
                            .iterator()));

            final ImmutableMap.Builder<String, ImmutableSet<String>> plugin2sources = ImmutableMap.builder();
            for (final Plugin plugin : ConfigurationUtils.getPlugins()) {
                if (plugin.isEnabled()) {
                    final Set<String> sources = plugin.getExternalResourceSources(type);
                    if (!sources.isEmpty()) {
                        plugin2sources.put(plugin.getName(), ImmutableSet.copyOf(sources));
                    }
                }
            }
            plugins.put(type, plugin2sources.build());
        }
        return new ContentSecurityPolicy(enabled, configured, plugins);
    }

    private final boolean enabled;
    private final Map<SourceType, ImmutableSet<String>> configuredSources;
    private final Map<SourceType, ImmutableMap<String, ImmutableSet<String>>> pluginSources;
    private final String headerValue;

    private ContentSecurityPolicy(final boolean enabled,
                                  final Map<SourceType, ImmutableSet<String>> configuredSources,
                                  final Map<SourceType, ImmutableMap<String, ImmutableSet<String>>> pluginSources) {
        this.enabled = enabled;
        this.configuredSources = configuredSources;
        this.pluginSources = pluginSources;

        final StringBuilder value = new StringBuilder();
        for (final SourceType type : SourceType.values()) {
            final Set<String> sources = new LinkedHashSet<>(type.getAlwaysAllowedSources());
            sources.addAll(configuredSources.get(type));
            for (final Set<String> pluginTypeSources : pluginSources.get(type).values()) {
                sources.addAll(pluginTypeSources);
            }
            if (value.length() > 0) {
                value.append("; ");
            }
            value.append(type.getDirective());
            for (final String source : sources) {
                value.append(' ').append(source);
            }
        }
        this.headerValue = value.toString();
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * @return the sources the enabled plugins add for <code>type</code>, by plugin name.
     */
    public final Map<String, ? extends Set<String>> getPluginSources(final SourceType type) {
        return pluginSources.get(type);
    }

    @Override
    protected final Map<String, ? extends Set<String>> getHeaders(final HttpServletResponse response) {
        return enabled ? ImmutableMap.of(HEADER_NAME, ImmutableSet.of(headerValue)) : ImmutableMap.of();
    }

    /**
     * @return the headers this policy sends, one per line; empty when disabled.
     */
    public final String toHeadersString() {
        return enabled ? HEADER_NAME + ": " + headerValue : "";
    }

    @Override
    public final String toString() {
        return enabled ? toHeadersString() : HEADER_NAME + " disabled (" + headerValue + ")";
    }

}
