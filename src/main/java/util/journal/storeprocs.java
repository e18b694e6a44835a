/*
 * Copies a webdav store tree from a source directory into a destination, keeping only the entries
 * that qobj.wanted accepts and renaming them through qobj.cvtProj. mvwdir is the entry point and
 * must run first, because it sets qobj, which every other method reads; it then dispatches the
 * content, metadata and sequence subtrees. Content entries are filtered and renamed by file name
 * only. Metadata .def.xml files are rewritten line by line so the names inside them match the
 * renamed entries. Child lists in attachments.def.xml and share.def.xml are merged into an
 * existing destination file instead of replacing it.
 */
package util.journal;

import com.bralatix.sdk.util.BufferedRandomAccessFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import tsi.journal.servio;

class storeprocs extends mvdir {

  /**
   * Set by mvwdir and read by every filtering and renaming step; it is null until mvwdir runs.
   */
  private qproject qobj;

  /**
   * Copies each wanted top-level entry of the share content directory under its converted name;
   * unwanted entries are skipped entirely.
   */
  private void processshare(File sd, File dd)
      throws IOException {
    if (!dd.exists())
      dd.mkdir();
    String[] slist = sd.list();
    for (String fn : slist) {
      if (qobj.wanted(fn)) {
        String nfn = qobj.cvtProj(fn);
        copytree(sd, fn, dd, nfn);
      }
    }
  }

  /**
   * History is neither filtered nor renamed, so every entry keeps its source name.
   */
  private void processhistory(File sd, File dd)
      throws IOException {
    if (!dd.exists())
      dd.mkdir();
    String[] slist = sd.list();
    for (String fn : slist) {
      copytree(sd, fn, dd, fn);
    }
  }

  /**
   * Applies the same filter-and-rename pass as processshare to the attachments content directory.
   */
  private void processattachments(File sd, File dd)
      throws IOException {
    if (!dd.exists())
      dd.mkdir();
    String[] slist = sd.list();
    for (String fn : slist) {
      if (qobj.wanted(fn)) {
        String nfn = qobj.cvtProj(fn);
        copytree(sd, fn, dd, nfn);
      }
    }
  }

  /**
   * Copies one metadata file line by line, replacing the name that follows mountpt with newfn. For
   * example, with mountpt "/attachments/" and newfn "b", the text "/attachments/a/y" becomes
   * "/attachments/b/y": everything after mountpt is skipped up to the first quote or slash. If
   * neither follows, the rest of that line is dropped. When preserve_old is set, each line is
   * copied unchanged. A missing source file only prints a message.
   */
  private void mungedeffile(File sd, String fn, File dd, String dfn,
      String newfn, String mountpt, boolean isTopDir, boolean preserve_old)
          throws IOException {
    File nsd = new File(sd, fn);
    File ndd = new File(dd, dfn);
    try {
      BufferedRandomAccessFile inpf = new BufferedRandomAccessFile(nsd, "r");
      BufferedRandomAccessFile outf = new BufferedRandomAccessFile(ndd, "rw");
      String istr;
      while ((istr = inpf.readLineUTF8()) != null) {
        int nextpos;
        if ((nextpos = istr.indexOf(mountpt)) >= 0) {
          if (preserve_old) {
            // Keep metadata unchanged
            servio.writestringUTF8(outf, istr);
            outf.write('\n');
          } else {
            // Change metadata to new name
            servio.writestringUTF8(outf, istr.substring(0, nextpos+mountpt.length()));
            servio.writestringUTF8(outf, newfn);
            for (int j = nextpos+mountpt.length(); j < istr.length(); j++) {
              char ch = istr.charAt(j);
              if ((ch == '"') || (ch == '/')) {
                istr = istr.substring(j);
                servio.writestringUTF8(outf, istr);
                break;
              }
            }
            outf.write('\n');
          }
        } else if (isTopDir && !preserve_old &&
            (nextpos = istr.indexOf("parent name=")) >= 0) {
          // The offset 13 is the length of the text "parent name=" plus its opening quote. The
          // prefix therefore keeps that quote, the old name is replaced by newfn, and output
          // resumes at the closing quote. Only top-level definition files get this rewrite.
          servio.writestringUTF8(outf, istr.substring(0, nextpos+13));
          servio.writestringUTF8(outf, newfn);
          int j = istr.indexOf('"', nextpos+13);
          istr = istr.substring(j);
          servio.writestringUTF8(outf, istr);
          outf.write('\n');
        } else {
          servio.writestringUTF8(outf, istr);
          outf.write('\n');
        }
      }
      inpf.close();
      outf.close();
    } catch (FileNotFoundException e) {
      System.err.println("Cannot find file: "+fn);
    }
  }

