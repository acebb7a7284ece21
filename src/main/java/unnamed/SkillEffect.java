/*
 * Plays a skill's visual effect in battle. init loads the sprites and places and sequences them by
 * effect type. Each update, once delay has run out, advances them and sets finished. render draws
 * the visible ones at the matching xs and ys entries. At set frames it raises shared Main flags
 * (hitFlash, flashWhite, shake) and the target's boosted flag. Once finished, update calls
 * release, which unregisters the sprites and drops every array and both roles.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SkillEffect
{
	private Sprite[] sprites;
	private byte skillType;
	public short[] xs;
	public short[] ys;
	public short[] zs;
	public boolean finished;
	private BattleRole caster;
	private BattleRole target;
	/**
	 * Updates to wait before animating or drawing. Each update lowers it by one, clamped at 0.
	 */
	public byte delay;
	/**
	 * Used only by types 12 and 14: each sprite counts its own entry down before it starts to
	 * tick.
	 */
	public byte[] frameDelays;

	/**
	 * Builds one sprite per effect sprite name from /skillSpx/, each at the target centre. Types 2
	 * to 11 index sprites[1], so those skills need at least two.
	 */
	public void init(Skill skill, BattleRole caster, BattleRole target)
	{
		this.caster = caster;
		this.target = target;
		this.skillType = skill.effectType;
		this.sprites = new Sprite[skill.spriteNames.length];
		this.xs = new short[skill.spriteNames.length];
		this.ys = new short[skill.spriteNames.length];
		for (int i = 0; i < this.sprites.length; i++) {
			this.sprites[i] = GfxUtil.createSprite((new StringBuffer())
				.append("/skillSpx/").append(skill.spriteNames[i]).toString(),
				new StringBuffer().append("/skillSpx/").append(
				skill.imageNames[i]).toString());
			this.xs[i] = target.positionX;
			this.ys[i] = target.positionY;
		}
		int j;
		switch (this.skillType)
		{
			// The first sprite sits on the caster and the second on the target.
			case 2:
				this.sprites[1].setSequence(2);
				this.xs[0] = caster.positionX;
				this.ys[0] = caster.positionY;
				this.xs[1] = target.positionX;
				this.ys[1] = target.positionY;
				break;
			// Repeats the target placement already done in the loop.
			case 0:
			case 1:
				for (j = 0; j < this.sprites.length; j++) {
					this.xs[j] = target.positionX;
					this.ys[j] = target.positionY;
				}
				break;
			case 6:
				this.sprites[0].setSequence(1);
				triggerHitFlash(0);
				this.sprites[1].setSequence(0);
				break;
			case 8:
				this.sprites[0].setSequence(0);
				triggerHitFlash(0);
				this.sprites[1].setSequence(0);
				break;
			case 5:
				this.sprites[0].setSequence(1);
				triggerHitFlash(1);
				this.sprites[1].setSequence(1);
				break;
			case 7:
				this.sprites[0].setSequence(0);
				triggerHitFlash(1);
				this.sprites[1].setSequence(1);
				break;
			case 3:
				this.sprites[0].setSequence(0);
				triggerHitFlash(2);
				this.sprites[1].setSequence(2);
				break;
			case 4:
				this.sprites[0].setSequence(0);
				triggerHitFlash(2);
				this.sprites[1].setSequence(2);
				break;
			case 9:
				this.sprites[0].setSequence(1);
				triggerHitFlash(3);
				this.sprites[1].setSequence(3);
				break;
			case 10:
				this.sprites[0].setSequence(0);
				triggerHitFlash(3);
				this.sprites[1].setSequence(3);
				break;
			case 11:
				// Starts the first sprite 20 px left of the caster; update slides it toward the
				// target.
				this.xs[0] = (short) (caster.positionX - 20);
				this.ys[0] = target.positionY;
				this.xs[1] = target.positionX;
				this.ys[1] = target.positionY;
				break;
			case 12:
			case 14:
			{
				// Drops the sprites built above and uses five copies of the first one instead.
				// They are scattered between 40 px either side of the target horizontally and from
				// 60 px above to 20 px below it. They start 0, 2, 4, 6 and 8 updates apart.
				this.sprites = new Sprite[5];
				this.xs = new short[this.sprites.length];
				this.ys = new short[this.sprites.length];
				this.frameDelays = new byte[this.sprites.length];
				Sprite baseSprite = GfxUtil.createSprite(new StringBuffer().
					append("/skillSpx/").append(skill.spriteNames[0]).toString(),
					new StringBuffer().append("/skillSpx/").append(
					skill.imageNames[0]).toString());
				for (int i1 = 0; i1 < this.sprites.length; i1++) {
					this.sprites[i1] = new Sprite(baseSprite);
					this.xs[i1] = ((short) GfxUtil.randomRange(
						target.positionX - 40, target.positionX + 40));
					this.ys[i1] = ((short) GfxUtil.randomRange(
						target.positionY - 60, target.positionY + 20));
					this.frameDelays[i1] = (byte) (i1 * 2);
				}
				break;
			}
			case 13:
				this.sprites[0].setSequence(1);
				break;
			default:
				break;
		}
	}

	/**
	 * The argument is ignored; every call just sets Main.hitFlash.
	 */
	private void triggerHitFlash(int paramInt) {
		Main.hitFlash = true;
	}

	public void update() {
		byte b;
		// A delay of 3 becomes 2; a delay of 0 goes to -1 and is clamped back to 0.
		this.delay = ((byte) Math.max(0, --this.delay));
		if ((this.delay <= 0) && (!this.finished))
			if (this.sprites != null) {
				// Runs in three phases. Sequence 0 plays to its boundary, then both sprites switch
				// to 1. In 1, the first sprite moves left by a third of the
				// caster-minus-20-to-target gap on each update. Caster at 200 and target at 80
				// give steps of 33: 180, 147, 114, 81. At 81 it is within 5 px, so the impact
				// plays and the target and screen shake. When sequence 2 ends, the effect
				// finishes.
				if (this.skillType == 11) {
					Debug.logString("烈火符");
					if (this.sprites[0] != null) {
						this.sprites[0].tick();
						this.sprites[1].tick();
						if ((this.sprites[0].getSequence() == 0) &&
							(this.sprites[0].isAtBoundary())) {
							this.sprites[0].setSequence(1);
							this.sprites[1].setSequence(1);
						} else if (this.sprites[0].getSequence() == 1)
						{
							short[] positions = this.xs;
							positions[0] = ((short) (positions[0] -
								Math.abs(this.caster.positionX - 20 -
								this.target.positionX) / 3));
							if (Math.abs(this.xs[0] - this.target.positionX) <= 5)
							{
								this.sprites[0].setSequence(2);
								this.sprites[1].setSequence(2);
								this.target.shakeOffsetsX = new byte[]{0, -10, 0, 0, 0, 0, 10};
								Main.setShake(0, 2, 3);
							}
						} else if ((this.sprites[0].getSequence() == 2) &&
							(this.sprites[0].isAtBoundary())) {
							this.finished = true;
						}

					}

				} else {
					Debug.logString(new StringBuffer().append(
						"spxs : ").append(this.sprites.length).toString());
					// A sprite whose start delay is still positive only counts it down. Every tick
					// checks whether the last sprite is at its boundary, which ends the whole
					// effect.
					for (b = 0; b < this.sprites.length; b++) {
						if ((this.sprites[b] != null) &&
							(this.sprites[b].isVisible())) {
							if ((this.frameDelays == null) ||
								(this.frameDelays[b] <= 0)) {
								this.sprites[b].tick();
								if (this.sprites[(this.sprites.length - 1)].isAtBoundary()) {
									this.finished = true;
								}
							} else {
								byte[] delays = this.frameDelays;
								delays[b] = ((byte) (delays[b] - 1));
							}
						}
					}
				}
				// These frame triggers fire on every update while that frame shows, not just once.
				switch (this.skillType) {
					case 1:
						if (this.sprites[0].getFrame() == 5) {
							Main.setShake(0, 2, 5);
						}
						break;
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
						if (this.sprites[1].getFrame() == 6) {
							Main.flashWhite = true;
						}
						if (this.sprites[1].getFrame() == 7) {
							this.target.boosted = true;
						}
						break;
					case 12:
					case 14:
						if (this.sprites[0].getFrame() == 3) {
							Main.setShake(0, 2, 8);
						}
						break;
					case 2:
				}

				// Released only after the triggers above, since they read sprites.
				if (this.finished)
					release();
			}
			else {
				// Without sprites the effect ends at once, without release.
				this.finished = true;
				return;
			}
	}

	public void render(Graphics g) {
		if (this.delay > 0) {
			return;
		}
		if (this.sprites == null)
			return;
		for (int i = 0; i < this.sprites.length; i++)
			if ((this.sprites[i] != null) && (this.sprites[i].isVisible()))
				this.sprites[i].draw(g, this.xs[i], this.ys[i]);
	}

	/**
	 * Needs sprites to be non-null, so a second call would throw a NullPointerException.
	 */
	public void release()
	{
		for (int i = 0; i < this.sprites.length; i++)
			Sprite.unregister(this.sprites[i]);
		this.sprites = null;
		this.frameDelays = null;
		this.xs = null;
		this.ys = null;
		this.zs = null;
		this.caster = null;
		this.target = null;
	}
}
