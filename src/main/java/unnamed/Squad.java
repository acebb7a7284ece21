package unnamed;

/**
 * One script instruction: its opcode and operands.
 */
class Squad {

    byte opcode;
    byte operandCount;
    Inventory operands[];
    private final ScriptVm context;

    Squad(ScriptVm vm) {
        context = vm;
    }
}
