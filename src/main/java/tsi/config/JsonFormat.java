/*
 * Loads configuration properties from JSON files for folders under "config". For a target folder
 * it lists the JSON files in each ancestor folder, from "config" down to the folder itself, and in
 * each file it reads the object whose key is the folder path written with forward slashes. Each
 * entry of that object becomes the properties of one configuration file in the folder. Parsed
 * files are cached by canonical path with soft references until clearCachedConfigurations, and
 * read or parse failures become JsonErrorElement values, which callers skip.
 */
package tsi.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.TransientDataCache;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

public class JsonFormat
extends AbstractFormat
{
	/**
	 * Represents a file that could not be canonicalized or parsed; it is not a JSON object, so
	 * loadJson returns without adding properties.
	 */
	private static final class JsonErrorElement
	extends JsonElement
	{
		private final String errorMessage;

		private JsonErrorElement(String errorMessage)
		{
			this.errorMessage = errorMessage;
		}

		public JsonElement deepCopy()
		{
			return new JsonErrorElement(errorMessage);
		}

	}

	/**
	 * Creates a new instance of the JSON configuration format.
	 */
	public static JsonFormat createInstance()
	{
		return new JsonFormat();
	}


	private final TransientDataCache json = TransientDataCache.createInstanceWithSoftReferences();

	private JsonFormat()
	{
	}


	@Override
	void loadProperties(final PluginFolder plugin, final ConfigurationFolder folder, final Map<ConfigurationFile, LoadedProperties> map)
	{
		if (!folder.getExtension().equals(ConfigurationFile.PROPERTIES)) {
			return;
		}

		final Path folderpath = folder.getPath();

		// Don't scan out of config
		final String base = folderpath.getName(0).toString();
		if (!base.equals("config")) {
			return;
		}

		startTiming();
		Path root = plugin.getPath();
		try 
		{
			// Scan each folder from config down to the folder being configured
			for (int i = 0; i < folderpath.getNameCount(); i++) {
				final Path config = root.resolve(folderpath.subpath(0,i+1));
				if (!Files.exists(config)) {
					// A missing level means no deeper level exists either; the finally block still
					// stops the timer.
					return;
				}
				// The try-with-resources closes the directory stream that Files.list opens.
				try (Stream<Path> jsons = Files.list(config).filter(this::isJson)) {
					jsons.forEach(path -> loadJson(plugin, folder, path, map));
				}
			}
		}
		catch (IOException e) {
			report(folderpath, e);
		}
		finally
		{
			stopTiming();
		}
	}

	/**
	 * Make sure the filename represents a Json file
	 */
	private boolean isJson(Path path)
	{
		return "json".equalsIgnoreCase(JavaFileUtil.getExtension(path.toFile().getName(),null));
	}
	
	private void loadJson(PluginFolder plugin, ConfigurationFolder folder, Path path, Map<ConfigurationFile, LoadedProperties> map)
	{
		try 
		{
			JsonElement result = getOrLoad(path);
			if (!result.isJsonObject()) {
				return;
			}
			
			JsonObject node = result.getAsJsonObject();
			final String folderPath = folder.getPath().toString();

			/* 
			 * Grab the node representing properties for the folder in question. The
			 * properties are nested inside a single node named after the folder we are
			 * configuring, with platform separators converted to forward slashes.
			 */
			final String folderNodeName = folderPath.replace(File.separator, "/");
			JsonElement child = node.get(folderNodeName);
			// A file with no object for this folder is skipped without any report.
			if (child == null || !child.isJsonObject()) {
				return;
			}
						
			node = child.getAsJsonObject();
			for (Map.Entry<String,JsonElement> entry : node.entrySet()) 
			{
				Properties p = JSONUtil.getJsonProperties(entry.getValue());
				// Entries that JSONUtil cannot turn into properties are skipped, while the other
				// entries in the same file still load.
				if (p != null) {
					SpecialConfigurationProperty.addNormalMetaDataProperties(plugin, path, p);
					String name = entry.getKey();
					ConfigurationFile file = folder.getFile(name);
					map.put(file, new NormalLoadedProperties(folder, name, p));
				}
			}
		}
		catch (Exception e) 
		{
			report(path, e);
		}
	}

	private JsonElement getOrLoad(Path path)
	{
		File file;
		try 
		{
			// Canonicalizing means different paths to the same file share one cache entry.
			file = path.toFile().getCanonicalFile();
		}
		catch (Exception e)
		{
			return new JsonErrorElement(e.toString());
		}
		return json.getOrCreateAndPut(file, JsonElement.class, () -> loadJsonElement(file));
	}

	private JsonElement loadJsonElement(File canonicalFile)
	{
		try 
		{
			try (JsonReader reader = new JsonReader(JavaFileUtil.getBufferedUtf8Reader(canonicalFile))) 
			{
				return JsonParser.parseReader(reader);
			}
		}
		catch (Exception e)
		{
			report(canonicalFile, e);
			return new JsonErrorElement(e.toString());
		}
	}
	
	@Override
	public final void clearCachedConfigurations()
	{
		json.clear();
	}

}
