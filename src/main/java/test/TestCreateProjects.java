/*
 * Creates a fixed number of projects with random 15-letter names in one request and streams an
 * HTML list of their names back as it goes. generate writes the page header, looks up the
 * "projectteam" template through TestLots.getTemplate, then asks the admin service for one project
 * per loop pass. getRandomName builds each name from the instance's Random, picking letters
 * uniformly from RANDOM_PROJECT_NAME_CHARS.
 */
package test;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.ProjectCreationException;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.AdminServiceUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Random;

/**
 * Creates many projects with random names, one after another.
 *
 *
 */
public final class TestCreateProjects
    extends TractionView
{
    public TestCreateProjects(ViewAssembly assembly) {
        super(assembly);
    }


    /**
     * Projects are created one after another in this single request.
     */
    private static final int CREATE_PROJECTS = 1000;

    //====================================================================================================

    public static final String RANDOM_PROJECT_NAME_CHARS =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    
    //====================================================================================================
    
    public final void generate()
        throws IOException
    {
        PrintWriter out = context.getWriter();
        out.println("<html>");
        out.println("<head><title>Test Lots of Concurrent Users Being Created</title></head>");
        out.println("<body>");
        out.println("<ul>");
        // Flushing after each line lets the browser show progress during a long run.
        out.flush();

        // The template is looked up once and reused for every project in the loop.
        ProjectTemplate template = TestLots.getTemplate("projectteam");

        for (int i=0; i<CREATE_PROJECTS; i++) {
            try {
                Project p = AdminServiceUtil.createNewProject(
                    context,
                    getRandomName(15),
                    null,
                    true,
                    template,
                    i18n.getLocale(),
                    false,
                    false
                );
                out.println("<li>New project " + p.getName() + "</li>");
                out.flush();
            }
            catch(AuthenticationException | ProjectCreationException e) {
                // A failed creation is logged, writes no list item, and does not stop the loop, so
                // the page can list fewer than CREATE_PROJECTS names.
                e.printStackTrace(Debug.err);
            }
        }
        
        out.println("</ul>");
        out.println("</body>");
        out.println("</html>");
        out.flush();
    }

    
    //====================================================================================================
    
    private final Random random = new Random();
    
    private final String getRandomName(int len) {
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // nextDouble returns a value in [0, 1), so the product stays below 52 and the cast
            // gives an index from 0 to 51. For example, 0.999 * 52 = 51.948 truncates to 51, which
            // is 'z'.
            ret.append(
                RANDOM_PROJECT_NAME_CHARS.charAt(
                    (int) (random.nextDouble() * RANDOM_PROJECT_NAME_CHARS.length())
                )
            );
        }
        return ret.toString();
    }
    
    //====================================================================================================
    
    public final int getVolumeIndex() { return 0; }

}
