package tsi.sdk.settings;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.CIdCollectionIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.Select;

import tsi.sdk.props.CollectionPropertyUtil;

/**
 * This is a setting to select a personal collection.
 * It can be used in two ways:
 * <p/>
 * <ul>
 * <li>Through {@link Setting#getEditor(com.bralatix.sdk.settings.SettingContainer)}.
 * The setting looks for an option value with the key "selecttype"; only single-value
 * selects are supported.</li>
 * <li>Calling {@link #getEditorForSingleUser(com.bralatix.sdk.settings.Setting,
 * com.bralatix.sdk.settings.SettingContainer)} creates an editor initialized with the
 * given container.</li>
 * </ul>
 *
 */
public class PersonalCollectionSelect
  extends Select
{
  /**
   * Configuration key that controls whether a blank option is offered.
   */
  public static final String PROP_USE_BLANK="useblank";

  /**
   * Dispatches the creation/initialization of an editor.
   * Multi-value selects are not supported.
   */
  public SettingEditor getEditor(final SettingContainer container)
  {
    // Multi-value selects fail fast here; an absent "selecttype" falls back to the default type.
    if (Select.TYPE_MULTI.equals(SimpleProperties.loadString(getConfiguration(),
        "selecttype", Select.DEFAULT_TYPE)))
      throw new UnsupportedOperationException();
    final Editor ret=new Editor();
    ret.init(this, container);
    return ret;
  }

  /**
   * Creates an editor for this setting that is initialized with the given "container" instance.
   * @param setting The store setting instance (parent).
   * @param container Container storing the data.
   * @return The initialized/created editor.
   */
  public static final SettingEditor getEditorForSingleUser(final Setting setting,
                                                           final SettingContainer container)
  {
    final Editor ret=new Editor();
    ret.init(setting, container);
    return ret;
  }

  public static class Editor
      extends Select.SingleSelectEditor
  {

    protected User containerUser=null;
    protected CIdCollectionIterator collections=null;
    protected boolean forPortlet=false;
    protected Context context=null;
    protected boolean includeBlankOption = true;


    /**
     * @param container the container to use.
     */
    public void init(final Setting setting, final SettingContainer container)
    {
      // Base init must run before options are added below.
      super.init(setting);
      context=container.getContext();
      forPortlet=SimpleProperties.loadBoolean(setting.getConfiguration(), "portlet", false);
      includeBlankOption = SimpleProperties.loadBoolean(setting.getConfiguration(), PROP_USE_BLANK, true);

      containerUser = container.getUser();
      if(containerUser == null)
      {
        // Without a user there are no collections, so the editor has no options, not even a blank
        // one.
        return;
      }
      collections = containerUser.getIdCollections(context).getIdCollections();
      // a blank option is always offered when there are no collections
      if(includeBlankOption || collections.size() == 0)
      {
        addOption("");
      }

      // The iterator is reset so every collection title is added, whatever its position was.
      collections.reset();
      while (collections.hasNext())
        addOption(collections.nextIdCollection().getTitle());
    }

    @Override
    public boolean process(GetProperty form, GetPutProperty store)
    {
      // A new processor is made per call and reads the fields captured at init.
      return getSettingProcessor().process(form, store);
    }

    private final CollectionPropertyUtil.SettingProcessor getSettingProcessor()
    {
      return new LocalSettingProcessor();
    }

    private final class LocalSettingProcessor
        extends CollectionPropertyUtil.SettingProcessor

    {
      private LocalSettingProcessor()
      {
        super(Editor.this.name, Editor.this.forPortlet);
      }

      /**
       * Permission is not checked again here; access is decided where the setting is allowed.
       */
      protected boolean checkCanManageSettingQ()
      {
        return true;
      }


      protected User getUser(final GetProperty form)
      {
        // The form is ignored; the user is always the container's user from init.
        return containerUser;
      }


      protected CIdCollection getCollection(
          final GetProperty form, final User user)
      {
        // The form value is resolved against the container's user and context.
        return CollectionPropertyUtil.getCollectionFromForm(context, containerUser, SimpleProperties.loadString(form, null, null));
      }


      /**
       * The raw form value is stored, not the resolved collection.
       */
      protected void storeProcessedValue(
          final GetProperty form, final GetPutProperty store, final String valueFromForm)
      {
        SimpleProperties.saveString(store, null, valueFromForm);
      }
    }

    protected String getSelectedValue(final GetProperty store)
    {
      final CIdCollection selected=getCollectionForScope(store);
      // Returns null when the stored value no longer resolves to a collection.
      if (selected!=null)
        return selected.getTitle();

      return null;
    }

    protected CIdCollection getCollectionForScope(final GetProperty store)
    {
      final String curValue=getCurrentValue(store);
      // Portlet mode reads the value as portlet configuration; otherwise it is resolved as a
      // stored value in the context.
      if (forPortlet) return CollectionPropertyUtil.getCollectionFromCollectionPortletConfig(curValue);
      else return CollectionPropertyUtil.getCollectionFromStoreValue(context, curValue);
    }

  }
}
