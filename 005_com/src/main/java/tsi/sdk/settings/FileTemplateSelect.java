package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.Select;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tsi.config.ConfigurationManager;
import tsi.config.FileTemplateFactory_;

/**
 * Super class of Select widgets that use file templates.
 * Provides display of an editable icon when the user 
 * has edit permission.
 * 
 */
public class FileTemplateSelect extends Select
{

  public FileTemplateSelect(Configuration config) {
    super(config);
  }

  /**
   * The configuration key for the directory containing the files.
   * Files will be used if they have the extension indicated.
   */
  public static final String KEY_DIR = "dir";

  /**
   * The configuration key for the extension.
   */
  public static final String KEY_EXT = "ext";

  /**
   * The configuration key for the default class.
   */
  public static final String KEY_DEFAULT_CLASS = "default_class";

  /**
   * The configuration key marking the files as properties files.
   */
  public static final String KEY_IS_PROPERTIES_FILE = "is_properties_file";
  
  
  /**
   * If this is set edit links are only displayed if the user has 
   * this edit permission.
   */
  public static final String KEY_EDIT_PERMISSION = "edit_permission";

  @Override
  public SettingEditor getEditor(final SettingContainer options)
  {
    String directory =  getDirectory(options);
    String extension = getExtension(options);
    final Editor editor = new Editor(directory, getTemplates(directory, extension, options));
    editor.init(this);
    return editor;
  }

  public String getDirectory(final SettingContainer container)
  {
    return SimpleProperties.loadString(getConfiguration(), KEY_DIR, null);
  }

  public String getExtension(final SettingContainer container)
  {
    return SimpleProperties.loadString(getConfiguration(), KEY_EXT, "properties");
  }

  private final FileTemplateFactory_.Request getFileTemplateRequest(
    final String directoryPath, final String extension, final User user)
  {
    return new FileTemplateFactory_.SimpleDefaultFilterRequest(directoryPath, extension)
    {
      @Override
      public final User getRequiredOwner()
      {
        return user;
      }
    };
  }

  /**
   * Get the templates that match the provided request.  If the configuration
   * provides an 'include' list of class names, only templates of these
   * classes are returned.
   *
   * @return The templates to use in the drop-down.
   */
  private final List<ConfiguredElement> getTemplates(final String directory,
                                                     final String extension,
                                                     final SettingContainer container)
  {
    if(directory == null || extension == null) {
      return Collections.emptyList();
    }
    final List<ConfiguredElement> templates =
      ConfigurationManager.getFileTemplates().getFiles(
        getFileTemplateRequest(directory, extension, container.getContext().getUser()));
    final Set<String> types = new HashSet<String>();
    SimpleProperties.loadList(getConfiguration(), "include", types, 1);
    if(types.isEmpty()) {
      return templates;
    }
    final ArrayList<ConfiguredElement> typedTemplates = new ArrayList<ConfiguredElement>();
    for(ConfiguredElement e : templates) {
      if(types.contains(e.getClass().getName())) {
        typedTemplates.add(e);
      }
    }
    return typedTemplates;
  }

  public static final class Editor extends SingleSelectEditor
  {
    private final String directory;
    private final List<ConfiguredElement> templates;
    private String editPermission = null;

    private Editor(final String directory, final List<ConfiguredElement> templates)
    {
      this.directory = directory;
      this.templates = templates;
    }

    @Override
    public final void init(final Setting options)
    {
      super.init(options);
      this.editPermission =
        SimpleProperties.loadString(options.getConfiguration(), KEY_EDIT_PERMISSION, null);
    }

    @Override
    public final boolean modifyScope(final Scope scope, final ReadOnlyPropStore store)
    {
      if(templates.isEmpty()) {
        return false;
      }
      String defValue = getDefaultValue(store);
      String curValue = getCurrentValue(store);
      final ArrayList<String> editable = new ArrayList<String>();
      boolean editDisabled = false;
      for(ConfiguredElement template : templates) {
        String configname = template.getName();
        String display = template.getDisplayName();
        addOption(configname, display);
        boolean isEditable = template.isEditable();
        String className = isEditable? "editable" : null;
        if(configname.equals(defValue) && getUseDefault() == true) {
          editable.add(0, className);
        }
        if(configname.equals(curValue) 
            || ( curValue == null && configname.equals( defValue ))) {
          editDisabled = !isEditable;
        }
        editable.add(className);
      }
      if(curValue == null && defValue == null) {
        editDisabled = !templates.get(0).isEditable();
      }
      boolean ret = super.modifyScope(scope, store);
      if(!ret) {
        return false;
      }
      scope.setVariable("default_value", defValue);
      scope.setVariable("directory", directory);
      scope.setVariable("editable", editable);
      scope.setVariable("edit_disabled", editDisabled? "t" : "f");
      SimpleProperties.saveBoolean(scope, "has_edit_permission", hasRequiredEditPermission(scope.getContext()));
      return true;
    }

    private final boolean hasRequiredEditPermission(final Context context)
    {
      if(editPermission == null) {
        return true;
      }
      return context.getSecurityManager().checkPermissionQ(
        Permission.factory.getPermission(editPermission));
    }
  }
}
