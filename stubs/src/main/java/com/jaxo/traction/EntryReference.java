// Stands in for the Jaxo HTML/SGML parser (com.jaxo.*, no Maven Central artifact), written from its callers.
// A reference to an entry written as a project name followed by the entry number, optionally
// with ".<item>" or "@<attachment>", e.g. "Dev123", "Dev123.2", "Dev123@1". The project names
// to recognize are held statically (addProject/emptyProject).
package com.jaxo.traction;

import java.util.ArrayList;
import java.util.List;

public class EntryReference {

    private static final List<String> PROJECTS = new ArrayList<String>();

    /** Forgets all project names. */
    public static synchronized void emptyProject() {
        PROJECTS.clear();
    }

    /** Adds a project name to recognize; its index is the order of adding, from 0. */
    public static synchronized void addProject(String name) {
        if ((name != null) && !name.isEmpty()) {
            PROJECTS.add(name);
        }
    }

    /** The recognized project names, longest first (so that "Dev2" wins over "Dev"). */
    static synchronized List<String> projectsLongestFirst() {
        final List<String> ret = new ArrayList<String>(PROJECTS);
        ret.sort((a, b) -> Integer.compare(b.length(), a.length()));
        return ret;
    }

    static synchronized int indexOfProject(String name) {
        return PROJECTS.indexOf(name);
    }

    private final String text;
    private final int projectIndex;
    private final int entryId;
    private final int itemId;
    private final int attachNum;

    public EntryReference(String text, int projectIndex, int entryId, int itemId, int attachNum) {
        this.text = text;
        this.projectIndex = projectIndex;
        this.entryId = entryId;
        this.itemId = itemId;
        this.attachNum = attachNum;
    }

    /** The index of the project among those added, or -1 for the current project. */
    public int getProjectIndex() {
        return this.projectIndex;
    }

    /** The entry number, or -1 for the current entry. */
    public int getEntryID() {
        return this.entryId;
    }

    /** The item number, or -1 for none. */
    public int getItemID() {
        return this.itemId;
    }

    /** The attachment number, or -1 for none. */
    public int getAttachNum() {
        return this.attachNum;
    }

    /** The reference as written. */
    @Override
    public String toString() {
        return this.text;
    }
}
