package unnamed;

/**
 * A registered host function: the owning script (-1 for any), its name and its callback.
 */
class Slot {

    byte owner;

    String name;
    HandlerCallback callback;
    private final ScriptVm context;

    Slot(ScriptVm vm) {
        context = vm;
    }
}
