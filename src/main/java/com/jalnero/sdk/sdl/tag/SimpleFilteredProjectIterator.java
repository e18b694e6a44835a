/*
 * Walks a project array and yields only those projects whose ID membership in the set equals the
 * mode flag. The cursor always rests on the next matching element, or past the end once none
 * remain. The constructor and reset prime it, and each returned project advances it.
 */
package com.jalnero.sdk.sdl.tag;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.iter.ProjectIterator;

import java.util.HashSet;

/**
 * Simple filtered project iterator.  In include mode only projects whose IDs
 * are in the set are returned; otherwise those projects are skipped.
 */
class SimpleFilteredProjectIterator implements ProjectIterator
{ 
    protected HashSet<Integer> projectIDs;
    protected Project[] baseList;
    protected boolean includeMode;
    /**
     * Starts at -1 so that the first findNext increment lands on index 0.
     */
    protected int nextIDX = -1;
    
    public SimpleFilteredProjectIterator(HashSet<Integer> projectIDs, boolean includeMode, Project[] baseList){
        this.projectIDs = projectIDs;
        this.baseList = baseList;
        this.includeMode = includeMode;
        findNext();
    }
    
    private void findNext(){
        nextIDX++;
        while(nextIDX < baseList.length){
            int id = baseList[nextIDX].getId();
            boolean containsID = projectIDs.contains(id);
            // With includeMode true, a project with ID 7 in the set stops here. With includeMode
            // false, that same project is skipped.
            if( containsID == includeMode ){
                break;
            }          
            
            nextIDX++;
        }        
    }
    
    @Override
    public void remove(){
        throw new UnsupportedOperationException();
    }

    public void reset(){
        nextIDX = -1;
        findNext();
    }

    @Override
    public ProjectIterator copy()
    {
        
        // The copy starts from the beginning, not at this cursor, and shares the same set and
        // array.
        return new SimpleFilteredProjectIterator(projectIDs, includeMode, baseList);
    }

    @Override
    public boolean hasNext()
    {
        
        return nextIDX < baseList.length;
    }

    @Override
    public Project next()
    {
        
        return nextProject();
    }

    public int size()
    {
        
        int sz = 0;
        
        // Counting rewinds and then leaves this iterator exhausted.
        reset();
        
        while(hasNext()){
            sz++;
            findNext();
        }
        return sz;
        
    }

    public Project nextProject()
    {
        
        // Callers must check hasNext first, because once the cursor is past the end this indexing
        // throws.
        Project ret = baseList[nextIDX];
        findNext();
        return ret;
    }
}
