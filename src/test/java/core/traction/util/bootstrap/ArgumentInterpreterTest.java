package core.traction.util.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.sdk.util.TestResultHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The start's command line: the home folder and options the server reads, and the usage failure
 * that ends the start.
 */
class ArgumentInterpreterTest {

    private static List<String> check(ArgumentInterpreter interpreter) {
        List<String> outcome = new ArrayList<>();
        interpreter.checkValidX(new TestResultHandler() {
            @Override public void onSuccess() { outcome.add("success"); }
            @Override public void onFailure(Exception e) { outcome.add("failure"); }
        });
        return outcome;
    }

    @Test
    void readsTheHomeFolderAndOptionsOfTheStart() {
        ArgumentInterpreter interpreter = ArgumentInterpreter.createInstance(
                new String[] { "-HOME", "/srv/traction", "-debug=ab", "-debug=cd", "-noExitKeypress", "-noAutomaticLicenseCreation" });

        assertEquals("/srv/traction", interpreter.serverHomeDirectory);
        assertTrue(interpreter.debug);
        assertEquals("ab,cd", interpreter.debuglevel);
        assertFalse(interpreter.requireExitKeypress);
        assertTrue(interpreter.noAutomaticLicenseCreation);
        assertEquals(List.of("success"), check(interpreter));
    }

    @Test
    void anUnknownOptionOrAMissingValueFailsTheCheck() {
        assertEquals(List.of("failure"), check(ArgumentInterpreter.createInstance(new String[] { "-nosuchoption" })));
        ArgumentInterpreter missingHome = ArgumentInterpreter.createInstance(new String[] { "-home" });
        assertEquals(null, missingHome.serverHomeDirectory);
        assertEquals(List.of("failure"), check(missingHome));
    }
}
