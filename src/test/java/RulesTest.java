/*
 * Checks how raw server lines become Event objects, how typed commands are rewritten for a window,
 * and how the nick list, mode parser, connection channel filter and server rotation behave. Most
 * parsing cases go through assertEvent, which parses one line and compares type, source, target
 * and body, passing the line itself as the failure message. The tests share no state: each builds
 * its own Channel, connection or server list, so they can run in any order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import IRC.Channel;
import IRC.Event;
import IRC.EventResult;
import IRC.IRCConnection;
import IRC.Mode;
import IRC.ServerList;
import IRC.User;
import IRC.Util;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The protocol rules under the jobs: parsing, command mapping, nick lists, modes, servers. */
public class RulesTest {

    static void assertEvent(String line, int type, Object source, Object target, Object body) {
        Event e = Event.fromString(line);
        assertEquals(line, type, e.type);
        assertEquals(line, source, e.source);
        assertEquals(line, target, e.target);
        // Array bodies (JOIN, PART, NAMES and others) are compared element by element, since
        // assertEquals on two arrays compares references and would fail.
        if (body instanceof String[])
            assertArrayEquals(line, (String[]) body, (String[]) e.body);
        else
            assertEquals(line, body, e.body);
    }

    @Test
    public void privmsgAndCtcpEvents() {
        assertEvent(":amy!a@h PRIVMSG #c :hi there", Event.PRIVMSG, "amy!a@h", "#c", "hi there");
        // A body wrapped in \001 is CTCP: the leading keyword picks the event type and only the
        // text after it remains, so ACTION waves leaves waves.
        assertEvent(":amy!a@h PRIVMSG #c :\001ACTION waves\001", Event.CTCP_ACTION, "amy!a@h", "#c", "waves");
        assertEvent(":amy!a@h PRIVMSG me :\001PING 123\001", Event.CTCP_PING, "amy!a@h", "me", "123");
        // VERSION has no argument, so the keyword itself stays as the body; TIME is not mapped and
        // falls to CTCP_UNKNOWN under the same rule.
        assertEvent(":amy!a@h PRIVMSG me :\001VERSION\001", Event.CTCP_VERSION, "amy!a@h", "me", "VERSION");
        assertEvent(":amy!a@h PRIVMSG me :\001TIME\001", Event.CTCP_UNKNOWN, "amy!a@h", "me", "TIME");
        // Only the CTCP query is expected to be global; a plain channel message is not.
        assertTrue(Event.fromString(":amy!a@h PRIVMSG me :\001PING 1\001").is_global);
        assertFalse(Event.fromString(":amy!a@h PRIVMSG #c :hi").is_global);
    }

    @Test
    public void membershipEvents() {
        // Membership events split the prefix: source becomes the bare nick and the body carries
        // user and host; the next case shows the host is everything after the @, so colons inside
        // it survive.
        assertEvent(":amy!a@h JOIN :#c", Event.JOIN, "amy", "#c", new String[] { "a", "h" });
        assertEvent(":amy!a@2001:db8::1 JOIN :#c", Event.JOIN, "amy", "#c", new String[] { "a", "2001:db8::1" });
        assertEvent(":amy!a@h PART #c :bye", Event.PART, "amy", "#c", new String[] { "a", "h", "bye" });
        // QUIT and NICK have no channel, so target is the fixed string global; NICK keeps the full
        // prefix as source and puts the new nick first in the body.
        assertEvent(":amy!a@h QUIT :gone", Event.QUIT, "amy", "global", new String[] { "a", "h", "gone" });
        assertEvent(":amy!a@h NICK :ann", Event.NICK, "amy!a@h", "global", new String[] { "ann", "a", "h" });
        // KICK body order is victim, kicker's user, kicker's host, then reason.
        assertEvent(":op!o@h KICK #c amy :out", Event.KICK, "op", "#c", new String[] { "amy", "o", "h", "out" });
        assertEvent(":op!o@h MODE #c +ov amy bob", Event.CHANNELMODE, "op", "#c", "+ov amy bob");
        assertEvent(":op!o@h TOPIC #c :new topic", Event.TOPIC, "op", "#c", "new topic");
    }

