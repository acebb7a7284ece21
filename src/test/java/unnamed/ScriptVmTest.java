package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * src/test/resources/vmtest.pak is packed by tools/xsc.py from six entries:
 *   /vmtest/t.x     T = func main / nop / t_call 7 "seven" / t_call $r "again" / exit 0
 *   /vmtest/bad.x   only the header "XSE1"
 *   /vmtest/wait.x  W = func main / nop / a_toCue "hi" 0 / t_mark 1 / a_toEffect 1 / t_mark 2 / end
 *                   (ScreenResumeTest)
 *   /vmtest/cat.x   C = func main / nop / mov @s "ab" / cat @s "cd" / t_call 1 @s / exit 0
 *   /vmtest/cut.x   the first 20 bytes of t.x
 *   /vmtest/host.x  H = func main / nop / a_setLabel 100 5 / a_getLabel 100 / a_getNpcPositionX 99 0
 *                   / a_getNpcPositionY 99 1 / a_setNpcRoute 99 "R1" 1 / a_setNpcRoute 10 "L1" 1
 *                   / t_mark 1 / end (NpcScriptTest)
 * with T, W, C and H written one statement a line:
 *   python3 -c "import sys; sys.path.insert(0, 'tools'); import xsc; t = xsc.assemble(T); open('src/test/resources/vmtest.pak', 'wb').write(xsc.pack([
 *     ('/vmtest/t.x', t), ('/vmtest/bad.x', xsc.utf('XSE1')), ('/vmtest/wait.x', xsc.assemble(W)),
 *     ('/vmtest/cat.x', xsc.assemble(C)), ('/vmtest/cut.x', t[:20]), ('/vmtest/host.x', xsc.assemble(H))]))"
 */
@RunWith(EmuRunner.class)
public class ScriptVmTest {

    static StringBuffer calls = new StringBuffer();

    static class Host implements HandlerCallback {
        public void onAction(ScriptVm vm, int thread, String name) {
            String text = vm.popString(thread);
            calls.append(name).append(' ').append(vm.popInt(thread)).append(' ').append(text).append(';');
            vm.setResultInt(thread, 8);
        }
    }

    @Test
    public void hostCallGetsItsArgumentsAndAnswersTheScriptWhichThenEnds() {
        ScriptVm vm = new ScriptVm();
        vm.reset();
        vm.addHandler(-1, "t_call", new Host());
        int t = vm.load("/vmtest/t.x");
        vm.start(t);
        vm.resume(t);
        vm.invokeByName(t, "main");
        vm.run(-1);
        vm.run(-1);
        assertEquals("t_call 7 seven;t_call 8 again;", calls.toString());
    }

    @Test
    public void failedLoadsReturnAnErrorCodeAndLeaveTheSlotUnused() {
        ScriptVm vm = new ScriptVm();
        assertEquals(-1, vm.load("/nopak/t.x"));       // no archive
        assertEquals(-1, vm.load("/vmtest/none.x"));   // no such entry
        assertEquals(-1, vm.load("/vmtest/cut.x"));    // cut short
        assertEquals(-2, vm.load("/vmtest/bad.x"));
        assertFalse(vm.isLoaded(0));
        assertFalse(vm.isLoaded(1));                    // never used
        vm.resume(1);
        vm.stop(1);
    }

    @Test
    public void catAppendsTheTextOfItsSecondOperand() {
        ScriptVm vm = new ScriptVm();
        vm.reset();
        calls.setLength(0);
        vm.addHandler(-1, "t_call", new Host());
        int t = vm.load("/vmtest/cat.x");
        vm.start(t);
        vm.resume(t);
        vm.run(-1);
        assertEquals("t_call 1 abcd;", calls.toString());
        calls.setLength(0);
    }

    @Test
    public void timeSlicesPassOverEmptySlots() throws InterruptedException {
        ScriptVm vm = new ScriptVm();                   // no reset: switching by time slice is on
        calls.setLength(0);
        vm.addHandler(-1, "t_call", new Host());
        int t = vm.load("/vmtest/t.x");
        vm.start(t);
        vm.resume(t);
        Thread.sleep(5);                                // t's slice (0 ms) is over
        vm.run(-1);
        assertEquals("t_call 7 seven;t_call 8 again;", calls.toString());
        calls.setLength(0);
    }
}
