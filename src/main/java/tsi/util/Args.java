/*
 * Takes the first command-line argument as the input file path; with no arguments it prints usage
 * and exits with status 0.
 */
package tsi.util;

class Args {

    public Args(String[] args) {
        if (args.length < 1) {
            usage();
        }
        infile = args[0];
    }

    private void usage() {
        System.err.println("usage: -in file");
        System.exit(0);
    }
    public String infile = null;
}
