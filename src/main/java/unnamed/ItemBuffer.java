package unnamed;

/**
 * A script's instructions, their count and the program counter; vm is stored but not read here.
 */
class ItemBuffer
{
	Squad[] instructions;
	int instructionCount;
	int pc;
	private final ScriptVm vm;

	ItemBuffer(ScriptVm vm)
	{
		this.vm = vm;
	}
}
