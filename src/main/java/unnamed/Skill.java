package unnamed;

public class Skill extends Actor {

    public String name = "技能";

    public Skill(BattleRole owner, int skillId) {
        this.owner = owner;
        load(skillId);
    }

    /**
     * Fills the fields from row skillId of the "jineng" table. Skill 0 leaves every default
     * untouched.
     */
    public void load(int skillId) {
        Debug.logString("技能ID：" + skillId);
        if (skillId == 0) {
            return;
        }
        setFrame(skillId);
        String[] rr = DataTable.load("jineng").getRow(skillId);
        // Column 14 is parsed as a byte, so it must fit in -128..127 before it is widened.
        flags = (short) Byte.parseByte(rr[14]);// 标志
        name = rr[1];
        nextId = Short.parseShort(rr[2]);
        upgradeCost = Short.parseShort(rr[3]);
        rank = Byte.parseByte(rr[4]);
        // The stored value is one above the table value, so 4 in the table gives 5.
        maxLevel = (byte) (Byte.parseByte(rr[5]) + 1);
        manaCost = Byte.parseByte(rr[6]);
        power = Short.parseShort(rr[7]);
        radius = Short.parseShort(rr[8]);
        duration = Short.parseShort(rr[9]);
        description = rr[10];
        detail = rr[13];
        // Column 11 lists targets separated by '|', each written as "key,name". Without a name
        // part the key doubles as the name, so "a|b,B" gives keys a,b and names a,B.
        String[] raw = GfxUtil.splitString(rr[11], '|');
        targetNames = new String[raw.length];
        targetKeys = new String[raw.length];
        for (int i = 0; i < raw.length; i++) {
            String[] tt = GfxUtil.splitString(raw[i], ',');
            targetKeys[i] = tt[0];
            if (tt.length > 1) {
                targetNames[i] = tt[1];
            } else {
                targetNames[i] = tt[0];
            }
        }
        mpCost = Byte.parseByte(rr[12]);
        targetType = Byte.parseByte(rr[15]);
        // Column 16 holds a numeric character code, not the character itself.
        hotkey = (char) Integer.parseInt(rr[16]);

    }

    private BattleRole owner;

    public void setOwner(BattleRole owner) {this.owner = owner;}
    public byte level = 1;
    public byte targetType;
    public String[] targetNames;
    public String[] targetKeys;
    public short nextId;
    // 后续技能
    short upgradeCost;
    // 升级需要点数
    public byte rank;
    public byte maxLevel;
    // 可能的最高等级
    public int manaCost;
    public short power;
    public short radius;
    public short duration;
    public char hotkey;
    String description = "";
    // 说明文字
    String detail = "";
    // 详细说明文字

    public int upgrade() {
        // nextId 0 marks the end of the chain. Otherwise level rises and every field is reloaded
        // from the next row, replacing the name and costs.
        if (nextId == 0) {
            return -1;
            // 已不可升级
        }
        level++;
        load(nextId);
        return 0;
    }

    public int getUpgradeCost() {
        return this.upgradeCost;
    }

    public String getDescription() {
        return description;
    }

    public String describe() {
        StringBuffer buf = new StringBuffer();
        buf.append("剩余魂气:").append(Item.points).append("/n*");
        buf.append("升级消耗魂气:").append(getUpgradeCost()).append("/n*");
        buf.append(detail);
        return buf.toString();
    }

    public byte mpCost;
}// 技能
