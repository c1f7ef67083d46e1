/*
 * Drives the applet's less common paths through Harness: a missing or theme-less configuration,
 * repeated connect failures, a cancelled nickname prompt, channel limits, input history, commands
 * before and after connecting, nick-list upkeep, tab bookkeeping, simple mode, server replies,
 * emoticons turned off, and the QUIT sent on destroy. Every test builds a fresh Harness, sometimes
 * with extra applet parameters, calls start() and often connect(), then scripts server lines with
 * send and reads the applet's lines with expect or in.readLine. Checks that depend on the applet
 * catching up poll through waitFor, shows, tab and highlights. The @After method then releases the
 * ports and frame each test opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import IRC.Channel;

import java.awt.Color;
import java.awt.TextArea;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** The branches and error paths that the applet's jobs rest on. */
public class BranchesTest {
    /**
     * Every test assigns this before anything else, and close() dereferences it after each one.
     */
    Harness h;

    /**
     * Runs after each test so loopback ports, the http server and the frame don't carry over into
     * the next test.
     */
    @After
    public void close() throws Exception {
        h.close();
    }

    /**
     * The applet's error text sits in an AWT TextArea somewhere in its content pane; when there is
     * none, the empty string lets tests assert the absence of an error with assertEquals.
     */
    String errorPage() {
        TextArea page = Harness.find(h.applet.getContentPane(), TextArea.class);
        return page == null ? "" : page.getText();
    }

    @Test
    public void withoutConfigfileTheAppletShowsItsErrorText() throws Exception {
        // Harness puts configfile first and applies these pairs afterwards, so the null value
        // replaces it and getParameter returns null for configfile.
        h = new Harness("configfile", null).start();
        assertTrue(errorPage().contains("Required parameter 'configfile' wasn't specified"));
    }

    @Test
    public void withoutAThemeTheAppletStartsOnTheConfigurationAlone() throws Exception {
        // the theme file as the configuration: it names no theme, and holds the colours
        h = new Harness("configfile", "darker.theme").start();
        // An empty error page means init() reached the normal layout, and the background shows the
        // colours were read from the file given as configuration.
        assertEquals("", errorPage());
        assertEquals(new Color(0x1A1A1A), h.applet.getContentPane().getBackground());
    }

    @Test
    public void theFifthFailedConnectShowsTheErrorPage() throws Exception {
        h = new Harness();
        // freePort has already closed its socket, so nothing listens on this port and each connect
        // attempt fails.
        h.params.put("servers", "127.0.0.1:" + JobsTest.freePort());
        h.start().applet.connectbuttonClicked(null);
        // The error page appears only after several failed attempts; the count below pins how many
        // retries come first.
        Harness.waitFor(() -> errorPage().contains("There have been too many problems with this server."));
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences: four "Connecting to next server" lines come before the fifth
        // failure shows the error page.
        assertEquals(4, Harness.text(h.window("server")).split("Connecting to next server", -1).length - 1);
    }

    @Test
    public void anEmptyNicknameIsAskedForAndCancelWarns() throws Exception {
        h = new Harness().start();
        ((JTextField) Harness.get(h.applet, "input_nickname")).setText("");
        // on the event thread, as a click: the dialog's modal loop runs there
        SwingUtilities.invokeLater(() -> h.applet.connectbuttonClicked(null));
        // invokeLater returns at once, so this polls until a JDialog is actually showing before
        // looking inside it.
        JDialog dialog = Harness.dialog();
        assertEquals("Enter your nickname:", dialog.getTitle());
        // Setting the option pane's value on the event thread closes the modal dialog just as
        // pressing Cancel would.
        SwingUtilities.invokeAndWait(() -> Harness.find(dialog.getContentPane(), JOptionPane.class)
                .setValue(JOptionPane.CANCEL_OPTION));
        // Cancelling leaves the applet unconnected: it warns in the server window, and the button
        // keeps its Connect label.
        h.shows("server", "Please enter your nickname!");
        assertEquals("Connect", ((JButton) Harness.get(h.applet, "button_connect")).getText());
    }

