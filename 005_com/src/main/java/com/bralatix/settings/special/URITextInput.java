/*
 * Validates a free-text URI setting against rules taken from the setting's "allow" configuration
 * namespace. init reads those rules once. process then handles each form submission: when
 * "usedefault" is true it removes the stored value, and otherwise it stores the trimmed text and
 * checks it with checkURIX. A MessageException thrown by the check becomes the editor's main error
 * message and rejects the submission.
 */
package com.bralatix.settings.special;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.settings.TextArea;
import com.bralatix.settings.TextInput;

import java.net.URI;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class URITextInput extends TextInput
{
	protected static class Editor extends TextArea.Editor
	{
    private boolean allowBlank;
    private Set<String> allowSchemes;
    private boolean allowQuery;

    @Override
    public void init(Setting setting)
    {
      super.init(setting);
      GetProperty allow = setting.getConfiguration().getNamespace("allow");
      // Schemes are lowercased so the later comparison ignores case. An entry "none" allows URIs
      // that have no scheme at all.
      this.allowSchemes = ImmutableSet.copyOf(
          SimpleProperties.loadSet(allow, "schemes").stream()
              .map(String::toLowerCase).iterator());
      this.allowBlank = allow.getBooleanProperty("blank", false);
      // By default a blank value is rejected and a query is allowed.
      this.allowQuery = allow.getBooleanProperty("query", true);
    }

    @Override
    public boolean process(GetProperty form, GetPutProperty store)
    {
      String useDefaultStr = SimpleProperties.loadString(form, "usedefault");
      String value = SimpleProperties.loadString(form, null);

      // When neither field was submitted, the stored value is left as it is.
      if (value == null && useDefaultStr == null)
      {
        return true;
      }
      boolean useDefault = NativeTypeConversion.stringToBoolean(useDefaultStr, false);
      if (useDefault)
      {
        store.removeProperty(null);
        return true;
      }
      // trimToEmpty turns a null value into "", which checkURIX then treats as blank. The value is
      // stored before the check, so the store holds it even when process returns false.
      value = StringUtils.trimToEmpty(value);
      store.putProperty(null, value);
      try
      {
        checkURIX(value);
        return true;
      }
      catch (MessageException e)
      {
        mainErrorMessage = e.getMessage();
        return false;
      }
    }

    protected void checkURIX(String uriSpec)
    {
      if (uriSpec.isEmpty())
      {
        if (allowBlank) return;
        throw new MessageException("The URI cannot be blank.");
      }
      URI uri;
      try
      {
        // URI.create throws IllegalArgumentException for text that does not parse; the message is
        // passed on to the user.
        uri = URI.create(uriSpec);
      }
      catch (IllegalArgumentException e)
      {
        throw new MessageException("The URI was invalid: " + e.getMessage());
      }
      String scheme = uri.getScheme();
      if (StringUtils.isBlank(scheme) && ! allowSchemes.contains("none"))
      {
        throw new MessageException("Scheme required.");
      }
      // An empty scheme list puts no limit on the scheme; the query check below still applies.
      // a missing scheme has already been accepted via "none"
      if (!allowSchemes.isEmpty() && StringUtils.isNotBlank(scheme) && !allowSchemes.contains(scheme.toLowerCase()))
      {
        // When only "https" is allowed, for example, the message reads "The URI scheme must be
        // https."
        if (allowSchemes.size() == 1)
        {
          throw new MessageException("The URI scheme must be "+allowSchemes.iterator().next()+".");
        }
        throw new MessageException("The URI scheme must be one of "+StringUtil.join(allowSchemes, ", "));
      }
      if (!allowQuery && uri.getQuery() != null)
      {
        throw new MessageException("The URI must not include a query.");
      }
    }
	}

	/**
	 * init must run before process, because it loads the allowed schemes that checkURIX reads.
	 */
	public SettingEditor getEditor(SettingContainer container)
	{
		Editor ret = new Editor();
		ret.init(this);
		return ret;
	}
	
}
