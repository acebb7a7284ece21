/*
 * Builds a skill from one row of the jineng data table, parsing each column into a field, while id
 * 0 keeps the defaults. upgrade raises level and reloads from the row named by nextId. describe
 * joins the shared point count, the upgrade cost and the detail text.
 */
package unnamed;

public class Skill extends Actor {

    public String name = "技能";

    public Skill(BattleRole owner, int skillId) {
        this.owner = owner;
        load(skillId);
    }

    public void load(int skillId) {
        Debug.logString("技能ID：" + skillId);
        if (skillId == 0) {
            return;
        }
        setId(skillId);
        String[] rr = DataTable.load("jineng").getRow(skillId);
        kind = Byte.parseByte(rr[14]);// 类型
        name = rr[1];
        nextId = Short.parseShort(rr[2]);
        upgradeCost = Short.parseShort(rr[3]);
        targetCount = Byte.parseByte(rr[4]);
        // The stored turn count is one more than the table value, so 2 in the table gives 3.
        statusTurns = (byte) (Byte.parseByte(rr[5]) + 1);
        chance = Byte.parseByte(rr[6]);
        power = Short.parseShort(rr[7]);
        effectBits = Short.parseShort(rr[8]);
        useCost = Short.parseShort(rr[9]);
        description = rr[10];
        detail = rr[13];
        // Column 11 lists effect sprites separated by '|', each written as "sprite,image". Without
        // an image part the sprite name doubles as the image name, so "a|b,B" gives sprites a,b
        // and images a,B.
        String[] raw = GfxUtil.splitString(rr[11], '|');
        imageNames = new String[raw.length];
        spriteNames = new String[raw.length];
        for (int i = 0; i < raw.length; i++) {
            String[] tt = GfxUtil.splitString(raw[i], ',');
            spriteNames[i] = tt[0];
            if (tt.length > 1) {
                imageNames[i] = tt[1];
            } else {
                imageNames[i] = tt[0];
            }
        }
        effectType = Byte.parseByte(rr[12]);
        targetType = Byte.parseByte(rr[15]);
        // Column 16 holds the character's numeric code, so 53 gives '5'.
        hotkey = (char) Integer.parseInt(rr[16]);

    }

    private BattleRole owner;

    public void setOwner(BattleRole owner) {this.owner = owner;}
    public byte level = 1;
    public byte targetType;
    public String[] imageNames;
    public String[] spriteNames;
    public short nextId;
    // 后续技能
    short upgradeCost;
    // 升级需要点数
    public byte targetCount;
    public byte statusTurns;
    public int chance;
    public short power;
    public short effectBits;
    public short useCost;
    public char hotkey;
    String description = "";
    // 说明文字
    String detail = "";
    // 详细说明文字

    public int upgrade() {
        // Returns -1 with no change when there is no next skill. Otherwise level rises and the
        // fields are reloaded from nextId's row, which leaves level alone.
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

    public byte effectType;
}// 技能
