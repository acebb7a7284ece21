package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * src/test/resources/vmtest.pak is packed by tools/xsc.py from three entries:
 *   /vmtest/t.x     T = func main / nop / t_call 7 "seven" / t_call $r "again" / exit 0
 *   /vmtest/bad.x   only the header "XSE1"
 *   /vmtest/wait.x  W = func main / nop / a_toCue "hi" 0 / t_mark 1 / a_toEffect 1 / t_mark 2 / end
 *                   (ScreenResumeTest)
 * with T and W written one statement a line:
 *   python3 -c "import sys; sys.path.insert(0, 'tools'); import xsc; open('src/test/resources/vmtest.pak', 'wb').write(xsc.pack([
 *     ('/vmtest/t.x', xsc.assemble(T)), ('/vmtest/bad.x', xsc.utf('XSE1')), ('/vmtest/wait.x', xsc.assemble(W))]))"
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
    public void failedLoadsReturnADeadSlotOrAnErrorCode() {
        ScriptVm vm = new ScriptVm();
        int slot = vm.load("/nopak/t.x");
        assertEquals(0, slot);
        assertFalse(vm.isLoaded(slot));
        assertEquals(-2, vm.load("/vmtest/bad.x"));
    }
}
