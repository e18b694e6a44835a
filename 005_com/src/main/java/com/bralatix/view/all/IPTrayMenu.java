/*
 * Serves the Instant Publisher tray menu: if a readable iptraymenu.xml exists under
 * config/InstantPublisher, its bytes are streamed unchanged to the response; otherwise a menu is
 * generated. The generated menu writes begin and end markers through an iptraymenu writer, with
 * one entry or submenu between them for each project the current user can post to, all onto the
 * context's output stream.
 */
package com.bralatix.view.all;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectPermissions;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.view.all.html.iptraymenu;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class IPTrayMenu
    extends TractionView
{
    public void generate() throws IOException
    {
        TractionOutputStream out = context.getOutputStream();
        
        // The path is relative, so java.io.File resolves it against the process's working
        // directory, not the web application.
        File file = new File("config" + File.separator + "InstantPublisher"
                                + File.separator + "iptraymenu.xml");
        
        if(file.exists() && file.canRead())
        {
            HttpServletResponse res = context.getServletResponse();
        
            // The length is set from the file size before copying so the response header matches
            // the body about to be written.
            res.setContentLength((int)file.length());
            
            FileInputStream in = null;
            
            try
            {
                in = new FileInputStream(file);
                
                FileUtil.copyContent(in, out);
            }
            catch(Exception e)
            {
                
            }
            finally
            {
                try
                {
                    if(in != null)
                    {
                        in.close();
                    }
                }
                catch(Exception ex)
                {
                    
                }
            }
            
            // Returning here keeps the generated menu from being appended after the file's
            // contents.
            return;
        }
        
        iptraymenu menu = new iptraymenu();
        
        menu.writeBeginMenu(out);
        
        User user = context.getUser();
        ProjectIterator iter =
                        context.getJournal().getProjects(context).getCanPost();
        
        while(iter.hasNext())
        {
            Project cur = iter.nextProject();
            ProjectPermissions p = user.getPermissions(cur, context);
            
            // Reclassifiers get a three-item submenu, e.g. project Sales yields the label "[Sales]
            // headline" with value "headline"; other users get one entry named after the project.
            if(p.canReclassify())
            {
                menu.writeSubMenuBegin(out, cur.getName());
                menu.writeLabel(out, "[" + cur.getName() + "] headline",
                                                                    "headline");
                menu.writeLabel(out, "[" + cur.getName() + "] news",
                                                                    "news");
                menu.writeLabel(out, "[" + cur.getName() + "] todo",
                                                                    "todo");
                menu.writeSubMenuEnd(out);
            }
            else
            {
                menu.writeProject(out, cur.getName(), cur.getName());
            }
        }
        
        // Closes the menu opened by writeBeginMenu, so the two calls must stay paired.
        menu.writeEndMenu(out);
    }
    
	public int getVolumeIndex()
	{
		return 0;
	}
}
