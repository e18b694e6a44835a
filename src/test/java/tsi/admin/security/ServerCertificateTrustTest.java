package tsi.admin.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.openai.api.EmbeddingsServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

import tsi.util.Crypt;

/**
 * The server's outgoing TLS connections (here the OpenAI embeddings request of plugins/com.bralatix.openai) check the
 * certificate of the server they reach: with no auto_trust_server_certs setting, a server whose self-signed
 * certificate is not in the trusted key store gets no request. The key stores have a password (setting storepass),
 * as on a server with TLS set up, so that a trusted certificate could be saved.
 */
class ServerCertificateTrustTest {

    @Test
    void aServerWithAnUntrustedCertificateGetsNoRequest() throws Exception {
        Path dir = Files.createTempDirectory("untrusted");
        Path store = dir.resolve("server.p12");
        Process keytool = new ProcessBuilder(Path.of(TractionServer.java()).resolveSibling("keytool").toString(), "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit").inheritIO().start();
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer api = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(tls));
        AtomicInteger requests = new AtomicInteger();
        api.createContext(EmbeddingsServer.PATH, exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        api.start();
        TractionServer server = null;
        try {
            Path home = TractionServer.newJournalHome();
            Files.writeString(home.resolve("Traction.properties"), "\nopenai_embeddings_url=https://127.0.0.1:" + api.getAddress().getPort()
                    + EmbeddingsServer.PATH + "\nopenai_embedding_model=test-model\nopenai_api_key=" + Crypt.license_encrypt("test-key")
                    + "\n" + SecurityAdmin.STOREPASS + "=" + Crypt.license_encrypt("store-password") + "\n",
                    StandardCharsets.ISO_8859_1, StandardOpenOption.APPEND);
            server = TractionServer.start(home);
            assertEquals(302, server.login("admin", "admin-password").statusCode());
            String page = server.get("/traction?type=openaiembeddings&proj=Demo&rec=1").body();
            assertEquals(0, requests.get(), page);
        } finally {
            if (server != null) server.stop();
            api.stop(0);
        }
    }
}
