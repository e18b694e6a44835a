/*
 * Holds the label changes of one reclassify action as a list of per-item entries, each with an
 * item ID and the labels added and removed. The list can be filled with addItemChanges and written
 * out as XML through the shared codec. Equality and hashing go by the list's contents in order,
 * down to each entry's ID and both label lists. toString joins the entries' own text with "; ".
 */
package core.traction.journal.record;

import com.bralatix.sdk.util.JAXBCodec;
import com.bralatix.sdk.util.StringUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@XmlRootElement
@XmlType
@XmlAccessorType( XmlAccessType.FIELD )
public final class SingleReclassifyDetails
{
    /**
     * One codec is shared by every instance; it is built for this package with no schema and is
     * what save writes through.
     */
    public static final JAXBCodec<SingleReclassifyDetails> xml = JAXBCodec.forPackagesAndSchema( "core.traction.journal.record", null );
    
    @XmlType
    @XmlAccessorType( XmlAccessType.FIELD )
    public static final class ItemChanges
    {
        public int                   itemId; // < 0 if applies to all items
        public ArrayList<LabelNameField> addedLabels;
        public ArrayList<LabelNameField> removedLabels;
        
        public ItemChanges() { }
        /**
         * Both lists are copied into new ArrayLists, so later changes to the caller's lists do not
         * reach this entry; passing null for either list throws NullPointerException from the
         * ArrayList constructor.
         */
        public ItemChanges( int itemId, List<LabelNameField> addedLabels, List<LabelNameField> removedLabels ) 
        {
            this.itemId = itemId;
            this.addedLabels = new ArrayList<LabelNameField>( addedLabels );
            this.removedLabels = new ArrayList<LabelNameField>( removedLabels );
        }
        
        @Override
        public final String toString() 
        { 
            final StringBuilder ret = new StringBuilder( );
            ret.append( "changes to " );
            if ( this.itemId < 0 ) {
                ret.append( "all items: " );
            } else {
                ret.append( "item " );
                ret.append( this.itemId );
                ret.append( ": " );
            }
            
            // Null and empty label lists are left out, so an entry for item 5 with no changes
            // prints just "changes to item 5: ".
            if ( !CollectionsUtil.isNullOrEmpty( this.addedLabels ) ) {
                ret.append( "{added :" );
                StringUtil.JOINER_COMMA_WITH_SPACE.appendTo( ret, this.addedLabels );
                ret.append( "}" );
            }
            if ( !CollectionsUtil.isNullOrEmpty( this.removedLabels ) ) {
                ret.append( "{removed:" );
                StringUtil.JOINER_COMMA_WITH_SPACE.appendTo( ret, this.removedLabels );
                ret.append( "}" ); 
            }
            
            return ret.toString( ); 
        }
        /**
         * Label lists compare with ArrayList equality, so the same labels in another order make
         * two entries unequal.
         */
        @Override
        public final boolean equals( final Object other )
        {
            if ( !( other instanceof ItemChanges ) ) {
                return false;
            }
            
            final ItemChanges otherChanges = ( ItemChanges ) other;
            if ( this.itemId == otherChanges.itemId &&
                 Objects.equals( this.addedLabels, otherChanges.addedLabels ) &&
                 Objects.equals( this.removedLabels, otherChanges.removedLabels ) ) {
                return true;
            } else {
                return false;
            }
        }
        @Override
        public final int hashCode()
        {
            return Objects.hash( this.itemId, this.addedLabels, this.removedLabels );
        }
    }
    
    /**
     * Starts empty rather than null, so addItemChanges, toString and equals work on a new
     * instance; entries keep the order they were added in.
     */
    public ArrayList<ItemChanges> itemChangesList = new ArrayList<ItemChanges>( );
        
    /**
     * Appends without checking for an existing entry with the same item ID, so one item can appear
     * more than once.
     */
    public final void addItemChanges( final int itemId, final List<LabelNameField> addedLabels, final List<LabelNameField> removedLabels )
    {
        this.itemChangesList.add( new ItemChanges( itemId, addedLabels, removedLabels ) );
    }
    
    @Override
    public final String toString( )
    {
        return StringUtil.join( this.itemChangesList, "; " );
    }
    @Override
    public final boolean equals( final Object other )
    {
        if ( !( other instanceof SingleReclassifyDetails ) ) {
            return false;
        }

        // Compares element by element through ItemChanges.equals, so order matters here as well.
        if ( Objects.equals( this.itemChangesList, ( ( SingleReclassifyDetails ) other ).itemChangesList ) ) {
            return true;
        } else {
            return false;
        }
    }
    @Override
    public final int hashCode() 
    { 
        return Objects.hash( this.itemChangesList );
    }

    /**
     * Writes this object as XML to the given writer.
     */
    public final void save( final Writer w ) 
    { 
        xml.save( this, w );
    }
}
