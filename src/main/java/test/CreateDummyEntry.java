/*
 * Creates one entry in the ReadOwn project as the requesting user, with a title built from that
 * user's name and two fixed paragraphs. The project is referred to here only by name;
 * TestLots.generate creates it if it is not valid, before any work is enqueued.
 */
package test;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;

public final class CreateDummyEntry
    extends TractionView
{
    public CreateDummyEntry(ViewAssembly assembly) {
        super(assembly);
    }



    private final Project getReadOwnProject() {
        return context.getSdkFactory().createProject("ReadOwn");
    }
    
    
  //========================================================================
  
    
    public final void generate()
        throws IOException
    {
        try {
            // The entry is built against the project returned by getReadOwnProject and is stored
            // only when submit is called.
            NewEntry entry = context.getSdkFactory().createNewEntry(getReadOwnProject());
            entry.setTitle("Dummy Entry by " + context.getUser().getName());
            entry.setContent(
                "<P>The quick brown fox jumps over the lazy dog.</P>" +
                    "<p>I'm sorry, that's just a boring sentence.</p>"
            );
            // Submit failures fail the request, which logs them as errors; an IOException would
            // be taken for a closed connection and not logged.
            entry.submit();
        }
        catch(AuthenticationException | SubmitException e) {
            // Wrapping lets the checked authentication and submit exceptions leave generate, whose
            // signature allows only IOException.
            throw new TractionRuntimeException(e);
        }
    }
    
    public final int getVolumeIndex() { return 0; }
    
    
}
