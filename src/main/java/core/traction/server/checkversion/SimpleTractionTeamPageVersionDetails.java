/*
 * Holds a version's name, numeric id and date, and orders versions by comparing only the dates, so
 * two details with different ids but equal dates count as the same age.
 */
package core.traction.server.checkversion;

import java.util.Date;

/**
 * Simple immutable implementation of {@link TractionTeamPageVersionDetails}.
 */
public final class SimpleTractionTeamPageVersionDetails implements TractionTeamPageVersionDetails {

    private final String name;
    private final double id;
    /**
     * Milliseconds since the epoch, as toString passes it to Date.
     */
    private final long date;


    /**
     * Creates a details object.
     *
     * @param name Readable name of the version.
     * @param id
     * @param date
     */
    public SimpleTractionTeamPageVersionDetails(String name, double id, long date) {
        this.name = name;
        this.id = id;
        this.date = date;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final double getId() {
        return id;
    }

    @Override
    public final long getDate() {
        return date;
    }

    @Override
    public final boolean isOlderThan(TractionTeamPageVersionDetails otherVersionDetails) {
        // Strict comparison: equal dates give false, so a version is never older than itself.
        if (date < otherVersionDetails.getDate()) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean isOlderThanOrSameAs(TractionTeamPageVersionDetails otherVersionDetails) {
        // Equal dates count, e.g. 1000 <= 1000 gives true, which lets callers treat a same-dated
        // version as not newer.
        if (date <= otherVersionDetails.getDate()) {
            return true;
        }
        return false;
    }

    @Override
    public final String toString() {
        return id + " -> '" + name + "' (" + new Date(date) + ")";
    }

}
