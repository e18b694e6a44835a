package xmpp.server;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a Jabber (XMPP) server, which no registry serves here; 011_bralatix's JabberService (smack 2.2.1 client)
 * is pointed at it by the server settings jabber_server and jabber_port. It speaks the part of the client protocol
 * that client uses over plain TCP: the stream header, the non-SASL login of jabber:iq:auth (the account is the one
 * the client names; any password is taken), the roster query (an empty roster), presence (ignored) and message
 * stanzas, which are kept per recipient (bare address) for {@link #messages(String)} and passed on to a connected
 * session of that recipient. Start: {@code java -cp ... xmpp.server.XmppServer <port>}.
 */
public final class XmppServer implements AutoCloseable {

    private static final Pattern STANZA = Pattern.compile(
            "<(iq|message|presence)\\b([^>]*?)(/>|>(.*?)</\\1>)", Pattern.DOTALL);
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.DOTALL);

    private final ServerSocket socket;
    private final Map<String, List<String>> messages = new ConcurrentHashMap<>();
    private final Map<String, Writer> sessions = new ConcurrentHashMap<>();

    public XmppServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "xmpp-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** The bodies of the messages sent to the bare address (user@host), oldest first. */
    public List<String> messages(String to) {
        return messages.getOrDefault(bare(to), List.of());
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread session = new Thread(() -> serve(client), "xmpp-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        String jid = null;
        try (client;
             Reader in = new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8);
             Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8)) {
            StringBuilder buffer = new StringBuilder();
            String domain = "localhost";
            char[] chars = new char[4096];
            for (int n; (n = in.read(chars)) > 0;) {
                buffer.append(chars, 0, n);
                Matcher header = Pattern.compile("<stream:stream\\b([^>]*)>").matcher(buffer);
                if (header.find()) {
                    String to = attribute(header.group(1), "to");
                    if (to != null) domain = to;
                    send(out, "<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client'"
                            + " xmlns:stream='http://etherx.jabber.org/streams' id='" + Integer.toHexString(client.getPort())
                            + "' from='" + domain + "'>");
                    buffer.delete(0, header.end());
                }
                if (buffer.indexOf("</stream:stream>") >= 0) {
                    send(out, "</stream:stream>");
                    return;
                }
                Matcher stanza = STANZA.matcher(buffer);
                int consumed = 0;
                while (stanza.find()) {
                    consumed = stanza.end();
                    String kind = stanza.group(1), attrs = stanza.group(2), content = stanza.group(4) == null ? "" : stanza.group(4);
                    if (kind.equals("iq")) {
                        String login = answerIq(out, attrs, content, domain);
                        if (login != null) {
                            jid = login;
                            sessions.put(jid, out);
                        }
                    } else if (kind.equals("message")) {
                        deliver(attrs, content, jid);
                    }
                }
                buffer.delete(0, consumed);
            }
        } catch (IOException e) {
            // The client went away.
        } finally {
            if (jid != null) sessions.remove(jid);
        }
    }

    /** Answers an iq; gives the bare address of the account when it is a login. */
    private String answerIq(Writer out, String attrs, String content, String domain) throws IOException {
        String id = attribute(attrs, "id"), type = attribute(attrs, "type");
        String idAttr = id == null ? "" : " id='" + id + "'";
        if (content.contains("jabber:iq:auth")) {
            if ("get".equals(type)) {
                send(out, "<iq type='result'" + idAttr + "><query xmlns='jabber:iq:auth'><username/><password/><resource/></query></iq>");
                return null;
            }
            send(out, "<iq type='result'" + idAttr + "/>");
            Matcher user = Pattern.compile("<username>(.*?)</username>", Pattern.DOTALL).matcher(content);
            return user.find() ? user.group(1).trim() + "@" + domain : null;
        }
        if (content.contains("jabber:iq:roster")) {
            send(out, "<iq type='result'" + idAttr + "><query xmlns='jabber:iq:roster'/></iq>");
            return null;
        }
        // Anything else this server does not offer.
        send(out, "<iq type='error'" + idAttr + "><error code='501' type='cancel'><feature-not-implemented"
                + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
        return null;
    }

    private void deliver(String attrs, String content, String from) throws IOException {
        String to = attribute(attrs, "to");
        if (to == null) return;
        Matcher body = BODY.matcher(content);
        messages.computeIfAbsent(bare(to), k -> new CopyOnWriteArrayList<>()).add(body.find() ? body.group(1) : "");
        Writer session = sessions.get(bare(to));
        if (session != null) {
            send(session, "<message" + (from == null ? "" : " from='" + from + "'") + attrs + ">" + content + "</message>");
        }
    }

    private static String bare(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    private static String attribute(String attrs, String name) {
        Matcher m = Pattern.compile("\\b" + name + "=['\"]([^'\"]*)['\"]").matcher(attrs);
        return m.find() ? m.group(1) : null;
    }

    private static void send(Writer out, String xml) throws IOException {
        synchronized (out) {
            out.write(xml);
            out.flush();
        }
    }

    public static void main(String[] args) throws Exception {
        try (XmppServer server = new XmppServer(Integer.parseInt(args[0]))) {
            System.out.println("XMPP server on 127.0.0.1:" + server.getPort());
            Thread.currentThread().join();
        }
    }
}
