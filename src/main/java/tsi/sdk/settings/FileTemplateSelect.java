package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.props.GetProperty;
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
import tsi.config.ObjectLoadingUtil;

/**
 * Super class of Select widgets that use file templates.
 * Provides display of an editable icon when the user 
 * has edit permission.
 * 
 */
public abstract class FileTemplateSelect<C extends ConfiguredElement> extends Select
{

  /** Classes whose templates are offered; empty means all (or the configured 'include' list). */
  private final Set<? extends Class<?>> includedTypes;

  public FileTemplateSelect(Configuration config) {
    this(config, Collections.<Class<?>>emptySet());
  }

  public FileTemplateSelect(Configuration config, Set<? extends Class<?>> includedTypes) {
    super(config);
    this.includedTypes = includedTypes;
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
   * The configuration key for the directory holding the templates, when not the directory above.
   */
  public static final String KEY_TEMPLATE_DIR = "template_dir";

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
    final List<C> templates = (directory == null || extension == null)
      ? Collections.<C>emptyList()
      : getElements(options, directory, extension, getCustomTemplateDirectory(options));
    return new Editor(options, this, directory, templates, getEditSavedFilesPermission(options));
  }

  protected String getDirectory(final SettingContainer container)
  {
    return SimpleProperties.loadString(getConfiguration(), KEY_DIR, null);
  }

  protected String getExtension(final SettingContainer container)
  {
    return SimpleProperties.loadString(getConfiguration(), KEY_EXT, "properties");
  }

  /**
   * The directory holding the templates; null means the templates stand beside the files.
   */
  protected String getCustomTemplateDirectory(final SettingContainer container)
  {
    return SimpleProperties.loadString(getConfiguration(), KEY_TEMPLATE_DIR, null);
  }

  /**
   * If not null, edit links are only displayed if the user has this permission.
   */
  protected Permission getEditSavedFilesPermission(final SettingContainer container)
  {
    return Permission.getPermission(SimpleProperties.loadString(getConfiguration(), KEY_EDIT_PERMISSION, null));
  }

  /**
   * @return the elements offered in the drop-down.
   */
  protected abstract List<C> getElements(SettingContainer container, String directory, String extension, String templateDirectoryPath);

  /**
   * A request for the files of the given type in the directory, hiding files that other users
   * own and do not share.
   */
  protected final FileTemplateFactory_.Request<C> getConfiguredElementFilterRequest(
    final Class<C> type, final SettingContainer container,
    final String directoryPath, final String extension, final String templateDirectoryPath)
  {
    return new FileTemplateFactory_.SimpleDefaultFilterRequest<C>(directoryPath, extension, templateDirectoryPath,
      type, ObjectLoadingUtil.loadClass(getConfiguration(), type, type, KEY_DEFAULT_CLASS))
    {
      @Override
      protected final User getRequiredOwner()
      {
        return container.getContext().getUser();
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
  protected final List<C> getElementsFromFileTemplates(final SettingContainer container,
                                                       final String directory,
                                                       final String extension,
                                                       final String templateDirectoryPath,
                                                       final FileTemplateFactory_.Request<C> request)
  {
    if(directory == null || extension == null) {
      return new ArrayList<C>();
    }
    final List<C> templates =
      ConfigurationManager.getFileTemplates().getFiles(request);
    final Set<String> types = new HashSet<String>();
    for(Class<?> type : includedTypes) {
      types.add(type.getName());
    }
    SimpleProperties.loadList(getConfiguration(), "include", types, 1);
    if(types.isEmpty()) {
      return templates;
    }
    final ArrayList<C> typedTemplates = new ArrayList<C>();
    for(C e : templates) {
      if(types.contains(e.getClass().getName())) {
        typedTemplates.add(e);
      }
    }
    return typedTemplates;
  }

  public static final class Editor extends SingleSelectEditor
  {
    private final String directory;
    private final List<? extends ConfiguredElement> templates;
    private final Permission editPermission;

    private Editor(final SettingContainer container, final Setting setting, final String directory,
                   final List<? extends ConfiguredElement> templates, final Permission editPermission)
    {
      super(container, setting);
      this.directory = directory;
      this.templates = templates;
      this.editPermission = editPermission;
    }

    @Override
    public final boolean modifyScope(final Scope scope, final GetProperty store)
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
      return context.getSecurityManager().checkPermissionQ(editPermission);
    }
  }
}
