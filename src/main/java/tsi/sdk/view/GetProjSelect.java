/*
 * Loads a list of project IDs from a text file in the GetProj configuration directory into the
 * "getproj" container processor's property store. On the Load trigger it checks the browser ID and
 * reads the file's non-blank lines. It resolves each line to a project, keeps valid ones and
 * stores their distinct IDs as strings under "getprojlist". The scope receives the input file
 * name, defaulting to "getproj.input".
 */
package tsi.sdk.view;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.ContainerProcessor;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.Engine;
import core.traction.journal.atom.Project_;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.settings.containers.GetProj;

public class GetProjSelect extends AdminDialog
{
    // -------------------------------------------------------------------------
    // constants
    // -------------------------------------------------------------------------

    private static final String TRIGGER_LOAD = "Load";

    // -------------------------------------------------------------------------
    // construction
    // -------------------------------------------------------------------------

    public GetProjSelect(ViewAssembly assembly)
    {
        super(assembly);
    }

    // -------------------------------------------------------------------------
    // overrides
    // -------------------------------------------------------------------------

    @Override
    protected AdminType getAdminType()
    {
        return AdminType.SERVER;
    }

    @Override
    protected Set<StandardButtonType> getButtons()
    {
        return ImmutableSet.of(StandardButtonType.EXIT, StandardButtonType.APPLY, StandardButtonType.RESET);
    }
    
    @Override
    protected void process(String trigger)
    throws IOException
    {
    	// Triggers other than "Load" do nothing in this view.
    	if (TRIGGER_LOAD.equals(trigger))
    		load();
    }

    private final void load() throws TractionRuntimeException, IOException
    {
        ctx().checkBrowserIdX();

        ContainerProcessor processor =
            this.context.getSettingManager().getProcessor("getproj");
        // A missing "getproj" processor is treated as a runtime failure, not a user message.
        if (processor == null)
            throw new TractionRuntimeException("No 'getproj' container processor?");

        try
        {
            // Store all the selected project IDs in GetProj's property store.
            SimpleProperties.saveList(
                processor.getPropertyStore(),
                "getprojlist",
                getSelectedProjectIdsAsStrings(),
                1);
        }
        catch (AuthenticationException ex)
        {
            // An AuthenticationException while saving the list goes to bail with the context.
            ex.bail(this.context);
        }
    }

    private final List<String> getSelectedProjectIdsAsStrings()
    {
        // The parameter is reduced by stripPath and then trimmed; a blank result becomes null and
        // is rejected below.
        String inputFileName = StringUtils.trimToNull(JavaFileUtil.stripPath(this.context.getUrl().getParameter("inputfile")));

        if (null == inputFileName)
            throw new MessageException("No input file name specified.");

        // The file is always resolved relative to the GetProj configuration directory.
        File inputFile = new File(GetProj.getGetProjConfigDirectory(), inputFileName);
        if (!inputFile.exists())
            throw new MessageException("The file " + inputFile + " does not exist.");

        // The file is read in the internal encoding charset, and try-with-resources closes the
        // line stream.
        try (Stream<String> inputFileLines = Files.lines(inputFile.toPath(), Encoding.getInternalEncodingCharset()))
        {
            // Blank lines are skipped. Each remaining line is looked up as a project, and invalid
            // projects are dropped. distinct keeps the first occurrence in file order, so lines
            // naming the same project yield one ID. toList returns an unmodifiable list.
            return inputFileLines
                .filter(StringUtils::isNotBlank)
                .map(Engine.atoms::getProject)
                .filter(Project_::isValid)
                .mapToInt(Project_::getId)
                .mapToObj(String::valueOf)
                .distinct()
                .toList();
        }
        catch (IOException ex)
        {
            // An IOException on opening the file is rethrown unchecked with the file path in the
            // message.
            throw new TractionRuntimeException("Failed to read from input file " + inputFile, ex);
        }
    }

    @Override
    protected void modifyScopeOther(Scope scope)
    {
        super.modifyScopeOther(scope);

        CTractionUrl url = this.context.getUrl();
        
        // "getproj.input" is shown as the file name when the request gives none.
        String inputfile = SimpleProperties.loadString(url, "inputfile", "getproj.input");
        scope.setVariable("inputfile", inputfile);
    }
}
