package unnamed;

class PlayerState {

    // 角色名称
    String name;

    boolean alive;
    // 级别
    int level;
    boolean inBattle;
    int gold;

    boolean paused;
    boolean dirty;

    boolean loaded;
    // 时间戳
    long timestamp;
    // 积分
    int score;

    Inventory inventory;
    ItemBuffer battle;
    Batch sound;
    TileBank sprites;
    HostCallTable map;
    private final ScriptVm context;

    /**
     * Every sub-state is built here with the same ScriptVm, so none of them is null after
     * construction. Only name starts as null.
     */
    PlayerState(ScriptVm context) {
        this.context = context;
        name = null;
        inventory = new Inventory(this.context);
        battle = new ItemBuffer(this.context);
        sound = new Batch(this.context);
        sprites = new TileBank(this.context);
        map = new HostCallTable(this.context);
    }
}
