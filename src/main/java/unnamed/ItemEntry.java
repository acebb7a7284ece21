package unnamed;

/**
 * Plain holder of one item's fields; vm is stored but not read here.
 */
class ItemEntry
{
	int id;
	byte kind;
	int value;
	int count;
	String text;
	private final ScriptVm vm;

	ItemEntry(ScriptVm vm)
	{
		this.vm = vm;
	}
}
