/*
 * Handles one numbered step of the load test started by TestLots. It creates the user test-user-N;
 * for every 50th N it also creates a project with a random name; then it queues an entry-creation
 * task, run as the new user, on TestLots.createEntries. The shared latch TestLots.onEntryCreated
 * is counted down either by that queued task, which is given the latch, or by this view's finally
 * block when no task was queued. Outcomes and name mismatches go to the debug logs, not to the
 * response.
 */
package test;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.ProjectCreationException;
import com.bralatix.sdk.admin.UserCreationException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.AdminServiceUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.journal.atom.User_;
import core.traction.util.task.ViewBasedTask;

import java.io.IOException;
import java.util.Random;

public final class CreateTestUserAndProject
    extends TractionView
{
    public CreateTestUserAndProject(ViewAssembly assembly) {
        super(assembly);
    }



    //====================================================================================================

    public static final String RANDOM_PROJECT_NAME_CHARS =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private static final Random random = new Random();

    /**
     * Builds a name of len letters from RANDOM_PROJECT_NAME_CHARS. Because nextDouble is in [0,1),
     * the product with 52 truncates to an index from 0 to 51; for example, 0.5 gives 26, the
     * letter 'a'.
     */
    private final String getRandomName(int len) {
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < len; i++) {
            ret.append(
                RANDOM_PROJECT_NAME_CHARS.charAt(
                    (int) (random.nextDouble() * RANDOM_PROJECT_NAME_CHARS.length())
                )
            );
        }
        return ret.toString();
    }

    //====================================================================================================

    public final void generate()
        throws IOException
    {
        // The number comes from the request URL, where TestLots sets it as testUserNumber. A
        // missing value yields the default -1 and ends the run with a ConfigurationException.
        int testUserNumber = SimpleProperties.loadInt(context.getUrl(), "testUserNumber", -1);
        if (testUserNumber == -1) {
            throw new ConfigurationException("No testUserNumber");
        }
        String userName = "test-user-" + testUserNumber;
        boolean entryTaskQueued = false;
        try {
            User_ newUser = (User_) AdminServiceUtil.createNewUser(
                context,
                userName, "", null, null,
                true, false,
                null, false
            );
            String actualNewUserName = newUser.getName();
            // If the created user's name differs from the one requested, the run ends without
            // queuing an entry, and the finally block does the count-down.
            if (actualNewUserName.equals(userName) == false) {
                Debug.err.println("ERROR: Created WRONG user - was supposed to be '"
                    + userName + "', not '" + actualNewUserName + "'"
                );
                return;
            } else {
                Debug.log.println("Created new test user " + newUser.getName() + " (" + newUser.getId() + ")");
            }

            //  Every 50th user also creates a project
            if (testUserNumber % 50 == 0) {
                // TestLots passes numbers 1 to 10000, so projects are made for 50, 100 and so on,
                // 200 in all, each from the projectteam template.
                String newProjectName = getRandomName(20);
                Project newProject = AdminServiceUtil.createNewProject(
                    context,
                    newProjectName,
                    null,
                    true,
                    TestLots.getTemplate("projectteam"),
                    null,
                    false,
                    false
                );
                String actualNewProjectName = newProject.getName();
                // A project whose returned name differs is reported and the run ends before an
                // entry task is queued, so the finally block counts down here too.
                if (actualNewProjectName.equals(newProjectName) == false) {
                    Debug.err.println("ERROR: Created WRONG project - was supposed to be '" + newProjectName + "'," +
                        " not '" + actualNewProjectName + "'"
                    );
                    return;
                } else {
                    Debug.log.println("Created new test project " + newProject.getName() + " (" + newProject.getId() + ")");
                }
            }

            // entryTaskQueued is set only after the pool accepts the task. If submit throws, the
            // finally block still sees false and counts down.
            TestLots.createEntries.submit(getDummyEntryCreationTask(newUser));
            entryTaskQueued = true;
        }
        catch(AuthenticationException | UserCreationException | ProjectCreationException e) {
            e.printStackTrace(Debug.log);
        }
        finally {
            // Without a queued entry task, whatever stopped this run, the latch is counted down
            // here in place of that task.
            if (!entryTaskQueued) {
                TestLots.onEntryCreated.countDown();
            }
        }

    }

    /**
     * Builds a createDummyEntry view request that runs as the new user and carries the shared
     * entry latch, so the task itself can count it down.
     */
    private final ViewBasedTask getDummyEntryCreationTask(User_ newUser) {
        ViewBasedTask task = ViewBasedTask.createViewRequestTask("createDummyEntry", newUser);
        task.setCountDownLatch(TestLots.onEntryCreated);
        return task;
    }

    public final int getVolumeIndex() { return 0; }


}
