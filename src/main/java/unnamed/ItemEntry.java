package unnamed;

/**
 * One entry of a script's function table: its first instruction, parameter and local counts,
 * frame size and name; vm is stored but not read here.
 */
class ItemEntry
{
	int startPc;
	byte paramCount;
	int localCount;
	int frameSize;
	String name;
	private final ScriptVm vm;

	ItemEntry(ScriptVm vm)
	{
		this.vm = vm;
	}
}
