/*
 * Static entry points that move a project's work directories and attachment directories from a
 * source to a destination directory, using a fresh storeprocs or attachprocs each call; main only
 * names the thread and initializes the process.
 */
package util.journal;

import com.tractionsoftware.commons.util.ThreadsUtil;

import java.io.IOException;

import util.admin.Util;

public class mvwebdav extends mvdir {

    public static void move_work_dirs(qproject q, String srcd, String dstd) throws IOException {

        storeprocs sp = new storeprocs();
        sp.mvwdir(q, srcd, dstd);
    }

    public static void move_attach_dirs(qproject q, String srcd, String dstd) throws IOException {

        attachprocs ap = new attachprocs();
        ap.mvattach(q, srcd, dstd);
    }

    public static void main(String[] argv) throws IOException {
        
        ThreadsUtil.tryToSetCurrentThreadName(mvwebdav.class.getSimpleName());

        Util.basicInitForOtherProcess(argv);
    }
}
