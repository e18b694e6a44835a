/*
 * Manages the files generated from one template: saved files looked up by name or display name,
 * and drafts kept as temporary files under /db/drafts/. createInstance finds the template through
 * the configured factory, and the constructor builds the base URL and extension from it. setData
 * deletes any draft named in the settings map, writes the file, records its hash with the factory
 * and expires the cached copy. setDraftData writes a draft and returns it as a virtual
 * configuration. getCssUrl and getDraftCssUrl place a content hash after "/c/", so a URL changes
 * whenever the content changes.
 */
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
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import tsi.file.CacheableFile;

/*
 * A wrapper object to do all manager-like functions on file templates.
 */

public class FileTemplateManager
{
   /**
    * Shared by all lookups, hashing and compile checks; the template supplies directories,
    * extension and the save logic.
    */
   private final FileTemplateFactory_          factory;
   private final FileTemplate_                 template;
   /**
    * Starts and ends with "/" so getCssUrl can append the name and extension directly.
    */
   private final String                        baseUrl;
   private final String                        ext;
   
   public final static FileTemplateManager createInstance(String templateName, String templateAndGeneratedFileDirectoryPath)
   {
      // Templates and generated files share one directory here.
      return createInstance(templateName,templateAndGeneratedFileDirectoryPath,templateAndGeneratedFileDirectoryPath);
   }

   public final static FileTemplateManager createInstance(String templateName, String templateDirectoryPath,
                                                       String generatedFileDirectoryPath)
   {
      FileTemplateFactory_ factory = ConfigurationManager.getFileTemplates();
      FileTemplate_ template = factory.getTemplate(templateDirectoryPath,generatedFileDirectoryPath,templateName);
      // A missing template fails here with a configuration error, so a manager always holds a
      // template.
      if (template == null)
         throw new ConfigurationException("No template " + templateName + " could be found in the template directory " + templateDirectoryPath + ".");
      return new FileTemplateManager(factory,template);
   }
   
   private final static Configuration createDraftConfiguration(String draftName, String displayName, String tempFilePath,
                                                Map<String,String> templateSettingProps)
   {
      return new VirtualConfiguration(draftName,
                                      tempFilePath,
                                      ImmutableMap.of(
                                            "display_name",displayName),
                                      templateSettingProps);
   }

   private FileTemplateManager(FileTemplateFactory_ factory, FileTemplate_ template)
   {
      this.factory = factory;
      this.template = template;
      this.baseUrl = "/" + JavaFileUtil.filePathToUrlPath(template.getGeneratedFileDirectoryPath()) + "/";
      this.ext = template.getExtension();
   }
   

   /* Return the list of available compiled nonDraft stylesheets. */
   public final List<ConfiguredElement> getFiles()
   {
      return factory.getFiles(template);
   }
   
   /* Return a compiled nonDraft stylesheet */
   public final ConfiguredElement getFile(String name)
   {
      return factory.getFile(template, name);
   }
   
   /* Return a draft compiled stylesheet */
   public final ConfiguredElement getDraftFile(Context context, String draftName)
         throws IOException
   {
      TempFile tempFile = this.getExistingDraft(context, draftName);
      // Returns null both when no draft has that name and when its temp file no longer exists.
      if (tempFile == null || !tempFile.exists())
         return null;
      return getDraftFile(tempFile);
   }    
   private final ConfiguredElement getDraftFile(TempFile tempFile)
         throws IOException
   {
      // The element is named by the draft name, which is the temp file name without directory or
      // extension.
      return AbstractConfiguredElementFactory.initLoader().createDraftGenericConfiguredElement(getDraftName(tempFile),tempFile);
   }

   /*
    * Return the file for the stylesheet with the given display name,
    * assuming there is a one-to-one correspondence between
    * stylesheet display names and generated stylesheets.
    */
   public final ConfiguredElement getFileByDisplayName(String name)
   {
      return factory.getFileByDisplayName(template, name);
   }
   
   /* 
    * update / setData stylesheet: 
    */
   public final ConfiguredElement setData(Context context, String displayName, Map<String,String> map)
   {
      try
      {
         // Runs first and removes "draft_name" from the caller's map, so that key is not saved and
         // the draft is deleted even if the save below is refused.
         removeDraft(context, map);
         ConfiguredElement exist = getFileByDisplayName(displayName);

         // A non-editable file is only logged, not overwritten; the existing element is still
         // returned.
         if (exist != null && !exist.isEditable())
            Debug.logWarning("Refusing to save over a non-editable stylesheet: " + exist.getPath());
         else
         {
            File outputFile;
            // use the next generated file if this is a new file
            if (exist != null)
               outputFile = template.getElementFile(exist.getName());
            else
               outputFile = template.getNextGeneratedFile();

            template.save(context, outputFile, SimpleProperties.asGetProperty(map));
            // Stored after the save so the hash that getCssUrl reads matches the new content.
            factory.storeHash(outputFile);
            // the file server's copy of the old content is dropped, so the file is served with its new bytes
            CacheableFile.expire(outputFile);
         }
         // Looked up again so the returned element reflects the saved file.
         return getFileByDisplayName(displayName);
      } catch(IOException e)
      {
         throw new TractionRuntimeException(e);
      }
   }
   
