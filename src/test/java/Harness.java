/*
 * Stands in for both the browser and the IRC network around a single DarkerIRC applet. The
 * constructor starts an HttpServer on a free loopback port that serves files under src/main/web as
 * code and document base, opens a loopback ServerSocket for the applet to dial, and seeds the
 * parameters. Tests call start(), then connect() or accept(), and exchange lines through send,
 * expect and in.readLine; the polling helpers wait up to five seconds for the applet's state to
 * change. Reflection reads the applet's private widgets by field name. close() must run after each
 * test to free both ports and the frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import IRC.Channel;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import com.sun.net.httpserver.HttpServer;

/**
 * Plays the applet's host (its stub and context, and an http code base serving src/main/web)
 * and its IRC server (a loopback ServerSocket the test scripts line by line).
 */
class Harness implements AppletStub, AppletContext {
    /**
     * Read by the applet through getParameter; tests change entries before start().
     */
    final Map<String, String> params = new HashMap<>();
    /**
     * Each showDocument call recorded as "url target".
     */
    final List<String> shown = new ArrayList<>();
    final HttpServer http;
    final ServerSocket irc;
    DarkerIRC applet;
    JFrame frame;
    /**
     * Set by accept(): the applet's connection as seen from the server side, with its line reader
     * and auto-flushing writer below.
     */
    Socket client;
    BufferedReader in;
    PrintWriter out;

