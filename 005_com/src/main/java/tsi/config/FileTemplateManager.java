package tsi.config;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.journal.file.FileFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

/**
 * Manages files generated from a file template, along with their drafts.
 */
public class FileTemplateManager
{
	private final FileTemplateFactory_ factory;
	private final FileTemplate_ template;
	private final String baseUrl, ext;

	public static final FileTemplateManager createInstance(String templateName, String templateAndGeneratedFileDirectoryPath)
	{
		// The same directory holds both the template and the files it generates.
		return createInstance(templateName, templateAndGeneratedFileDirectoryPath, templateAndGeneratedFileDirectoryPath);
	}

	public static final FileTemplateManager createInstance(String templateName, String templateDirectoryPath, String generatedFileDirectoryPath)
	{
		FileTemplateFactory_ factory = ConfigurationManager.getFileTemplates();
		FileTemplate_ template = factory.getTemplate(templateDirectoryPath, generatedFileDirectoryPath, templateName);

		if (template==null)
		{
			throw new ConfigurationException("No template "+templateName+" could be found in the template directory "+templateDirectoryPath+".");
		}

		return new FileTemplateManager(factory, template);
	}

	private FileTemplateManager(FileTemplateFactory_ factory, FileTemplate_ template)
	{
		this.factory=factory;
		this.template=template;
		// Computed once: the generated directory as a URL path with a leading and trailing slash.
		baseUrl = "/"+JavaFileUtil.filePathToUrlPath(template.getGeneratedFileDirectoryPath())+"/";
		ext = template.getExtension();
	}

	/**
	 * Returns a list of the output files in this directory.
	 *
	 * @return List of files.
	 */
	public final List<ConfiguredElement> getFiles()
	{
		return factory.getFiles(template);
	}

	/**
	 * Get a generated file.
	 *
	 * @param name File name.
	 * @return Result or null.
	 */
	public final ConfiguredElement getFile(String name)
	{
		return factory.getFile(template, name);
	}

	/**
	 * Get a draft file.
	 *
	 * @param context Request context.
	 * @param draftName Draft name. May not be null.
	 * @return Result or null.
	 */
	public final ConfiguredElement getDraftFile(Context context, String draftName) throws IOException
	{
		TempFile tempFile = getExistingDraft(context, draftName);
		return tempFile!=null&&tempFile.exists() ? getDraftFile(tempFile) : null;
	}

	private final ConfiguredElement getDraftFile(TempFile tempFile) throws IOException
	{
		// The draft name is taken from the temp file's own file name, not from the caller.
		return AbstractConfiguredElementFactory.defaultLoader().createDraftGenericConfiguredElement(getDraftName(tempFile), tempFile);
	}

	/**
	 * Get a generated file.
	 *
	 * @param name Display name.
	 * @return Result or null.
	 */
	public final ConfiguredElement getFileByDisplayName(String name)
	{
		return factory.getFileByDisplayName(template, name);
	}

	/**
	 * Saves settings using the specified title.
	 *
	 * @param displayName Display name. If a display name matches an existing entry, that entry will be overwritten as long
	 * as it is editable.
	 * @param map Map of settings.
	 * @return Output file information.
	 */
	public final ConfiguredElement setData(Context context, String displayName, Map<String, String> map)
	{
		try
		{
			// The draft is removed before saving, so "draft_name" never reaches the saved
			// settings; it is deleted even if the save is then refused as non-editable.
			removeDraft(context, map);
			ConfiguredElement exist = getFileByDisplayName(displayName);
			if (exist==null||exist.isEditable())
			{
				// An existing editable entry is overwritten in place under its current file name;
				// otherwise a fresh generated file is allocated.
				File outputFile = exist!=null ? template.getElementFile(exist.getName()) : template.getNextGeneratedFile();

				template.save(context, outputFile, SimpleProperties.asGetProperty(map));
				// The hash is stored after the save so that URLs from getCssUrl change when the
				// content does.
				factory.storeHash(outputFile);
			}
			else
			{
				Debug.logWarning("Refusing to save over a non-editable stylesheet: "+exist.getPath());
			}

			// Return latest.
			return getFileByDisplayName(displayName);
		}
		catch (IOException e)
		{
			throw new TractionRuntimeException(e);
		}
	}

	public final ConfiguredElement setDraftData(Context context, String displayName, Map<String, String> map)
	{
		TempFile newDraftTempFile=null;
		try
		{
			String draftName = map.get("draft_name");
			// The display name passed in is used only when the map lacks one; a value already in
			// the map wins.
			map.putIfAbsent("display_name", displayName);

			TempFile tempFile;
			if (draftName==null)
			{
				// The new draft is remembered separately so that a failure only deletes a draft
				// this call created, never a caller's existing one.
				tempFile = newDraftTempFile = getNewDraft(context);
				draftName = getDraftName(tempFile);
				// The generated draft name is written back into the map so it is saved with the
				// draft and later saves can find and delete it.
				map.put("draft_name", draftName);
			}
			else
			{
				tempFile = getExistingDraft(context, draftName);
				if (tempFile==null)
				{
					throw new IOException("Invalid draft name: "+draftName);
				}
			}

			// The writer is closed before the element is built, so the temp file holds the full
			// content when the path is returned.
			try (PrintWriter out = tempFile.getUtf8PrintWriter())
			{
				template.save(context, out, new MapPropertyStore("FileTemplateManager", map));
			}

			return new TempConfiguredElement(draftName, map.get("display_name"), tempFile.getFileResourcePath(), map);
		}
		catch (IOException e)
		{
			// Only a draft created by this call is discarded.
			if (newDraftTempFile!=null)
			{
				newDraftTempFile.delete();
			}
			throw new TractionRuntimeException(e);
		}
	}

