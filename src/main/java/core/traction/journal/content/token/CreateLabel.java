/*
 * Holds the data for a label to be created. The constructor sets the project id, the label type
 * code and the value; the label id and object id are filled in later through setters. It is typed
 * as an intermediate token, but apply always throws, so it must be handled without Parser
 * dispatch.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.LabelType;

import core.traction.journal.content.parser.Parser;
import core.traction.journal.content.parser.RawEntry;
import core.traction.journal.content.parser.RawItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class CreateLabel extends IntermediateToken{
    protected String objectId = null;
    /**
     * Stays -1 until setLabelId stores a real id.
     */
    protected long catid = -1;
    protected int projid = -1;
    protected int typeCode;
    protected String value;

    public CreateLabel ()
    {
        super();
    }

    public CreateLabel(int projid, String type, String value)
    {
        this.projid = projid;

        // Converts the type name to its numeric code once, at construction; LabelType.fromString
        // decides the outcome for an unknown name.
        typeCode = LabelType.fromString(type).getCode();

        this.value = value;
    }

    public String getValue(){
        return value;
    }

    public long getLabelId(){
        return catid;
    }

    public void setLabelId(long id){
        catid = id;
    }

    public int getProjectId(){
        return projid;
    }

    public int getTypeCode(){
        return typeCode;
    }

    public String getObjectId(){
        return objectId;
    }

    public void setObjectId(String id){
        objectId = id;
    }

    @Override
    public <E extends RawEntry, I extends RawItem> Token apply(Parser<E, I> parser, E entry, I rawItem)
    {
        throw new UnsupportedOperationException("CreateLabel should never be applied.");
    }
}
