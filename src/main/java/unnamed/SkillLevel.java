package unnamed;

public class SkillLevel
{
	public byte level;
	public byte type;
	public short costSoul;
	public short skillId;
	public byte nextLevel;
	public short hpUp;
	public short mpUp;
	public short attackUp;
	public short defenseUp;
	public short dodgeUp;
	public short critUp;
	public short powerUp;
	public String name = "";
	String description = "";
	String upgradeInfo = "";
	public BattleRole owner;
	private static final short[] newSkillIds = {115, 118, 121, 124};

	public SkillLevel(int lv) {
		loadLevel(lv);
	}

	/**
	 * lv 0 skips the table lookup and keeps the defaults: empty strings, zero stats and nextLevel 0.
	 * Otherwise columns 1 to 14 of the "jingjie" row fill the fields.
	 */
	private void loadLevel(int lv) {
		if (lv == 0) {
			return;
		}
		this.level = (byte) lv;
		String[] row = DataTable.load("jingjie").getRow(lv);
		this.name = row[1];
		this.type = Byte.parseByte(row[2]);
		this.costSoul = Short.parseShort(row[3]);
		this.skillId = Short.parseShort(row[4]);
		this.nextLevel = Byte.parseByte(row[5]);
		this.hpUp = Short.parseShort(row[6]);
		this.mpUp = Short.parseShort(row[7]);
		this.attackUp = Short.parseShort(row[8]);
		this.defenseUp = Short.parseShort(row[9]);
		this.dodgeUp = Short.parseShort(row[10]);
		this.critUp = Short.parseShort(row[11]);
		this.powerUp = Short.parseShort(row[12]);
		this.description = row[13];
		this.upgradeInfo = row[14];
	}

	/**
	 * Applies the bonuses, then stores this level in the realms slot whose realm id equals
	 * level. If no slot matches, nothing is stored.
	 */
	public void bindOwner(BattleRole role) {
		this.owner = role;
		applyEffect();
		for (int i = 0; i < role.realmIds.length; i++)
			if (this.level == role.realmIds[i]) {
				role.realms[i] = this;
				break;
			}
	}

	public boolean isMaxLevel() {
		return this.nextLevel == 0;
	}

	/**
	 * nextLevel holds the next level id; 0 means there is none, giving -1. -2 means too few points,
	 * and nothing changes. On success the points are spent, the owner's slots move to the new
	 * level, and the new row's bonuses are added on top of the old ones.
	 */
	public int levelUp() {
		if (this.nextLevel == 0) {
			return -1;
		}
		int i = getCost();
		if (i > Item.points) {
			return -2;
		}
		Item.addPoints(-i);
		for (int j = 0; j < this.owner.realmIds.length; j++) {
			if (this.owner.realmIds[j] == this.level) {
				this.owner.realmIds[j] = this.nextLevel;
			}
		}
		loadLevel(this.nextLevel);
		applyEffect();
		return 0;
	}

	public int getCost() {
		return this.costSoul;
	}

	public String getDescription() {
		return this.description;
	}

	public String getInfoText() {
		return new StringBuffer().append("剩余魂氣:").append(Item.points)
			.append("/n*").append("升级消耗魂气:").append(getCost()).append("/n*")
			.append(this.upgradeInfo).toString();
	}

	/**
	 * The ids in newSkillIds teach a new skill; any other nonzero id upgrades the owner's skill with
	 * id skillId - 1. The stat bonuses are added on every call, so they accumulate across
	 * bindOwner and levelUp. Hotkeys 1 to 4 copy chance and power into the owner's matching byte
	 * fields, truncated to byte.
	 */
	private void applyEffect() {
		Skill skill = null;
		if (this.skillId != 0) {
			int i = 1;
			for (int j = 0; j < newSkillIds.length; j++) {
				if (this.skillId == newSkillIds[j]) {
					skill = this.owner.learnSkill(this.skillId);
					i = 0;
					break;
				}
			}
			if (i != 0) {
				skill = this.owner.findSkill(this.skillId - 1);
				if (skill != null)
					skill.upgrade();
				else
					Debug.logString("境界技能强化失败------------,检查原因");
			}
		}
		this.owner.maxHp += this.hpUp;
		this.owner.maxMp += this.mpUp;
		this.owner.attack += this.attackUp;
		this.owner.defense += this.defenseUp;
		this.owner.dodgeRate += this.dodgeUp;
		this.owner.critRate = (short) (this.owner.critRate + this.critUp);
		this.owner.power = (short) (this.owner.power + this.powerUp);
		if (skill != null)
			if (skill.hotkey == 1) {
				this.owner.doubleHitChance = (byte) skill.chance;
				this.owner.doubleHitPercent = (byte) skill.power;
			} else if (skill.hotkey == 2) {
				this.owner.tripleHitChance = (byte) skill.chance;
				this.owner.tripleHitPercent = (byte) skill.power;
			} else if (skill.hotkey == 3) {
				this.owner.reflectChance = (byte) skill.chance;
				this.owner.reflectPercent = (byte) skill.power;
			} else if (skill.hotkey == 4) {
				this.owner.counterChance = (byte) skill.chance;
				this.owner.counterPercent = (byte) skill.power;
			}
	}
}
