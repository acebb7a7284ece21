/*
 * Groups the per-script fields for the script VM: the path, run and sleep flags, wake time and
 * time slice, and five helper objects, each built against the ScriptVm passed in.
 */
package unnamed;

class PlayerState {

    // 脚本路径
    String name;

    boolean alive;
    int globalCount;
    boolean hasMain;
    int mainIndex;

    boolean running;
    boolean sleeping;

    boolean stopped;
    long wakeTime;
    int timeSlice;

    Inventory result;
    ItemBuffer code;
    Batch stack;
    TileBank functions;
    HostCallTable hostNames;
    private final ScriptVm context;

    PlayerState(ScriptVm context) {
        this.context = context;
        result = new Inventory(this.context);
        code = new ItemBuffer(this.context);
        stack = new Batch(this.context);
        functions = new TileBank(this.context);
        hostNames = new HostCallTable(this.context);
    }
}
