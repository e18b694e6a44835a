/*
 * Package-private exception that hands just a message up to TractionRuntimeException.
 */
package core.traction.db.manager;

import com.bralatix.sdk.TractionRuntimeException;

class GeneratedIdException extends TractionRuntimeException
{
    private static final long serialVersionUID = 1692452711330049820L;

    GeneratedIdException(String msg)
    {
        super(msg);
    }
}
