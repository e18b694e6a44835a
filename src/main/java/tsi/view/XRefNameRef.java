package tsi.view;

import com.bralatix.sdk.i18n;

import core.traction.journal.atom.PageName_;

import java.io.IOException;

import tsi.journal.dbdriver;
import tsi.entry;
import tsi.sdk.JournalRequest_;

/**
 * The lower-level name references are more complex than the top-level name references.
 * Derived from XRefNameOp (which in turn derives from XRef) (top-level)name references (ie the XRefs interface links)
 * simply point to the current version of the page name *entry* in question, and associate names and dates
 * to the original and latest versions of the associated PageName_ entry .
 * In contrast, the name references associated with a version of a *page* (whether original or derived from syncing)
 * can be associated with a different name for that page from the current one. Additional work is involved when interpreting
 * these references. Specifically, we have to go get the version of the PageName_ entry as of the moment when the reference
 * was added, and then figure out, based on whether there is is a revision of the name (rename actions) what name is the current name
 * (the latter because when the references interface links only point to the current version of the PageName_ entry).
 **/

public class XRefNameRef extends XRefNameOp
{
    private String centerTitle = null;
    
    public XRefNameRef( entry centerMsg, int type, String centerTitle, long referenceTarget, PageName_ name )
    {
        super( centerMsg, "reference", referenceTarget, name );
        // Verb and type are set after the super constructor, replacing the -13 and 3 that it
        // assigned.
        this.verb = -7;
        this.type = type;
		this.centerTitle = centerTitle;
    }

    @Override    
    public
    String getTitle(dbdriver Journalf,
                    JournalRequest_ jreq,
                    boolean asHTML)
    throws IOException
    {
        StringBuffer originalTitle = new StringBuffer();
        // originalTitle is filled with the page name as it was when the reference was added.
        String targetTitle =
            super.getTitle(Journalf,jreq,asHTML,originalTitle);

        // To determine the name to be used, check whether the current version of the name entry (i.e. <code>name.getDisplayName()</code>
        // and the name of the page at the moment when the reference was added (<code>originalTitle</code>) are the same or not.
        // If they are, we assume that we would usually show the one name anyway and an explanation is therefore not required.
        // If they are different, than we will explain via which name the reference was added....
        
        String currentName = name.getDisplayName();

        String compareTitle;
        // For the center page, compare against the title passed in by the caller and not the
        // recorded original.
        if( type == 3 ) // in this case, we are looking at the center page: just compare to the center title
            compareTitle = this.centerTitle;
        else // otherwise, compare to the name of the page at the moment  when the reference was added
            compareTitle = originalTitle.toString();

        // A null current name never adds an explanation; otherwise a name that differs is shown as
        // the alternative name, using the current name.
        if( currentName!=null ?
            !currentName.equals(compareTitle) :
            false )
            return(targetTitle + " (" + i18n.core("xref_via_alternative_name", new String[]{ getNameDisplay( name, jreq, asHTML, true ) }) + ")");
        else
            return(targetTitle);
    }
}
