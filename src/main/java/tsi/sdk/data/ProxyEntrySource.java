/*
 * Form source for proxy entries, where proxy data comes either from an existing target entry or
 * from form values under the "_proxy" property namespace. getValues resolves that data before the
 * classic read, and setValues validates it first, records any failure in errors and stops, then
 * checks read permission on the posted project before the classic write. The three-argument
 * getValues and setValues receive the validated data so subclasses can use it. Draft titles may be
 * built from a "display_title_format" pattern in the form factory's configuration.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.util.ProxyEntryUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Form entries source for proxy form mode.
 */
public class ProxyEntrySource extends ClassicEntrySource {

    /**
     * The same namespace holds proxy values in posted form data, in default values and in form
     * property defaults.
     */
    public static final String FORM_VALUE_PROP_NAMESPACE_PROXY_PROPERTY = SimplePropertyNameMapper.ns(
            "property",
            "_proxy"
    );
    public static final String FORM_PROP_NAMESPACE_TARGET = "target";

    private static final String FORM_PROP_NAME_DISPLAY_TITLE_FORMAT = "display_title_format";

    public static final GetProperty getProxyProperties(final GetProperty formValues) {
        // Copies into a new map-backed store, so the result is a separate property set from
        // formValues.
        final GetPutProperty copied = SimpleProperties.asGetPutProperty(new HashMap<>());
        copied.putAllProperties(formValues.getNamespace(FORM_VALUE_PROP_NAMESPACE_PROXY_PROPERTY));
        return copied;
    }

    public ProxyEntrySource(
            final Context parentContext,
            final Configuration sourceFactoryConfig,
            final GetProperty formSourceConfig,
            final String fqidKey,
            final FormDefinition definition
    ) {
        super(parentContext, sourceFactoryConfig, formSourceConfig, fqidKey, definition);
    }

    @Override
    public final void getValues(
            final Map<String, String> defaultValues,
            final GetPutProperty formStore
    ) {
        // Resolving proxy data first means an invalid target or bad proxy values abort the read
        // with a MessageException.
        getValues(
                defaultValues,
                formStore,
                getProxyDataForRead(formStore.toReadOnly(), defaultValues)
        );
    }

    @Override
    public final void setValues(final GetProperty values, final GetPutProperty errors) {

        final ProxyEntryUtil.ValidatedProxyData proxyData;

        // Any exception from validation, not only checked ones, is saved to errors and nothing is
        // written.
        try {
            proxyData = getProxyDataForWrite(values);
        } catch(final Exception e) {
            saveError(e, errors);
            return;
        }

        setValues(values, errors, proxyData);
    }

    protected void getValues(
            final Map<String, String> defaultValues,
            final GetPutProperty store,
            final ProxyEntryUtil.ValidatedProxyData proxyData
    ) {
        classicGetValues(defaultValues, store);
    }

    protected void setValues(final GetProperty values, final GetPutProperty errors, final ProxyEntryUtil.ValidatedProxyData proxyData) {

        // Check read permission on the posted project before saving anything.
        final Project postProject = this.getProject(
                values
        );

        // Without a posted project the permission check is skipped and the write goes ahead.
        if (postProject != null) {
            try {
                this.ctx.getSecurityManager().checkReadX(postProject);
            } catch(final AuthenticationException e) {
                saveError(e, errors);
                return;
            }
        }

        classicSetValues(
                values,
                errors
        );
    }

    private final GetProperty getFormProperyProxyPropertyDefaults() {
        return this.formPropertyDefaults().toReadOnly().getNamespace(FORM_VALUE_PROP_NAMESPACE_PROXY_PROPERTY);
    }

    protected final String getProxyTargetTitle() {
        // A missing title falls back to a localized default; a present one is wrapped in double
        // quotes, e.g. Budget becomes "Budget".
        final String targetTitle = SimpleProperties.loadTrimmedOrNull(getFormProperyProxyPropertyDefaults(), "title");
        if (targetTitle == null) {
            return i18n.core("personaldraft_proxy_display_title_default_target");
        }
        return "\"" + targetTitle + "\"";
    }

