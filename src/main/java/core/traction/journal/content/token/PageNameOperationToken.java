/*
 * Carries a page name operation from construction to the parser: a project id, the current and new
 * names, and a one-character operation code. Values come from the full constructor or from
 * field-level XML binding; there are no setters. apply hands the token to the parser's page name
 * handler.
 */
package core.traction.journal.content.token;

import core.traction.journal.content.parser.Parser;
import core.traction.journal.content.parser.RawEntry;
import core.traction.journal.content.parser.RawItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * This token is for a page name operation.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class PageNameOperationToken extends IntermediateToken {
    
    protected int projectId;
    protected String curname;
    protected String newname;
    protected char opCode;

    /**
     * Needed for XML binding; fields stay at their defaults, 0, null, null and the zero char,
     * until binding fills them.
     */
    public PageNameOperationToken() { }
    
    public PageNameOperationToken(int projectId, String curname, String newname, char opCode) {
        this.projectId = projectId;
        this.curname = curname;
        this.newname = newname;
        this.opCode = opCode;
    }

    public int getProjectId() {
        return projectId;
    }

    public String getCurName() {
        return curname;
    }

    public String getNewName() {
        return newname;
    }

    public char getOpCode() {
        return opCode;
    }
    
    @Override
    public <E extends RawEntry, I extends RawItem> Token apply(Parser<E, I> parser, E rawEntry, I rawItem) {
        return parser.processPageNameOperationToken(this, rawEntry, rawItem);
    }
}
