package tsi.xml.soap;

import java.io.File;
import java.io.FileFilter;

class XMLFileFilter implements FileFilter
{
    public boolean accept(File pathname)
    {
        // only the trailing "xml" is checked, not ".xml"
        return pathname.getName().endsWith("xml");
    }
}