  /**
   * Recursively munges every file under a per-project attachment metadata directory, mirroring its
   * subdirectories and putting nfn after "/attachments/". A file not ending in .def.xml is
   * reported but still munged, because nothing skips it after the warning. isTopDir is false, so
   * parent names stay as they are.
   */
  private void processdeffiles(File sd, File dd, String nfn)
      throws IOException {
    if (!dd.exists())
      dd.mkdir();
    String[] slist = sd.list();
    for (String fn : slist) {
      File sf = new File(sd, fn);
      if (sf.isDirectory()) {
        processdeffiles(sf, new File(dd, fn), nfn);
        continue;
      } else if (!fn.endsWith(".def.xml"))
        System.err.println("Unknown metafile: "+sf);
      mungedeffile(sd, fn, dd, fn, nfn, "/attachments/", false, false);
    }
  }

  /**
   * Wanted subdirectories go to processdeffiles under their converted name. Each wanted top-level
   * file is rewritten as nfn.def.xml, with both its mount-point name and its parent name changed.
   */
  private void processmetaattachments(File sd, File dd)
      throws IOException {
    if (!dd.exists())
      dd.mkdir();
    String[] slist = sd.list();
    for (String fn : slist) {
      File sf = new File(sd, fn);
      if (sf.isDirectory()) {
        if (qobj.wanted(fn)) {
          String nfn = qobj.cvtProj(fn);
          processdeffiles(new File(sd, fn), new File(dd, nfn), nfn);
        }
        continue;
      }
      String pj;
      if (!fn.endsWith(".def.xml")) {
        System.err.println("Unknown metafile attachment: "+sf);
        pj = fn;
      } else
        pj = fn.substring(0, fn.length()-8);
      if (qobj.wanted(pj)) {
        String nfn = qobj.cvtProj(pj);
        mungedeffile(sd, fn, dd, nfn+".def.xml", nfn, "/attachments/", true,
            false);
      }
    }
  }

  /**
   * Rewrites a child-list definition file. Each wanted child line gets the converted name in both
   * its name attribute and its mountpt path, and unwanted child lines are dropped. If dd does not
   * exist, the result is written there directly. Otherwise it goes to a temporary file in the
   * working directory, and its child lines are then spliced into dd.
   */
  private void mungeattachdeffile(File sd, File dd, String mountpt)
      throws IOException {
    BufferedRandomAccessFile inpf = new BufferedRandomAccessFile(sd, "r");
    File tmpf;
    BufferedRandomAccessFile outf;
    boolean isnewfile = false;
    if (!dd.exists()) {
      isnewfile = true;
      tmpf = null;
      outf = new BufferedRandomAccessFile(dd, "rw");
    } else {
      tmpf = new File("mergeproj_tmpfile");
      outf = new BufferedRandomAccessFile(tmpf, "rw");
    }
    String istr;
    while ((istr = inpf.readLineUTF8()) != null) {
      String nt = istr.trim();
      if (nt.startsWith("<child name=")) {
        int epos;
        // 13 is the length of the matched prefix including its quote, so dir is the text up to the
        // closing quote.
        String dir = nt.substring(13, epos = nt.indexOf('"', 13));
        if (qobj.wanted(dir)) {
          // munge result
          String nfn = qobj.cvtProj(dir);
          // Changed name
          servio.writestringUTF8(outf, istr.substring(0, istr.indexOf('"')+1));
          servio.writestringUTF8(outf, nfn);
          // The path must contain mountpt followed by the old name, or the whole run stops with a
          // RuntimeException.
          int nextpos = nt.indexOf(mountpt+dir);
          if (nextpos < 0)
            throw new RuntimeException("no "+mountpt+" in string");
          // Changed mountpt
          servio.writestringUTF8(outf, nt.substring(epos, nextpos));
          outf.writeBytes(mountpt);
          servio.writestringUTF8(outf, nfn);
          outf.writeBytes("\" />\r\n");
        }
      } else {
        servio.writestringUTF8(outf, istr);
        outf.write('\n');
      }
    }
    inpf.close();
    outf.close();
    // Copy back to the original file
    if (!isnewfile) {
      inpf = new BufferedRandomAccessFile(tmpf, "r");
      outf = new BufferedRandomAccessFile(dd, "rw");
      boolean foundstart = false, nochildren = false;
      long lpos = 0L;
      while ((istr = outf.readLineUTF8()) != null) {
        String nt;
        // lpos is not advanced past a self-closed empty list, so writing from lpos overwrites it
        // with an opening and closing children pair around the new lines.
        if ((nt = istr.trim()).startsWith("<children />")) {
          foundstart = true;
          nochildren = true;
          continue;
        }
        if (nt.startsWith("<child name=")) {
          foundstart = true;
          lpos = outf.getFilePointer();
          continue;
        }
        // Until a child list is found, lpos moves past each line, so it ends just before the list.
        if (!foundstart) {
          lpos = outf.getFilePointer();
          continue;
        }
        // not new entries
        {
          StringBuffer bo = new StringBuffer();
          bo.append(istr);
          bo.append('\n');
          while ((istr = outf.readLineUTF8()) != null) {
            bo.append(istr);
            bo.append('\n');
          }
          // Add new entries and following lines
          outf.seek(lpos);
          if (nochildren)
            outf.writeBytes("    <children>\r\n");
          while ((istr = inpf.readLineUTF8()) != null) {
            // Only child lines are taken from the temp file, since its other lines already exist
            // in dd.
            if ((nt = istr.trim()).startsWith("<child name=")) {
              servio.writestringUTF8(outf, istr);
              outf.write('\n');
            }
          }
          if (nochildren)
            outf.writeBytes("    </children>\r\n");
          servio.writestringUTF8(outf, bo.toString());
        }
        break;
      }
      inpf.close();
      outf.close();
      tmpf.delete();
    }
  }