    @Override
    public String getDraftDisplayTitle(final GetProperty values) {
        final FormFactory form = getFormDefinition().getFormFactory();
        // The format comes from the form factory's configuration, not from this source's
        // configuration; without it the inherited title is used.
        final String displayTitleFormat = SimpleProperties.loadTrimmedOrNull(form.getConfiguration(), FORM_PROP_NAME_DISPLAY_TITLE_FORMAT);
        if (displayTitleFormat == null) {
            return super.getDraftDisplayTitle(values);
        }
        // The target title fills {0}; e.g. "Draft for {0}" with title Budget gives Draft for
        // "Budget".
        return MessageFormat.format(displayTitleFormat, getProxyTargetTitle());
    }

    protected final GetProperty getProxyEntryPropsFromDefaults(final Map<String, String> defaultValues) {
        // Form property defaults are layered over the proxy namespace of defaultValues, which is
        // supplied as their defaults.
        return getFormProperyProxyPropertyDefaults().withDefaults(
                getProxyNamespace(
                        defaultValues
                )
        );
    }

    protected final GetProperty getProxyNamespace(final Map<String, String> defaultValues) {
        // Null defaultValues give null rather than an empty namespace.
        if (defaultValues == null) {
            return null;
        }
        return SimpleProperties.asGetProperty(
                defaultValues
        ).getNamespace(FORM_VALUE_PROP_NAMESPACE_PROXY_PROPERTY);
    }

    protected Entry getTargetProxyEntry() {
        final TractionId entryId = this.getTargetId();
        // No target id means a new proxy, so callers fall back to building data from form values.
        if (entryId == null) {
            return null;
        }
        try {
            final Entry entry = this.ctx.getJournal().getEntry(entryId, this.ctx.getDefaultJournalRequest());
            // An existing entry that is not a proxy is rejected with a MessageException.
            if (!entry.isProxy()) {
                throw new MessageException("The target entry " + entryId + " isn't a proxy.");
            }
            return entry;
        } catch(final AuthenticationException e) {
            Debug.logWarning(Debug.forms, e, "Unable to load target entry " + entryId);
            throw new MessageException(e);
        } catch(final JournalException e) {
            Debug.logError(e, "Failed to load " + entryId);
            throw new TractionRuntimeException("There was an unexpected failure attempting to load the entry " + entryId + ".");
        }
    }

    protected final ProxyEntryUtil.ValidatedProxyData getProxyDataForRead(GetProperty formStore, Map<String, String> defaultValues) {
        try {

            // An existing target entry takes precedence over any posted or default proxy values.
            final Entry targetProxyEntry = getTargetProxyEntry();
            if (targetProxyEntry != null) {
                return ProxyEntryUtil.getProxyData(targetProxyEntry);
            }

            // For a new proxy, posted proxy values come first, with the layered defaults behind
            // them.
            return ProxyEntryUtil.getProxyData(
                this.ctx,
                getProxyProperties(
                    formStore.toReadOnly()
                ).withDefaults(
                    getProxyEntryPropsFromDefaults(
                            defaultValues
                    )
                )
            );
        } catch(final IllegalArgumentException e) {
            // Validation errors from ProxyEntryUtil are rewrapped so only their message is shown.
            throw new MessageException(e.getMessage());
        }
    }

    protected final ProxyEntryUtil.ValidatedProxyData getProxyDataForWrite(final GetProperty values) {
        try {

            final Entry targetProxyEntry = getTargetProxyEntry();
            if (targetProxyEntry != null) {
                return ProxyEntryUtil.getProxyData(targetProxyEntry);
            }

            // The write path uses only the posted proxy namespace, without defaults.
            return ProxyEntryUtil.getProxyData(
                this.ctx,
                values.getNamespace(ProxyEntrySource.FORM_VALUE_PROP_NAMESPACE_PROXY_PROPERTY)
            );
        } catch(final IllegalArgumentException e) {
            throw new MessageException(e.getMessage());
        }
    }

}
