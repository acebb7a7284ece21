package unnamed;

import javax.microedition.lcdui.Graphics;

public class Particle {

	public byte interval;
	public byte timer;
	public short posX;
	public short posY;
	public byte riseSpeed;
	Sprite sprite;

	/**
	 * Starts hidden on a random sequence until its timer runs out.
	 */
	public Particle(Sprite sprite)
	{
		this.sprite = sprite;
		this.sprite.setSequence(GfxUtil.randomRange(0,1));
		this.sprite.setVisible(false);
	}

	public void update()
	{
		// Counts down once per update. Once it reaches 0 it stays there, and the particle is shown
		// and rises by riseSpeed every update.
		timer--;
		if (timer <= 0)
		{
			posY -= riseSpeed;

			timer = 0;
			if (!sprite.isVisible())
			{
				sprite.setVisible(true);
			}
		}
		if (sprite != null) sprite.tick();
	}

	public void draw(Graphics g)
	{
		if (sprite != null) sprite.draw(g, posX, posY);
	}

	/**
	 * Restarts at the bottom edge, at a random x at least 10 pixels from each side.
	 */
	public void reset()
	{
		timer = interval;
		posX = (short) GfxUtil.randomRange(10,GameController.screenWidth - 10);
		posY = (short)GameController.screenHeight;

		sprite.setSequence(GfxUtil.randomRange(0,1));
		sprite.setVisible(false);
	}
}
