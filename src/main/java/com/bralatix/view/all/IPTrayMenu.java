/*
 * Serves the Instant Publisher tray menu XML by copying config/InstantPublisher/iptraymenu.xml
 * byte for byte when it is a readable regular file. Otherwise the iptraymenu writer builds a
 * default menu on the response writer: an opening element, one entry per project the user can
 * author in, then a closing element. A copy failure is logged and rethrown as a runtime exception
 * whose text speaks of presets.
 */
package com.bralatix.view.all;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectPermissions;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.view.all.html.iptraymenu;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;

/**
 * Provides an endpoint to pull down the necessary tray menu xml from the config folder.
 */
public class IPTrayMenu extends TractionView {

  public IPTrayMenu(ViewAssembly assembly) {
    super(assembly);
  }

  @Override
  public void generate() throws IOException {    
    File file = new File("config"+File.separator+"InstantPublisher"+File.separator+"iptraymenu.xml");
    
    // If file exist
    if(  file.exists() && file.canRead() && file.isFile() ){
        // The length header is set only in the file branch, which writes to the output stream,
        // while the default branch below uses the writer.
        context.getResponse().setContentLength((int)file.length());
        try {
            Files.copy(file.toPath(), context.getOutputStream());
        } catch (IOException e) {
            Debug.logWarning(e, "Failed to load " + file + " for IP presets");
            throw new TractionRuntimeException("Unexpected error loading requested IP presets");
        }
    }else{
        // Try to generate the default ...
        PrintWriter out = context.getWriter();
        iptraymenu menu = new iptraymenu();
        
        menu.writeBeginMenu(out);
          
        // Get all the projects that the user can author in.
        ProjectIterator iter = context.getProjects().getAuthorIterator();
        
        while( iter.hasNext() ){
            Project cur = iter.next();
            
            ProjectPermissions p = cur.getPermissions( context );
            
            // projects that allow reclassifying get a submenu of labels
            if( p.canReclassify() )
            {
                // The three labels are fixed, and each is shown with the project name in brackets,
                // so a project called Docs gets the entry [Docs] news with the value news.
                menu.writeSubMenuBegin(out, cur.getName());
                menu.writeLabel(out, "["+cur.getName()+"] headline", "headline");
                menu.writeLabel(out, "["+cur.getName()+"] news", "news");
                menu.writeLabel(out, "["+cur.getName()+"] todo", "todo");
                menu.writeSubMenuEnd(out);
            }else{
                // Projects that cannot be reclassified become a single entry that uses the project
                // name as both of its values.
                menu.writeProject(out, cur.getName(), cur.getName());
            }
        }

        menu.writeEndMenu(out);
    }
  }

  @Override
  public int getVolumeIndex() {
    return 0;
  }

}
