package unnamed;

/**
 * Groups member npcs with a rank and a target mode, tied to one ScriptVm.
 */
class Squad {

    byte rank;
    byte mode;
    // 目标模式
    //队员
    Inventory npcs[];
    private final ScriptVm context;

    Squad(ScriptVm vm) {
        context = vm;
    }
}
