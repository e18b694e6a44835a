/*
 * Lets a cache locator read its object without knowing how it is held.
 */
package tsi.cache;

interface IndirectRef<C>
{
    /**
     * PerishableLocator treats a null result here as an object that is gone.
     */
    C get();
}
