/*
 * Fixes the array index and the configuration name of each cache profile that CacheableClasses
 * builds; NUM_CLASSES sizes that array.
 */
package tsi.cache;

public class CacheableClassIds
{
    // The following define the indices into the cls array
    public static final int FILE = 0;
    public static final int GRAMMARVECTOR = 1;
    public static final int URLCONNECTION = 2;
    public static final int PRINCIPAL = 3;
    public static final int AD_GUID = 4;
    /**
     * Index 5 has no profile assigned, so a lookup for it returns null.
     */
    public static final int NUM_CLASSES = 6;

    public static final String FILE_NAME               = "File";
    public static final String GRAMMARVECTOR_NAME      = "GrammarVector";
    public static final String URLCONNECTION_NAME      = "URLConnection";
    public static final String PRINCIPAL_NAME          = "Principal";
    public static final String AD_GUID_NAME            = "ActiveDirectoryGUID";
}
