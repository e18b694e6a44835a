package tsi.sdk.settings.containers;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Exporter;
import com.bralatix.sdk.sdl.Scope;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import tsi.config.FileTemplate_;

/**
 * Setting container class used on the first stage of the export process for a specific product format (plugin), which asks the user provide configuration parameters for the export instance.
 * In the {@link #modifyScope(Scope)} method, it performs some convenience initializations for use in the stage view.  
 * In the {@link #notifyApplyChanges(com.bralatix.sdk.props.GetProperty)} method, it retrieves the configuration parameters 
 * provided by the user, and creates and initializes an export instance based on those parameters.  
 * Depending on the requested action, it runs the exporter either for viewing (preview) or for download.  
 *
 */
public class ExportSetup extends FileTemplateEdit{

    public static final String EXPORT_JAVA_PROPERTY="exporter";
    /**
     * Retrieves the Exporter implementing class specified by the EXPORT_JAVA_PROPERTY from the  
     * export configuration directory, or one of its inherited levels.  If the property is not found or can not be created, it 
     * throws a ConfigurationException.
     * @param config
     * @return
     */
    public static final Exporter getExporter(Configuration config, FileTemplate_ template){
        // Null here covers a missing property, a class that is not an Exporter and one with no
        // public nullary constructor.
        Exporter exporter = (Exporter)(com.bralatix.sdk.props.SimpleProperties.loadInstance(config, EXPORT_JAVA_PROPERTY, Exporter.class, null));
        
        if (exporter == null){
            throw new com.bralatix.sdk.ConfigurationException(
                    "One of the following errors was encountered while attempting to create the Exporter for "+config+
                    " ("+EXPORT_JAVA_PROPERTY+"):  it is missing; the class it refers to is not a subclass of com.bralatix.sdk.Exporter; or the class it refers to has no public nullary constructor.");
        }
        
        return exporter;
    }

    public static final String getDefaultExportOutputTemplatesDirectoryPath(String configRootDirPath){
        return configRootDirPath+File.separator+"export"+File.separator+"plugins";
    }
    
    /**
     * The key under which the running exporter is kept in the context's shared data, for the
     * duration of one export only.
     */
    public static final String SHARED_DATA_KEY_EXPORTER="__current_Exporter";
    /**
     * Returns the current exporter associated with the current request context.  The export plugins can use this to access the current context and ExportRequest objects..
     * 
     * If no exporter is currently running in the current context, returns null. 
     * @return
     */
    public static final Exporter getCurrentExporter(Context context){
        if (context == null){
            return null;
        }
        
        // Returns null outside an export, because the entry is removed once the export finishes.
        return (Exporter)(context.getSharedData().get(SHARED_DATA_KEY_EXPORTER,Exporter.class));
    }
    
    private final void checkExportPermissionX(){
        try{
            context.getSecurityManager().checkPermissionX(com.bralatix.sdk.admin.Permission.EXPORT);
        }catch (com.bralatix.sdk.AuthenticationException ae){
            // The authentication failure is wrapped because callers of modifyScope and
            // notifyApplyChanges cannot throw checked exceptions.
            throw new com.bralatix.sdk.TractionRuntimeException(ae);
        }
    }

    
    public static final List<String> FILENAME_URL_PARAMETER_NAMES=com.google.common.collect.ImmutableList.of("exportfilename","title","collection");
    
    @Override
    public void modifyScope(Scope scope){
        // The permission is checked before the scope is set up, so users without export rights
        // never see the setup view.
        checkExportPermissionX();
        
        super.modifyScope(scope);
        
        String title = null;
        
        // this is to put a sensible default filename based on what they are exporting.
        for(Iterator<String> i = FILENAME_URL_PARAMETER_NAMES.iterator();title == null && i.hasNext();)
            title = com.bralatix.sdk.props.SimpleProperties.loadString(scope.getContext().getUrl(),i.next(),null);
            
        if (title == null)
            title = com.bralatix.sdk.i18n.core("exportsetup_no_collection_default_filename");
        
        scope.setVariable("filename", title);
    }
    
    @Override
    public void notifyApplyChanges(com.bralatix.sdk.props.GetProperty values){
        try{
            boolean result = notifyApplyChangesImpl(values);        

            if(!result) // not an export action
                super.notifyApplyChanges(values);
        }finally{
            // Temporary files are deleted even when the export ends by throwing
            // ViewCompleteException.
            com.bralatix.sdk.util.FileUtil.deleteTemporaryFiles(context);
        }
    }
    
    
    private final boolean notifyApplyChangesImpl(com.bralatix.sdk.props.GetProperty values){
        checkExportPermissionX();
        
        // With no template, the action counts as handled and the base apply is skipped.
        if(template == null)
            return true;

        final int exportActionCode = getExportActionCode(super.requestedAction);
        // Code 0 means the action is not an export, so the caller falls back to the ordinary
        // template save.
        if (exportActionCode == 0){
            return false;
        }
        
        final Configuration plugin = template.getConfiguration();
        
        final Exporter exporter = getExporter(plugin, template);
        
        exporter.init(context, plugin, values);
        
        try{
            // The exporter is published so plugins can reach it through getCurrentExporter while
            // exporting.
            context.getSharedData().put(SHARED_DATA_KEY_EXPORTER,exporter);
            
            if (exportActionCode == 1)
                exporter.exportForView();// gens out for viewing
            else
                exporter.exportForDownload();// gens and signals for download..
            
            // A finished export always ends the view by throwing, so this method never returns
            // normally from here.
            throw new com.bralatix.sdk.view.ViewCompleteException();
        
        }catch(IOException e){
            throw new com.bralatix.sdk.TractionRuntimeException(e);
            
        }finally{
            // The exporter is removed on every path so it cannot leak into later work on the same
            // context.
            context.getSharedData().remove(SHARED_DATA_KEY_EXPORTER);
            
        }
        
        
    }
    
    /**
     * exportForView == 1
     * exportForDownload == 2
     * not export == 0
     * @param requestedAction
     * @return
     */
    private final int getExportActionCode(String requestedAction){
        if(ACTION_EXPORT_PREVIEW.equals(requestedAction))
            return 1;
        else if(ACTION_EXPORT_DOWNLOAD.equals(requestedAction))
            return 2;
        else
            return 0;
    }
    
    public static final String ACTION_EXPORT_PREVIEW= "exportpreview";

    public static final String ACTION_EXPORT_DOWNLOAD= "exportdownload";
}
