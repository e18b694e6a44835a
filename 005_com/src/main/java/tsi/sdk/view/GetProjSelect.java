package tsi.sdk.view;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.ContainerProcessor;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.JavaFileUtil;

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

/**
 * View used for selecting the projects for {@link GetProj}.
 */
public class GetProjSelect extends AdminDialog {

    private static final String TRIGGER_LOAD = "Load";

    @Override
    protected void init(Context context) {
        super.init(context);
    }

    @Override
    protected AdminType getAdminType() {
        return AdminType.SERVER;
    }

    @Override
    protected Set<StandardButtonType> getButtons() {
        return ImmutableSet.of(StandardButtonType.EXIT,
                StandardButtonType.APPLY, StandardButtonType.RESET);
    }

    @Override
    protected void process(String trigger) throws IOException {
        if (TRIGGER_LOAD.equals(trigger)) {
            // get the projects to load, and save those
            load();
        }
    }

    /**
     * Loads projects into the properties for {@link GetProj} 
     */
    private final void load() throws TractionRuntimeException, IOException {
        // The browser id is checked before the container's properties are overwritten.
        ctx().verifyBrowserIdX();
        ContainerProcessor processor =
            context.getSettingManager().getProcessor("getproj");
        // Saving needs the "getproj" container processor; without it the load cannot continue.
        if (processor == null) {
            throw new TractionRuntimeException("No 'getproj' container processor?");
        }
        try {
            // The selected IDs replace the stored "getprojlist" property.
            SimpleProperties.saveList(processor.getPropertyStore(),
                    "getprojlist", getSelectedProjectIdsAsStrings(),
                    1);
        } catch (AuthenticationException e) {
            e.bail(context);
        }
    }

    /**
     * Gets list of selected project Ids as strings, read from the input file
     * named in the request.
     * 
     * @return nonnull, possibly empty, list of project IDs via strings.
     * @throws MessageException
     *             if no input file is named or it does not exist.
     * @throws TractionRuntimeException
     *             on read failure.
     */
    private final List<String> getSelectedProjectIdsAsStrings() {
        String inputFileName = StringUtils.trimToNull(
            JavaFileUtil.stripPath(context.getUrl().getParameter("inputfile")));
        if (inputFileName == null) {
            throw new MessageException("No input file name specified.");
        }
        final File inputFile =
            new File(GetProj.getGetProjConfigDirectory(), inputFileName);
        if (!inputFile.exists()) {
            throw new MessageException(
                "The file " + inputFile + " does not exist.");
        }
        // Lines are read in the internal encoding. Empty lines are skipped, and names that match
        // no valid project are dropped silently.
        try (Stream<String> lines = Files.lines(inputFile.toPath(), Encoding.getInternalEncodingCharset())) {
            return lines
            // Convert the project names to IDs.
            .filter(StringUtils::isNotEmpty)
            .map(Engine.atoms::getProject)
            .filter(Project_::isValid)
            .mapToInt(Project_::getId)
            .mapToObj(String::valueOf)
            // Only need a project once.
            .distinct()
            // Finish off the stream by collecting the results into a list.
            .toList();
        } catch (IOException e) {
            throw new TractionRuntimeException(
                "Failed to read from input file " + inputFile, e);
        }
    }

    @Override
    protected void modifyScopeOther(Scope scope) {
        super.modifyScopeOther(scope);
        final CTractionUrl url = context.getUrl();
        final String inputfile = SimpleProperties.loadString(url,
                "inputfile", "getproj.input");
        scope.setVariable("inputfile", inputfile);
    }

}
