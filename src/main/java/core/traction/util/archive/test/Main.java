/*
 * Exports records from an Oracle database into a jar archive and then imports them back from that
 * same jar. main calls doExport before doImport, so the import reads the file the export has just
 * written. Both steps share the jarfile name and the connection settings held in the static
 * fields. Each step builds its own Archiver and its own data source through getDataSource.
 * doExport logs IO and SQL failures and returns, so main still goes on to doImport, while doImport
 * lets its exceptions reach main.
 */
package core.traction.util.archive.test;

import core.traction.util.archive.ArchiveFile;
import core.traction.util.archive.Archiver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;

public class Main {

    private static String driver = "oracle.jdbc.OracleDriver";
    private static String url = "jdbc:oracle:thin:@db.example:1521:exampledb";
    private static String user = "example_user";
    private static String password = "PASSWORD_PLACEHOLDER";
    private static String jarfile = "records.jar";


    public static void main(String[] args) throws FileNotFoundException, IOException, SQLException {
        System.out.println("Running doExport...");
        doExport();
        doImport();
    }

        private static void doExport() {
            try {
                System.err.println("Creating archiver");
                Archiver archiver = new Archiver();
                ArchiveFile archive;
                DataSource ods = getDataSource();

                archive = Archiver.createArchiveFile(new File(jarfile), true);
                // The archive is closed in finally so the jar is released even when extraction
                // throws.
                try {
                    System.err.println("Extracting records....");
                    archiver.extractRecordsToJar(archive, ods);
                } finally {
                    System.err.println("Closing jar file");
                    archive.close();
                }
                System.err.println("Done!");
            } catch (IOException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "Caught IOException", ex);
            } catch (SQLException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "Caught SQLException", ex);
            }
        }

        private static void doImport() throws FileNotFoundException, IOException, SQLException {
            Archiver archiver;
            ArchiveFile archive;

            archiver = new Archiver();
            archive = Archiver.openArchiveFile(new File(jarfile));
            // Closing in finally releases the opened jar whether or not the import succeeds.
            try {
                assert(archive != null);
                archive.getInputStream();

                DataSource ods = getDataSource();
                archiver.importRecordsFromJar(archive, ods);
            } finally {
                archive.close();
            }
        }

        /**
         * Builds a new data source on each call from the static url, user, password and driver
         * fields; setting these properties opens no connection by itself.
         */
        private static DataSource getDataSource() throws SQLException {
            OracleDataSource ods;

            ods = new OracleDataSource();
            ods = new OracleDataSource();
            ods.setURL(url);
            ods.setDriverType(driver);
            ods.setUser(user);
            ods.setPassword(password);

            return ods;
        }

}
