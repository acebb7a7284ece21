package unnamed;

/**
 * Holds a slot's quality, label and icon listener, tied to one ScriptVm.
 */
class Slot {

    // 品质
    byte quality;

    String label;
    HandlerCallback icon;
    private final ScriptVm context;

    Slot(ScriptVm vm) {
        context = vm;
    }
}
