package unnamed;

/**
 * One script instruction: rank is the opcode, mode the operand count, units the operands.
 */
class Squad {

    byte rank;
    byte mode;
    // 目标模式
    //队员
    Inventory units[];
    private final ScriptVm context;

    Squad(ScriptVm vm) {
        context = vm;
    }
}
