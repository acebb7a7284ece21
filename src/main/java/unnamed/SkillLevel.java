package unnamed;

public class SkillLevel
{
	public byte level;
	public byte type;
	public short costSoul;
	public short effectId;
	public byte state;
	public short attackUp;
	public short defenseUp;
	public short hpUp;
	public short mpUp;
	public short speedUp;
	public short critUp;
	public short luckUp;
	public String name = "";
	String description = "";
	String upgradeInfo = "";
	public BattleRole owner;
	private static final short[] effectIds = {115, 118, 121, 124};

	public SkillLevel(int lv) {
		loadLevel(lv);
	}

	/**
	 * lv 0 skips the table lookup and keeps the defaults: empty strings, zero stats and state 0.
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
		this.effectId = Short.parseShort(row[4]);
		this.state = Byte.parseByte(row[5]);
		this.attackUp = Short.parseShort(row[6]);
		this.defenseUp = Short.parseShort(row[7]);
		this.hpUp = Short.parseShort(row[8]);
		this.mpUp = Short.parseShort(row[9]);
		this.speedUp = Short.parseShort(row[10]);
		this.critUp = Short.parseShort(row[11]);
		this.luckUp = Short.parseShort(row[12]);
		this.description = row[13];
		this.upgradeInfo = row[14];
	}

	/**
	 * Applies the bonuses, then stores this level in the frames slot whose grid offset equals
	 * level. If no slot matches, nothing is stored.
	 */
	public void bindOwner(BattleRole role) {
		this.owner = role;
		applyEffect();
		for (int i = 0; i < role.gridOffsets.length; i++)
			if (this.level == role.gridOffsets[i]) {
				role.frames[i] = this;
				break;
			}
	}

	public boolean isUnlocked() {
		return this.state == 0;
	}

	/**
	 * state holds the next level id; 0 means there is none, giving -1. -2 means too few points,
	 * and nothing changes. On success the points are spent, the owner's slots move to the new
	 * level, and the new row's bonuses are added on top of the old ones.
	 */
	public int levelUp() {
		if (this.state == 0) {
			return -1;
		}
		int i = getCost();
		if (i > Item.points) {
			return -2;
		}
		Item.addPoints(-i);
		for (int j = 0; j < this.owner.gridOffsets.length; j++) {
			if (this.owner.gridOffsets[j] == this.level) {
				this.owner.gridOffsets[j] = this.state;
			}
		}
		loadLevel(this.state);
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
	 * The ids in effectIds teach a new skill; any other nonzero id upgrades the owner's skill with
	 * id effectId - 1. The stat bonuses are added on every call, so they accumulate across
	 * bindOwner and levelUp. Hotkeys 1 to 4 copy manaCost and power into the owner's matching byte
	 * fields, truncated to byte.
	 */
	private void applyEffect() {
		Skill skill = null;
		if (this.effectId != 0) {
			int i = 1;
			for (int j = 0; j < effectIds.length; j++) {
				if (this.effectId == effectIds[j]) {
					skill = this.owner.learnSkill(this.effectId);
					i = 0;
					break;
				}
			}
			if (i != 0) {
				skill = this.owner.findSkill(this.effectId - 1);
				if (skill != null)
					skill.upgrade();
				else
					Debug.logString("境界技能强化失败------------,检查原因");
			}
		}
		this.owner.maxHp += this.attackUp;
		this.owner.maxMp += this.defenseUp;
		this.owner.attack += this.hpUp;
		this.owner.defense += this.mpUp;
		this.owner.dodgeRate += this.speedUp;
		this.owner.speed = (short) (this.owner.speed + this.critUp);
		this.owner.power = (short) (this.owner.power + this.luckUp);
		if (skill != null)
			if (skill.hotkey == 1) {
				this.owner.spellTarget = (byte) skill.manaCost;
				this.owner.spellSlot = (byte) skill.power;
			} else if (skill.hotkey == 2) {
				this.owner.spellCharges = (byte) skill.manaCost;
				this.owner.spellCooldown = (byte) skill.power;
			} else if (skill.hotkey == 3) {
				this.owner.spellCost = (byte) skill.manaCost;
				this.owner.spellPower = (byte) skill.power;
			} else if (skill.hotkey == 4) {
				this.owner.counterRate = (byte) skill.manaCost;
				this.owner.spellRange = (byte) skill.power;
			}
	}
}