    @Test
    public void numericEvents() {
        assertEvent(":srv 001 me :Welcome", Event.WELCOME, "server", "me", "Welcome");
        // For 353 the source is the numeric itself, the target is the channel after the = marker,
        // and the body is the prefixed names split on spaces.
        assertEvent(":srv 353 me = #c :@op +v me", Event.NAMES, "353", "#c", new String[] { "@op", "+v", "me" });
        // 433 carries only the rejected nick, with null source and body.
        assertEvent(":srv 433 * me :in use", Event.NICKINUSE, null, "me", null);
        assertEvent(":srv 372 me :- motd", Event.STATUS, "server", "me", "- motd");
        assertEvent(":srv 332 me #c :the topic", Event.TOPIC, "server", "#c", "the topic");
        // 403 swaps roles: the missing channel becomes the source and the target is global.
        assertEvent(":srv 403 me #nope :No such channel", Event.NOSUCHTARGET, "#nope", "global", "No such channel");
        // These numerics produce no event, so callers must handle null.
        assertNull(Event.fromString(":srv 366 me #c :End of NAMES list"));
        assertNull(Event.fromString(":srv 333 me #c op 1"));
        assertNull(Event.fromString(":srv 999 me :unknown numeric"));
    }

    @Test
    public void serverLinesAndLinesWithoutAnEvent() {
        assertEvent("PING :srv.example", Event.PING, "server", null, "srv.example");
        // Without a prefix, NOTICE keeps everything after the command, including AUTH and its
        // colon, as the body.
        assertEvent("NOTICE AUTH :looking up", Event.NOTICE, "server", null, "AUTH :looking up");
        assertEquals(Event.ERROR, Event.fromString("ERROR :Closing Link").type);
        // Empty, null and unparsable input give null rather than throwing.
        assertNull(Event.fromString(""));
        assertNull(Event.fromString(null));
        assertNull(Event.fromString("garbage"));
    }

    @Test
    public void mapCommandSubstitutesChannelArgumentsAndTimestamp() {
        IRCWindow window = new IRCWindow(new DarkerIRC(), null, "#c", IRCWindow.USER);
        // The window name #c is inserted before the nick, and all remaining words join into one
        // trailing parameter.
        assertEquals("kick #c amy :go away now", DarkerIRC.mapCommand(window, "kick amy go away now"));
        assertEquals("privmsg amy :", DarkerIRC.mapCommand(window, "msg amy"));
        // Dollar signs in user text stay literal, so the inserted words are not rescanned for
        // placeholders.
        assertEquals("privmsg amy :costs $5 or $1", DarkerIRC.mapCommand(window, "msg amy costs $5 or $1"));
        // With no arguments the slots stay empty, leaving two spaces before the colon.
        assertEquals("kill  :", DarkerIRC.mapCommand(window, "kill"));
        // Both nicks follow a single -v flag.
        assertEquals("mode #c -v amy bob", DarkerIRC.mapCommand(window, "devoice amy bob"));
        String ping = DarkerIRC.mapCommand(window, "ping amy");
        // The number between the PING prefix and the closing \001 is cut out and must lie within
        // one second of the current Unix time, allowing for a clock tick between call and check.
        long sent = Long.parseLong(ping.substring("privmsg amy :\001PING ".length(), ping.length() - 1));
        assertTrue(Math.abs(Util.unixtime() - sent) <= 1);
        assertNull(DarkerIRC.mapCommand(window, "away gone"));
    }

