// Stand-in for the runtime program (the DVM): plays a runtime from a script over the client's TCP chunk stream or its HTTP(S) exchange.
package standin.runtime;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.*;

/**
 * Script lines: "> order" is sent as the runtime sends it (an indented line continues the order above it);
 * "<" answers the client's pending request (HTTP) and waits for the client's next message; "! sleep MS";
 * "! close" ends the session as the runtime does; "#" comments. A first order starting with "meta" replaces the
 * default meta line. Usage: {@code tcp [host] [port] SCRIPT | http [port] SCRIPT | https [port] SCRIPT}.
 * Files: "! files DIR" names the folder of the runtime's files (default: the current one). Over TCP the client's own
 * transfers (e.g. the images of a form) are served from it, answering "!!__cached__!!" when the client's "?s=SIZE&t=MTIME"
 * match the file; "! putfile NAME CLIENTPATH" sends a file to the client and "! getfile CLIENTPATH NAME" fetches one
 * into the folder, each waiting for the transfer's end. Over HTTP(S) "GET /files/NAME" serves a file and
 * "POST /files/NAME" stores one; "${base}" in an order stands for "http(s)://127.0.0.1:PORT". Each transfer chunk or
 * file request is recorded as a "[filetransfer ...]" message, which "<" does not count as the client's next message.
 */
public class StandInRuntime {
    public static final String DEFAULT_META = "meta Connection {{encoding \"UTF-8\"} {protocolVersion \"102\"}"
            + " {interfaceVersion \"13\"} {runtimeVersion \"stand-in\"} {compression \"none\"} {encapsulation \"1\"}"
            + " {filetransfer \"1\"} {procId \"standin:" + ProcessHandle.current().pid() + "\"} {rendering \"native\"}} {}";
    private static final byte AUI = 1, INTERRUPT = 3, CLOSE = 4, FILE_TRANSFER = 5;
    private static final byte FT_SENDFILE = 1, FT_GETFILE = 2, FT_BODY = 3, FT_EOF = 4, FT_STATUS = 5, FT_ACK = 6;
    private static final String[] FT = {"unknown", "sendfile", "getfile", "body", "eof", "status", "ack"};
    private static final String TRANSFER = "[filetransfer ";
    private static final String SESSION = "standin" + Long.toHexString(System.nanoTime());

    private final String mode, host, meta;
    private final int wantedPort;
    private final List<String> script = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private PrintStream out = System.out;
    private volatile boolean scriptDone, ended, closed;
    private volatile String loginPage, lastCookie;
    private volatile Throwable error;
    private int apiCursor;
    private Path files = Paths.get(".");
    // the runtime's own transfers by id: the local file, whether it is sent, where an upload goes, and their end
    private final Map<Integer, Object[]> transfers = new HashMap<>();
    private int nextTransferId = 1;
    // TCP side
    private Socket socket;
    // the connection to the client: the TCP socket, or the streams given by streams() (the embedded runtime's local socket)
    private Closeable link;
    private InputStream linkIn;
    private OutputStream linkOut;
    private DataOutputStream tcpOut;
    // HTTP side: orders since the last "<", and the answers not yet taken by a request
    private ServerSocket server;
    private final StringBuilder queued = new StringBuilder();
    private final Deque<String> batches = new ArrayDeque<>();
    private final List<Socket> httpSockets = Collections.synchronizedList(new ArrayList<>());

