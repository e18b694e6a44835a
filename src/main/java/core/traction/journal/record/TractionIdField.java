/*
 * Stores a Traction ID as its project, entry number, ID and type, plus an optional preview, so it
 * can go into journal records and be resolved later. fromTractionId builds it from a live
 * TractionId, and getTractionId turns it back into an ID atom through an atom factory, giving the
 * factory's invalid ID when the project no longer resolves. Equality, hashing and copying use the
 * fields but treat the preview differently from the rest.
 */
package core.traction.journal.record;

import com.bralatix.sdk.TractionId;

import core.traction.Engine;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.content.token.Preview;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Objects;

@XmlType
@XmlAccessorType( XmlAccessType.FIELD )
public final class TractionIdField
{
    public static final TractionIdField fromTractionId( final TractionId id )
    {
        // The preview is derived from the same TractionId, so fields built here carry a preview
        // whenever Preview.fromTractionId returns one.
        return new TractionIdField( ProjectField.fromProject( id.getProject( ) ), id.getEntry( ), 
                                    id.getId( ), id.getType( ), Preview.fromTractionId( id ) );
    }
    
    public TractionIdField( ) { }
    public TractionIdField( final ProjectField project, final int entry, final int id, 
                            final int type, final Preview preview ) 
    { 
        this.project = project;
        this.entry = entry;
        this.id = id;
        this.type = type;
        this.preview = preview;
    }
    public ProjectField      project;
    /**
     * Defaults mark unset values: -1 for entry and ID, 0 for type.
     */
    public int               entry    = -1;
    public int               id       = -1;
    public int               type     = 0;
    
    public Preview preview;
    
    @Override
    public final String toString() 
    { 
        final StringBuilder ret = new StringBuilder( );
        // Any negative entry prints as "[no entry]", but only an ID of exactly -1 prints as "[no
        // ID]"; entry -1, ID 7, type 0 prints "[no entry] / 7 / 0". The project is not shown.
        if ( entry < 0 ) {
            ret.append( "[no entry]" );
        } else {
            ret.append( entry );
        }
        ret.append( " / " );
        if ( id == -1 ) {
            ret.append( "[no ID]" );
        } else {
            ret.append( id );
        }
        ret.append( " / " );
        ret.append( type );
        
        return ret.toString( ); 
    }
    @Override
    public final boolean equals( final Object other )
    {
        if ( !( other instanceof TractionIdField ) ) {
            return false;
        }
        
        final TractionIdField otherField = ( TractionIdField ) other;
        // The preview takes no part in equality or the hash, so two fields differing only in
        // preview are equal.
        if ( Objects.equals( this.project, otherField.project ) &&
             this.entry == otherField.entry &&
             this.id == otherField.id &&
             this.type == otherField.type ) {
            return true;
        } else {
            return false;
        }
    }
    @Override
    public final int hashCode()
    {
        return Objects.hash( this.project, this.entry, this.id, this.type );
    }
    
    public final TractionId_ getTractionId( )
    {
    	return this.getTractionId( Engine.atoms );
    }
    public final <P extends Project_, T extends TractionId_> T getTractionId( final AtomFactory<P, ?, T, ?, ?, ?> atoms )
    {
        // The project is resolved first; only a valid project leads on to an entry-level lookup.
        final P project = this.project.getProject( atoms );
        if ( project.isValid( ) ) {
        	if ( this.preview == null ) {
        		return atoms.getId( project, this.entry, this.id, this.type );
        	} else {
        		// With a preview, the ID is built from the project's ID and the entry as a
        		// qualified ID, plus the preview's info.
        		return atoms.getPreviewId( atoms.fqid( project.getId( ), this.entry ), this.id, this.type, this.preview.toPreviewInfo( ) );
        	}
        } else {
        	return atoms.getInvalidId( );
        }
    }
    
    public final TractionIdField copy( )
    {
        // The project is copied through its own copy method, but the preview object is shared
        // between the original and the copy.
        return new TractionIdField( this.copyProject( ), this.entry, this.id, this.type, this.preview );
    }
    private final ProjectField copyProject( )
    {
        return ( this.project == null ? null : this.project.copy( ) );
    }
}
