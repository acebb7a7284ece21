/*
 * Models a piece of equipment whose shown stats follow from per-item base and per-level values and
 * the current level held in Item. loadFromTable fills an instance from one table row and sets each
 * *AtLevel field to its base, or the copy constructor duplicates an already loaded one; the text
 * methods and levelUp read those fields afterwards. levelUp raises the level up to maxLevel and
 * recomputes the stats. For items carrying a skill it also moves skillId forward and upgrades or
 * teaches that skill on the owning role found through PlayerMenu. getDescription shows the current
 * stats, while getUpgradeDescription and getUpgradeCost price and preview the next level.
 */
package unnamed;

/**
 * super.level is the current level. The *AtLevel fields hold the stats for that level, and
 * levelUp recomputes them from base and per-level values.
 */
public class Equipment extends Item {
   /**
    * Matched against 200, 300 and 400 by getRoleLabel, and passed to PlayerMenu.findRole by
    * levelUp to find the wearer whose skill grows.
    */
   public short roleId;
   /**
    * Set by loadFromTable to 3 when the item carries a skill and 9 otherwise; levelUp stops
    * raising the level once it reaches this value.
    */
   public byte maxLevel;
   public short requiredLevel;
   /**
    * Begins equal to baseCost. Each levelUp sets it to baseCost + (level-1)*costPerLevel, which is
    * the cost getUpgradeCost gave just before that level-up. Only the category 5 preview reads it.
    */
   public short upgradeBase;
   public short baseCost;
   public short costPerLevel;
   public short lifeAtLevel;
   public short baseLife;
   public short lifePerLevel;
   public short spiritAtLevel;
   public short baseSpirit;
   public short spiritPerLevel;
   public short attackAtLevel;
   public short baseAttack;
   public short attackPerLevel;
   public short defenseAtLevel;
   public short baseDefense;
   public short defensePerLevel;
   public short dodgeAtLevel;
   public short baseDodge;
   public short dodgePerLevel;
   public short critAtLevel;
   public short baseCrit;
   public short critPerLevel;
   public short powerAtLevel;
   public short basePower;
   public short powerPerLevel;
   /**
    * Shown only for category 5. levelUp adds 50 to it on each level when it is nonzero, and the
    * preview shows 50 more than the current value.
    */
   public short furyBonus;
   /**
    * Zero means no attached skill, which gives maxLevel 9 and keeps levelUp from touching any
    * role's skills.
    */
   public short skillId;
   // Set by BattleRole.equip when the wearer already knew skillId, so unequip does not forget it.
   public boolean skillKnown;

   /**
    * Leaves every field at its default; loadFromTable or the copy constructor is what gives the
    * instance usable values.
    */
   public Equipment() {
   }

   /**
    * Copies other's item and stat fields one by one, so levelling the copy changes only its own
    * numbers; name and text fields share the same immutable String objects.
    */
   public Equipment(Equipment other) {
      super.name = other.name;
      super.category = other.category;
      super.sortOrder = other.sortOrder;
      super.id = other.id;
      this.roleId = other.roleId;
      super.level = other.level;
      this.requiredLevel = other.requiredLevel;
      this.upgradeBase = other.upgradeBase;
      this.baseCost = other.baseCost;
      this.costPerLevel = other.costPerLevel;
      this.lifeAtLevel = other.lifeAtLevel;
      this.baseLife = other.baseLife;
      this.lifePerLevel = other.lifePerLevel;
      this.spiritAtLevel = other.spiritAtLevel;
      this.baseSpirit = other.baseSpirit;
      this.spiritPerLevel = other.spiritPerLevel;
      this.attackAtLevel = other.attackAtLevel;
      this.baseAttack = other.baseAttack;
      this.attackPerLevel = other.attackPerLevel;
      this.defenseAtLevel = other.defenseAtLevel;
      this.baseDefense = other.baseDefense;
      this.defensePerLevel = other.defensePerLevel;
      this.dodgeAtLevel = other.dodgeAtLevel;
      this.baseDodge = other.baseDodge;
      this.dodgePerLevel = other.dodgePerLevel;
      this.critAtLevel = other.critAtLevel;
      this.baseCrit = other.baseCrit;
      this.critPerLevel = other.critPerLevel;
      this.powerAtLevel = other.powerAtLevel;
      this.basePower = other.basePower;
      this.powerPerLevel = other.powerPerLevel;
      this.furyBonus = other.furyBonus;
      this.skillId = other.skillId;
      super.iconId = other.iconId;
      super.description = other.description;
      super.secondaryText = other.secondaryText;
      super.soulValue = other.soulValue;
      super.baseSoulValue = other.baseSoulValue;
      super.shopLevel = other.shopLevel;
      this.baseCost = other.baseCost;
      super.soulPerLevel = other.soulPerLevel;
      super.price = other.price;
      super.sellPrice = other.sellPrice;
      super.count = other.count;
      this.maxLevel = other.maxLevel;
   }