	public final boolean deleteDraftFile(Context context, String draftName)
	{
		TempFile existingDraft = getExistingDraft(context, draftName);
		if (existingDraft!=null)
		{
			return existingDraft.delete();
		}

		return false;
	}

	/**
	 * Delete a data file.
	 *
	 * @param name Actual file name without ext.
	 * @return Success.
	 */
	public final boolean deleteFile(Context context, String name)
	{
		ConfiguredElement target = getFile(name);
		if (target==null)
		{
			return false;
		}
		else if (!target.isEditable())
		{
			// Consistently refuse to delete.
			return false;
		}

		// The element path is mapped to a system file; a missing file counts as failure.
		File file = Engine.config.getMappedSystemFile(target.getPath());
		if (file.exists())
		{
			return file.delete();
		}

		return false;
	}

	/**
	 * Get a CSS URL from a draft name.
	 *
	 * @param context Request context.
	 * @param draftName Draft name. Must not be null.
	 * @return Results or null.
	 */
	public final String getDraftCssUrl(Context context, String draftName)
	{
		TempFile tempFile = getExistingDraft(context, draftName);
		if (tempFile==null)
		{
			return null;
		}

		// The MD5 of the draft content goes in the URL path, so every edit yields a new URL.
		String hash = tempFile.getMD5Hash();
		if (hash==null)
		{
			Debug.logWarning(Debug.file, "Unexpected error attempting to compute MD5 hash for "+tempFile);
			return null;
		}

		// Example: hash "ab12", draft "d1", ext "css" gives "/c/ab12/db/drafts/d1.css", then fully
		// qualified.
		return context.getUrl().getUrlGenerator().fullyQualify("/c/"+hash+"/db/drafts/"+draftName+"."+ext);
	}

	/**
	 * Get a CSS URL from a collection name.
	 *
	 * @param name Collection name. May not be null.
	 * @return Results.
	 */
	public final String getCssUrl(Context context, String name)
	{
		// Example: generated directory "styles", name "main", ext "css" gives "/styles/main.css".
		String url = baseUrl+name+"."+ext;
		// Compiled output is brought up to date before the hash is read, so the hash in the URL
		// matches what will be served.
		factory.ensureCompiledResourceIsCurrent(context, url);
		url = "/c/"+factory.getHash(template.getElementFile(name))+url;

		url = context.getUrl().getUrlGenerator().fullyQualify(url);
		return url;
	}

	private final void removeDraft(Context context, Map<String, String> map)
	{
		String draftName = map.remove("draft_name");
		if (draftName!=null)
		{
			TempFile existing = getExistingDraft(context, draftName);
			if (existing!=null)
			{
				existing.delete();
			}
		}
	}

	private final TempFile getExistingDraft(Context context, String draftName)
	{
		if (!isDraftName(draftName))
		{
			return null;
		}

		FileData fd = new FileData();
		String fileName = draftName+"."+ext;
		fd.setFilename(fileName);
		fd.setFileResourcePath("/db/drafts/"+fileName);
		return context.getSdkFactory().createTempFile(context, fd);
	}

	private static boolean isDraftName(String draftName)
	{
		// Accepts only a single path segment: rejects null, empty, "." and "..", any '/' or '\\'
		// separator and NUL, so a draft name cannot leave /db/drafts/ when joined into the
		// resource path.
		return draftName!=null&&!draftName.isEmpty()&&!draftName.equals(".")&&!draftName.equals("..")
			&&draftName.indexOf('/')<0&&draftName.indexOf('\\')<0&&draftName.indexOf('\0')<0;
	}

	private final TempFile getNewDraft(Context context) throws IOException
	{
		String fileName = "draft-template-output."+ext;
		FileData metadata = FileData.createFromFileNameAndContentType(fileName, MimeTypeManager.getMimeType(fileName));
		TempFile tempFile = Engine.files.createNewTempFile(new FileFactory.SimpleTempFileParameters(
			null, metadata, false, (User_)context.getUser(), "template", ext));
		// The file name is reset to the generated resource path's last segment so getDraftName
		// yields a unique name, not the fixed "draft-template-output".
		tempFile.setFilename(JavaFileUtil.stripPath(tempFile.getFileResourcePath()));
		return tempFile;
	}

	private final String getDraftName(TempFile tempFile)
	{
		// Extension is stripped first, then the path, leaving the bare name used in /db/drafts/
		// URLs.
		return JavaFileUtil.stripPath(JavaFileUtil.stripExtension(tempFile.getFileData().getFilename()));
	}

	/**
	 * Unsaved draft element backed by a temporary file; its configuration never validates.
	 */
	private static final class TempConfiguredElement extends ConfiguredElement
	{
		private TempConfiguredElement(String draftName, String displayName, String tempFilePath, Map<String, String> templateSettingProps)
		{
			setConfiguration(new VirtualConfiguration(draftName, tempFilePath,
				ImmutableMap.of("display_name", displayName), templateSettingProps));
		}

		@Override
		public final boolean validateConfiguration(Configuration config, PrintWriter errorStream)
		{
			return false;
		}
	}
}
