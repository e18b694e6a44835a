/*
 * Drives a one-time load test that creates TEST_USER_COUNT users, some projects and one entry per
 * user, and reports progress as an HTML page. generate first makes sure the ReadOwn project
 * exists. It then enqueues one createTestUserAndProject request per user number on a five-thread
 * pool. Finally it blocks on two static latches: first until the user tasks, which carry
 * onUserAndProjectCreated, bring it to zero, then until onEntryCreated reaches zero. The executors
 * and latches are static and shared with CreateTestUserAndProject, which queues its entry tasks on
 * createEntries.
 */
package test;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.ProjectCreationException;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.AdminServiceUtil;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.util.task.ViewBasedTask;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TestLots
    extends TractionView
{
    public TestLots(ViewAssembly assembly) {
        super(assembly);
    }

    
    
    protected static final ExecutorService createUsersAndProjects = Executors.newFixedThreadPool(5);
    protected static final ExecutorService createEntries = Executors.newFixedThreadPool(5);
    
    /**
     * Guards the whole run. It is reset only when creating ReadOwn fails, so after any other
     * outcome, including an interrupted wait, later calls return at once.
     */
    private static volatile AtomicBoolean runningOrHasRun = new AtomicBoolean(false);
    
    
    private static final int TEST_USER_COUNT = 10000;

    /**
     * Both latches start at TEST_USER_COUNT, one count per user number, and are never reset, so
     * they can serve only a single run.
     */
    protected static final CountDownLatch onUserAndProjectCreated = new CountDownLatch(TEST_USER_COUNT);
    protected static final CountDownLatch onEntryCreated = new CountDownLatch(TEST_USER_COUNT);

    
    
    protected final static ProjectTemplate getTemplate(String name) {
        return ServerConfiguration.getInstance().getProjectTemplateFactory().getTemplate(name);
    }
    

    public final void generate()
        throws IOException
    {
        //  Only run once
        if (runningOrHasRun.getAndSet(true)) {
            return;
        }
        
        PrintWriter out = context.getWriter();
        out.println("<html>");
        out.println("<head><title>Test Lots of Concurrent Users Being Created</title></head>");
        out.println("<body>");

        //  Create the "ReadOwn" project that the dummy entries are submitted to
        //
        Project p = Engine.atoms.getProject("ReadOwn");
        if (p.isValid() == false) {
            try {
                p = AdminServiceUtil.createNewProject(
                    context,
                    "ReadOwn", "Read Own", true,
                    getTemplate("readown"),
                    i18n.getLocale(),
                    true, true
                );
            }
            catch(AuthenticationException | ProjectCreationException e) {
                e.printStackTrace(Debug.err);
                out.println("<h1>Creating the ReadOwn project failed.</h1>");
                out.println("</body>");
                out.println("</html>");
                out.flush();
                // Nothing was enqueued, so the test may be run again.
                runningOrHasRun.set(false);
                return;
            }
        }
            
        // Timing starts once ReadOwn is ready, so the reported duration covers enqueuing and both
        // waits.
        long start = System.currentTimeMillis();
        out.println("<h1>Enqueuing tasks...</h1>");
        out.flush();

        User_ admin = Engine.atoms.getUser("admin");
        // User numbers run from 1 to 10000 and become the testUserNumber parameter. All requests
        // run as the admin user, with at most five running at a time.
        for (int i=1; i<=TEST_USER_COUNT; i++) {
            createUsersAndProjects.execute(
                getUserAndProjectCreationTask(admin, i)
            );
        }
        out.println("<h1>Tasks have been enqueued. Waiting...</h1>");
        out.flush();
        
        try {
            onUserAndProjectCreated.await();
        }
        catch(InterruptedException e) {
            out.println("Waiting was interrupted on creating users:");
            out.print("<pre>");
            e.printStackTrace(out);
            out.println("</pre>");
            out.println("</body>");
            out.println("</html>");
            out.flush();
            // Restores the interrupt flag, which is cleared when InterruptedException is thrown,
            // before the page is ended early.
            Thread.currentThread().interrupt();
            return;
        }

        out.println("<h1>Users have all been created.</h1>");
        out.flush();

        try {
            // This latch is counted down by the entry tasks, or by CreateTestUserAndProject itself
            // when a run queued no task, so the wait covers failed user runs as well.
            onEntryCreated.await();
        }
        catch(InterruptedException e) {
            out.println("Waiting was interrupted on creating entries:");
            out.print("<pre>");
            e.printStackTrace(out);
            out.println("</pre>");
            out.println("</body>");
            out.println("</html>");
            out.flush();
            Thread.currentThread().interrupt();
            return;
        }

        out.println("<h1>Entries have all been created.</h1>");
        out.flush();
        
        long end = System.currentTimeMillis();
        long duration = end - start;
        out.print("<h1>Complete - ");
        out.print(DurationFormats.getFormattedDuration(duration));
        out.println("</h1>");
        out.println("</body>");
        out.println("</html>");
        out.flush();
    }
    
    
    private final ViewBasedTask getUserAndProjectCreationTask(User_ admin, int i) {
        ViewBasedTask task = ViewBasedTask.createViewRequestTask("createTestUserAndProject", admin);
        task.setParameters("testUserNumber=" + i);
        task.setCountDownLatch(onUserAndProjectCreated);
        return task;
    }
    
    //========================================================================
  
    
    public final int getVolumeIndex() { return 0; }

}
