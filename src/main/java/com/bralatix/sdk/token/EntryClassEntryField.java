/*
 * Exposes an entry's EntryClass as its single value and lets filter text name an entry class.
 * Values are wrapped in EntryClassValue, which, when it modifies a scope, also makes its class the
 * current EntryClass in that scope.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;

public final class EntryClassEntryField extends EntryField
{
  private final class EntryClassValue extends ConfiguredElementValue<EntryClass>
  {
    public EntryClassValue(EntryClass value)
    {
      super(value);
    }
    
    /**
     * Override 'modify scope' to make this the current EntryClass.
     */
    @Override
    public final void modifyScope(Scope scope)
    {
      super.modifyScope(scope);
      
      scope.setCurrent(EntryClass.class, value);
    }
  }
  
  public EntryClassEntryField(Configuration config)
  {
    super(config);
  }
  
  @Override
  public final ValueSet<EntryClass> getValues(Entry entry)
  {
    // The entry's class is wrapped through EntryClassValue::new, so scope changes from this value
    // carry the class.
    return new SingletonObjectValueSet<EntryClass>(entry.getEntryClass(), EntryClassValue::new);
  }

  @Override
  protected ValueDifferences<EntryClass> getSupportedDifferences(Entry newer, Entry older)
  {
    return getDefaultSupportedDifferences(getValues(newer), getValues(older));
  }
  
  @Override
  public final SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValueText)
  {
    EntryClass ec = ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(filterSearchTermValueText);
    // Text that names no known entry class falls back to a plain string search.
    return (ec == null ? createSimpleStringSearchValue(filterSearchTermValueText) : new EntryClassValue(ec));
  }
}
