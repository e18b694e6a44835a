package com.bralatix.sdk.util.process;

import java.io.IOException;

public interface ResultProvider {

    /**
     * this method just needs to produce the object that represents an
     * empty return value
     */
    public Result getEmptyResult() throws IOException;

}
