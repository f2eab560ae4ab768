/*
 * Runs the real client against TestServer and checks each session dialog: a dropped connection,
 * question 205 with sub 0 or 1, finish message 34, a pause, and logout message 206. Dialogs are
 * read from Game's private dialogs vector by reflection and answered with the soft keys. The
 * answer helper waits for a dialog to appear, then waits for that same one to leave the vector.
 * Game's private running flag, also read by reflection, shows whether the game loop has stopped.
 * All tests share the one MIDlet that TestServer.start launches once per JVM.
 */
package garmelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

import garmelix.actor.Game;
import garmelix.game.unit.Player;

/**
 * The session commands: the dialogs the server or a lost connection raises, and what each answer
 * does and sends.
 */
public class SessionTest {
    /**
     * -6 is the left soft key, which answers yes; -7 answers no.
     */
    private static final int YES = -6, NO = -7;

    private static boolean running() throws Exception {
        Field f = Game.class.getDeclaredField("running");
        f.setAccessible(true);
        return f.getBoolean(Game.canvas);
    }

    /**
     * Protocol text: a two-byte length, then the UTF-8 bytes.
     */
    private static byte[] text(String s) throws Exception {
        return new TestServer.Body().str(s).bytes();
    }

    /**
     * Index 0 of this vector is taken as the dialog the next key press answers.
     */
    private static java.util.Vector dialogs() throws Exception {
        Field f = Game.class.getDeclaredField("dialogs");
        f.setAccessible(true);
        return (java.util.Vector) f.get(Game.canvas);
    }

    /** Waits for a dialog, answers it with the key and waits until it is gone. */
    private static void answer(int key) throws Exception {
        TestServer.until("a dialog", new TestServer.Check() {
            public boolean ok() throws Exception { return dialogs().size() > 0; }
        });
        // The front dialog is kept so the wait below ends when that one leaves, even if another
        // dialog is already queued behind it.
        final Object front = dialogs().elementAt(0);
        TestServer.key(key);
        TestServer.until("the dialog answered", new TestServer.Check() {
            public boolean ok() throws Exception { return !dialogs().contains(front); }
        });
    }

    private static void until(final boolean run) throws Exception {
        TestServer.until("running " + run, new TestServer.Check() {
            public boolean ok() throws Exception { return running() == run; }
        });
    }

    @Test
    public void aLostConnectionAsksAndYesReconnects() throws Exception {
        TestServer server = TestServer.start();
        // Closing the socket makes the client see a lost connection and raise a dialog. Yes
        // reconnects, and the accept loop stores the new stream that awaitClient waits for.
        server.dropClient();
        answer(YES);
        server.awaitClient();
        TestServer.until("connected again", new TestServer.Check() {
            public boolean ok() { return Main2.gameplay.isConnected(); }
        });
        // A reconnect leaves the gameplay text empty.
        assertEquals("", Main2.gameplay.getText());
        // the new session works: the server's question is answered on it
        server.send(205, 1, text("Power?"));
        answer(YES);
        assertEquals(1, server.await(40).body[0]);
    }

    @Test
    public void eachQuestionSendsItsAnswer() throws Exception {
        TestServer server = TestServer.start();
        // A player with id 77 must exist because the answer to sub 0 carries the player id in its
        // first four bytes.
        Player.instance = new Player(true);
        Player.instance.playerId = 77;
        server.send(205, 0, text("Auth?"));
        answer(YES);
        TestServer.Msg yes = server.await(33);
        // Yes on sub 0 goes out as 33 with sub 17 and body byte 4 set to 2; no goes out with sub 6
        // and byte 4 set to 1.
        assertEquals(17, yes.sub);
        assertEquals(77, yes.in().readInt());
        assertEquals(2, yes.body[4]);
        server.send(205, 0, text("Auth?"));
        answer(NO);
        TestServer.Msg no = server.await(33);
        assertEquals(6, no.sub);
        assertEquals(1, no.body[4]);

        server.send(205, 1, text("Power?"));
        answer(NO);
        assertEquals(2, server.await(40).body[0]);
    }

    @Test
    public void finishStopsTheGameOnlyWhileItsMessageIsTheLastOne() throws Exception {
        TestServer server = TestServer.start();
        server.send(34, 0, text("Game over"));
        TestServer.until("a dialog", new TestServer.Check() {
            public boolean ok() throws Exception { return dialogs().size() > 0; }
        });
        // another message arrives before the answer: the game keeps running
        server.send(201, 0, new byte[2500]);
        TestServer.until("the map", new TestServer.Check() {
            public boolean ok() { return Main2.gameplay.currentCommand == 201; }
        });
        answer(YES);
        assertTrue(running());

        // Sent again with nothing after it, the finish stops the loop and keeps its text on
        // screen.
        server.send(34, 0, text("Game over"));
        answer(YES);
        until(false);
        assertEquals("Game over", Main2.gameplay.getText());
        // the finished game restarts the session on the left soft key
        TestServer.key(YES);
        server.awaitClient();
        until(true);
    }

    @Test
    public void pausingStopsTheGameAndResumeStartsIt() throws Exception {
        TestServer.start();
        Method pause = Main2.class.getDeclaredMethod("pauseApp");
        pause.setAccessible(true);
        // pauseApp is not public on the MIDlet, so it is called by reflection as the platform
        // would call it; a press of -5 then starts the loop again.
        pause.invoke(Main2.instance);
        assertFalse(running());
        TestServer.key(-5);
        until(true);
    }

    @Test
    public void logoutShowsTheTextAndYesRestartsTheSession() throws Exception {
        TestServer server = TestServer.start();
        // 206 first keeps its text in gameplay and raises a dialog. The first yes answers that
        // dialog, the second closes the shown logout text, and the client then reconnects.
        server.send(206, 0, text("server closing"));
        TestServer.until("the notice kept", new TestServer.Check() {
            public boolean ok() { return "server closing".equals(Main2.gameplay.getText()); }
        });
        answer(YES);
        // the logout text is shown; OK closes it
        answer(YES);
        server.awaitClient();
        TestServer.until("connected again", new TestServer.Check() {
            public boolean ok() { return Main2.gameplay.isConnected(); }
        });
    }
}