    /** mode: "tcp" (host/port of the client's server), "http" or "https" (port to serve, 0 = any free one). */
    public StandInRuntime(String mode, String host, int port, String scriptText) {
        this.mode = mode;
        this.host = host == null ? "127.0.0.1" : host;
        this.wantedPort = port;
        for (String line : scriptText.split("\r?\n")) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) continue;
            if (t.startsWith("! files ")) { files = Paths.get(t.substring(8).trim()); continue; }
            if (Character.isWhitespace(line.charAt(0)) && !script.isEmpty() && script.get(script.size() - 1).startsWith(">"))
                script.set(script.size() - 1, script.get(script.size() - 1) + " " + t);
            else script.add(t);
        }
        String first = script.isEmpty() ? "" : script.get(0);
        meta = first.startsWith(">") && first.substring(1).trim().startsWith("meta") ? script.remove(0).substring(1).trim() : DEFAULT_META;
    }

    public static StandInRuntime tcp(String host, int port, String script) { return new StandInRuntime("tcp", host, port, script); }
    public static StandInRuntime http(int port, String script) { return new StandInRuntime("http", null, port, script); }
    public static StandInRuntime https(int port, String script) { return new StandInRuntime("https", null, port, script); }

    /** Plays the script as "tcp" does, over a connection to the client that is already open (the embedded runtime's FGLSERVER socket). */
    public static StandInRuntime streams(Closeable connection, InputStream in, OutputStream out, String script) {
        StandInRuntime runtime = new StandInRuntime("tcp", null, 0, script);
        runtime.link = connection;
        runtime.linkIn = in;
        runtime.linkOut = out;
        return runtime;
    }

    /** Plays a single sign-on front (HTTP modes): the first start request (GET) gets this HTML page instead of the meta. */
    public StandInRuntime loginPage(String html) { loginPage = html; return this; }

    /** Where sent orders ("> ") and client messages ("< ") are printed; null prints nothing. */
    public StandInRuntime setOut(PrintStream out) { this.out = out; return this; }

    /** Opens the HTTP(S) port (so port() and url() answer at once) and plays the script on a background thread. */
    public StandInRuntime start() throws IOException {
        if (!mode.equals("tcp")) {
            server = mode.equals("https") ? tlsContext().getServerSocketFactory().createServerSocket(wantedPort) : new ServerSocket(wantedPort);
            thread("StandInRuntime-http", () -> {
                try {
                    while (true) { Socket s = server.accept(); httpSockets.add(s); thread("StandInRuntime-request", () -> serve(s)); }
                } catch (IOException e) { /* closed */ }
            });
        }
        thread("StandInRuntime-script", this::play);
        return this;
    }

    /** The Cookie header of the client's last HTTP request (null if it sent none). */
    public String lastCookie() { return lastCookie; }

    public int port() { return server != null ? server.getLocalPort() : wantedPort; }

    /** The URL that the client opens (HTTP modes). */
    public String url() { return mode + "://127.0.0.1:" + port() + "/ua/r/standin"; }

    /** Every message the client sent so far (its meta first; "[interrupt]", "[close]" for those requests/chunks). */
    public synchronized List<String> messages() { return new ArrayList<>(messages); }

    /** The client's next message not yet returned by this method, or null after timeoutMs (0 = no limit) or the end. */
    public synchronized String nextMessage(long timeoutMs) throws InterruptedException {
        String m = awaitIndex(apiCursor, timeoutMs);
        if (m != null) apiCursor++;
        return m;
    }

    /** The first message containing text, waiting up to timeoutMs (0 = no limit); null if none came. */
    public synchronized String awaitMessage(String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (int i = 0; ; i++) {
            String m = awaitIndex(i, timeoutMs == 0 ? 0 : Math.max(1, end - System.currentTimeMillis()));
            if (m == null) return null;
            if (m.contains(text)) return m;
        }
    }

    public synchronized boolean awaitScriptDone(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!scriptDone && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
        return scriptDone;
    }

    /** True once the session is over (the client closed or was told the session is closed). */
    public boolean isEnded() { return ended; }

    public Throwable error() { return error; }

    /** Sends an order now (HTTP: it answers the client's pending or next request). */
    public void send(String order) throws IOException { order(order); flush(); }

    /** Ends the session as the runtime does: a CLOSE chunk (TCP) or the X-TorbeRex-Closed header (HTTP). */
    public void endSession() {
        if (mode.equals("tcp")) {
            try { if (tcpOut != null) chunk(CLOSE, new byte[0]); } catch (IOException ignored) { }
            quietClose(link);
            mark(true);
        } else synchronized (this) { closed = true; notifyAll(); }
    }

    /** Ends the session and stops the stand-in. */
    public void close() {
        if (!ended) endSession();
        synchronized (this) { closed = true; notifyAll(); }
        try { if (server != null) Thread.sleep(200); } catch (InterruptedException ignored) { } // held requests get their answer
        mark(true);
        quietClose(server);
        quietClose(link);
        synchronized (httpSockets) { for (Socket s : httpSockets) quietClose(s); }
    }

    // ---- script player ----

    private void play() {
        try {
            if (mode.equals("tcp")) {
                for (long end = System.currentTimeMillis() + 10000; linkIn == null && socket == null; ) {
                    try { socket = new Socket(host, wantedPort); }
                    catch (ConnectException e) { if (System.currentTimeMillis() > end || closed) throw e; Thread.sleep(200); }
                }
                if (linkIn == null) {
                    socket.setTcpNoDelay(true);
                    link = socket;
                    linkIn = socket.getInputStream();
                    linkOut = socket.getOutputStream();
                }
                tcpOut = new DataOutputStream(new BufferedOutputStream(linkOut));
                print("> " + meta);
                raw(meta + "\n");
                DataInputStream in = new DataInputStream(new BufferedInputStream(linkIn));
                thread("StandInRuntime-tcp", () -> readTcp(in));
            }
            int next = awaitClientMessage(0);
            if (next < 0) return; // the client's meta
            for (String line : script) {
                if (ended || closed) break;
                if (line.startsWith(">")) order(line.substring(1).trim());
                else if (line.startsWith("<")) { flush(); if ((next = awaitClientMessage(next)) < 0) break; }
                else if (line.startsWith("! putfile ") || line.startsWith("! getfile ")) runtimeTransfer(line.substring(2).trim().split("\\s+"));
                else if (line.startsWith("! sleep")) Thread.sleep(Long.parseLong(line.substring(7).trim()));
                else if (line.equals("! close")) endSession();
                else throw new IllegalArgumentException("Unknown script line: " + line);
            }
        } catch (Throwable e) {
            error = e;
            print("# error: " + e);
        } finally {
            synchronized (this) { scriptDone = true; notifyAll(); }
            try { flush(); } catch (IOException ignored) { }
        }
    }

    private void order(String order) throws IOException {
        if (server != null) order = order.replace("${base}", mode + "://127.0.0.1:" + port());
        print("> " + order);
        if (mode.equals("tcp")) chunk(AUI, (order + "\n").getBytes(StandardCharsets.UTF_8));
        else synchronized (this) { queued.append(order).append('\n'); }
    }

    private synchronized void flush() throws IOException {
        if (mode.equals("tcp")) return;
        batches.add(queued.toString());
        queued.setLength(0);
        notifyAll();
    }

    /** Waits for the client's next message from index i on that is not a transfer record; the index after it, or -1. */
    private int awaitClientMessage(int i) throws InterruptedException {
        for (String m; (m = awaitIndex(i++, 0)) != null; ) if (!m.startsWith(TRANSFER)) return i;
        return -1;
    }

    private synchronized String awaitIndex(int i, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (messages.size() <= i && !ended && !closed) {
            long left = timeoutMs == 0 ? 0 : end - System.currentTimeMillis();
            if (timeoutMs != 0 && left <= 0) break;
            wait(left);
        }
        return messages.size() > i ? messages.get(i) : null;
    }

    private synchronized void record(String message) {
        messages.add(message);
        print("< " + message);
        notifyAll();
    }

    private synchronized void mark(boolean isEnded) { ended = isEnded; notifyAll(); }

    // ---- TCP: raw meta lines, then chunks [length int][length int][type byte][data] ----

    private void readTcp(DataInputStream in) {
        try {
            String first = rawLine(in);
            if (first.startsWith("filetransfer")) raw("filetransfer\n"); // universal rendering: the client meta comes as a chunk
            else record(first);
            while (true) {
                int length = in.readInt();
                in.readInt();
                byte type = in.readByte();
                byte[] data = in.readNBytes(length);
                if (type == AUI) {
                    for (String m : new String(data, StandardCharsets.UTF_8).split("\n")) if (!m.isEmpty()) record(m);
                } else if (type == INTERRUPT) record("[interrupt]");
                else if (type == CLOSE) { record("[close]"); break; }
                else if (type == FILE_TRANSFER) fileTransfer(java.nio.ByteBuffer.wrap(data));
            }
        } catch (IOException e) { /* connection ended */ }
        quietClose(link);
        mark(true);
    }

    // ---- TCP file transfers: a chunk's data is [transfer type byte][id int][payload]; strings are [length+1 int][bytes][0] ----

    private void fileTransfer(java.nio.ByteBuffer b) throws IOException {
        byte type = b.get();
        int id = b.getInt();
        String name = type == FT_GETFILE || type == FT_ACK ? string(b) : null;
        record(TRANSFER + FT[type > 0 && type < FT.length ? type : 0] + " id=" + id + (name != null ? " name=" + name
                : type == FT_STATUS ? " status=" + b.getInt(5) : type == FT_BODY ? " bytes=" + b.remaining() : "") + "]");
        Object[] t;
        synchronized (transfers) { t = transfers.get(id); }
        if (type == FT_GETFILE && t == null) serve(id, name, string(b));
        else if (t == null) return;
        else if (type == FT_ACK && (boolean) t[1]) { sendBody(id, (Path) t[0]); }
        else if (type == FT_ACK) t[2] = Files.newOutputStream((Path) t[0]);
        else if (type == FT_BODY && t[2] != null) ((OutputStream) t[2]).write(b.array(), b.position(), b.remaining());
        else if (type == FT_EOF) { if (t[2] != null) ((OutputStream) t[2]).close(); transferChunk(FT_STATUS, id, new byte[4]); transferDone(t); }
        else if (type == FT_STATUS) transferDone(t);
    }

    /** Answers the client's GETFILE from the files folder ("gbc://x" is looked up as gbc/x), as cached if it has it. */
    private void serve(int id, String requested, String extensions) throws IOException {
        String name = requested.replaceFirst("\\?.*$", ""), query = requested.substring(name.length());
        Path file = files.resolve(name.replace("://", "/"));
        for (String ext : extensions.split("[;:]")) if (!Files.isRegularFile(file) && !ext.isEmpty()) file = files.resolve(name.replace("://", "/") + ext);
        if (!Files.isRegularFile(file)) { transferChunk(FT_STATUS, id, new byte[]{0, 0, 0, 4}); return; } // SOURCE_ERROR
        String stamp = "?s=" + Files.size(file) + "&t=" + Files.getLastModifiedTime(file).toMillis() / 1000;
        if (query.equals(stamp)) { transferChunk(FT_ACK, id, string("!!__cached__!!")); return; }
        transferChunk(FT_ACK, id, string(file.getFileName() + (query.isEmpty() ? "" : stamp)));
        sendBody(id, file);
    }

    private void sendBody(int id, Path file) throws IOException {
        byte[] data = Files.readAllBytes(file);
        for (int o = 0; o < data.length; o += 32768) transferChunk(FT_BODY, id, Arrays.copyOfRange(data, o, Math.min(data.length, o + 32768)));
        transferChunk(FT_EOF, id, new byte[0]);
    }

    /** "putfile NAME CLIENTPATH" or "getfile CLIENTPATH NAME": starts the transfer and waits for its end. */
    private void runtimeTransfer(String[] args) throws IOException, InterruptedException {
        boolean put = args[0].equals("putfile");
        Object[] t = {files.resolve(put ? args[1] : args[2]), put, null, false};
        int id;
        synchronized (transfers) { id = nextTransferId++; transfers.put(id, t); }
        String clientPath = put ? args[2] : args[1];
        if (put) transferChunk(FT_SENDFILE, id, concat(java.nio.ByteBuffer.allocate(4).putInt((int) Files.size((Path) t[0])).array(), string(clientPath)));
        else transferChunk(FT_GETFILE, id, concat(string(clientPath), string("")));
        synchronized (this) { while (!(boolean) t[3] && !ended && !closed) wait(); }
    }

    private void transferDone(Object[] t) {
        synchronized (this) { t[3] = true; notifyAll(); }
    }

    private void transferChunk(byte type, int id, byte[] payload) throws IOException {
        chunk(FILE_TRANSFER, concat(java.nio.ByteBuffer.allocate(5).put(type).putInt(id).array(), payload));
    }

    private static byte[] string(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return java.nio.ByteBuffer.allocate(b.length + 5).putInt(b.length + 1).put(b).put((byte) 0).array();
    }

    private static String string(java.nio.ByteBuffer b) {
        int length = b.getInt();
        String s = new String(b.array(), b.position(), Math.max(0, length - 1), StandardCharsets.UTF_8);
        b.position(b.position() + length);
        return s;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private String rawLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; b.write(c)) if (c < 0) throw new EOFException();
        return b.toString(StandardCharsets.UTF_8);
    }

    private void raw(String text) throws IOException {
        synchronized (tcpOut) { tcpOut.write(text.getBytes(StandardCharsets.UTF_8)); tcpOut.flush(); }
    }

    private void chunk(byte type, byte[] data) throws IOException {
        synchronized (tcpOut) {
            tcpOut.writeInt(data.length);
            tcpOut.writeInt(data.length);
            tcpOut.writeByte(type);
            tcpOut.write(data);
            tcpOut.flush();
        }
    }

    // ---- HTTP: GET .../ua/r/... gives the meta; POST /ua/sua/<session> carries the client's lines and gets orders ----

    private void serve(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream o = new BufferedOutputStream(s.getOutputStream());
            for (String request; (request = line(in)) != null; ) {
                if (request.isEmpty()) continue;
                Map<String, String> h = new HashMap<>();
                for (String l; (l = line(in)) != null && !l.isEmpty(); )
                    if (l.indexOf(':') > 0) h.put(l.substring(0, l.indexOf(':')).trim().toLowerCase(Locale.ROOT), l.substring(l.indexOf(':') + 1).trim());
                byte[] raw = body(in, h);
                String body = new String(raw, StandardCharsets.UTF_8);
                lastCookie = h.get("cookie");
                String[] p = request.split(" ");
                String path = p.length > 1 ? p[1] : "";
                Path file = path.startsWith("/files/") ? files.resolve(URLDecoder.decode(path.substring(7), StandardCharsets.UTF_8)) : null;
                if (file != null && p[0].equals("POST")) { Files.write(file, raw); record(TRANSFER + "upload name=" + file.getFileName() + " bytes=" + raw.length + "]"); answer(o, 200, "OK", "", null); }
                else if (file != null) { record(TRANSFER + "download name=" + file.getFileName() + "]"); answer(o, Files.isRegularFile(file) ? 200 : 404, Files.isRegularFile(file) ? "OK" : "Not Found", Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0], null); }
                else if (!path.contains("/ua/")) answer(o, 404, "Not Found", "", null);
                else if (p[0].equals("GET") && loginPage != null) { String page = loginPage; loginPage = null; print("> [login page]"); answer(o, 200, "OK", "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8), null); }
                else if (p[0].equals("GET")) { print("> " + meta); answer(o, 200, "OK", meta + "\n", "X-TorbeRex-Id: " + SESSION + "\r\nX-TorbeRex-Timeout: 10\r\n"); }
                else if (path.contains("/ua/ping/")) answer(o, 200, "OK", "", null);
                else if (path.contains("/ua/interrupt/")) { record("[interrupt]"); answer(o, 200, "OK", "", null); }
                else if (path.contains("/ua/close/")) { record("[close]"); synchronized (this) { closed = true; } answer(o, 200, "OK", "", null); }
                else {
                    if (!body.isEmpty()) record(body.endsWith("\n") ? body.substring(0, body.length() - 1) : body);
                    answer(o, 200, "OK", takeBatch(body.isEmpty()), null);
                }
            }
        } catch (IOException | InterruptedException e) { /* client went away */ }
        httpSockets.remove(s);
    }

    /** A data request waits for the next "<" (or the script's end); a poll waits at most a second. */
    private synchronized String takeBatch(boolean poll) throws InterruptedException {
        long end = System.currentTimeMillis() + 1000;
        while (batches.isEmpty() && !closed && !scriptDone && (!poll || System.currentTimeMillis() < end)) wait(poll ? Math.max(1, end - System.currentTimeMillis()) : 0);
        return batches.isEmpty() ? "" : batches.poll();
    }

    private void answer(OutputStream o, int status, String reason, String body, String headers) throws IOException {
        answer(o, status, reason, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8), headers);
    }

    private void answer(OutputStream o, int status, String reason, byte[] b, String headers) throws IOException {
        answer(o, status, reason, "text/plain; charset=UTF-8", b, headers);
    }

    private void answer(OutputStream o, int status, String reason, String type, byte[] b, String headers) throws IOException {
        boolean tellClosed = closed && status == 200;
        o.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + b.length
                + "\r\nCache-Control: no-cache\r\n" + (headers == null ? "" : headers) + (tellClosed ? "X-TorbeRex-Closed: true\r\n" : "") + "\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        o.write(b);
        o.flush();
        if (tellClosed) mark(true);
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return b.length() == 0 ? null : b.toString();
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    private static byte[] body(InputStream in, Map<String, String> h) throws IOException {
        if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) b.write(in.readNBytes(n));
            for (String l; (l = line(in)) != null && !l.isEmpty(); ) { /* trailers */ }
            return b.toByteArray();
        }
        return in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0")));
    }

    /** A self-signed certificate made by the JDK's keytool in a temporary keystore, so the client asks about it. */
    private static SSLContext tlsContext() throws IOException {
        try {
            Path dir = Files.createTempDirectory("standin-tls");
            String ks = dir.resolve("standin.p12").toString();
            char[] pass = "standin".toCharArray();
            Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-dname", "CN=Stand-in runtime",
                    "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-keystore", ks, "-storetype", "PKCS12", "-storepass", "standin",
                    "-keypass", "standin").redirectErrorStream(true).start();
            String log = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + log);
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get(ks))) { store.load(in, pass); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, pass);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    // ---- helpers ----

    private void print(String line) {
        PrintStream p = out;
        if (p != null) synchronized (p) { p.println(line); }
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void quietClose(Closeable c) {
        try { if (c != null) c.close(); } catch (IOException ignored) { }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || !Arrays.asList("tcp", "http", "https").contains(args[0])) {
            System.err.println("usage: StandInRuntime tcp [host] [port] SCRIPT | http [port] SCRIPT | https [port] SCRIPT");
            System.exit(2);
        }
        String host = null;
        int port = args[0].equals("tcp") ? 6400 : args[0].equals("http") ? 6394 : 6395;
        for (int i = 1; i < args.length - 1; i++) if (args[i].matches("\\d+")) port = Integer.parseInt(args[i]); else host = args[i];
        StandInRuntime runtime = new StandInRuntime(args[0], host, port, Files.readString(Paths.get(args[args.length - 1]))).start();
        if (!args[0].equals("tcp")) System.out.println("# open " + runtime.url() + " (or this machine's address instead of 127.0.0.1)");
        synchronized (runtime) { while (!runtime.ended && !(runtime.scriptDone && runtime.error != null)) runtime.wait(); }
        runtime.close();
        System.exit(runtime.error != null ? 1 : 0);
    }
}
