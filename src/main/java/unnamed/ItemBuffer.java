package unnamed;

/**
 * A script's instructions, their count and the program counter; vm is stored but not read here.
 */
class ItemBuffer
{
	Squad[] blocks;
	int blockCount;
	int pc;
	private final ScriptVm vm;

	ItemBuffer(ScriptVm vm)
	{
		this.vm = vm;
	}
}
