/*
 * Opens the payment screen by sending message 272 through the shared TestServer, walks its
 * right-soft-key menu to one entry, then works that entry's FormScreen directly. The exchange and
 * premium forms send 77 and 78, the SMS form ends in the phone's SMS service with nothing sent to
 * the server, and the last two entries open the invitations or send 86. entry() is the only way
 * in, and it first closes any screen or dialog an earlier test left, so tests do not depend on
 * their order. Private fields and methods are reached by reflection.
 */
package garmelix.ui.screen;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import garmelix.Main2;
import garmelix.SmsSender;
import garmelix.TestServer;
import garmelix.actor.FormScreen;
import garmelix.actor.Game;
import garmelix.text.Strings;

/**
 * The payment screen (SmsMenuScreen, message 272) and its forms: the exchange (77), the
 * premium (78), the SMS, which the phone's SMS service refuses here with nothing sent to the
 * game server, the invitations and the upgrade row.
 */
public class SmsMenuScreenTest {
    static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.start();
        TestServer.Body p = new TestServer.Body();
        // Player id 1001, name Hero, level 5, column 4, row 6 and sprite 0. Unlike the order
        // tests, this class does not wait for the player to arrive.
        p.writeInt(1001); p.str("Hero"); p.writeShort(5); p.writeByte(4); p.writeByte(6); p.writeByte(0);
        server.send(200, 0, p.bytes());
    }

    /** Opens the screen (100 crystals) and picks an entry: the right menu, ups from its Back. */
    static FormScreen entry(int ups) throws Exception {
        // The leftover screen and dialogs are dismissed so the menu positions counted by ups hold
        // for each test.
        Game.canvas.closeScreen();
        while (HeroIncreaseTest.dialogs().size() > 0) {
            HeroIncreaseTest.keys(-7);
        }
        TestServer.Body b = new TestServer.Body();
        // Flags 31 enable all five entries, and the 100 crystals are the limit the exchange
        // checks.
        b.str("Pay"); b.writeByte(31); b.writeInt(100); b.str("acc");
        server.send(272, 0, b.bytes());
        TestServer.until("the payment screen", new TestServer.Check() {
            public boolean ok() {
                return Game.canvas.currentScreen instanceof SmsMenuScreen
                        && Display.getDisplay(Main2.instance).getCurrent() == Game.canvas;
            }
        });
        // Opens the menu; then 1 up reaches the SMS entry, 2 the exchange, 3 premium, 4
        // invitations and 5 the upgrade.
        HeroIncreaseTest.keys(-7);
        for (int i = 0; i < ups; i++) {
            HeroIncreaseTest.keys(-1);
        }
        HeroIncreaseTest.keys(-5);
        return Game.canvas.currentScreen.form;
    }

    /** The form's command at the index, chosen as the phone does. */
    static void command(FormScreen f, int index) throws Exception {
        Field c = FormScreen.class.getDeclaredField("commands");
        c.setAccessible(true);
        // Calls commandAction with the form's own command, as the phone would on a key press.
        f.commandAction((Command) ((Vector) c.get(f)).elementAt(index), f.form);
    }

    static Command firstCommand(FormScreen f) throws Exception {
        Field c = FormScreen.class.getDeclaredField("commands");
        c.setAccessible(true);
        // A null first element is read by the tests as no command offered.
        return (Command) ((Vector) c.get(f)).elementAt(0);
    }

    static void choose(FormScreen f, int group, int index) {
        ChoiceGroup g = (ChoiceGroup) f.choiceGroups.elementAt(group);
        g.setSelectedIndex(index, true);
        // Notifying the form makes it react as it would to the user's own change.
        f.itemStateChanged(g);
    }

    @Test
    public void theExchangeSendsTheAmountAndClosesTheForm() throws Exception {
        FormScreen f = entry(2);
        ((TextField) f.form.get(1)).setString("40");
        command(f, 0);
        assertEquals(40, server.await(77).in().readInt());
        // A sent exchange closes the form and returns to the payment screen.
        assertNull(Game.canvas.currentScreen.form);
        assertTrue(Game.canvas.currentScreen instanceof SmsMenuScreen);
    }

    @Test
    public void anAmountAboveTheCrystalsIsRefusedAndABlankOneDoesNothing() throws Exception {
        FormScreen f = entry(2);
        command(f, 0);
        // A blank amount neither alerts nor sends.
        assertNull(f.alert);
        ((TextField) f.form.get(1)).setString("101");
        command(f, 0);
        assertEquals(Strings.get(229), f.alert.getString());
        // 101 is above the 100 crystals, so it is refused and nothing reaches the server.
        assertFalse(server.arrives(77, 500));
        f = entry(2);
        ((TextField) f.form.get(1)).setString("100");
        command(f, 0);
        // An amount equal to the crystals is accepted.
        assertEquals(100, server.await(77).in().readInt());
    }

    @Test
    public void lookupValueReadsAKeyUpToTheLineEnd() throws Exception {
        SmsMenuScreen s = new SmsMenuScreen();
        Method m = SmsMenuScreen.class.getDeclaredMethod("lookupValue", String.class, String.class);
        m.setAccessible(true);
        // With no help text set, the default comes back.
        assertEquals("none", m.invoke(s, "count", "none"));
        Field t = SmsMenuScreen.class.getDeclaredField("helpText");
        t.setAccessible(true);
        // Lines are key:value pairs ended by CRLF; the last line has no ending.
        t.set(s, "count:2\r\nname1:Far land\r\nlast:end");
        assertEquals("Far land", m.invoke(s, "name1", "none"));
        assertEquals("2", m.invoke(s, "count", "none"));
        assertEquals("end", m.invoke(s, "last", "none"));
        // The key must match whole, so name does not find name1.
        assertEquals("none", m.invoke(s, "name", "none"));
    }

    @Test
    public void eachCountryListsItsNumbersAndANumberOffersSend() throws Exception {
        FormScreen f = entry(1);
        ChoiceGroup numbers = (ChoiceGroup) f.choiceGroups.elementAt(1);
        assertEquals(3, numbers.size());
        assertEquals("10 " + Strings.get(230) + " (1.00 EUR)", numbers.getString(1));
        assertEquals("50 " + Strings.get(230) + " (3.00 EUR)", numbers.getString(2));
        // Number 0 offers no Send command; numbers 1 and 2 do.
        assertNull(firstCommand(f));
        choose(f, 1, 2);
        assertEquals(Strings.get(129), firstCommand(f).getLabel());
        choose(f, 1, 0);
        assertNull(firstCommand(f));
        choose(f, 0, 1);
        assertEquals(1, f.choiceGroups.size());
        // Picking another country removes the numbers group and raises this alert.
        assertEquals(Strings.get(216), f.alert.getString());
    }

    @Test
    public void theSmsIsRefusedAndNothingGoesToTheGameServer() throws Exception {
        FormScreen f = entry(1);
        choose(f, 1, 1);
        command(f, 0);
        assertTrue(f.alert.getString(), f.alert.getString().indexOf("1111") >= 0);
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Command send = null;
        // Send is the alert's one command that is not the form's back command.
        for (Object c : (Vector) m.invoke(f.alert)) {
            send = c != f.backCommand ? (Command) c : send;
        }
        Field r = TestServer.class.getDeclaredField("received");
        r.setAccessible(true);
        List<?> received = (List<?>) r.get(server);
        // The count of messages received so far, which must not grow.
        int before = received.size();
        f.commandAction(send, f.alert);
        TestServer.until("the SMS refused", new TestServer.Check() {
            public boolean ok() { return SmsSender.getState() == SmsSender.REFUSED; }
        });
        // Gives any stray message time to arrive before the count is compared.
        Thread.sleep(500);
        assertEquals(before, received.size());
        // the form stays closed under the canvas that tells of the refusal
        assertSame(Game.canvas, Display.getDisplay(Main2.instance).getCurrent());
        assertTrue(HeroIncreaseTest.dialog(), HeroIncreaseTest.dialog().indexOf(Strings.get(340)) >= 0);
    }

    @Test
    public void premiumSendsTheChoiceAndTheOtherEntriesOpenOrSend() throws Exception {
        FormScreen f = entry(3);
        choose(f, 0, 2);
        command(f, 0);
        // The chosen index 2 is sent as the premium choice.
        assertEquals(2, server.await(78).in().readInt());
        entry(4);
        TestServer.until("the invitations", new TestServer.Check() {
            public boolean ok() { return Game.canvas.currentScreen instanceof InvitationView; }
        });
        entry(5);
        // The upgrade entry sends on the left soft key: sub 86, then byte 1, short 3 and int 2.
        HeroIncreaseTest.keys(-6);
        TestServer.Msg upgrade = server.await(86);
        DataInputStream in = upgrade.in();
        assertEquals(86, upgrade.sub);
        assertEquals(1, in.readByte());
        assertEquals(3, in.readShort());
        assertEquals(2, in.readInt());
    }
}
