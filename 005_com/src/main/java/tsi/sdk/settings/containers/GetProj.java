package tsi.sdk.settings.containers;

import core.traction.Engine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple utility that lets the administrator select a list of projects from the journal, and writes the
 * names of the selected projects, one per line, to a file of the administrator's choice in the getproj
 * configuration directory.
 *
 */
public class GetProj extends MapContainer{


    public static java.io.File getGetProjConfigDirectory(){
        return Engine.config.getMappedSystemFile(GETPROJ_CONFIGURATION_DIRECTORY_PATH);
    }

    //The directory containing getproj configuration files.
    private static final String GETPROJ_CONFIGURATION_DIRECTORY_PATH = "settings/getproj";

    @Override
    public com.bralatix.sdk.props.PropStore getPropertyStore() throws com.bralatix.sdk.AuthenticationException
    {
        context.getSecurityManager().checkServerAdminX();
        return super.getPropertyStore();
    }

    @Override
    public void notifyApplyChanges(com.bralatix.sdk.props.GetProperty result){
        List<String> l = new ArrayList<String>();
        // Each list entry is a project id; the file receives project names.
        com.bralatix.sdk.props.SimpleProperties.loadList(result, "getprojlist", l, 1);
        String inputfile = context.getUrl().getParameter("inputfile");
        //strip any directories from the entered filename.
        inputfile = com.bralatix.sdk.util.JavaFileUtil.stripPath(inputfile);
        File out = null;
        File getProjConfigDirectory = getGetProjConfigDirectory();
        // The directory is created on demand; an existing file of the same name is overwritten.
        getProjConfigDirectory.mkdirs();
        out = new File(getProjConfigDirectory, inputfile);
        try{
            try(java.io.PrintWriter pw = com.bralatix.sdk.util.JavaFileUtil.getBufferedUtf8PrintWriter(out)){

                for(final String pid : l){
                    core.traction.journal.atom.Project_ p = Engine.atoms.getProjectFromId(pid);

                    // Ids that resolve to invalid projects are skipped silently.
                    if(p.isValid())// only valid projects are written
                        pw.println(p.getName());
                }
                pw.flush();
            }
        }
        catch (IOException e){
            throw new com.bralatix.sdk.TractionRuntimeException("There was a problem writing getproj configuration files.", e);
        }
    }

}
