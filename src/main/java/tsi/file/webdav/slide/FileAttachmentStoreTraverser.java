/*
 * Walks an attachment store laid out as project directories, then numeric entry directories, then
 * numeric attachment files or a share folder, and reports what it finds to a Visitor. Project
 * directories are resolved by id or name and skipped if invalid, and entry directories whose names
 * do not parse are skipped. The firstInProject and firstInEntry flags passed to the visitor are
 * cleared only after the visitor returns true for an attachment. Share folders are walked
 * breadth-first, and the visitor sees every file and subdirectory in them.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.props.NativeTypeConversion;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

/**
 * This class helps iterate a file attachment store by calling a visitor
 */
class FileAttachmentStoreTraverser {
    private final File dbAttachments;

    public FileAttachmentStoreTraverser(File dbAttachments) {
    	this.dbAttachments = dbAttachments;
    }

    public void traverse(Visitor visitor) {
    	boolean firstInProject = false;
    	boolean firstInEntry = false;

    	File[] projects = dbAttachments.listFiles();
    	if(projects != null) {
	    	for(int i = 0; i < projects.length; i++) {
	    		Project_ project = Engine.atoms.getProjectFromIdOrName(projects[i].getName());
	    		if(project.isValid()) {
	    			firstInProject = true;

	    			File[] entries = projects[i].listFiles();
	    			if(entries != null) {
		    			for(int j = 0; j < entries.length; j++) {
		    				// int is true for both entry and story since they are both just ints
		    				int entry = NativeTypeConversion.string2int(entries[j].getName(), -1);
		    				// With -1 as the fallback, names that do not parse as an int are
		    				// skipped here.
		    				if(entry != -1) {
		    					firstInEntry = true;

		    					String[] ids = entries[j].list();
		    					if(ids != null) {
			    					for(int k = 0; k < ids.length; k++) {
			    						boolean doShare = false;

			    						int id = NativeTypeConversion.string2int(ids[k], -1);

			    						// A non-numeric name is not an attachment; only one named
			    						// share is processed and anything else is ignored.
			    						if(id == -1) {
			    		            	// it's a folder
			    		            	if("share".equals(ids[k])) {
			    		            		doShare = true;
			    		            	}
			    		            } else {
			    		            	TractionId_ attachId = project.getAttachmentId(entry, id);
		    	                        // If the visitor rejects an attachment, the flags stay
		    	                        // true; a rejected attachment 3 followed by an accepted 5
		    	                        // gives 5 both first flags.
		    	                        if(processAttachment(visitor, attachId, firstInProject, firstInEntry)) {
		    	                        	firstInProject = false;
		    	                        	firstInEntry = false;
		    	                        }
			    		            }

			    		            if(doShare) {
			    		            	// The share pass receives the current flags but does not
			    		            	// clear them, so a later attachment in the same entry can
			    		            	// still be told it is first.
			    		            	processShare(visitor, project.getEntryId(entry), firstInProject, firstInEntry, entries[j]);
			    		            }
			    				}
		    					}
		    				}
		    			}
	    			}
	    		}
	    	}
    	}
    }

    private final boolean processAttachment(Visitor visitor, TractionId_ attachId, boolean firstInProject, boolean firstInEntry) {
    	return visitor.visitAttachment(attachId, firstInProject, firstInEntry);
    }

    private final void processShare(Visitor visitor, TractionId_ entryId, boolean firstInProject, boolean firstInEntry, File entryAttachmentsFile) {
    	File shareDirectory = new File(entryAttachmentsFile, "share");
    	visitor.visitEntryShareRoot(entryId, firstInProject, firstInEntry, shareDirectory);
        Queue<File> directories = new LinkedList<File>();
        // A FIFO queue gives breadth-first order, so the share root's contents are visited before
        // those of any nested directory.
        directories.offer(shareDirectory);
        while(!directories.isEmpty()) {
        	File currentDirectory = directories.poll();
        	visitFilesBreadthFirst(visitor, entryId, currentDirectory, directories);
        }
    }

    private final void visitFilesBreadthFirst(Visitor visitor, TractionId_ entryId, File currentDirectory, Queue<File> directories) {
        File[] files = currentDirectory.listFiles();
        // listFiles returns null when the path is not a readable directory, and such a directory
        // is then skipped.
        if (files == null) {
            return;
        }
        // firstInDirectory stays true until the first plain file in the directory has been visited.
        boolean firstInDirectory = true;
        for(File file : files) {
        	// Directories are visited as well but do not clear the flag; a listing of dirA, a.txt,
        	// b.txt passes true, true, false.
        	visitor.visitEntryShareFile(entryId, firstInDirectory, file);
            if (file.isDirectory()) {
                directories.offer(file);
            } else {
                firstInDirectory = false;
            }
        }
    }
}
