package core.traction.sdk.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.bralatix.sdk.iter.ProjectCountIterator;
import com.bralatix.sdk.view.ProjectActivity;

/** The remaining counts of a project activity served from counts computed beforehand. */
class SimpleProjectActivityTest {

    /** A reset iterator of the remaining counts gives every count it had not handed out yet. */
    @Test
    void resetRemainingCountsKeepsEveryCount() {
        List<AbstractProjectActivity.AlreadyCounted> counts = new ArrayList<>(List.of(
                new AbstractProjectActivity.AlreadyCounted(null, 3), new AbstractProjectActivity.AlreadyCounted(null, 5)));
        ProjectCountIterator remaining = new SimpleProjectActivity(null, 0, 0, counts)
                .getRemainingCounts(ProjectActivity.SortOrder.NONE, false, true);
        remaining.reset();
        int seen = 0;
        while (remaining.hasNext()) {
            remaining.next();
            seen++;
        }
        assertEquals(2, seen);
    }
}
