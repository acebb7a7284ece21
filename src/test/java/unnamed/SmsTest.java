package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The SMS window and the payment form with the stand-ins as shipped: unpaid.
 * src/test/resources/smstest.pak holds /smstest/s.x, packed by tools/xsc.py from S, one statement
 * a line:  func act / nop / d_activeGame / nop / nop / d_gameIsActive / t_mark $r / end /
 *          func pay / nop / d_setDangleZifei "p1" "1066" 2 / d_isSendOK / t_mark $r / end
 *   python3 -c "import sys; sys.path.insert(0, 'tools'); import xsc; open('src/test/resources/smstest.pak', 'wb').write(xsc.pack([('/smstest/s.x', xsc.assemble(S))]))"
 */
@RunWith(EmuRunner.class)
public class SmsTest {

    static void run(String function) {
        Play.boot();
        Play.frames(3);
        Play.marks.setLength(0);
        Play.run("/smstest/s.x", function);
        Play.frames(2);
    }

    // Display.setCurrent takes effect on MicroEmulator's event thread.
    static Object shown(javax.microedition.lcdui.Display display, Class type) {
        for (int i = 0; i < 100 && !type.isInstance(display.getCurrent()); i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
        return display.getCurrent();
    }

    static PlayerState thread(String name) {
        ScriptVm vm = GameController.scriptEngine;
        for (int i = 0; i < 100; i++) {
            if (vm.scripts[i] != null && vm.scripts[i].name.endsWith(name)) return vm.scripts[i];
        }
        return null;
    }

    @Test
    public void smsMenuSendsUnpaidCountsTheAttemptAndKeepsFlyingLocked() {
        Play.newGame();
        SmsWindow win = GameCanvas.titleScreen;
        Play.press('9');               // fly: refused without the purchase
        assertSame(GameCanvas.infoBox, Play.top());
        assertFalse(MapScene.flying);
        Play.frames(50);
        Play.press(Play.RIGHT_SOFT);
        assertSame(win, Play.top());
        assertFalse(GameCanvas.gameScreen.active);
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        int sent = SmsWindow.sendCounts[3];
        assertEquals(1, win.currentState);
        assertEquals(3, SmsWindow.selectIndex);
        Play.press(Play.FIRE);         // buy3: d_sendSms, d_isSendOK, c_buyFly only when 1
        assertEquals(3, win.currentState);
        assertEquals(0, SmsWindow.sendOk);
        assertEquals(sent + 1, SmsWindow.sendCounts[3]);
        assertEquals(0, MapScene.buyCounts[3]);
        assertEquals(-1, SmsWindow.pendingThread);
        assertTrue(thread("/beginx/sms.x").stopped);   // resumed and ran to its end
        assertEquals(0, MapScene.flyBought);
        assertEquals(0, MapScene.buyLabels[3]);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(0, win.currentState);
        Play.press(Play.RIGHT_SOFT);
        assertSame(GameCanvas.gameScreen, Play.top());
        assertTrue(GameCanvas.gameScreen.active);
        SmsWindow.sendCounts[3] = 0;
        MapScene.loadSendCount();
        assertEquals(sent + 1, SmsWindow.sendCounts[3]);
        Play.press('9');
        assertSame(GameCanvas.infoBox, Play.top());
        assertFalse(MapScene.flying);
        Play.frames(50);
        Play.press('7');               // the big map: refused too
        assertSame(GameCanvas.infoBox, Play.top());
        assertFalse(GameCanvas.screenStack.contains(GameCanvas.bigMapScreen));
    }

    @Test
    public void activationPageAnswersUnpaidAndTheWaitingScriptFindsTheGameInactive() {
        run("act");
        SmsWindow win = GameCanvas.titleScreen;
        assertSame(win, Play.top());
        assertEquals(7, win.currentState);
        assertEquals("", Play.marks.toString());
        Play.press(Play.FIRE);         // buy4: d_sendSms unpaid, then returnScript
        assertEquals("0", Play.marks.toString());
        assertEquals(0, MapScene.buyLabels[4]);
        assertEquals(-1, GameController.currentMusicId);
        Play.press(Play.FIRE);
        assertFalse(GameCanvas.screenStack.contains(win));
        win.start(9);                  // a battle's offer leaves its text behind
        run("act");                    // left unconfirmed: the script goes on all the same
        assertTrue(win.descript.indexOf("激活") >= 0);
        Play.press(Play.RIGHT_SOFT);
        assertFalse(GameCanvas.screenStack.contains(win));
        Play.frames(1);
        assertEquals("0", Play.marks.toString());
        assertEquals(-1, GameController.currentMusicId);
    }

    @Test
    public void paymentFormAnswersUnpaidResumesTheScriptAndGivesBackTheGame() {
        run("pay");
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(comm.game.KGameApp.instance);
        PaymentForm form = (PaymentForm) shown(display, PaymentForm.class);
        assertEquals("", Play.marks.toString());
        form.commandAction(null, form);   // its one command: back
        assertSame(Play.canvas, shown(display, GameCanvas.class));
        Play.frames(2);
        assertEquals("0", Play.marks.toString());
        assertEquals(-1, SmsWindow.pendingThread);
    }
}