    /**
     * Arguments alternate key and value and override the defaults set below, so they must come in
     * pairs.
     */
    Harness(String... keysAndValues) throws IOException {
        // Port 0 picks a free port, which getCodeBase reads back from getAddress().
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            try {
                // The request path is resolved under src/main/web relative to the working
                // directory; a file that can't be read answers 404 with no body.
                byte[] body = Files.readAllBytes(Paths.get("src/main/web", exchange.getRequestURI().getPath()));
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (IOException e) {
                exchange.sendResponseHeaders(404, -1);
            }
            // Closing the exchange ends the response on both branches.
            exchange.close();
        });
        http.start();
        // The five-second accept timeout makes accept() throw instead of hanging when the applet
        // never dials.
        irc = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        irc.setSoTimeout(5000);
        // Defaults: the shipped configuration file and this harness's own IRC port.
        params.put("configfile", "darkerirc.conf");
        params.put("servers", "127.0.0.1:" + irc.getLocalPort());
        for (int i = 0; i < keysAndValues.length; i += 2)
            params.put(keysAndValues[i], keysAndValues[i + 1]);
    }

    /** What the host does: create the applet, hand it the stub, init() it and show it. */
    Harness start() {
        applet = new DarkerIRC();
        // setStub comes before init(), since the applet's parameters and code base are read
        // through the stub.
        applet.setStub(this);
        frame = new JFrame();
        frame.add(applet);
        frame.setSize(760, 480);
        applet.init();
        frame.setVisible(true);
        return this;
    }

    /** Connect as nick; the server registers it, welcomes it and echoes the JOIN of #DarkerNet, whose tab the applet selects. */
    Harness connect(String nick) throws IOException {
        ((JTextField) get(applet, "input_nickname")).setText(nick);
        // The button press makes the applet dial; accept() takes that connection, and the two
        // expects consume the registration lines in order.
        applet.connectbuttonClicked(null);
        accept();
        expect("NICK " + nick);
        expect("USER darker . . :DarkerIRC user");
        // The applet's JOIN request follows this 001 welcome.
        send(":srv 001 " + nick + " :Welcome");
        expect("JOIN #DarkerNet");
        // The channel window appears once the server echoes the JOIN; connect() returns only when
        // that window is current, so tests start from a selected channel.
        send(":" + nick + "!u@h JOIN :#DarkerNet");
        IRCWindow channel = window("#DarkerNet");
        waitFor(() -> applet.getCurrentWindow() == channel);
        return this;
    }

    void accept() throws IOException {
        // Blocks until the applet connects or five seconds pass; the client timeout below makes
        // readLine throw rather than hang.
        client = irc.accept();
        client.setSoTimeout(5000);
        in = new BufferedReader(new InputStreamReader(client.getInputStream()));
        out = new PrintWriter(client.getOutputStream(), true);
    }

    void send(String line) {
        // IRC lines end in CRLF, so print is used instead of println, whose separator depends on
        // the platform.
        out.print(line + "\r\n");
        out.flush();
    }

    /** Reads what the applet sends until a line starts with prefix, and returns that line. */
    String expect(String prefix) throws IOException {
        // Lines before the match are dropped, letting a test skip what it doesn't check; a silent
        // server makes readLine time out instead.
        for (String line; (line = in.readLine()) != null;)
            if (line.startsWith(prefix))
                return line;
        throw new AssertionError("connection closed before " + prefix);
    }

    /** Types a line in the input field and presses Send. */
    void type(String line) {
        ((JTextField) get(applet, "field_input")).setText(line);
        applet.sendbuttonMouseClicked(null);
    }

    /** Types each first entry; the server gets the second as the next line. */
    void typeAndExpect(String[][] typedAndSent) throws IOException {
        for (String[] pair : typedAndSent) {
            type(pair[0]);
            // readLine rather than expect, so any extra line sent first fails the check, with the
            // typed text as the failure message.
            assertEquals(pair[0], pair[1], in.readLine());
        }
    }

    /** The dialog the applet shows, once it shows. */
    static JDialog dialog() {
        // Window.getWindows lists every window of this JVM, so the dialog is found without any
        // reference from the applet.
        waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing()));
        return (JDialog) Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JDialog && w.isShowing()).findFirst().get();
    }

    IRCWindow window(String target) {
        // Polls until a window with that name exists, since it may appear only after a server line
        // is handled.
        waitFor(() -> applet.getWindowByName(target) != null);
        return applet.getWindowByName(target);
    }

    static String text(IRCWindow window) {
        try {
            // Reads the document's plain text, so HTML markup and images play no part in the
            // matches.
            JTextPane pane = (JTextPane) get(window, "outfield");
            return pane.getDocument().getText(0, pane.getDocument().getLength());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the window shows text. */
    void shows(String target, String text) {
        // window() waits inside the condition too, so both the window and its text are retried
        // until they hold or five seconds pass.
        waitFor(() -> text(window(target)).contains(text));
    }

    static Channel nicks(IRCWindow window) {
        return (Channel) get(window, "nicklist");
    }

    int tab(String title) {
        waitFor(() -> applet.middenpane.indexOfTab(title) > -1);
        // The index is looked up again after the wait; later tab changes can still shift it.
        return applet.middenpane.indexOfTab(title);
    }

    /** Waits until the tab has the theme's highlight colour. */
    void highlights(String title) {
        // tab(title) sits inside the condition so the index is recomputed on every poll.
        waitFor(() -> new Color(0x603030).equals(applet.middenpane.getBackgroundAt(tab(title))));
    }

    static Object get(Object object, String name) {
        try {
            // getDeclaredField finds only fields declared on the object's own class; a missing
            // name becomes an AssertionError.
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Depth-first search returning the first match in component order, or null when none is found.
     */
    static <T> T find(Container container, Class<T> type) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c))
                return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms for up to five seconds; an interrupt stops the wait and goes straight
        // to the failure.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end;) {
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("condition not met within 5 seconds");
    }

    /**
     * client is null when no connection was accepted, frame when start() never ran.
     */
    void close() throws IOException {
        if (client != null)
            client.close();
        irc.close();
        http.stop(0);
        if (frame != null)
            frame.dispose();
    }

    // AppletStub
    public boolean isActive() { return true; }
    /**
     * The document base and the code base are the same http root.
     */
    public URL getDocumentBase() { return getCodeBase(); }
    public URL getCodeBase() {
        try {
            // The trailing slash makes relative names resolve inside the served directory.
            return new URL("http://127.0.0.1:" + http.getAddress().getPort() + "/");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) {}

    // AppletContext: records the documents shown
    public void showDocument(URL url) { showDocument(url, "_self"); }
    /**
     * Records instead of opening a browser; the links test compares these "url target" strings.
     */
    public void showDocument(URL url, String target) { shown.add(url + " " + target); }
    /**
     * The rest of the context does nothing: no status line, sounds, images, other applets or
     * streams.
     */
    public void showStatus(String status) {}
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
    public void setStream(String key, InputStream stream) {}
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
