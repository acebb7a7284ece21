package unnamed;

/**
 * A script's function table, and how many functions it holds.
 */
class TileBank {

    ItemEntry entries[];
    int count;
    private final ScriptVm context;

    TileBank(ScriptVm vm) {
        context = vm;
    }
}
