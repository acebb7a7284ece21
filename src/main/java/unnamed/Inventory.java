package unnamed;

/**
 * One script value or operand. type picks the field that holds it: 0 value, 2 text (value is the
 * string index), 3 index, 4 index and offset, 5 jump, 6 functionIndex, 7 hostIndex, 8 extra2.
 */
class Inventory {

    int type;
    int value;
    int index;
    int offset;
    int jump;
    int functionIndex;
    int hostIndex;
    int extra2;
    String text;
    private final ScriptVm context;

    Inventory(ScriptVm vm) {
        context = vm;
    }
}
