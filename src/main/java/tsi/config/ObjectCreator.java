package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;

/**
 * Allows type parameter constraint (rather than a basic parameterized function)
 * while allowing naming flexibility when finding an appropriate object
 * "creator" method.
 */
public interface ObjectCreator<C> {

    /**
     * Lets a caller check the produced type before create is called, without relying on erased
     * generics.
     */
    Class<C> getType();

    C create(Configuration config) throws InstantiationException, InvocationTargetException, IllegalAccessException;

    /**
     * Defaults to the shared debug error writer; implementations may route their output elsewhere.
     */
    default PrintWriter getLog() {
        return Debug.err;
    }

}