    @Test
    public void autoconnectConnectsAtStart() throws Exception {
        // With autoconnect on, start() alone makes the applet dial; accept() waits up to the
        // server socket's five-second timeout for it.
        h = new Harness("autoconnect", "true").start();
        h.accept();
        // DarkGuest is the default nickname's prefix, and expect matches by prefix, so any digits
        // after it are accepted.
        h.expect("NICK DarkGuest");
    }

    @Test
    public void limitChannelsHidesJoinChannelAndJoinsOnlyThose() throws Exception {
        h = new Harness("limit-channels", "#DarkerNet #chan").start().connect("tester");
        // A null parent means the Join Channel button was removed from the layout, not merely
        // disabled.
        assertNull(((JButton) Harness.get(h.applet, "button_join")).getParent());
        h.type("/join #other");
        h.type("/join #chan");
        // #other is outside the limit and sends nothing, so the next line the server reads must be
        // the join for #chan; readLine rather than expect proves nothing came before it.
        assertEquals("join #chan", h.in.readLine());
    }

    @Test
    public void talkWarnsInStatusSkipsEmptyLinesAndRecallsHistory() throws Exception {
        h = new Harness().start().connect("tester");
        // An empty line sends nothing, which is why the readLine below gets "one" and not a blank
        // PRIVMSG.
        h.type("");
        h.type("one");
        assertEquals("PRIVMSG #DarkerNet :one", h.in.readLine());
        h.type("two");
        h.type("three");
        // expect drains the line for "two" and stops at "three", keeping the reader in step with
        // what was typed.
        h.expect("PRIVMSG #DarkerNet :three");
        JTextField input = (JTextField) Harness.get(h.applet, "field_input");
        // The KeyEvents are built by hand and passed straight to the handler, so neither focus nor
        // the event queue is involved.
        KeyEvent up = new KeyEvent(input, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
        KeyEvent down = new KeyEvent(input, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
        h.applet.field_inputKeyPressed(up);
        h.applet.field_inputKeyPressed(up);
        // Two Up presses walk back from the newest entry: the first gives "three", the second
        // "two".
        assertEquals("two", input.getText());
        h.applet.field_inputKeyPressed(down);
        h.applet.field_inputKeyPressed(down);
        h.applet.sendbuttonMouseClicked(null);
        // Down from "two" gives "three", and a second Down stays on the newest entry; the sent
        // PRIVMSG proves the field still held "three".
        assertEquals("PRIVMSG #DarkerNet :three", h.in.readLine());
        for (int i = 0; i < 6; i++)   // three, three, two, one, the empty line, and on past the oldest
            h.applet.field_inputKeyPressed(up);
        // The history is now "", one, two, three, three; Up past the oldest keeps the empty line
        // in the field, and one Down then returns to "one".
        assertEquals("", input.getText());
        h.applet.field_inputKeyPressed(down);
        assertEquals("one", input.getText());
        // Index 0 is the Status tab; text typed there is not sent, and a warning appears in the
        // window named server.
        h.applet.middenpane.setSelectedIndex(0);
        h.type("anyone?");
        h.shows("server", "This is the status window, you can't talk here.");
    }

    @Test
    public void commandsReadAnAbsentArgumentAsNullAndNeedAConnection() throws Exception {
        h = new Harness().start();
        h.type("/whois amy");
        // Before connecting, a command only produces this warning.
        h.shows("server", "You're not connected yet. Click 'connect' first.");
        h.connect("tester");
        // Each pair is the typed text and the exact next line the server reads: a missing channel
        // falls back to the current one, and when the first word isn't a channel, /t sets the
        // current channel's topic.
        String[][] typedAndSent = {
            { "/part #other bye", "part #other bye" },
            { "/part", "PART #DarkerNet" },
            { "/t #other", "topic #other" },
            { "/t New topic here", "topic #DarkerNet :New topic here" },
        };
        h.typeAndExpect(typedAndSent);
        // Puts a line in the channel so that /clear has something to remove.
        h.send(":amy!a@h PRIVMSG #DarkerNet :hello");
        h.shows("#DarkerNet", "<amy> hello");
        h.type("/clear");
        // trim() allows for whitespace the pane keeps after it is cleared.
        assertEquals("", Harness.text(h.window("#DarkerNet")).trim());
    }

    @Test
    public void nickListsFollowQuitsPartsKicksKillsAndNickChanges() throws Exception {
        h = new Harness().start().connect("tester");
        // The server's echo of our own JOIN is what opens the #help window.
        h.send(":tester!u@h JOIN :#help");
        Channel main = Harness.nicks(h.window("#DarkerNet"));
        Channel help = Harness.nicks(h.window("#help"));
        h.send(":srv 353 tester = #DarkerNet :tester amy bob carl dave");
        h.send(":srv 353 tester = #help :tester amy");
        // Five and two entries mean both name replies are fully listed before anyone leaves.
        Harness.waitFor(() -> main.getItemCount() == 5 && help.getItemCount() == 2);
        h.send(":amy!a@h QUIT :gone home");
        // A QUIT names no channel, so it is shown in every channel where the user was listed.
        h.shows("#DarkerNet", "*** Quits: amy [a@h] has quit (gone home)");
        h.shows("#help", "*** Quits: amy [a@h] has quit (gone home)");
        // a KILL, like the server's other replies, goes to the selected window
        h.applet.middenpane.setSelectedIndex(h.tab("#DarkerNet"));
        h.send(":bob!b@h PART #DarkerNet :later");
        h.send(":op!o@h KICK #DarkerNet carl :behave");
        h.send(":op!o@h KILL dave :spam");
        h.send(":tester!u@h NICK :newme");
        h.shows("#DarkerNet", "*** Parts: bob [b@h] has left #DarkerNet (later)");
        h.shows("#DarkerNet", "*** carl has been kicked from #DarkerNet by op [o@h] (behave)");
        h.shows("#DarkerNet", "*** Killed: dave has been killed by op[o@h] for (spam)");
        h.shows("#DarkerNet", "*** tester [u@h] is now known as newme");
        // Only our renamed nick is left in each list: bob, carl and dave leave #DarkerNet, amy
        // left both channels by quitting, and the NICK line renames our entry in both.
        Harness.waitFor(() -> Arrays.equals(new String[] { "newme" }, main.getItems())
                && Arrays.equals(new String[] { "newme" }, help.getItems()));
        h.send(":op!o@h KICK #help newme :out");
        // Being kicked ourselves closes that channel's tab and reports the kick in the server
        // window instead.
        Harness.waitFor(() -> h.applet.middenpane.indexOfTab("#help") < 0);
        h.shows("server", "*** You have been kicked from #help by op [o@h] (out)");
    }

    @Test
    public void tabsStayMatchedToTheirWindowsAfterOneCloses() throws Exception {
        // Joining #b, parting #DarkerNet and joining #c shifts tab indices; the message to #b must
        // then colour #b's own tab, not whichever tab took over its old index.
        h = new Harness().start().connect("tester");
        h.send(":tester!u@h JOIN :#b");
        h.tab("#b");
        h.send(":tester!u@h PART #DarkerNet");
        h.send(":tester!u@h JOIN :#c");
        int c = h.tab("#c");
        // A newly joined channel's tab becomes the selected one.
        Harness.waitFor(() -> h.applet.middenpane.getSelectedIndex() == c);
        h.send(":amy!a@h PRIVMSG #b :hi");
        h.highlights("#b");
    }

    @Test
    public void simpleModeSendsFromTheSelectedTabAndKeepsTabsInStep() throws Exception {
        h = new Harness("simple", "true").start().connect("tester");
        // In simple mode a typed line goes to the channel of the selected tab.
        h.type("hello");
        assertEquals("PRIVMSG #DarkerNet :hello", h.in.readLine());
        h.type("/query amy");
        int amy = h.tab("Priv: amy");
        // /query opens a private tab and selects it, so the channel is no longer selected and
        // bob's message highlights its tab.
        Harness.waitFor(() -> h.applet.middenpane.getSelectedIndex() == amy);
        h.send(":bob!b@h PRIVMSG #DarkerNet :hi");
        h.highlights("#DarkerNet");
        // with no tab left, a channel joined again shows in its new tab
        h.type("/query");
        h.send(":tester!u@h PART #DarkerNet");
        // After the bare /query closed amy's tab and the part closed the channel, no tab is left
        // at all.
        Harness.waitFor(() -> h.applet.middenpane.getTabCount() == 0);
        h.send(":tester!u@h JOIN :#DarkerNet");
        h.send(":bob!b@h PRIVMSG #DarkerNet :back");
        h.shows("#DarkerNet", "<bob> back");
        // The window found by name must be the very component in tab 0, so the channel's text
        // lands in the new tab.
        assertSame(h.applet.getWindowByName("#DarkerNet"), h.applet.middenpane.getComponentAt(0));
    }

    @Test
    public void serverRepliesShowInTheSelectedWindow() throws Exception {
        h = new Harness().start().connect("tester");
        // Each pair is a raw server line and the text the selected window, #DarkerNet, must then
        // show; they're checked one after another, so each reply is seen before the next is sent.
        String[][] sentAndShown = {
            { ":srv 317 tester amy 10 15681600 :seconds idle", "[amy] Seconds Idle: 10 (Signon at: " },
            { ":srv 321 tester Channel :Users Name", "Start of channel listing" },
            { ":srv 322 tester #c 5 :chat here", "Channel #c has 5 users. Topic: chat here" },
            { ":srv 301 tester amy :lunch", "amy is away: lunch" },
            { ":srv 421 tester FOO :Unknown command", "*** Unknown Command: FOO" },
            { ":srv 461 tester KICK :Not enough", "*** Not enough parameters: KICK" },
            { ":srv 464 tester :Password incorrect", "*** Password Incorrect: Try Again" },
            { ":srv 482 tester #c :You're not channel operator", "#c: You're not channel operator" },
            { ":amy!a@h INVITE tester :#secret", "amy invites you to join #secret" },
            { ":oper!o@h WALLOPS :maintenance", "Server Message from oper: maintenance" },
            { ":amy!a@h NOTICE tester :a notice", "Notice from amy: a notice" },
        };
        for (String[] pair : sentAndShown) {
            h.send(pair[0]);
            h.shows("#DarkerNet", pair[1]);
        }
        // The 317 signon time is shown as a date: 15681600 seconds after the epoch falls in 1970
        // in any time zone, and the pattern checks weekday, month, day, time and year without
        // fixing the hour.
        assertTrue(Harness.text(h.window("#DarkerNet")).matches("(?s).*Signon at: \\S+ \\S+ \\d+ \\d\\d:\\d\\d:\\d\\d 1970\\).*"));
    }

    @Test
    public void emoticonsStayTextWhenTurnedOff() throws Exception {
        h = new Harness("use-emoticons", "false").start().connect("tester");
        h.send(":amy!a@h PRIVMSG #DarkerNet :hi :)");
        h.shows("#DarkerNet", "<amy> hi :)");
        // With use-emoticons false, the smiley stays as text and the pane's HTML holds no img tag.
        assertFalse(((JTextPane) Harness.get(h.window("#DarkerNet"), "outfield")).getText().contains("<img"));
    }

    @Test
    public void destroySendsQuit() throws Exception {
        h = new Harness().start().connect("tester");
        // destroy() runs on another thread so the test thread is free to read the QUIT it sends.
        new Thread(() -> h.applet.destroy()).start();
        assertEquals("QUIT :Leaving DarkerIRC", h.expect("QUIT"));
    }
}
