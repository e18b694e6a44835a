package tsi.config;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.file.FileRepository;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tsi.sdk.props.MasterPropStore;

//----------------------------------------------------------------------------------------
/**
 * Factory for configured file repositories.
 */
public final class FileRepositoryFactory extends AbstractConfiguredElementFactory
{

    public static final FileRepositoryFactory createInstance(String configDirectoryPath) {
        return new FileRepositoryFactory(configDirectoryPath);
    }

    private FileRepositoryFactory(String configDirectoryPath) {
        super(configDirectoryPath);
        init(configDirectoryPath);
    }
  public static final String FILE_DIR = "file";
  public static final String REPOSITORIES_DIR = "repositories";
  
  /**
   * A concurrent map lets lookups run while loading adds repositories. A ConcurrentHashMap rejects
   * null keys, so the null name is handled before get.
   */
  private final Map<String,FileRepository> name2repo = new ConcurrentHashMap <String, FileRepository>();
  
  //----------------------------------------------------------------------------------------
  /**
   * Loads file repository configurations from the configuration directory.
   */
  public final void init(String configdir)
  {
    // Repository configurations are read from <configdir>/file/repositories.
    String dirpath = configdir + File.separator + FILE_DIR + 
                     File.separator + REPOSITORIES_DIR;
    loader().createConfiguredElements(dirpath,FileRepository.class,null,name2repo);
  }
  
  //----------------------------------------------------------------------------------------
  /**
   * @return a list of file repositories that are not hidden, sorted by name.
   */
  public final FileRepository[] getSelectableRepositories()
  {
    List<FileRepository> ret = ConfigurationUtils.getSelectable(name2repo.values());
    // The sort uses FileRepository's natural ordering, which the method contract describes as by
    // name.
    Collections.sort(ret);
    return ret.toArray(new FileRepository[ret.size()]);
  }

  //----------------------------------------------------------------------------------------
  /**
   * Return the named repository, or the default one if the name is null.
   */
  public final FileRepository getRepository(String name)
  {
    // Only a null name falls back to the default. An unknown non-null name returns null instead of
    // the default.
    if (null==name)
    {
      return getDefault();
    }
    return name2repo.get(name);
  }
  
  //----------------------------------------------------------------------------------------
  /**
   * Note that this is error-sensitive -- if no default has been designated,
   * an exception is thrown.  
   */
  public final FileRepository getDefault()
  {
    // Get defaults properties.
    String defaultRepoName = SimpleProperties.loadString(MasterPropStore.getJournalDefaultsReadOnly(), "attachmentstore");
    // A missing "attachmentstore" key is a configuration error and throws. A name that is present
    // but unknown still returns null through getRepository.
    if (null == defaultRepoName)
    {
      throw new ConfigurationException(
          "No default FileRepository has been designated in the default journal configuration properties.");
    }
    // This call cannot loop back into getDefault, because defaultRepoName is known to be non-null
    // here.
    return getRepository(defaultRepoName);
  }
}
