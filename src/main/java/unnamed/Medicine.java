package unnamed;

/**
 * A potion or material, loaded from the "yaopin" table. category holds the use bits
 * (1 HP, 2 MP, 4 revive, 8 stun, 0x10 confusion, 0x20 keeps the turn, 0x80 all statuses,
 * 0x100 poison). The amount healed is healPercent × max / 100 + healBase.
 */
public class Medicine extends Item {
    public short healPercent;
    public short healBase;
    //1=单体 2=两人 3=全体
    public byte targetType;

    public Medicine() {
    }

    /**
     * Copies the id as well, because addItem stacks items on id.
     */
    public Medicine(Medicine o) {
        super.id = o.id;
        super.name = o.name;
        super.level = o.level;
        super.iconId = o.iconId;
        super.soulPerLevel = o.soulPerLevel;
        super.sortOrder = o.sortOrder;
        super.count = o.count;
        super.price = o.price;
        super.sellPrice = o.sellPrice;
        super.shopLevel = o.shopLevel;
        super.soulValue = o.soulValue;
        super.baseSoulValue = o.baseSoulValue;
        super.category = o.category;
        super.description = o.description;
        super.secondaryText = o.secondaryText;
        this.healPercent = o.healPercent;
        this.healBase = o.healBase;
        this.targetType = o.targetType;
    }

    /**
     * Columns: 1 name, 2 icon frame, 4 price, 5 soul value, 6 use bits, 7 heal %, 8 heal base,
     * 9 target, 10 description. The sell price is half the price, as for equipment.
     */
    public void loadFromTable(int id) {
        setId(id);
        String[] row = DataTable.load("yaopin").getRow(id);
        super.name = row[1];
        super.iconId = Byte.parseByte(row[2]);
        super.price = Short.parseShort(row[4]);
        super.sellPrice = (short) (super.price / 2);
        super.soulValue = Short.parseShort(row[5]);
        super.category = Short.parseShort(row[6]);
        this.healPercent = Short.parseShort(row[7]);
        this.healBase = Short.parseShort(row[8]);
        this.targetType = Byte.parseByte(row[9]);
        super.description = row[10];
    }
}
