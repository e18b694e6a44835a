/*
 * Enforces required values in a properties file on disk, through one shared instance. The public
 * configuration entry point currently changes nothing. The private helper loads the file, sets
 * each listed name to its required value where the stored value differs, and writes the file back
 * only if at least one value changed.
 */
package core.traction.util.bootstrap;

import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

public final class ModifyFiles
{
    /**
     * Created once when the class loads; the private constructor means getInstance always hands
     * out this same object.
     */
    private static final ModifyFiles instance = new ModifyFiles();

    private ModifyFiles()
    {
    }

    public static final ModifyFiles getInstance()
    {
        return instance;
    }

    //---------------------------------------------------------------------------------------------
    // CONFIGURATION FILES
    //---------------------------------------------------------------------------------------------

    public final void modifyConfigurationFiles()
    {
        // No configuration files currently require modification
    }

    //---------------------------------------------------------------------------------------------
    // PRIVATE METHODS
    //---------------------------------------------------------------------------------------------

    private final void requireProperties(String propFilePath,
                                        List<String> propNames,
                                        List<String> requiredValues,
                                        String propsComment,
                                        String successMessage,
                                        String unexpectedErrorMessage)
    {
        File configFilePath = new File(propFilePath);
        FileInputStream  configFileIn  = null;
        FileOutputStream configFileOut = null;

        // Don't update files that don't exist
    if (!configFilePath.exists())
    {
        // A missing file is skipped silently: it is neither created nor reported.
        return;
    }

    try
    {
        Properties configProps = new Properties();

        configFileIn = new FileInputStream(configFilePath);
        configProps.load(configFileIn);

        // Close before proceeding ...
        configFileIn.close();

        // Enforce requirements in properties configuration (only update the file if necessary)
        int sz = propNames.size();
        boolean modified = false;

        // propNames and requiredValues are parallel lists read by the same index, so
        // requiredValues must be at least as long as propNames.
        for (int i=0;i<sz ;i++ )
        {
            String propName      = propNames.get(i);
            String requiredValue = requiredValues.get(i);
            Object propValue     = configProps.get(propName);

            // A null required value leaves the entry alone, whether or not it exists; for example,
            // a required "true" against a stored "false" is replaced and marks the file modified.
            if ((propValue != null) || (requiredValue != null))
            {
                // If no specific requirement, leave as is; otherwise, update/reset to the required value
                if ((requiredValue != null) && !requiredValue.equals(propValue))
                {
                    // Adjust as required; saving is delayed till the end.
                    configProps.put(propName, requiredValue);
                    modified = true;
                }
            }
        }

        // Save to disk only if anything required modifying

        if (modified)
        {
            configFileOut = new FileOutputStream(configFilePath);

            // Properties.store rewrites the whole file and puts propsComment and a timestamp line
            // at the top.
            configProps.store(configFileOut, propsComment);
            configFileOut.flush();
            configFileOut.close();

            Debug.err.println(successMessage);
        }
    }
    catch (IOException ioe)
    {
        // Read and write failures are logged rather than thrown, so startup continues.
        Debug.err.println(unexpectedErrorMessage);
        ioe.printStackTrace(Debug.err);
    }
    finally
    {
        // These closes cover exceptions thrown before the explicit close calls above were reached.
        IOUtil.close(configFileIn);
        IOUtil.close(configFileOut);
    }
    }
}
