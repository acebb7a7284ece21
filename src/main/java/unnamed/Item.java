/*
 * Abstract base for items held in static, fixed-size bags indexed by type: 0 potions, 1 equipment,
 * 2 materials and 3 the shop list. createItem and copyItem map a type to Medicine or Equipment,
 * and loadShop fills shopItems from a data table filtered by level. addItem and the remove methods
 * stack by id through count and call sortBag to keep bags packed at the front, which the
 * first-empty-slot search in addItem relies on. money and points are global counters clamped
 * between 0 and their maximums.
 */
package unnamed;

public abstract class Item extends Actor {
    /**
     * Sizes every bag when the class loads; later changes affect only shopItems, which loadShop
     * recreates.
     */
    public static short maxSlots = 30;
    //物品名称
    public String name = "";
    //装备等级
    public byte level;
    //图标序号
    public byte iconId = -1;
    //每级增加的魂气
    public short soulPerLevel = 0;
    //物品的排序
    public short sortOrder = 0;
    //装备为部位0~5，药品为使用标志位
    public short category;
    //数量。
    protected short count = 1;
    //药水等
    public static Medicine[] potionBag = new Medicine[maxSlots];
    //材料
    public static Medicine[] materialBag = new Medicine[maxSlots];
    //装备
    public static Equipment[] equipBag = new Equipment[maxSlots];
    //我的金钱与点数
    public static int money = 0, points = 0;
    //最大金钱与点数
    public static int maxMoney = 999999, maxPoints = 999999;
    //买入价格
    public short price = 0;
    //卖出价格
    public short sellPrice = 0;
    //商店等级
    public short shopLevel = 0;
    //魂气值
    public short soulValue = 0;
    //初始魂气值
    public short baseSoulValue = 0;
    //描述
    protected String description = "";
    protected String secondaryText = "";
    //商店物品
    public static Item[] shopItems = new Item[maxSlots];

    public static Item createItem(int type, int index) {
        // Potions and materials both use Medicine, each loaded from the table row given by index.
        // Any other type returns null.
        switch (type) {
            case 0:
                Medicine m = new Medicine();
                m.loadFromTable(index);
                return m;
            case 1:
                Equipment e = new Equipment();
                e.loadFromTable(index);
                return e;
            case 2:
                Medicine mt = new Medicine();
                mt.loadFromTable(index);
                return mt;
        }
        return null;
    }

    public static Item copyItem(int type, Item item) {
        switch (type) {
            case 0:
                // The item must match the type's class, or the cast throws ClassCastException.
                return new Medicine((Medicine) item);
            case 1:
                return new Equipment((Equipment) item);
            case 2:

                return new Medicine((Medicine) item);

        }
        return null;
    }

    public static void loadShop(int type, int minLevel, int maxLevel) {
        DataTable tb = null;
        shopItems = new Item[maxSlots];
        if (type == 0 || type == 2) {
            // Only types 0 to 2 select a table; any other type leaves tb null and fails on
            // getData.
            tb = DataTable.load("yaopin");
        } else if (type == 1) {
            tb = DataTable.load("zhuangbei");
        }
        String[][] data = tb.getData();
        int rc = tb.getRowCount();
        tb.close();
        int index = 0;
        for (int i = 0; i < rc; i++) {
            // Column 3 holds the level and column 0 the index passed to createItem. Matching rows
            // are packed from slot 0 with both bounds inclusive, and more than maxSlots matches
            // overflows the array.
            int level = Integer.parseInt(data[i][3]);
            if (level >= minLevel && level <= maxLevel) {
                shopItems[index] = createItem(type, Integer.parseInt(data[i][0]));
                index++;
            }
        }
    }

    public static Item[] getBag(int type) {
        if (type == 0) {
            return potionBag;
        } else if (type == 1) {
            return equipBag;
        } else if (type == 2) {
            return materialBag;
        } else if (type == 3) {
            return shopItems;
        }
        // An unknown type falls back to the potion bag.
        return potionBag;
    }

