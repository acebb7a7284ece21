package unnamed;

/**
 * The host-function names of one script, indexed by the operand of opcode 30.
 */
class HostCallTable {

    String[] values;
    int count;
    private final ScriptVm context;

    HostCallTable(ScriptVm vm) {
        context = vm;
    }
}
