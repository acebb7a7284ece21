package unnamed;

/**
 * Plain holder of items with size and capacity; vm is stored but not read here.
 */
class ItemBuffer
{
	Squad[] items;
	int size;
	int capacity;
	private final ScriptVm vm;

	ItemBuffer(ScriptVm vm)
	{
		this.vm = vm;
	}
}