    @Test
    public void nickListKeepsOrderAndShowsTheHighestMode() {
        Channel list = new Channel("#c");
        // ZED duplicates zed when case is ignored, so only six entries remain.
        for (String name : new String[] { "zed", "@op", "amy", "+voice", "%half", "*oper", "ZED" })
            list.addUser(User.create(name));
        // The initial order compares full displayed strings, so % sorts before *, +, @ and
        // letters.
        assertArrayEquals(new String[] { "%half", "*oper", "+voice", "@op", "amy", "zed" }, list.getItems());
        list.setVoice("amy", true);
        // setOps matches nicks ignoring case, and @ outranks +, so amy shows as @amy and lands at
        // index 3, just before @op.
        list.setOps("AMY", true);
        assertEquals(3, list.getItemPos("@amy"));
        // Dropping ops falls back to the voice still set, giving +amy.
        list.setOps("amy", false);
        list.setHalfOps("zed", true);
        list.changeName("voice", "vic");
        // removeUser and changeName take the bare nick; the unknown nick on the next line changes
        // nothing.
        list.removeUser(User.create("op"));
        list.setOps("nobody", true);
        assertArrayEquals(new String[] { "%half", "%zed", "*oper", "+amy", "+vic" }, list.getItems());
        // sortList orders by nick with prefixes ignored: amy, half, oper, vic, zed.
        list.sortList();
        assertArrayEquals(new String[] { "+amy", "%half", "*oper", "+vic", "%zed" }, list.getItems());
    }

    @Test
    public void modeParserGivesArgumentsToTheFlagsThatTakeThem() {
        // Arguments go left to right only to flags that take one here: o, v, b, +l and +k; -l and
        // m take none.
        Mode[] modes = Util.modeParser("+ov-v+l-l+kmb", "amy bob carl 10 key *!*@spam");
        String[] seen = new String[modes.length];
        for (int i = 0; i < modes.length; i++)
            seen[i] = modes[i] == null ? null : (modes[i].add ? "+" : "-") + modes[i].token + " " + modes[i].args;
        // The array is as long as the mode string, 13 here, so the five slots after the eight
        // modes are null.
        assertArrayEquals(new String[] { "+o amy", "+v bob", "-v carl", "+l 10", "-l null", "+k key", "+m null",
                "+b *!*@spam", null, null, null, null, null }, seen);
        // When arguments run out, the flag still appears with null args.
        assertNull(Util.modeParser("+oo", "amy")[1].args);
    }

    @Test
    public void connectionJoinsOnlyAllowedChannelsAndReportsNotConnected() {
        List<Event> events = new ArrayList<>();
        IRCConnection connection = new IRCConnection(e -> {
            events.add(e);
            return EventResult.OK;
        });
        // With no list set, every channel is allowed.
        assertTrue(connection.isAllowedChannel("#any"));
        // Null entries are tolerated and names compare ignoring case, so #B admits #b.
        connection.setAllowedChannels(new String[] { "#a", null, "#B" });
        assertTrue(connection.isAllowedChannel("#b"));
        assertFalse(connection.isAllowedChannel("#c"));
        // A disallowed join is dropped silently: no event reaches the handler.
        connection.join("#c");
        assertTrue(events.isEmpty());
        // An allowed join on a connection that was never opened reports an ERROR event instead.
        connection.join("#a");
        assertEquals(Event.ERROR, events.get(0).type);
        assertEquals("Not Connected - Click 'Connect' first.", events.get(0).body);
    }

    @Test
    public void serverListGoesRoundAndRound() {
        // A server with no :port gets 6667, and nextServer wraps from the last entry back to the
        // first.
        ServerList list = ServerList.create(Util.split("irc.one irc.two:7000", " "));
        String seen = "";
        for (int i = 0; i < 3; i++) {
            IRC.Server server = list.nextServer();
            seen += server.getName() + ":" + server.getPort() + " ";
        }
        assertEquals("irc.one:6667 irc.two:7000 irc.one:6667 ", seen);
    }
}