    /**
     * Items are matched on id. Returns -1 when the bag is null or nothing matches.
     */
    public static int getItemCount(int type, int id) {
        Item[] items = getBag(type);
        if (items == null) {
            System.out.println("==========items null! type:" + type + " id:" + id);
            return -1;
        }
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].id == id)
                return items[i].count;
        }
        System.out.println("==========id null! type:" + type + " id:" + id);
        return -1;
    }

    /**
     * Equipment (type 1) never stacks and always takes a slot. Other bags add one to an existing
     * stack with the same id, whatever the count of newItem. A match is only found when it
     * comes before the first empty slot, which holds because sortBag packs items to the front.
     * Returns false when the bag is full.
     */
    public static boolean addItem(Item newItem, int type) {
        Item[] items = getBag(type);
        if (items == null)
            return false;
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                items[i] = newItem;
                // Repacks and reorders after each insertion; it changes nothing for type 3.
                sortBag(type);
                return true;
            } else if (type != 1) {
                if (items[i].id == newItem.id) {
                    items[i].count++;
                    return true;
                }
            }
        }
        return false;
    }

    public static void sortBag(int type) {
        Item[] items = null;
        switch (type) {
            case 0:
                items = potionBag;
                break;
            case 1:
                items = equipBag;
                break;
            case 2:
                items = materialBag;
                break;
        }
        if (items == null)
            return;
        // First pass: each empty slot takes the last non-empty item from the end. This keeps items
        // packed at the front but not in order: [A, null, B, C] becomes [A, C, B, null].
        int index = -1;
        for (int j = 0; j < items.length; j++) {
            if (items[j] == null) {
                index = j;
                for (int i = items.length - 1; i > index; i--) {
                    if (items[i] != null) {
                        items[index] = items[i];
                        items[i] = null;
                        index = -1;
                        break;
                    }
                }
            }
        }
        Item it = null;
        // A single bubble pass that moves a higher sortOrder one step forward, not a full sort:
        // sortOrders [1, 2, 3] become [2, 3, 1].
        for (int i = 1; i < items.length; i++) {
            if (items[i] != null && items[i - 1] != null) {
                if (items[i].sortOrder > items[i - 1].sortOrder) {
                    it = items[i];
                    items[i] = items[i - 1];
                    items[i - 1] = it;
                }
            }
        }
    }

    /**
     * Takes one from the first stack whose id matches. The slot is cleared and the bag repacked
     * only when the count reaches 0.
     */
    public static boolean removeItemById(int id, int type) {
        Item[] items = getBag(type);
        if (items == null)
            return false;
        boolean ret = false;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                if (items[i].id == id) {
                    items[i].addCount(-1);
                    if (items[i].count == 0) {
                        items[i] = null;
                        sortBag(type);
                    }
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Matches by id, not identity, so any stack of the same kind is decremented.
     */
    public static boolean removeItem(Item selectedItem, int type) {
        if (selectedItem == null)
            return false;
        Item[] items = getBag(type);
        if (items == null)
            return false;
        boolean ret = false;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                if (selectedItem.getId() == items[i].getId()) {
                    items[i].addCount(-1);
                    if (items[i].getCount() == 0) {
                        items[i] = null;
                        sortBag(type);
                    }
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }
    /**
     * No clamping here, unlike addCount.
     */
    public void setCount(int n) {count = (short) n;}
    public void addCount(int add) {
        count += add;
        // Count never drops below 0, which lets the remove methods test for exactly 0.
        if (count < 0)
            count = 0;
    }
    public short getCount() {return count;
    }
    public String getDescription() {return description;}

    public static void addPoints(int value) {
        // Clamped to 0..maxPoints: 999990 plus 20 gives 999999.
        points += value;
        if (points < 0)
            points = 0;
        else if (points > maxPoints)
            points = maxPoints;
    }
    public static void addMoney(int value) {
        money += value;
        if (money < 0)
            money = 0;
        else if (money > maxMoney)
            money = maxMoney;
    }
}
