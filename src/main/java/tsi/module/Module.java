package tsi.module;

import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

/**
 * A module the module servlet can dispatch requests to. wants() tells
 * whether the module is interested in a request; process() handles it and
 * returns whether the request was handled.
 */
public interface Module
{

    /**
     * Name reported once this module has handled a request.
     */
    String getName();

    boolean wants(TsiServletRequest req, TsiServletResponse res) throws Throwable;

    boolean process(TsiServletRequest req, TsiServletResponse res) throws Throwable;

}
