package unnamed;

/**
 * Holds script values, a count and an x/y offset, bound to one ScriptVm for its lifetime.
 */
class Batch {

    ScriptValue[] items;
    int count;
    int offsetX;
    int offsetY;
    private final ScriptVm vm;

    Batch(ScriptVm vm) {
        this.vm = vm;
    }
}
