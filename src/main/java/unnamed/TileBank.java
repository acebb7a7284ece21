package unnamed;

/**
 * tiles holds the extra images, and count says how many of them are in use.
 */
class TileBank {

    // 更多扩展的图片
    ItemEntry tiles[];
    // 使用数量
    int count;
    private final ScriptVm context;

    TileBank(ScriptVm vm) {
        context = vm;
    }
}
