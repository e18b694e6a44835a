/*
 * An entry data source for proxy entries. It resolves validated proxy data first, then delegates
 * to the classic entry read and write. Proxy data comes from the target entry when a target id is
 * set, and that entry must be a proxy. Otherwise it comes from the form's property:_proxy values,
 * with defaults layered in on read. A write stops with a saved error when the proxy data is
 * invalid or the posting project cannot be read. The three-argument getValues and setValues are
 * the override points, and their default versions ignore the proxy data.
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

public class ProxyEntrySource extends ClassicEntrySource {
	//form value property namespace
	public static final String FORM_VALUE_PROP_NAMESPACE_PROXY_PROPERTY = SimplePropertyNameMapper.ns("property", "_proxy");
	//form property namespace
	public static final String FORM_PROP_NAMESPACE_TARGET = "target";
	
	private static final String FORM_PROP_NAME_DISPLAY_TITLE_FORMAT = "display_title_format";
	
	public static final GetProperty getProxyProperties(GetProperty formValues) {
		// The namespace is put into a new map-backed store, so the returned store is separate from
		// formValues.
		GetPutProperty copied = SimpleProperties.asGetPutProperty(new HashMap<>());
		copied.putAllProperties(formValues.getNamespace(ProxyEntrySource.FORM_VALUE_PROP_NAMESPACE_PROXY_PROPERTY));
		return copied;
	}
	
	public ProxyEntrySource(Context context, Configuration sourceFactoryConfig, GetProperty formSourceConfig, String fqidKey, FormDefinition definition) {
		super(context, sourceFactoryConfig, formSourceConfig, fqidKey, definition);
	}
	
	@Override
	public final void getValues(Map<String, String> defaultValues, GetPutProperty formStore) {
		// Proxy data is resolved before reading, so invalid target data throws MessageException
		// out of getValues instead of being saved as an error.
		getValues(defaultValues, formStore, getProxyDataForRead(formStore.toReadOnly(), defaultValues));
	}
	
	@Override
	public final void setValues(GetProperty values, GetPutProperty errors) {
		//first get the proxy data for the form property
		ProxyEntryUtil.ValidatedProxyData proxyData;
		try {
			// Any exception, not only MessageException, is saved as a form error and stops the
			// write.
			proxyData = getProxyDataForWrite(values);
		} catch ( Exception e ) {
			saveError(e, errors);
			return;
		}
				
		setValues(values, errors, proxyData);		
	}

	
	protected void getValues(Map<String, String> defaultValues, GetPutProperty store, ProxyEntryUtil.ValidatedProxyData proxyData) {
		// The default read ignores proxyData; here it serves only as the validation done by the
		// caller.
		classicGetValues(defaultValues, store);
	}
	
	//default: write straight to the journal if the entry project is readable
	protected void setValues(GetProperty values, GetPutProperty errors, ProxyEntryUtil.ValidatedProxyData proxyData) {
		Project postProject = getProject(values);
		// A null project skips the readability check and goes straight to the classic write.
		if ( postProject != null ) {
			try {
				// When the project cannot be read, the AuthenticationException is saved as an
				// error and nothing is written.
				context.getSecurityManager().checkReadX(postProject);
			} catch (AuthenticationException e) {
				saveError(e, errors);
				return;
			}
		}
		classicSetValues(values, errors);
	}
	
	private final GetProperty getFormProperyProxyPropertyDefaults() {
		return formPropertyDefaults().toReadOnly().getNamespace(FORM_VALUE_PROP_NAMESPACE_PROXY_PROPERTY);
	}
	
	protected final String getProxyTargetTitle() {
		// A blank title counts as absent.
		String targetTitle = SimpleProperties.loadTrimmedOrNull(getFormProperyProxyPropertyDefaults(), "title");
		if ( targetTitle == null ) {
			return i18n.core("personaldraft_proxy_display_title_default_target");
		}
		// A title of Plan is returned as "Plan", with the quotes.
		return '\"' + targetTitle + '\"';
	}

	@Override
	public String getDraftDisplayTitle(GetProperty values) {
		FormFactory form = getFormDefinition().getFormFactory();
		
		String displayTitleFormat = SimpleProperties.loadTrimmedOrNull(form.getConfiguration(), FORM_PROP_NAME_DISPLAY_TITLE_FORMAT);
		// Without display_title_format in the form factory configuration, the inherited draft
		// title is used.
		if ( displayTitleFormat == null ) {
			return super.getDraftDisplayTitle(values);
		}
		
		// The quoted target title or the localized default fills the format's first placeholder;
		// e.g. "Draft for {0}" with title Plan gives Draft for "Plan".
		return MessageFormat.format(displayTitleFormat, getProxyTargetTitle());
	}
	
	protected final GetProperty getProxyEntryPropsFromDefaults(Map<String, String> defaultValues) {
		// The passed defaults' proxy namespace is layered in through withDefaults; it is null when
		// defaultValues is null.
		return getFormProperyProxyPropertyDefaults().withDefaults(getProxyNamespace(defaultValues));
	}

	/**
	 * Passed default values, with namespace <code>property:_proxy</code>
	 * @return Can be null
	 */
	protected final GetProperty getProxyNamespace(Map<String, String> defaultValues) {
		if ( defaultValues == null ) {
			return null;
		}
		return SimpleProperties.asGetProperty(defaultValues).getNamespace(FORM_VALUE_PROP_NAMESPACE_PROXY_PROPERTY);
	}

	/**
	 * @return Can be null, not error
	 * @throws RuntimeException if some invalid targets are detected
	 */
	protected Entry getTargetProxyEntry() {
		TractionId entryId = getTargetId();
		// No target id returns null, which sends callers to the form-value path.
		if ( entryId == null ) {
			return null;
		}

		try {
			Entry entry = context.getJournal().getEntry(entryId, context.getDefaultJournalRequest());
			// A loaded target that is not a proxy is rejected.
			if ( !entry.isProxy() ) {
				throw new MessageException("The target entry " + entryId + " isn't a proxy.");
			}
			return entry;
		} catch (AuthenticationException e) {
			Debug.logWarning(Debug.forms, e, "Unable to load target entry " + entryId);
			// An authentication failure is rethrown as a MessageException that carries the cause.
			throw new MessageException(e);
		} catch (JournalException e) {
			Debug.logError(e, "Failed to load " + entryId);
			// Journal failures are logged as errors and surfaced as a generic runtime exception
			// that names the entry.
			throw new TractionRuntimeException("There was an unexpected failure attempting to load the entry " + entryId + ".");
		}
	}

	/**
	 * @throws MessageException if proxy target information is invalid
	 */
	protected final ProxyEntryUtil.ValidatedProxyData getProxyDataForRead(GetProperty formStore, Map<String, String> defaultValues) {
		try {
			Entry targetProxyEntry = getTargetProxyEntry();
			// A target entry's own proxy data takes precedence over any proxy values in the form.
			if ( targetProxyEntry != null )
				return ProxyEntryUtil.getProxyData(targetProxyEntry);
			// On read, the stored form proxy values are layered over form and passed defaults.
			return ProxyEntryUtil.getProxyData(context, getProxyProperties(formStore.toReadOnly())
			.withDefaults( getProxyEntryPropsFromDefaults(defaultValues)) );
		} 
		catch (IllegalArgumentException e) {
			// Validation failures signalled as IllegalArgumentException become a MessageException
			// with the same message.
			throw new MessageException(e.getMessage());
		}
	}

	/**
	 * @throws MessageException if proxy target information is invalid
	 */
	protected final ProxyEntryUtil.ValidatedProxyData getProxyDataForWrite(GetProperty values) {
		try {
			Entry targetProxyEntry = getTargetProxyEntry();
			if ( targetProxyEntry != null )
				return ProxyEntryUtil.getProxyData(targetProxyEntry);
			// On write, only the submitted property:_proxy values are used, with no defaults
			// layered in.
			return ProxyEntryUtil.getProxyData(context, values.getNamespace(FORM_VALUE_PROP_NAMESPACE_PROXY_PROPERTY));
		} catch (IllegalArgumentException e) {
			throw new MessageException(e.getMessage());
		}
	}

}
