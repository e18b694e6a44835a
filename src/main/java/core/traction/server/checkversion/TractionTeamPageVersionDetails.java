package core.traction.server.checkversion;

/**
 * An object which describes an available version of Traction TeamPage.
 *
 */
public interface TractionTeamPageVersionDetails {

    /**
     * Readable (UI) name of the version.
     *
     * @return As described above.
     */
    String getName();

    /**
     * Unique, render-friendly (i.e. float) ID of the version.
     *
     * @return As described above.
     */
    double getId();

    /**
     * Version (i.e. build/publishing) date of the version.
     *
     * @return As described above.
     */
    long getDate();

    /**
     * Tells if instances of this class describe a version that is chronologically older than another version.
     *
     * @param otherVersionDetails The other version you are comparing this one to.
     * @return As described above.
     */
    boolean isOlderThan(TractionTeamPageVersionDetails otherVersionDetails);

    /**
     * Tells if instances of this class describe a version that is chronologically older or the same as another
     * version.
     *
     * @param otherVersionDetails The other version you are comparing this one to.
     * @return As described above.
     */
    boolean isOlderThanOrSameAs(TractionTeamPageVersionDetails otherVersionDetails);
}
