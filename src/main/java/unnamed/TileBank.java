package unnamed;

/**
 * items is a script's function table, and itemCount says how many functions it holds.
 */
class TileBank {

    // 更多扩展的图片
    ItemEntry items[];
    // 使用数量
    int itemCount;
    private final ScriptVm context;

    TileBank(ScriptVm vm) {
        context = vm;
    }
}
