/*
 * Models one battle combatant: it loads its stats from the "npc" table, tracks HP, MP, rage, buffs
 * and per-status turn timers, and drives its own animation through a per-tick state machine.
 * advance dispatches on actionState each tick, and draw paints the sprite, then an HP bar or
 * confusion icon, the current state's overlay and a rising number bubble. In state 0 the action
 * gauge fills; at 200 the role ticks its status timers and then either hands control to Main with
 * state 100 (kind 0) or picks its own targets, normal attack or weighted skill (kind 1). The
 * static battleRunning flag is shared by every role and freezes all gauges while one role acts,
 * and endTurn zeroes the gauge and resumes it. Equipment, learned skills and level growth all add
 * to and subtract from the same stat fields in place.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BattleRole extends Actor {
  
  /**
   * Chooses the per-tick behavior in advance and the overlay in draw: 0 gauge/turn, 1 approach and
   * strike, 2 being hit, 3 dying, 4 casting, 6 skill hit, 7 teleport effect, 8 dodge, 9 item wait,
   * 10 counter; other values such as -1 fall through both switches and do nothing.
   */
  private byte actionState;
  /**
   * Home position; dodge and hit offsets are measured from it, and every attack, dodge and skill
   * hit ends by snapping back to it.
   */
  public short posX, posY; //站立坐标.
  
  /**
   * Stage of the teleport effect that paintTeleport steps through while actionState is 7, from 1
   * to 4.
   */
  private byte subState = 0;
  
  //战场是否正在运行.
  public static boolean battleRunning = true; //默认为运行状态.
  /**
   * Copied to Main.actorIndex when a kind 0 role's gauge fills.
   */
  private byte slotIndex;//在队伍中的序号.
  /**
   * For kind 1 only, a fresh copy of Main.gswSprite made by setState on entering state 3 and
   * played by dyingAction and paintDying.
   */
  Sprite animator;
  
  public byte[] realmIds = {1, 4, 7, 10, 13, 16, 19, 22, 25};
  
  public String name = ""; //名字.
  public int hp = 0; //血量.
  public int mp = 0; //精神.
  public byte level = 1; //等级.
  /**
   * Static, so the one cap applies to every role; levelUp stops raising level once it is reached.
   */
  public static byte maxLevel = 99; //等级上限.
  
  
  public int maxHp = 0; //满血.
  public int maxMp = 0; //满精神.
  /**
   * Upper clamp used by addExp, so gained experience beyond it is dropped.
   */
  public int maxExp = 1000000; //经验上限.

  public int attack, defense; //基本攻击属性.
  /**
   * power is added to actionGauge on every tick while the battle runs, together with gaugeBuff
   * minus gaugeDebuff; rage is kept within 0..maxRage by addRage.
   */
  public short dodgeRate, critRate, power, rage; //闪躲率 暴击率 行动槽增速 怒气值.
  public short maxRage = 50; //怒气上限.
  /**
   * Reaching 200 starts this role's turn in runTurn, and the value is then pinned at 200 until the
   * turn ends.
   */
  public short actionGauge; //行动槽.
  public int exp = 0; //当前经验.

  /**
   * Threshold for kind 1 roles: runTurn rolls 0..100 and casts a skill only when the roll is above
   * it, so 70 leaves rolls 71..100 for skills.
   */
  public byte attackChance; //普通攻击几率.
  /**
   * Each entry is an integer whose value / 100 is a skill id and whose value % 100 is its
   * selection weight, so "4530" means skill 45 with weight 30.
   */
  public String[] skillIds;
  
  public int goldReward, soulReward;
  //装备.
  public Equipment[] equipment;
  
  public boolean boosted; //爆击.

  public short baseDefense,
      medicineDrop,
      equipmentDrop;
  public byte reflectPercent,
      reflectChance,
      counterPercent,
      counterChance;
  /**
   * Set when hitAction rolls a counter and the role enters state 10.
   */
  public boolean counterFlag;
  public byte doubleHitPercent,
      doubleHitChance;

  /**
   * Picked by paintTeleport when the strike starts: double hit plays sprite sequence 6, and triple
   * hit plays sequence 7 and shakes the screen at frame 10.
   */
  public boolean doubleHit;

  public byte tripleHitPercent,
      tripleHitChance;
  //三倍攻击.
  public boolean tripleHit;
  //境界.
  public SkillLevel[] realms;

  public Skill[] skills, activeSkills, passiveSkills;
  
  public SkillEffect animation; //动画.
  
  private Skill currentSkill;
  
  //状态剩余回合.
  public byte[] statusTimers = new byte[0x0b];
  
  //中毒伤害.
  public int poisonDamage;
  
  //状态修正.
  public int gaugeBuff, gaugeDebuff, attackBuff, attackDebuff, defBuff, defDebuff, critBuff;

  //闪避位移.
  byte[] dodgeOffsets = {10, 10, 10, 10, 10, 10, 0};
  //闪避图片上浮偏移.
  byte[] missOffsets = {0, 9, 11, 13, 15, 17, 19};
  byte dodgeStep = 0;
  byte missFrame = 0;
  byte approachStep = 0;
  /**
   * Applied cumulatively to positionX by kind 1 roles after a strike, a net shift of +2 (-3 + 6 -
   * 1), after which approachAction snaps the role back to posX.
   */
  byte[] approachOffsets = {-3, 0, 0, 6, 0, 0, -1};
  //受击抖动位移.
  public byte[] hitOffsets;
  byte hitStep = 0;
  public byte shakeStepX;
  public byte shakeStepY;
  /**
   * Added cumulatively to the current position by skillHitAction, one entry per tick on each axis;
   * both are reset to null when the skill effect ends.
   */
  public byte[] shakeOffsetsX;
  public byte[] shakeOffsetsY;

  /**
   * statusTimers holds turns left per status: 0 attack buff, 1 def buff, 2 gauge buff, 3 attack
   * debuff, 4 def debuff, 5 gauge debuff, 6 crit buff, 7 poison, 8 confusion, 9 stun, 10 seal.
   */
  public void clearStun() {
    statusTimers[9] = 0;
  }

  public void clearPoison() {
    statusTimers[7] = 0;
    poisonDamage = 0;
  }

  public void clearSeal() {
    statusTimers[10] = 0;
  }

  public void clearAttackDebuff() {
    statusTimers[3] = 0;
    attackDebuff = 0;
  }

  public void clearConfusion() {
    statusTimers[8] = 0;
  }

  public void clearGaugeDebuff() {
    statusTimers[5] = 0;
    gaugeDebuff = 0;
  }

  /**
   * The defense debuff and its timer 4 are left alone here; clearAllStatus clears them.
   */
  public void clearNegativeStatus() {
    clearStun();
    clearPoison();
    clearSeal();
    clearAttackDebuff();
    clearConfusion();
    clearGaugeDebuff();
  }

  /**
   * Zeroes the remaining buff magnitudes, then replaces the timer array, so every timer is cleared
   * along with them.
   */
  public void clearAllStatus() {
    clearNegativeStatus();
    gaugeBuff = 0;
    attackBuff = 0;
    defBuff = 0;
    defDebuff = 0;
    critBuff = 0;
    statusTimers = new byte[11];
  }

  /**
   * Back to the idle state with 1 HP; addHp clamps this to maxHp.
   */
  public void revive() {
    setState(0, 0);
    addHp(1);
  }

  /**
   * addHp and addMp clamp to the maxima, so passing maxHp and maxMp fills both whatever their
   * current values.
   */
  public void restoreAll() {
    setState(0, 0);
    setBattleRunning(true);
    addHp(maxHp);
    addMp(maxMp);
    clearNegativeStatus();
  }

  public Skill getCurrentSkill() {
    return currentSkill;
  }

  public void setCurrentSkill(Skill currentSkill) {
    this.currentSkill = currentSkill;
  }
  
  /**
   * Seven equipment slots indexed by Equipment.category; empty skill arrays so learnSkill and
   * updateSkillList can copy from them.
   */
  public BattleRole() {
    this.equipment = new Equipment[7];
    this.skills = new Skill[0];
    this.activeSkills = new Skill[0];
    this.passiveSkills = new Skill[0];
  }

  public byte getSlotIndex() {
    return slotIndex;
  }

  public void setSlotIndex(int d) {
    this.slotIndex = (byte) d;
  }

  public Equipment getEquipment(int idx) {
    if (equipment == null) {
      return null;
    }
    return equipment[idx];
  }

  public Equipment[] getEquipments() {
    return equipment;
  }
  
  /**
   * Clamps to 0..maxRage; with maxRage 50, rage 48 plus 3 gives 50, and a negative amount never
   * goes below 0.
   */
  public void addRage(int amount) {
    rage = (short)Math.min(rage + amount, this.maxRage);
    rage = (short)Math.max(rage, 0);
  }
  
  /**
   * Clamps to 0..maxHp, so hp 10 with addHp(-25) gives 0, and hp never rises above maxHp.
   */
  public void addHp(int hp) {
    this.hp = Math.min(this.hp + hp, this.maxHp);
    this.hp = Math.max(this.hp, 0);
  }
  
  public void addMp(int mp) {
    this.mp = Math.min(this.mp + mp, this.maxMp);
    this.mp = Math.max(this.mp, 0);
  }

  public void addExp(int exp) {
    this.exp = Math.min(this.exp + exp, this.maxExp);
    this.exp = Math.max(this.exp, 0);
  }
  
  /**
   * checkLevelUp recurses, so one large gain can raise several levels.
   */
  public void gainExp(int exp) {
    this.addExp(exp);
    this.checkLevelUp();
  }

  public void setActionState(int s) {
    actionState = (byte) s;
  }

  public int getActionState() {
    return actionState;
  }
  
  public void setHomePosition(int x, int y) {
    this.posX = (short)x;
    this.posY = (short)y;
  }

  /**
   * Removing the item in the same category first keeps its bonuses from being counted twice;
   * skillKnown records whether the granted skill was already known, so unequip removes only a
   * skill this item taught.
   */
  public void equip(Equipment equip) {
    /*
     * 装备前先脱下.
     */
    this.unequip(equip.category);
    if (equip != null) {
      this.maxHp += equip.lifeAtLevel; //最大生命.
      this.maxMp += equip.spiritAtLevel;//最大精神.
      this.attack += equip.attackAtLevel;//攻击.
      this.defense += equip.defenseAtLevel;//防御.
      this.dodgeRate += equip.dodgeAtLevel;//闪躲率.
      this.critRate += equip.critAtLevel;//暴击.
      this.power += equip.powerAtLevel;//行动槽增速.
      this.maxRage += equip.furyBonus;
      if (equip.skillId != 0) {
        Skill skill = this.findSkill(equip.skillId);
        equip.skillKnown = skill != null;
        if (skill == null) {
          this.learnSkill(equip.skillId);
        }
      }
    }
    equipment[equip.category] = equip;
  }

  /**
   * Reverses every bonus equip added and returns the removed item, or null when the slot was
   * empty.
   */
  public Equipment unequip(int slot) {
    Equipment eq = equipment[slot];
    if (eq != null) {
      this.maxHp -= eq.lifeAtLevel;
      this.maxMp -= eq.spiritAtLevel;
      this.attack -= eq.attackAtLevel;
      this.defense -= eq.defenseAtLevel;
      this.dodgeRate -= eq.dodgeAtLevel;
      this.critRate -= eq.critAtLevel;
      this.power -= eq.powerAtLevel;
      this.maxRage -= eq.furyBonus;
      // A skill the role knew before wearing the item stays.
      if (eq.skillId != 0 && !eq.skillKnown) {
        this.forgetSkill(eq.skillId);
      }
    }
    equipment[slot] = null;
    return eq;
  }

  public void setSubState(int state) {
    subState = (byte) state;
  }

  /**
   * Resets kind and then fills the stats from the "npc" table row for this id.
   */
  public void initFromId(int id) {
    this.setId(id);
    Debug.logString("init BattleRole ID : " + id);
    // Ids 200, 300 and 400 get kind 0, realm slots, and the per-level growth in levelUp. All
    // other ids get kind 1, draw an HP bar, and choose their own actions.
    if (id == 200 || id == 300 || id == 400) {
      this.kind = 0;
    } else {
      this.kind = 1;
    }
    String[] data = DataTable.load("npc").getRow(id);
    this.name = data[1]; //名称.
    this.level = (byte) Integer.parseInt(data[2]); //等级.
    this.exp = Integer.parseInt(data[3]); //经验.
    this.goldReward = Integer.parseInt(data[4]); //金钱奖励.
    this.soulReward = Integer.parseInt(data[5]); //魂气奖励.
    // maxHp and maxMp are taken from the same columns, so a freshly loaded role starts full.
    this.hp = Integer.parseInt(data[6]); //血量.
    this.maxHp = this.hp; //最大血量.
    this.mp = Integer.parseInt(data[7]); //精神.
    this.maxMp = this.mp; //最大精神.

    this.attack = Integer.parseInt(data[8]); //攻击.
    this.defense = Integer.parseInt(data[9]); //防御.
    this.dodgeRate = (short) Integer.parseInt(data[10]); //闪躲.
    this.critRate = (short) Integer.parseInt(data[11]); //暴击.

    this.sprite = GfxUtil.createSprite("/emjl/" + data[12], "/emjl/" + data[13]);

    this.attackChance = Byte.parseByte(data[14]);

    this.skillIds = GfxUtil.splitString(data[15], ',');

    this.baseDefense = Short.parseShort(data[16]);

    this.medicineDrop = Short.parseShort(data[18]);
    this.equipmentDrop = Short.parseShort(data[19]);

    int skillId = 0;
    /* 学习技能. */
    for (int i = 0; i < skillIds.length; i++) {
      skillId = Integer.parseInt(skillIds[i]) / 100;
      if (skillId == 0) {
        break;
      }
      this.learnSkill(skillId);
    }

    // The byte cast wraps the column into -128..127 before widening, so a table value of 200
    // becomes a power of -56.
    this.power = (short) ((byte) Integer.parseInt(data[21]));


    /* 加载图片 */
    if ((id == 200 || id == 300 || id == 400) && this.realms == null) {
      this.realms = new SkillLevel[9];
    }
  }

  public int getTotalAttack() {
    // Gauge buffs only feed the action gauge, not attack.
    return attack + attackBuff - attackDebuff;
  }

  public int getTotalCrit() {
    return critRate + critBuff;
  }

  /**
   * Defense with its buff added and its debuff subtracted; runTurn zeroes each part when its timer
   * runs out.
   */
  public int getTotalDefense() {
    return defense + defBuff - defDebuff;
  }

  /**
   * Actor.advance runs first, then the state's per-tick logic; state 7 does its work in
   * paintTeleport during draw instead.
   */
  public void advance() {
    super.advance();
    switch (actionState) {
      case 0:
        this.runTurn();
        break;
      case 1:
        this.approachAction();
        break;
      case 2:
        this.hitAction();
        break;
      case 3:
        this.dyingAction();
        break;
      case 4:
        this.skillAction();
        break;
      case 6:
        this.skillHitAction();
        break;
      case 7:
        idleAction();
        break;
      case 8:
        dodgeAnim();
        break;
      case 9:
        waitAction();
        break;
      case 10:
        counterAttack();
        break;
      default:
        break;
    }
  }

  public void draw(Graphics g, int x, int y) {
    super.draw(g, x, y);
    
    // Kind 0 roles that are alive show the confusion icon while timer 8 is positive.
    if (kind == 0 && actionState != 3) {
      if(statusTimers[8] > 0) {
        Main.bufSprite.setSequence(0x08);
        Main.bufSprite.draw(g, positionX + sprite.getPartWidth(0) / 2 - 5, positionY -  sprite.getPartHeight(0) / 2 - 10);
      }
    }
    // Kind 1 bar: a 27x4 frame whose fill width is 26 * hp / maxHp, so 250 of 1000 HP fills 6 px.
    if (kind == 1 && actionState != 3) { //绘制血条.
      int spriteHeight = sprite.getPartHeight(0);

      x -= 10;
      y -= spriteHeight + 5;
      // For these three sheets the offset is cancelled and the bar is placed 30 px below the given
      // y instead (-10 + 40, since the earlier spriteHeight + 5 is added back).
      if (sprite.getSheetName().endsWith("b19.sprite")) {
        y = y + spriteHeight + 5 + 40;
      } else if (sprite.getSheetName().endsWith("b15.sprite")) {
        y = y + spriteHeight + 5 + 40;
      } else if (sprite.getSheetName().endsWith("b20.sprite")) {
        y = y + spriteHeight + 5 + 40;
      }
      g.setColor(0x4c123d);
      g.fillRect(x, y, 27, 4);

      g.setColor(0x0d0f10);
      g.drawRect(x, y, 27, 4);

      g.setColor(0xf5234c);
      g.fillRect(x + 1, y + 1, 26 * hp / maxHp, 3);
    }
    switch (actionState) {
      case 3:
        this.paintDying(g);
        break;
      case 4:
        this.paintSkill(g);
        break;
      case 6:
        this.paintAnimation(g);
        break;
      case 7:
        this.paintTeleport(g);
        break;
      case 8:
        this.paintDodge(g);
        break;
      case 9:
        this.paintWait(g);
        break;
      default:
        break;
    }
    this.paintBubble(g);
  }

  byte[] bubbleOffsets = {0, 9, 11, 13, 15, 17, 19, 22, 24, 26};
  byte bubbleFrame = 0;

  byte bubbleType = 0;
  int bubbleValue = 0;

  /**
   * A value of 0 shows nothing; type picks the digit image set, with 2 using a larger digit cell.
   */
  public void setBubble(int value, int type) {
    bubbleValue = value;
    bubbleType = (byte) type;
  }

  /**
   * Each call draws one frame and moves the number up by bubbleOffsets; frames 8 and 9 use the
   * second image, and the call after the tenth frame clears the bubble.
   */
  public void paintBubble(Graphics g) {
    if (bubbleValue == 0) {
      return;
    }
    if (bubbleFrame < bubbleOffsets.length) {
      int height = this.getSprite().getPartHeight(0);
      if (bubbleType == 0) {
        GfxUtil.drawNumber(g, (bubbleFrame < 8 ? Main.healDigitImage : Main.healDigit2Image), bubbleValue + "", positionX, positionY - bubbleOffsets[bubbleFrame] - height + 10,  20, 20, -4, Graphics.HCENTER|Graphics.TOP);
      } else if (bubbleType == 1) {
        GfxUtil.drawNumber(g, (bubbleFrame < 8 ? Main.dxDigitImage : Main.dxDigit2Image), bubbleValue + "", positionX, positionY - bubbleOffsets[bubbleFrame] - height + 10,  20, 20, -4, Graphics.HCENTER|Graphics.TOP);
      } else if (bubbleType == 2) {
        GfxUtil.drawNumber(g, (bubbleFrame < 8 ? Main.bjDigitImage : Main.bjDigit2Image), bubbleValue + "", positionX, positionY - bubbleOffsets[bubbleFrame] - height + 10,  23, 24, -4, Graphics.HCENTER|Graphics.TOP);
      }
      bubbleFrame++;
    } else {
      bubbleValue = 0;
      bubbleFrame = 0;
    }
  }

  /**
   * 反击: 当前行动者转为受击.
   */
  public void counterAttack() {
    // When the counter animation ends, this role becomes the current actor and the previous actor
    // becomes its only target, put in the hit state with a shake pattern; Main state 5 then plays
    // the hit.
    if (sprite.isAtBoundary()) {
      setState(0, 0);
      BattleRole active = Main.getInstance().getCurrentActor();
      Main.getInstance().setCurrentActor(this);
      Main.getInstance().setTargets(new BattleRole[]{active});
      active.setState(2, 0);
      active.hitOffsets = new byte[]{-2, 2, -2, -2, 2, 0};
      Main.getInstance().setState(5);
    }
  }

  /**
   * Kind 1 dying plays animator; after its first pass, while the hidden sprite is still on
   * sequence 0, it moves to sequence 1.
   */
  public void dyingAction() {
    if (kind == 1 && animator != null) {
      animator.nextFrame();
      if (animator.isAtBoundary() && sprite.getSequence() == 0) {
        animator.setSequence(1);
      }
    }
  }

  public void paintDying(Graphics g) {
    if (kind == 1 && animator != null) {
      animator.draw(g, positionX + Main.shakeX, positionY + Main.shakeY);
    }
  }

  /**
   * State 9 plays the shared fsgSprite once; at its end the role idles and Main applies the
   * selected item.
   */
  public void waitAction() {
    Main.fsgSprite.nextFrame();
    if (Main.fsgSprite.isAtBoundary()) {
      setState(0, 0);
      Main.applySelectedItem();
      // A cleared itemEndsTurn postpones endTurn by one finished wait, then is set again here.
      if (itemEndsTurn) {
        endTurn();
      } else {
        itemEndsTurn = true;
      }
    }
  }

  public void paintWait(Graphics g) {
    Main.fsgSprite.draw(g, getPositionX(), getPositionY());
  }

  public void dodgeAnim() {
    // Each step sets x from posX rather than adding to it. The last offset is 0, which returns the
    // role home. Kind 0 slides right, kind 1 slides left.
    if (dodgeStep < dodgeOffsets.length) {
      if (kind == 0) {
        setPosition(posX + dodgeOffsets[dodgeStep], posY);
      } else {
        setPosition(posX - dodgeOffsets[dodgeStep], posY);
      }
      dodgeStep++;
    } else {
      // All dodge offsets are spent, so battle time resumes and the role goes back to idle.
      Debug.logString("闪避： " + name + " 0000000000000000000000000000000");
      dodgeStep = 0;
      setBattleRunning(true);
      setState(0, 0);
    }
  }

  public void paintDodge(Graphics g) {
    if (Main.dodgeImage == null) {
      return;
    }
    int width = Main.dodgeImage.getWidth();
    int height = Main.dodgeImage.getHeight();
    int spriteHeight = getSprite().getPartHeight(0);
    if (missFrame < missOffsets.length) {
      // Frames 0-5 draw the top half of dodgeImage and frame 6 the bottom half. One extra call
      // after the last frame resets the counter.
      GfxUtil.drawImageRegion(g, Main.dodgeImage, posX, posY - missOffsets[missFrame] - spriteHeight + 15, 0, missFrame > 5 ? height / 2 : 0, width, height / 2, 0, Graphics.HCENTER | Graphics.BOTTOM);
      missFrame++;
    } else {
      missFrame = 0;
    }
  }

  /**
   * Kept empty because state 7's movement is driven by paintTeleport from draw.
   */
  public void idleAction() {}

  /**
   * 移动特效: 瞬移到目标前, 攻击后返回原位.
   */
  public void paintTeleport(Graphics g) {
    // Frames advance here in draw rather than in advance, so the teleport only moves forward while
    // the role is drawn.
    Sprite effect = Main.attackEffectSprite;
    if (effect != null) {
      int x = getPositionX();
      int y = getPositionY();
      effect.nextFrame();
      effect.draw(g, x, y);
      if (effect.isAtBoundary()) {
        // subState runs 1 -> 2 to strike and 3 -> 4 to return. 1 moves 60 px right of the first
        // target and replays the effect. 2 starts the strike with sprite sequence 6 for a double hit,
        // 7 for a triple hit, else 1. 3 returns to the standing position, and 4 goes back to idle.
        if (subState == 1) {
          BattleRole target = Main.getInstance().getTargets()[0];
          setPosition(target.positionX + 60, target.positionY + 1);
          setState(7, 0);
          setSubState(2);
          effect.setSequence(1);
        } else if (subState == 2) {
          setSpriteVisible(true);
          if (this.doubleHit) {
            setState(1, 6);
          } else if (tripleHit) {
            setState(1, 7);
          } else {
            setState(1, 1);
          }
        } else if (subState == 3) {
          setPosition(posX, posY);
          setSubState(4);
          setState(7, 0);
        } else if (subState == 4) {
          setSpriteVisible(true);
          setState(0, 0);
          setSubState(0);
        }
      }
    }
  }

  public void runTurn() {
    if (battleRunning) {
      // battleRunning is static, so once any role's gauge fills and clears it, every role's gauge
      // stops until endTurn or another setBattleRunning(true).
      actionGauge += power + gaugeBuff - gaugeDebuff;
    }
    // Below 20% HP, for example under 100 of 500, a kind 0 role switches to pose 5.
    if (kind == 0 && hp < maxHp * 20 / 100) {
      if (hp <= 0) {
        setState(3, 3);
        return;
      }
      setSpriteSequence(5);
    } else {
      setSpriteSequence(0);
    }
    // Turn start: the gauge is pinned and all gauges stop, then each timer drops by one and the
    // buff or debuff it guards is zeroed when it reaches 0.
    if (actionGauge >= 200) {
      actionGauge = 200;
      setBattleRunning(false);
      Main.getInstance().setCurrentActor(this);
      if (statusTimers[2] > 0) {
        statusTimers[2]--;
        if (statusTimers[2] == 0) {
          gaugeBuff = 0;
        }
      }
      if (statusTimers[5] > 0) {
        statusTimers[5]--;
        if (statusTimers[5] == 0) {
          gaugeDebuff = 0;
        }
      }
      //中毒.
      if (statusTimers[7] > 0) {
        addHp(-poisonDamage);
        setBubble(-poisonDamage, 1);
        statusTimers[7]--;
        if (statusTimers[7] == 0) {
          poisonDamage = 0;
        }
      }
      if (statusTimers[1] > 0) {
        statusTimers[1]--;
        if (statusTimers[1] == 0) {
          defBuff = 0;
        }
      }
      if (statusTimers[4] > 0) {
        statusTimers[4]--;
        if (statusTimers[4] == 0) {
          defDebuff = 0;
        }
      }
      if (statusTimers[6] > 0) {
        statusTimers[6]--;
        if (statusTimers[6] == 0) {
          critBuff = 0;
        }
      }
      if (statusTimers[0] > 0) {
        statusTimers[0]--;
        if (statusTimers[0] == 0) {
          attackBuff = 0;
        }
      }
      if (statusTimers[3] > 0) {
        statusTimers[3]--;
        if (statusTimers[3] == 0) {
          attackDebuff = 0;
        }
      }
      // Seal and confusion only count down here; approachAction and skillAction read seal, and the
      // target choice below reads confusion.
      if (statusTimers[10] > 0) {
        statusTimers[10]--;
      }
      if (statusTimers[8] > 0) {
        statusTimers[8]--;
      }
      if (statusTimers[9] > 0) {
        //无法行动, 跳过本回合.
        statusTimers[9]--;
        endTurn();
      } else if (kind == 0) {
        Debug.logString("======================================================================" + name);
        Main.getInstance().setState(100);
        Main.getInstance().actorIndex = getSlotIndex();
        setState(-1, getSpriteSequence());
      } else {
        // Two passes collect the Main.allyRoles indexes of roles with HP above 0; these are the
        // only targets a kind 1 role picks outside confusion.
        int size = Main.allyRoles.size();
        int aliveCount = 0;
        for (int i = 0; i < size; i++) {
          if (((BattleRole) Main.allyRoles.elementAt(i)).hp > 0) {
            aliveCount++;
          }
        }
        int[] aliveIndexes = new int[aliveCount];
        int n = 0;
        for (int i = 0; i < size; i++) {
          if (((BattleRole) Main.allyRoles.elementAt(i)).hp > 0) {
            aliveIndexes[n] = i;
            n++;
          }
        }
        Main.getInstance().setState(0);
        int roll = GfxUtil.randomRange(0, 100);
        // Confusion forces roll 0, which is never above a non-negative attackChance, so a confused
        // role always makes a normal attack.
        if (statusTimers[8] > 0) {
          roll = 0;
        }
        // Weighted skill pick: with entries "4530" and "1270", a pick of 1..30 gives skill 45 and
        // 31..100 gives skill 12; if no running sum reaches the pick, skill stays null and only
        // state 4 is set.
        if (roll > attackChance) {
          int pick = GfxUtil.randomRange(1, 100);
          int sum = 0;
          int skillId = 0;
          Skill skill = null;
          for (int i = 0; i < skillIds.length; i++) {
            int entry = Integer.parseInt(skillIds[i]);
            sum += entry % 100;
            if (pick <= sum) {
              skillId = entry / 100;
              skill = findSkill(skillId);
              setCurrentSkill(skill);
              break;
            }
          }
          setState(4, 0);
          if (skill != null) {
            // targetCount 1 hits self (targetType 0) or one random living ally; 2 hits two
            // different living allies when there are two, else the first living one; any other
            // count hits every living ally.
            byte first = (byte) GfxUtil.randomRange(0, Math.max(0, aliveIndexes.length - 1));
            BattleRole[] targets;
            if (skill.targetCount == 1) {
              targets = new BattleRole[1];
              if (skill.targetType == 0) {
                targets[0] = this;
              } else {
                targets[0] = (BattleRole) Main.allyRoles.elementAt(aliveIndexes[first]);
              }
            } else if (skill.targetCount == 2) {
              if (aliveIndexes.length > 1) {
                int second;
                do {
                  second = GfxUtil.randomRange(0, Math.max(0, aliveIndexes.length - 1));
                } while (second == first);
                targets = new BattleRole[2];
                targets[0] = (BattleRole) Main.allyRoles.elementAt(aliveIndexes[first]);
                targets[1] = (BattleRole) Main.allyRoles.elementAt(aliveIndexes[second]);
              } else {
                targets = new BattleRole[1];
                targets[0] = (BattleRole) Main.allyRoles.elementAt(aliveIndexes[0]);
              }
            } else {
              // Math.max keeps the array at least one long, and slot 0 is filled first so it holds
              // a role even when none is alive.
              targets = new BattleRole[Math.max(1, aliveIndexes.length)];
              targets[0] = (BattleRole) Main.allyRoles.elementAt(0);
              Debug.logString("battles : " + targets.length);
              for (int i = 0; i < aliveIndexes.length; i++) {
                targets[i] = (BattleRole) Main.allyRoles.elementAt(aliveIndexes[i]);
              }
            }
            if (targets != null) {
              Main.getInstance().setTargets(targets);
            }
            Main.assignSkillEffects(getCurrentSkill(), this);
          } else {
            Debug.logString("-------技能攻击----------技能攻击-------技能攻击------------ ID : " + skillId + "  null");
          }
          Debug.logString("-------技能攻击----------技能攻击-------技能攻击------------ ID : " + skillId);
          return;
        }
        // Normal attack: a confused role retries random picks from Main.activeRoles until it gets
        // a role other than itself, which needs at least two entries.
        BattleRole target;
        if (statusTimers[8] > 0 && Main.activeRoles.size() > 1) {
          //混乱: 随机攻击己方其他成员.
          do {
            target = (BattleRole) Main.activeRoles.elementAt(GfxUtil.randomRange(0, Main.activeRoles.size() - 1));
          } while (equals(target));
          Main.getInstance().setTargets(new BattleRole[]{target});
        } else {
          byte index = (byte) GfxUtil.randomRange(0, aliveIndexes.length - 1 < 0 ? 0 : aliveIndexes.length - 1);
          target = (BattleRole) Main.allyRoles.elementAt(aliveIndexes[index]);
          Main.getInstance().setTargets(new BattleRole[]{target});
        }
        // Stand 40 px left of the target and start the strike with sequence 1; approachAction
        // resolves the hit.
        setPosition(target.positionX - 40, target.positionY);
        setState(1, 1);
      }
    }
  }

  /**
   * The hit resolves at sprite frame 4 or approach step 4 unless the role is sealed, in which case
   * the animation still plays but no hit is applied.
   */
  public void approachAction() {
    if (statusTimers[10] <= 0) {
      if (tripleHit && sprite.getFrame() == 10) {
        Main.setShake(0, 2, 4);
      }
      if (approachStep == 4 || sprite.getFrame() == 4) {
        BattleRole target = Main.getInstance().getTargets()[0];
        if (target != null) {
          int roll = GfxUtil.randomRange(1, 100);
          Debug.logString(target.name + "  闪避概率: " + roll + "  dodge: " + target.dodgeRate);
          // The roll is 1..100, so a dodgeRate of 15 makes 15 of the 100 rolls miss.
          if (roll <= target.dodgeRate) {
            target.setState(8, 0);
          } else if (target.kind == 0) {
            target.setState(2, 2);
            Main.getInstance().setState(5);
          } else {
            target.setState(2, 0);
            target.hitOffsets = new byte[]{-2, 2, -2, -2, 2, 0};
            Main.getInstance().setState(5);
          }
        }
      }
    }
    // A role of kind 0 ends its attack by starting the return effect (substate 3) rather than
    // stepping back.
    if (kind == 0) {
      if (sprite.isAtBoundary()) {
        setSpriteVisible(false);
        setSubState(3);
        setState(7, 0);
        Main.attackEffectSprite.setSequence(2);
        setActionGauge(0);
      }
    } else if (approachStep < approachOffsets.length) {
      setPosition(positionX + approachOffsets[approachStep], positionY);
      approachStep++;
    } else {
      approachStep = 0;
      setPosition(this.posX, posY);
      setState(0, 0);
      setActionGauge(0);
    }
  }

  /**
   * Kind 0 waits out its hit animation and gains 3 rage; kind 1 steps through hitOffsets. Either
   * way, once finished the role dies, counters or resumes battle time.
   */
  public void hitAction() {
    boolean finished = false;
    int sequence = 0;
    if (kind == 0) {
      if (sprite.getFrame() == 3) {
        Main.showCorners = true;
      }
      if (sprite.isAtBoundary()) {
        sequence = 3;
        addRage(3);
        finished = true;
      }
    } else if (hitStep < hitOffsets.length) {
      setPosition(posX + hitOffsets[hitStep], posY);
      hitStep++;
    } else {
      sequence = 0;
      hitOffsets = null;
      hitStep = 0;
      finished = true;
    }
    if (finished) {
      if (hp <= 0) {
        setState(3, sequence);
        setBattleRunning(true);
      } else if (kind == 0) {
        // counterChance is a percentage rolled on every hit the role survives.
        if (GfxUtil.randomRange(1, 100) <= counterChance) {
          counterFlag = true;
          setState(10, 1);
        } else {
          setState(0, 0);
          setBattleRunning(true);
        }
      } else {
        setState(0, 0);
        setBattleRunning(true);
      }
    }
  }

  /**
   * A role with no effect counts as done, which lets Main.allTargetAnimationsDone finish even for
   * targets without one.
   */
  public boolean isAnimationDone() {
    if (animation == null) {
      return true;
    }
    return animation.finished;
  }

  /**
   * Each target in state 6 updates its own effect and shake; when done it settles into idle or
   * dying, gains 3 rage and snaps home, and once Main reports every target done the effects are
   * cleared and the acting role's turn ends.
   */
  public void skillHitAction() {
    if (animation != null) {
      animation.update();
    }
    if (shakeOffsetsX != null && shakeStepX < shakeOffsetsX.length) {
      Debug.logByte(shakeOffsetsX[shakeStepX]);
      setPosition(positionX + shakeOffsetsX[shakeStepX], positionY);
      shakeStepX++;
    }
    if (shakeOffsetsY != null && shakeStepY < shakeOffsetsY.length) {
      setPosition(positionX, positionY + shakeOffsetsY[shakeStepY]);
      shakeStepY++;
    }
    Debug.logString("emy name----------: " + name);
    if (isAnimationDone()) {
      if (kind == 0 && Main.getInstance().getCurrentActor().kind != 0) {
        Debug.logString("[[[[[[[[[[[[[[[[[[[[[[[[[[[");
        Main.showCorners = true;
      }
      setAnimation(null);
      if (hp <= 0) {
        if (kind == 0) {
          setState(3, 3);
        } else {
          setState(3, 0);
        }
      } else {
        setState(0, 0);
      }
      addRage(3);
      setPosition(posX, posY);
      shakeStepX = 0;
      shakeStepY = 0;
      shakeOffsetsX = null;
      shakeOffsetsY = null;
    }
    if (Main.allTargetAnimationsDone()) {
      Main.clearEffects();
      BattleRole active = Main.getInstance().getCurrentActor();
      if (active != null) {
        active.endTurn();
      }
    }
  }

  /**
   * The caster in state 4 plays fsgSprite once, then either wastes the skill if sealed or sends
   * every target into state 6.
   */
  public void skillAction() {
    Debug.logString(name + "  BattleRole SillLogic =================");
    Main.fsgSprite.nextFrame();
    if (Main.fsgSprite.isAtBoundary()) {
      Debug.logString("skill action is over=================");
      setState(0, 0);
      setActionGauge(0);
      if (statusTimers[10] > 0) {
        Debug.logString(name + "技能攻击无效");
        BattleRole active = Main.getInstance().getCurrentActor();
        if (active != null) {
          active.endTurn();
        }
      } else {
        if (kind == 0) {
          Main.setTargetsState(6, 0);
        } else if (Main.getInstance().getTargets()[0].kind == 0) {
          Main.setTargetsState(6, 2);
        } else {
          Main.setTargetsState(6, 0);
        }
        Main.getInstance().setState(6);
      }
    }
  }

  public void paintSkill(Graphics g) {
    Main.fsgSprite.draw(g, getPositionX(), getPositionY());
  }

  public void paintAnimation(Graphics g) {
    if (animation != null) {
      animation.render(g);
    }
  }

  public void setAnimation(SkillEffect animation) {
    this.animation = animation;
  }

  /**
   * 结束本回合, 行动槽清零.
   */
  public void endTurn() {
    // Zeroing the gauge before resuming keeps this role from starting another turn on the next
    // tick.
    setActionGauge(0);
    setBattleRunning(true);
  }
  
  public void releaseResources() {
    
    // Both sprites are unregistered and dropped; draw and the dying logic need them, so the role
    // is not drawn after this.
    Sprite.unregister(sprite);
    sprite = null;
    
    Sprite.unregister(animator);
    animator = null;

  }

  /**
   * Read and reset by waitAction when the item wait ends.
   */
  public boolean itemEndsTurn = true;

  public static void setBattleRunning(boolean br) {
    battleRunning = br;
  }

  /**
   * A sequence of -1 keeps the current sprite sequence. For kind 1, state 3 hides the sprite and
   * plays the gswSprite copy through animator instead.
   */
  public void setState(int actionState, int sequence) {
    this.setActionState(actionState);
    if (sequence != -1 && sprite != null) {
      sprite.setSequence(sequence);
    }
    // A new animator is made each time a kind 1 role enters state 3; if gswSprite is null the old
    // animator stays, while the sprite is hidden either way.
    if (kind == 1 && actionState == 3) {
      if (Main.gswSprite != null) {
        this.animator = new Sprite(Main.gswSprite);
      }
      this.sprite.setVisible(false);
    }
  }

  /**
   * Narrowed to short, matching the field.
   */
  public void setActionGauge(int actionGauge) {
    this.actionGauge = (short) actionGauge;
    
  }

  public int getActionGauge() {
    return actionGauge;
  }
  
  /**
   * Grows skills by one copied array and also files the new skill under active or passive; no
   * duplicate check is made, and findSkill returns the first match.
   */
  public Skill learnSkill(int skillId) {
    Skill[] nSkills = new Skill[skills.length + 1];

    for (int i = 0; i < skills.length; i++) {
      nSkills[i] = skills[i];
    }

    Skill skill = new Skill(this, skillId); //初始化技能.
    nSkills[nSkills.length - 1] = skill;

    updateSkillList(skill, 0); //为角色添加技能.

    skills = nSkills;

    return skill;
  }
  
  /**
   * Removes the first skill with this id from its kind list and from skills; an unknown id changes
   * nothing.
   */
  public void forgetSkill(int skillId) {
    
    Skill skill = this.findSkill(skillId);
    if(skill != null) {
      updateSkillList(skill, 1); //为角色扣除技能.
      
      //扣除本角色中的技能.
      int index = -1;
      for(int i=0; i<skills.length; i++) {
        if(skill.getId() == skills[i].getId()) {
          index = i;
          break;
        }
      }
      
      if(index != -1) {
        Skill[] nSkills = new Skill[skills.length - 1];
        for(int i=0; i<index; i++) {
          nSkills[i] = skills[i];
        }
        
        for(int i=index + 1; i<skills.length; i++) {
          nSkills[i-1] = skills[i];
        }
        skills = nSkills;
      }
    }

  }
  
  /**
   * Only kinds 1 (active) and 2 (passive) are routed; opt 0 appends a copy-grown array and opt 1
   * removes the first entry with the same id.
   */
  private void updateSkillList(Skill skill, int opt) {
    Skill[] callee = null;
    if (skill.kind == 1) {
      callee = activeSkills;
    } else if (skill.kind == 2) {
      callee = passiveSkills;
    }
    if(opt == 0) {
      Skill[] nSkills = new Skill[callee.length + 1];
      for (int i = 0; i < callee.length; i++) {
        nSkills[i] = callee[i];
      }
      nSkills[nSkills.length - 1] = skill;
      callee = nSkills;
    } else if(opt == 1) {
      //遗忘.
      //扣除本角色中的技能.
      int index = -1;
      for(int i=0; i<callee.length; i++) {
        if(skill.getId() == callee[i].getId()) {
          index = i;
          break;
        }
      }
      
      if(index != -1) {
        Skill[] nSkills = new Skill[callee.length - 1];
        for(int i=0; i<index; i++) {
          nSkills[i] = callee[i];
        }
        
        for(int i=index + 1; i<callee.length; i++) {
          nSkills[i-1] = callee[i];
        }
        
        callee = nSkills;
      }
    }

    if (skill.kind == 1) {
      this.activeSkills = callee;
    } else if (skill.kind == 2) {
      this.passiveSkills = callee;
    }
  }

  /**
   * 获取主动或被动技能.
   */
  public Skill[] getSkills(int skillType) {
    if (skillType == 1) {
      return activeSkills;
    } else if (skillType == 2) {
      return passiveSkills;
    }
    return skills;
  }

  /**
   * Null-safe linear search that returns the first matching skill, or null.
   */
  public Skill findSkill(int skillId) {
    if (skills != null) {
      for (int i = 0; i < skills.length; i++) {
        if (skills[i] != null && skills[i].getId() == skillId) {
          return skills[i];
        }
      }
    }
    return null;
  }

  public void clearSkillOwners() {
    for (int i = 0; i < skills.length; i++) {
      skills[i].setOwner(null);
    }
  }

  /**
   * realms exists only for ids 200, 300 and 400 (see initFromId).
   */
  public SkillLevel getRealm(int slot) {
    return realms[slot];
  }
  
  /* **********************************************************
   * 升级.
   */
  
  /**
   * 获取下一级所需经验值.
   */
  public int expForNextLevel() {
    // The multiplier rises by 2 every 15 levels through integer division: level 1 needs 3*1+10 =
    // 13, level 15 needs 3*225+10 = 685, and level 16 needs 5*256+10 = 1290.
    return (3 + (level - 1) / 15 * 2) * level * level + 10;
  }
  
  /**
   * 检测角色是否升级.
   */
  public void checkLevelUp() {
    // The cost is subtracted before each level, so 30 exp at level 1 pays 13, reaches level 2 with
    // 17, and stops because level 2 needs 22; at the cap exp is still spent until it falls below
    // the cost.
    int expForNext = this.expForNextLevel();
    if(this.exp >= expForNext) {
      this.exp -= expForNext;
      this.levelUp();
      this.checkLevelUp();
    }
  }
  
  /**
   * 角色升级.
   */
  public void levelUp() {
    
    // At the cap the method returns before the full heal below.
    if(level >= maxLevel) return;
    
    this.level++;
    
    String learnString = "学会";
    
    // Growth and skills learned depend on the id set in initFromId; other roles only gain
    // the level.
    if(this.id == 200) {
      this.maxHp += 14;
      this.maxMp += 8;
      this.attack += 6;
      this.defense += 4;
      if(level == 24) {
        Skill skill = this.learnSkill(49);
        GameCanvas.showInfo(DialogType.infoType, false, name + learnString + skill.name, 20);
      }
      if(level == 34) {
        Skill skill = this.learnSkill(43);
        GameCanvas.showInfo(DialogType.infoType, false, name + learnString + skill.name, 20);
      }
      if(level == 44) {
        Skill skill = this.learnSkill(85);
        GameCanvas.showInfo(DialogType.infoType, false, name + learnString + skill.name, 20);
      }
    }
    else if(this.id == 300) {
      this.maxHp += 12;
      this.maxMp += 6;
      this.attack += 8;
      this.defense += 5;
      if(level == 22) {
        Skill skill = this.learnSkill(67);
        GameCanvas.showInfo(DialogType.infoType, false, name + learnString + skill.name, 20);
      }
      if(level == 32) {
        Skill skill = this.learnSkill(37);
        GameCanvas.showInfo(DialogType.infoType, false, name + learnString + skill.name, 20);
      }
      if(level == 42) {
        Skill skill = this.learnSkill(79);
        GameCanvas.showInfo(DialogType.infoType, false, name + learnString + skill.name, 20);
      }
    }
    else if(this.id == 400) {
      this.maxHp += 13;
      this.maxMp += 12;
      this.attack += 5;
      this.defense += 4;
      if(level == 20) {
        Skill skill = this.learnSkill(73);
        GameCanvas.showInfo(DialogType.infoType, false, name + "学会" + skill.name, 20);
      }
      if(level == 30) {
        Skill skill = this.learnSkill(91);
        GameCanvas.showInfo(DialogType.infoType, false, name + "学会" + skill.name, 20);
      }
      if(level == 40) {
        Skill skill = this.learnSkill(7);
        GameCanvas.showInfo(DialogType.infoType, false, name + "学会" + skill.name, 20);
      }
      if(level == 50) {
        Skill skill = this.learnSkill(55);
        GameCanvas.showInfo(DialogType.infoType, false, name + learnString + skill.name, 20);
      }
    }
    // Every level gained refills HP and MP to the new maxima.
    hp = maxHp;
    mp = maxMp;
  }
  
}
