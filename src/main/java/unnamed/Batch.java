package unnamed;

/**
 * A script's value stack, its size, the stack pointer and the frame base, bound to one ScriptVm.
 */
class Batch {

    Inventory[] stack;
    int stackSize;
    int sp;
    int base;
    private final ScriptVm vm;

    Batch(ScriptVm vm) {
        this.vm = vm;
    }
}
