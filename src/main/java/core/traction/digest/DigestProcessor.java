/*
 * Contract for a digest processor: report readiness, process one cycle run time, and expose it.
 */
package core.traction.digest;

import java.util.Date;

public interface DigestProcessor {

    public boolean safeToStartProcessing();

    public void process(Date currentCycleRunTime);

    public Date getCurrentCycleRunTime();

}