  /**
   * A .def.xml file whose project is wanted is rewritten as nfn.def.xml, unless the converted name
   * equals the file name ignoring case; every other entry is copied unchanged. preserve_old is
   * true when cvtProj returns the project name unchanged, and then the content is copied verbatim
   * under the new file name.
   */
  private void mungesharedir(File sd, File dd, String mountpt)
      throws IOException {
    if (sd.isDirectory()) {
      if (!dd.exists())
        dd.mkdir();
      String[] slist = sd.list();
      for (String fname : slist) {
        String proj, nfn;
        if (fname.endsWith(".def.xml") && qobj.wanted(proj =
            fname.substring(0, fname.length()-8)) &&
            !(nfn = qobj.cvtProj(proj)).equalsIgnoreCase(fname)) {
          mungedeffile(sd, fname, dd, nfn+".def.xml", nfn, mountpt, true,
              nfn.equals(proj));
        } else {
          copytree(sd, fname, dd, fname);
        }
      }
    } else
      System.err.println("'share' is not a directory!");
  }

  /**
   * Dispatches each metadata entry by its exact name. The attachments and share entries and their
   * .def.xml lists are filtered and renamed; every other entry, including history and files, is
   * copied unchanged.
   */
  private void copymetadata(File sd, File dd)
      throws IOException {
    if (!dd.exists())
      dd.mkdir();
    String[] slist = sd.list();
    for (String fn : slist) {
      if (fn.equals("attachments")) {
        processmetaattachments(new File(sd, fn), new File(dd, fn));
      } else if (fn.equals("attachments.def.xml")) {
        mungeattachdeffile(new File(sd, fn), new File(dd, fn),
            "/attachments/");
      } else if (fn.equals("history")) {
        copytree(sd, fn, dd, fn);
      } else if (fn.equals("history.def.xml")) {
        copytree(sd, fn, dd, fn);
      } else if (fn.equals("share")) {
        mungesharedir(new File(sd, fn), new File(dd, fn), "/share/");
      } else if (fn.equals("share.def.xml")) {
        mungeattachdeffile(new File(sd, fn), new File(dd, fn), "/share/");
      } else if (fn.equals("files")) {
        copytree(sd, fn, dd, fn);
      } else if (fn.equals("files.def.xml")) {
        copytree(sd, fn, dd, fn);
      } else {
        copytree(sd, fn, dd, fn);
      }
    }
  }

  /**
   * Only attachments, history and share are copied; any other content entry is reported and left
   * out of the destination.
   */
  private void copycontent(File sd, File dd)
      throws IOException {
    if (!dd.exists())
      dd.mkdir();
    String[] slist = sd.list();
    for (String fn : slist) {
      if (fn.equals("attachments")) {
        processattachments(new File(sd, fn), new File(dd, fn));
      } else if (fn.equals("history")) {
        processhistory(new File(sd, fn), new File(dd, fn));
      } else if (fn.equals("share")) {
        processshare(new File(sd, fn), new File(dd, fn));
      } else {
        System.err.println("Unknown file: "+sd+File.separator+fn);
      }
    }
  }

  /**
   * Copy all tree to blank store directory
   * @param q  A runtime object contains project list
   * @param srcdir  Source like a complete store*.d
   * @param dstdir  Destination to complete a store*.d
   * @throws IOException  When any file failed
   */
  public void mvwdir(qproject q, String srcdir, String dstdir)
      throws IOException {
    // This has to come first, since every helper below calls qobj.
    qobj = q;

    File sd = new File(srcdir);
    if (!sd.exists())
      throw new RuntimeException();
    // A missing source, webdav or store directory throws a RuntimeException. The work tree is
    // copied before store is checked, so a missing store leaves work already copied to the
    // destination.
    sd = new File(sd, "webdav");
    if (!sd.exists())
      throw new RuntimeException();
    File dd = new File(dstdir+File.separator+"webdav");
    // mkdirs also creates dstdir if it is missing; deeper levels use mkdir because their parent
    // exists by then.
    if (!dd.exists())
      dd.mkdirs();
    copytree(sd, "work", dd, "work");
    sd = new File(sd, "store");
    if (!sd.exists())
      throw new RuntimeException();
    dd = new File(dd, "store");
    if (!dd.exists())
      dd.mkdir();
    String[] slist = sd.list();
    for (String fn : slist) {
      if (fn.equals("content")) {
        copycontent(new File(sd, fn), new File(dd, fn));
      } else if (fn.equals("metadata")) {
        copymetadata(new File(sd, fn), new File(dd, fn));
      } else if (fn.equals("sequence")) {
        copytree(sd, "sequence", dd, "sequence");
      } else {
        System.err.println("Unknown file: "+sd+File.separator+fn);
      }
    }
  }
}