   /**
    * Reads row itemId of the "zhuangbei" table by column position. Only categories 0–5 fill the
    * stats; any other category sets just id, category and sortOrder. A malformed number throws
    * NumberFormatException out of this method.
    */
   public void loadFromTable(int itemId) {
      // The cast keeps only the low 16 bits, so an itemId above 32767 becomes negative here while
      // getRow still receives the full int.
      super.id = (short)itemId;
      Debug.logString("装备ID：" + itemId);
      String[] dataArr = DataTable.load("zhuangbei").getRow(itemId);
      // Category comes from column 2 and is parsed before the switch, so a row with any other
      // category still records it.
      super.category = Byte.parseByte(dataArr[2]);
      // Sort order equals the item id, so equipment sorts by id.
      super.sortOrder = (short)itemId;
      switch(super.category) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
         // Every loaded equipment starts at level 1, which is what the base values below describe.
         super.level = 1;
         super.name = dataArr[1];
         super.shopLevel = Short.parseShort(dataArr[3]);
         super.price = Short.parseShort(dataArr[4]);
         // Uses integer division, so a price of 7 gives a sell price of 3.
         super.sellPrice = (short)(super.price / 2);
         // Column 5 has the form "roleId*requiredLevel", so "200*15" gives roleId 200 and
         // requiredLevel 15.
         String[] strArr1 = GfxUtil.splitString(dataArr[5], '*');
         this.roleId = Short.parseShort(strArr1[0]);
         this.requiredLevel = Short.parseShort(strArr1[1]);
         this.baseCost = Short.parseShort(dataArr[6]);
         // Each *AtLevel starts at its base value, which matches what levelUp's formulas give at
         // level 1 for the (level-1) stats.
         this.upgradeBase = this.baseCost;
         this.costPerLevel = Short.parseShort(dataArr[7]);
         this.baseLife = Short.parseShort(dataArr[8]);
         this.lifeAtLevel = this.baseLife;
         this.lifePerLevel = Short.parseShort(dataArr[9]);
         this.baseSpirit = Short.parseShort(dataArr[10]);
         this.spiritAtLevel = this.baseSpirit;
         this.spiritPerLevel = Short.parseShort(dataArr[11]);
         this.baseAttack = Short.parseShort(dataArr[12]);
         this.attackAtLevel = this.baseAttack;
         this.attackPerLevel = Short.parseShort(dataArr[13]);
         this.baseDefense = Short.parseShort(dataArr[14]);
         this.defenseAtLevel = this.baseDefense;
         this.defensePerLevel = Short.parseShort(dataArr[15]);
         this.baseDodge = Short.parseShort(dataArr[16]);
         this.dodgeAtLevel = this.baseDodge;
         this.dodgePerLevel = Short.parseShort(dataArr[17]);
         this.baseCrit = Short.parseShort(dataArr[18]);
         this.critAtLevel = this.baseCrit;
         this.critPerLevel = Short.parseShort(dataArr[19]);
         this.basePower = Short.parseShort(dataArr[20]);
         this.powerAtLevel = this.basePower;
         this.powerPerLevel = Short.parseShort(dataArr[21]);
         super.iconId = Byte.parseByte(dataArr[22]);
         super.baseSoulValue = Short.parseShort(dataArr[23]);
         super.soulValue = super.baseSoulValue;
         super.soulPerLevel = Short.parseShort(dataArr[24]);
         this.skillId = Short.parseShort(dataArr[25]);
         this.furyBonus = Short.parseShort(dataArr[26]);
         // Skill-bearing items cap at 3 levels and others at 9; getSkillCap applies the same rule
         // to the current skillId.
         this.maxLevel = (byte)(this.skillId == 0 ? 9 : 3);
      }

   }

   /**
    * Builds a comma-separated summary from the *AtLevel fields, so it reflects the last load or
    * levelUp. Categories 0 to 4 show name, level, role label, required level and two
    * category-specific stats. Category 5 shows six stats, the fury value and the skill name, but
    * no role or level requirement. Any other category yields an empty string.
    */
   public String getDescription() {
      if (super.category == 0) {
         return super.name + "," + "等级:" + super.level + "," + this.getRoleLabel() + "," + "限人物等级:" + this.requiredLevel + "," + "攻击:+" + this.attackAtLevel + "," + "暴击:+" + this.critAtLevel;
      } else if (super.category == 1) {
         return super.name + "," + "等级:" + super.level + "," + this.getRoleLabel() + "," + "限人物等级:" + this.requiredLevel + "," + "血:+" + this.lifeAtLevel + "," + "防御:+" + this.defenseAtLevel;
      } else if (super.category == 2) {
         return super.name + "," + "等级:" + super.level + "," + this.getRoleLabel() + "," + "限人物等级:" + this.requiredLevel + "," + "防御:+" + this.defenseAtLevel + "," + "暴击:+" + this.critAtLevel;
      } else if (super.category == 3) {
         return super.name + "," + "等级:" + super.level + "," + this.getRoleLabel() + "," + "限人物等级:" + this.requiredLevel + "," + "防御:+" + this.defenseAtLevel + "," + "身法:+" + this.powerAtLevel;
      } else if (super.category == 4) {
         return super.name + "," + "等级:" + super.level + "," + this.getRoleLabel() + "," + "限人物等级:" + this.requiredLevel + "," + "灵力:+" + this.spiritAtLevel + "," + "闪避:+" + this.dodgeAtLevel;
      } else {
         return super.category == 5 ? super.name + "," + "等级:" + super.level + "," + "血:+" + this.lifeAtLevel + "," + "灵力:+" + this.spiritAtLevel + "," + "攻击:+" + this.attackAtLevel + "," + "防御:+" + this.defenseAtLevel + "," + "闪避:+" + this.dodgeAtLevel + "," + "身法:+" + this.powerAtLevel + "," + "怒气槽:+" + this.furyBonus + "," + "附带技能:" + getSkillName(this.skillId) : "";
      }
   }

   /**
    * Maps skill ids to a name in blocks of three (97–99, 100–102 and so on up to 112–114). An id
    * of 97 keeps its name after two level-ups take it to 99. Ids outside 97–114 give an empty
    * string.
    */
   private static String getSkillName(int skillId) {
      if (skillId >= 97 && skillId <= 99) {
         return "狂击咒";
      } else if (skillId >= 100 && skillId <= 102) {
         return "暴击咒";
      } else if (skillId >= 103 && skillId <= 105) {
         return "红莲咒";
      } else if (skillId >= 106 && skillId <= 108) {
         return "圣莲咒";
      } else if (skillId >= 109 && skillId <= 111) {
         return "仙音咒";
      } else {
         return skillId >= 112 && skillId <= 114 ? "神音咒" : "";
      }
   }

   /**
    * Previews the next level. "/n" is the literal two-character marker, not a newline. Cost is
    * baseCost + level*costPerLevel, so 100, 20 and level 2 give 140. Category 5 uses upgradeBase
    * instead.
    */
   public String getUpgradeDescription() {
      // For categories 0 to 4 each branch computes the next level's stats with the formulas
      // levelUp will apply after incrementing, so the shown numbers match what levelUp then
      // stores. For example, attack base 10 and per-level 4 at level 1 show 14, which levelUp
      // writes as 10 + (2-1)*4.
      if (super.category == 0) {
         return "剩余魂气:" + Item.points + "/n" + "*升级消耗魂气:" + (this.baseCost + super.level * this.costPerLevel) + "/n*" + super.name + (super.level + 1) + "/" + this.maxLevel + "," + "攻击:+" + (this.baseAttack + super.level * this.attackPerLevel) + "," + "暴击:+" + (this.baseCrit + super.level * this.critPerLevel);
      } else if (super.category == 1) {
         // Life uses (level+1)*lifePerLevel here because levelUp multiplies life by the new level
         // rather than by level-1.
         return "剩余魂气:" + Item.points + "/n" + "*升级消耗魂气:" + (this.baseCost + super.level * this.costPerLevel) + "/n*" + super.name + (super.level + 1) + "/" + this.maxLevel + "," + "血:+" + (this.baseLife + (super.level + 1) * this.lifePerLevel) + "," + "防御:+" + (this.baseDefense + super.level * this.defensePerLevel);
      } else if (super.category == 2) {
         return "剩余魂气:" + Item.points + "/n" + "*升级消耗魂气:" + (this.baseCost + super.level * this.costPerLevel) + "/n*" + super.name + (super.level + 1) + "/" + this.maxLevel + "," + "防御:+" + (this.baseDefense + super.level * this.defensePerLevel) + "," + "暴击:+" + (this.baseCrit + super.level * this.critPerLevel);
      } else if (super.category == 3) {
         return "剩余魂气:" + Item.points + "/n" + "*升级消耗魂气:" + (this.baseCost + super.level * this.costPerLevel) + "/n*" + super.name + (super.level + 1) + "/" + this.maxLevel + "," + "防御:+" + (this.baseDefense + super.level * this.defensePerLevel) + "," + "身法:" + (this.basePower + super.level * this.powerPerLevel);
      } else if (super.category == 4) {
         return "剩余魂气:" + Item.points + "/n" + "*升级消耗魂气:" + (this.baseCost + super.level * this.costPerLevel) + "/n*" + super.name + (super.level + 1) + "/" + this.maxLevel + "," + "灵力:+" + (this.baseSpirit + (super.level + 1) * this.spiritPerLevel) + "," + "闪避:+" + (this.baseDodge + super.level * this.dodgePerLevel);
      } else {
         // Category 5 prices the next level from upgradeBase rather than baseCost. It shows the
         // fury value as 50 + furyBonus, matching the +50 levelUp applies when furyBonus is
         // nonzero. Other categories get an empty string.
         return super.category == 5 ? "剩余魂气:" + Item.points + "/n" + "*升级消耗魂气:" + (this.upgradeBase + super.level * this.costPerLevel) + "/n*" + super.name + (super.level + 1) + "/" + this.maxLevel + "," + "血:+" + (this.baseLife + (super.level + 1) * this.lifePerLevel) + "," + "灵力:+" + (this.baseSpirit + (super.level + 1) * this.spiritPerLevel) + "," + "攻击:+" + (this.baseAttack + super.level * this.attackPerLevel) + "," + "防御:+" + (this.baseDefense + super.level * this.defensePerLevel) + "," + "闪避:+" + (this.baseDodge + super.level * this.dodgePerLevel) + "," + "身法:" + (this.basePower + super.level * this.powerPerLevel) + "," + "怒气槽:+" + (50 + this.furyBonus) + "," + "附带技能:" + getSkillName(this.skillId) : "";
      }
   }

   /**
    * Roles 200, 300 and 400 each get their own exclusive label; any other roleId, including 0,
    * gets the shared non-exclusive label.
    */
   private String getRoleLabel() {
      if (this.roleId == 200) {
         return "梦魅专用";
      } else if (this.roleId == 300) {
         return "崔牛专用";
      } else {
         return this.roleId == 400 ? "姜诗专用" : "非专属装备";
      }
   }

   /**
    * Returns 3 when a skill is attached and 9 otherwise, the rule loadFromTable uses for maxLevel,
    * but evaluated on the current skillId.
    */
   public int getSkillCap() {
      return this.skillId != 0 ? 3 : 9;
   }

   /**
    * Cost of going from the current level to the next, matching the figure the previews for
    * categories 0 to 4 print. With baseCost 50 and costPerLevel 10, level 1 costs 60 and level 3
    * costs 80.
    */
   public int getUpgradeCost() {
      return this.baseCost + super.level * this.costPerLevel;
   }

   /**
    * Does nothing at maxLevel. Life and spirit use level*perLevel, while the other stats use
    * (level-1)*perLevel. At level 2, life is base + 2*per but attack is base + per. Results wrap
    * once they pass the short range.
    */
   public void levelUp() {
      // The check uses the level before incrementing, so an item at maxLevel-1 can still rise once
      // to maxLevel.
      if (super.level < this.maxLevel) {
         // Incremented first, because every formula below reads the new level.
         ++super.level;
         this.lifeAtLevel = (short)(this.baseLife + super.level * this.lifePerLevel);
         this.spiritAtLevel = (short)(this.baseSpirit + super.level * this.spiritPerLevel);
         this.attackAtLevel = (short)(this.baseAttack + (super.level - 1) * this.attackPerLevel);
         this.defenseAtLevel = (short)(this.baseDefense + (super.level - 1) * this.defensePerLevel);
         this.dodgeAtLevel = (short)(this.baseDodge + (super.level - 1) * this.dodgePerLevel);
         this.critAtLevel = (short)(this.baseCrit + (super.level - 1) * this.critPerLevel);
         this.powerAtLevel = (short)(this.basePower + (super.level - 1) * this.powerPerLevel);
         // With baseCost 100 and costPerLevel 20, going from level 2 to 3 stores 140, the same
         // cost getUpgradeCost reported at level 2.
         this.upgradeBase = (short)(this.baseCost + (super.level - 1) * this.costPerLevel);
         // Starting from baseSoulValue, this grows by soulPerLevel per level, the values loaded from
         // columns 23 and 24.
         super.soulValue = (short)(super.baseSoulValue + (super.level - 1) * super.soulPerLevel);
         // The role is looked up by roleId. Without a role the skill and skillId are left
         // unchanged.
         BattleRole role = PlayerMenu.findRole(this.roleId);
         if (this.skillId != 0 && role != null) {
            // Looks up the skill under the old id before skillId is incremented, so an existing
            // skill is upgraded in place while skillId moves to the next id.
            Skill targetSkill = role.findSkill(this.skillId);
            ++this.skillId;
            if (targetSkill != null) {
               targetSkill.upgrade();
            } else {
               // When the wearer lacks the old skill, it is taught the new id instead; a missing
               // skill 97 makes the role learn 98.
               role.learnSkill(this.skillId);
            }
         }

         // Only items loaded with a nonzero fury bonus grow it, by 50 per level, so 30 becomes 80
         // and then 130; a zero bonus stays zero.
         if (this.furyBonus != 0) {
            Debug.logString("武器升级---------");
            this.furyBonus = (short)(this.furyBonus + 50);
         }
      }

   }
}