   /*
    * store a new draft to the temporary file system:
    */
   public final ConfiguredElement setDraftData(Context context, String displayName, Map<String,String> map)
   {
      TempFile newDraftTempFile = null;
      try
      {
         // No draft name in the map means a new draft is created.
         String draftName = map.get("draft_name");
         
         // A display name already in the map wins over the parameter; the map must be mutable.
         map.putIfAbsent("display_name",displayName); // make sure the draft carries its display name
         
         TempFile tempFile;
         if (draftName == null)
         {
            // Only new drafts are tracked, so a failure deletes a draft this call created but
            // never an existing one.
            tempFile = newDraftTempFile = getNewDraft(context);
            draftName = getDraftName(tempFile);
            // Stored in the map so the saved content and the returned configuration carry the name
            // that later calls use to find the draft.
            map.put("draft_name",draftName);
         }
         else
            tempFile = getExistingDraft(context, draftName);
         if (tempFile == null)
            throw new IOException("No draft " + draftName + " could be found.");
         
         // The writer is closed before the configuration that reads the temp path is built.
         try(PrintWriter out = tempFile.getUtf8PrintWriter())
         {
              template.save(context, out, new MapPropertyStore("FileTemplateManager",map));
         }
         return new ConfigFile(createDraftConfiguration(draftName, map.get("display_name"), tempFile.getTempFilePath(),map));
      } catch(IOException e)
      {
         if (newDraftTempFile != null)
            // clean up temp file on error:
            newDraftTempFile.delete();
         throw new TractionRuntimeException(e);
      }
   }
 
   
   /* 
    * delete draft stylesheet: 
    */
   public final boolean deleteDraftFile(Context context, String draftName)
   {
      TempFile existingDraft = this.getExistingDraft(context, draftName);
      // Returns false when no draft has that name; otherwise the result of deleting it.
      if (existingDraft != null)
         return existingDraft.delete();
      return false;
   }
   
   /* 
    * delete stylesheet: 
    */
   public final boolean deleteFile(Context context, String name)
   {
      ConfiguredElement target = getFile(name);
      // Unknown and non-editable files both return false; only an existing mapped file is deleted.
      if (target == null)
         return false;
      if (!target.isEditable())
         return false;
      
      File file = Engine.config.getMappedSystemFile(target.getPath());
                           
      if (file.exists())
      {
         return file.delete();
      }
      return false;
   }
   
   
   public final String getDraftCssUrl(Context context, String draftName)
   {
      // this doesn't get compiled by the stylesheet factory, but we should do the same thing:
      TempFile tempFile = this.getExistingDraft(context, draftName);
      if (tempFile == null)
         return null;
      String hash = tempFile.getMD5Hash();
      // A hash that cannot be computed gives a warning and a null URL instead of a URL without a
      // hash.
      if (hash == null)
      {
         Debug.logWarning(Debug.file, "Unexpected error attempting to compute MD5 hash for " + tempFile);
         return null;
      }
      return context.getUrl().getUrlGenerator().fullyQualify("/c/"+hash+"/db/drafts/"+draftName+"."+this.ext);
   }
   
   public final String getCssUrl(Context context, String name)
   {
      // With baseUrl "/css/", name "main" and ext "css" this is "/css/main.css".
      String url = baseUrl + name + "." + ext;
      // The compiled resource is brought up to date before its hash is read below.
      this.factory.ensureCompiledResourceIsCurrent(context,url);

      // Continuing the example, the path becomes "/c/<hash>/css/main.css" and is then made fully
      // qualified.
      url = "/c/"+ factory.getHash(template.getElementFile(name)) + url;
      url = context.getUrl().getUrlGenerator().fullyQualify(url);
      return url;
   }

   private final void removeDraft(Context context, Map<String,String> map)
   {
      // The key is removed, not just read, so it never reaches the saved file.
      String draftName = map.remove("draft_name");
      
      if (draftName != null)
      {
         TempFile existing = this.getExistingDraft(context, draftName);
         if (existing != null)
            existing.delete();
      }
   }
   
   private final TempFile getExistingDraft(Context context, String draftName)
   {
      // draft names are bare file names, as produced by getDraftName
      if (draftName != null
            && (draftName.indexOf('/') >= 0 || draftName.indexOf('\\') >= 0
                || !draftName.equals(JavaFileUtil.stripPath(draftName))))
         return null;
      FileData metadata = new FileData();
      // A draft named "abc" with ext "css" is looked up as "abc.css" at "/db/drafts/abc.css".
      String fileName = draftName+"."+this.ext;
      metadata.setFilename(fileName);
      metadata.setFileResourcePath("/db/drafts/" + fileName);
      return context.getSdkFactory().getExistingTempFile(metadata);
   }
   
   private final TempFile getNewDraft(Context context)
         throws IOException
   {
      // This fixed name only sets the MIME type; the temp file factory chooses the stored path.
      String fileName = "draft-template-output." + this.ext;
      FileData metadata = FileData.createFromFileNameAndContentType(fileName, MimeTypeManager.getMimeType(fileName));
      TempFile tempFile = Engine.files.createNewTempFile(
            new FileFactory.SimpleTempFileParameters((InputStream)null, metadata, false, (User_)context.getUser(), "template",this.ext));
      // The file name is reset to the last segment of the stored resource path, so getDraftName
      // derives the draft name from that path rather than the fixed name.
      tempFile.setFilename(JavaFileUtil.stripPath(tempFile.getFileResourcePath()));
      return tempFile;
   }
   
   private final String getDraftName(TempFile tempFile)
   {
      // The extension and any directory part are removed, giving the name that getExistingDraft
      // later turns back into "<name>.<ext>".
      return JavaFileUtil.stripPath(JavaFileUtil.stripExtension(tempFile.getFileData().getFilename()));
   }
}
