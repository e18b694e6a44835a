package tsi.http;

public final class GenericDataParser extends AbstractGenericDataParser {

    /**
     * Constructor.
     *
     * @param req request
     * @throws NullPointerException if req null
     */
    public GenericDataParser( final TsiServletRequest req ){
        super( req );
        // Data counts as clean only for external requests: neither self-induced nor internal
        // WebDAV.
        setCleanData( !req.isSelfInduced() && !req.isInternalWebdavRequest());
    }

}
