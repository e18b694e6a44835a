/*
 * Reads plugin configuration stored as properties files. loadProperties resolves the folder
 * against the plugin's root and lists the files whose names pass the folder's extension test. For
 * each file, newProperties fills a Properties object and then tags it with meta data properties,
 * and the result is stored in the caller's map under the folder's ConfigurationFile for the file's
 * base name. Drafts are read straight from their stream, without meta data.
 */
package tsi.config;

import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

public class PropertiesFileFormat
    extends AbstractFormat
{
    public static PropertiesFileFormat createInstance ()
    {
        return new PropertiesFileFormat ();
    }

    @Override
    void loadProperties
        (PluginFolder plugin, ConfigurationFolder folder,
         Map<ConfigurationFile, LoadedProperties> map)
    {
        // Timing is stopped after the catch, so it ends even when listing the folder throws an
        // IOException.
        startTiming ();

        Path root = plugin.getPath ();
        Path path = root.resolve (folder.getPath ());

        try
        {
            // A missing folder is skipped with no report, leaving the map untouched.
            if (Files.exists (path))
            {
                // Try-with-resources closes the directory stream that Files.list keeps open.
                try (Stream<Path> files = Files.list (path).
                    filter (file -> isExtension (folder, file)))
                {
                    files.forEach
                        (file ->
                            loadSingleProperties
                                (plugin, folder, file, map));
                }
            }
        }
        catch (IOException e)
        {
            report (path, e);
        }

        stopTiming ();
    }

    private boolean isExtension
        (ConfigurationFolder folder, Path file)
    {
        return folder.getExtension ().matches (file.getFileName ().toString ());
    }

    private void loadSingleProperties
        (PluginFolder plugin, ConfigurationFolder folder, Path file,
         Map<ConfigurationFile, LoadedProperties> map)
    {
        // The flag comes from the file's extension: when that is not a properties format, the file
        // content is not read and the object holds only meta data.
        Properties p = newProperties
            (plugin, file,
             ConfigurationFile.Extension.get (file.toString ()).isPropertiesFormat ());
        String name = name (file);
        ConfigurationFile configfile = folder.getFile (name);
        // Files.list has no set order, so when two listed files reduce to the same base name, the
        // later put replaces the earlier one.
        map.put (configfile, new NormalLoadedProperties (folder, name, p));
    }

    private String name
        (Path file)
    {
        return FileUtil.removeExtension (file.getFileName ().toString ());
    }

    /**
     * Reads the properties of a draft (an edited copy not yet saved); a draft has no file path,
     * so no meta data properties are added.
     */
    public Properties newDraftProperties
        (TempFile draft)
        throws IOException
    {
        Properties p = new Properties ();
        // Unlike newProperties, a read error here is not reported but thrown to the caller.
        try (InputStream in = draft.getInputStream ())
        {
            p.load (in);
        }
        return p;
    }

    /**
     * Properties files are read afresh each time; nothing is cached.
     */
    @Override
    public void clearCachedConfigurations ()
    {
    }

    public Properties newProperties
        (PluginFolder plugin, Path file)
    {
        return newProperties (plugin, file, true);
    }

    public Properties newProperties
        (PluginFolder plugin, Path file, boolean loadProperties)
    {
        Properties p = new Properties ();

        if (loadProperties)
        {
            try
            {
                // A failure is reported for this file only and does not skip the meta data step
                // below.
                FileUtil.loadPropertiesAllowError (p, file.toFile ());
            }
            catch (Exception e)
            {
                report (file, e);
            }
        }
        SpecialConfigurationProperty.addNormalMetaDataProperties
            (plugin, file, p);
        return p;
    }
}
