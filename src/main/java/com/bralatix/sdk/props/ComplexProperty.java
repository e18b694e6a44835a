package com.bralatix.sdk.props;

/**
 * Implemented by objects that read and write several properties as one unit.
 */
public interface ComplexProperty
{

    /**
     *  Loads its properties from the given store.
     *  The return value signifies if any property was found.
     **/
    public boolean loadInstance(GetProperty store);

    /**
     *  Saves its properties into the given store.
     **/
    public void saveInstance(GetPutProperty store);

}
