/*
 * Stand-in for a Windows domain controller, as far as an NTLM logon reaches it: an SMB1 server on port 445 (the port
 * of the JCIFS client) that answers the protocol negotiation with a challenge, checks the session setup's
 * challenge response (LMv2 or NTLM) against the password of the account it holds, and answers the chained
 * connection to the IPC$ share. No registry serves a domain controller; the accounts are given to it.
 */
package ntlm;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import jcifs.smb1.smb1.NtlmPasswordAuthentication;

public class DomainController {

    private static final int NEGOTIATE = 0x72, SESSION_SETUP_ANDX = 0x73, TREE_CONNECT_ANDX = 0x75;
    private static final int NO_SUCH_USER = 0xC0000064, WRONG_PASSWORD = 0xC000006A;

    private final String domain;
    private final Map<String, String> passwords;
    private ServerSocket server;

    /** A domain controller of the domain, holding the accounts given (user name, password). */
    public DomainController(String domain, Map<String, String> passwords) {
        this.domain = domain;
        this.passwords = passwords;
    }

    public void start(InetAddress address) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, 445));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread connection = new Thread(() -> serve(socket));
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        byte[] challenge = new byte[8];
        new SecureRandom().nextBytes(challenge);
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] head = new byte[4];
                in.readFully(head);
                byte[] req = new byte[((head[1] & 1) << 16) | ((head[2] & 0xFF) << 8) | (head[3] & 0xFF)];
                in.readFully(req);
                byte[] answer = switch (req[4] & 0xFF) {
                    case NEGOTIATE -> negotiate(req, challenge);
                    case SESSION_SETUP_ANDX -> sessionSetup(req, challenge);
                    default -> reply(req, 0, new byte[0], new byte[0]);
                };
                out.write(new byte[] { 0, (byte) (answer.length >> 16), (byte) (answer.length >> 8), (byte) answer.length });
                out.write(answer);
                out.flush();
            }
        } catch (IOException closed) {
            // the client went away
        }
    }

    /** The dialect "NT LM 0.12", user-level security with challenge/response, Unicode and NT status codes. */
    private byte[] negotiate(byte[] req, byte[] challenge) {
        int dialect = 0;
        for (int p = 35 + 2 * req[32], i = 0; p < req.length; i++) {
            int end = p + 1;
            while (req[end] != 0) end++;
            if (new String(req, p + 1, end - p - 1, StandardCharsets.US_ASCII).equals("NT LM 0.12")) dialect = i;
            p = end + 1;
        }
        byte[] words = new byte[34];
        le(words, 0, dialect, 2);
        words[2] = 0x03;
        le(words, 3, 50, 2);
        le(words, 5, 1, 2);
        le(words, 7, 16644, 4);
        le(words, 11, 65536, 4);
        le(words, 19, 0x0054, 4);
        words[33] = 8;
        byte[] name = (domain + "\0").getBytes(StandardCharsets.UTF_16LE);
        byte[] bytes = Arrays.copyOf(challenge, 8 + name.length);
        System.arraycopy(name, 0, bytes, 8, name.length);
        return reply(req, 0, words, bytes);
    }

    /** Checks the response to the challenge; on success answers the chained IPC$ connection too. */
    private byte[] sessionSetup(byte[] req, byte[] challenge) {
        int w = 33, lmLength = le(req, w + 14), ntLength = le(req, w + 16);
        int p = w + 2 * req[32] + 2;
        byte[] lm = Arrays.copyOfRange(req, p, p + lmLength);
        byte[] nt = Arrays.copyOfRange(req, p + lmLength, p + lmLength + ntLength);
        p += lmLength + ntLength;
        String user = unicode(req, p += p % 2);
        String userDomain = unicode(req, p + 2 * user.length() + 2);
        String password = passwords.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(user))
            .map(Map.Entry::getValue).findFirst().orElse(null);
        if (password == null) return reply(req, NO_SUCH_USER, new byte[0], new byte[0]);
        byte[] expected = ntLength == 0
            ? NtlmPasswordAuthentication.getLMv2Response(userDomain, user, password, challenge, Arrays.copyOfRange(lm, 16, 24))
            : NtlmPasswordAuthentication.getNTLMResponse(password, challenge);
        if (!Arrays.equals(expected, ntLength == 0 ? lm : nt)) return reply(req, WRONG_PASSWORD, new byte[0], new byte[0]);
        // the session setup's words (no next command unless one is chained), then the IPC$ connection's answer
        boolean chained = (req[w] & 0xFF) == TREE_CONNECT_ANDX;
        byte[] words = new byte[] { (byte) (chained ? TREE_CONNECT_ANDX : 0xFF), 0, 0, 0, 0, 0 };
        byte[] answer = reply(req, 0, words, new byte[0]);
        if (!chained) return answer;
        le(answer, 33 + 2, answer.length, 2);
        byte[] tree = { 3, (byte) 0xFF, 0, 0, 0, 1, 0, 4, 0, 'I', 'P', 'C', 0 };
        byte[] both = Arrays.copyOf(answer, answer.length + tree.length);
        System.arraycopy(tree, 0, both, answer.length, tree.length);
        return both;
    }

    /** An answer to the request: its header with the status, the words and bytes given. */
    private static byte[] reply(byte[] req, int status, byte[] words, byte[] bytes) {
        byte[] answer = new byte[32 + 1 + words.length + 2 + bytes.length];
        System.arraycopy(req, 0, answer, 0, 32);
        le(answer, 5, status, 4);
        answer[9] = (byte) 0x80;
        le(answer, 24, 1, 2);
        le(answer, 28, 100, 2);
        answer[32] = (byte) (words.length / 2);
        System.arraycopy(words, 0, answer, 33, words.length);
        le(answer, 33 + words.length, bytes.length, 2);
        System.arraycopy(bytes, 0, answer, 35 + words.length, bytes.length);
        return answer;
    }

    private static String unicode(byte[] b, int p) {
        int end = p;
        while (b[end] != 0 || b[end + 1] != 0) end += 2;
        return new String(b, p, end - p, StandardCharsets.UTF_16LE);
    }

    private static int le(byte[] b, int p) {
        return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8;
    }

    private static void le(byte[] b, int p, int value, int length) {
        for (int i = 0; i < length; i++) b[p + i] = (byte) (value >> (8 * i));
    }
}
