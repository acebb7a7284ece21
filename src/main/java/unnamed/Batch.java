package unnamed;

/**
 * A script's value stack, its size, the stack pointer and the frame base, bound to one ScriptVm.
 */
class Batch {

    Inventory[] values;
    int size;
    int sp;
    int base;
    private final ScriptVm vm;

    Batch(ScriptVm vm) {
        this.vm = vm;
    }
}
