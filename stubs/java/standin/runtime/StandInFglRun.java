// Stand-in for the embedded runtime's native library (com_torberex_gma_vm_FglRun, which vm/FglRun loads): FglRun's native calls are routed here.
package standin.runtime;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * main: connects to the client's FGLSERVER ("abstractunix://NAME", the local socket of EmbeddedFglServer), plays the
 * module APPDIR/MODULE as a {@link StandInRuntime} script, ends the session when the script is done and returns 0;
 * stop ends it at once. attachDebugger opens the runtime's debug port (127.0.0.1:4711): it reads the client's "FGLDB"
 * line, then answers each debugger command line with "(fgldb) COMMAND"; detachDebugger closes it.
 */
public final class StandInFglRun {
    public static final int DEBUG_PORT = 4711;

    private static volatile StandInRuntime runtime;
    private static ServerSocket debugServer;
    private static Socket debugger;
    private static final List<String> debugLines = Collections.synchronizedList(new ArrayList<>());

    private StandInFglRun() { }

    public static int main(String fglDir, String logsDir, String appPath, String appName, List<String> parameters, List<String> environment) {
        String server = "";
        for (String variable : environment) if (variable.startsWith("FGLSERVER=")) server = variable.substring("FGLSERVER=".length());
        debugLines.clear();
        try {
            String script = new String(Files.readAllBytes(Paths.get(appPath, appName)), StandardCharsets.UTF_8);
            LocalSocket socket = new LocalSocket();
            socket.connect(new LocalSocketAddress(server.substring(server.indexOf("://") + 3)));
            StandInRuntime played = StandInRuntime.streams(socket, socket.getInputStream(), socket.getOutputStream(), script).setOut(null);
            runtime = played;
            played.start();
            while (!played.awaitScriptDone(1000)) { /* the program runs */ }
            played.close();
            return played.error() == null ? 0 : 1;
        } catch (IOException | InterruptedException | RuntimeException e) {
            System.err.println("stand-in fglrun: " + e);
            return 1;
        } finally {
            closeDebugPort(); // the runtime's sockets end with it
        }
    }

    public static void stop() {
        StandInRuntime played = runtime;
        if (played != null) played.close();
    }

    /** The script player of the last started module (its messages are what the client sent). */
    public static StandInRuntime runtime() { return runtime; }

    /** The lines the debug port got ("FGLDB" first, then the relayed commands) and "[interrupt]"/"[detach]" marks. */
    public static List<String> debugLines() { return new ArrayList<>(debugLines); }

    public static synchronized void attachDebugger() {
        if (debugServer != null) return;
        try {
            ServerSocket server = new ServerSocket(DEBUG_PORT, 1, InetAddress.getLoopbackAddress());
            debugServer = server;
            Thread thread = new Thread(() -> serveDebugger(server), "StandInFglRun-debug");
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            System.err.println("stand-in fglrun: debug port " + DEBUG_PORT + ": " + e);
        }
    }

    public static void detachDebugger() {
        debugLines.add("[detach]");
        closeDebugPort();
    }

    private static synchronized void closeDebugPort() {
        try {
            if (debugServer != null) debugServer.close();
            if (debugger != null) debugger.close();
        } catch (IOException ignored) { }
        debugServer = null;
        debugger = null;
    }

    public static void interruptDebugger() { debugLines.add("[interrupt]"); }

    private static void serveDebugger(ServerSocket server) {
        try (Socket socket = server.accept()) {
            synchronized (StandInFglRun.class) { debugger = socket; }
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            for (String line; (line = in.readLine()) != null; ) {
                debugLines.add(line);
                if (!line.equals("FGLDB")) { out.write("(fgldb) " + line + "\n"); out.flush(); }
            }
        } catch (IOException e) { /* detached */ }
    }
}
