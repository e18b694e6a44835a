import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.embedded.JettyConfig;

/**
 * The tests' Solr server: a one-node SolrCloud (Solr from Maven Central, with its embedded ZooKeeper) on a port of
 * localhost, context /solr, with the config set "traction" (src/test/solr/traction/conf) uploaded, in a JVM of its
 * own with the Solr class path of target/solr-classpath.txt (src/test/solr/pom.xml) and the classes of the stand-in
 * for Solr Cell (stubs/solr), from the repository root:
 * {@code java -cp <stand-in classes>:<solr class path> src/test/solr/SolrLauncher.java <data folder> <port>}. It
 * prints "SOLR READY <url>" when it serves, and runs until it is stopped.
 */
public final class SolrLauncher {
    public static void main(String[] args) throws Exception {
        Path base = Files.createDirectories(Path.of(args[0]));
        JettyConfig jetty = JettyConfig.builder().setPort(Integer.parseInt(args[1])).setContext("/solr").build();
        MiniSolrCloudCluster cluster = new MiniSolrCloudCluster(1, base, MiniSolrCloudCluster.DEFAULT_CLOUD_SOLR_XML, jetty);
        cluster.uploadConfigSet(Path.of("src/test/solr/traction/conf").toAbsolutePath(), "traction");
        System.out.println("SOLR READY " + cluster.getJettySolrRunner(0).getBaseUrl());
        Thread.currentThread().join();
    }
}
