/*
 * Moves a map enemy with a three-state machine stepped by advance: state 0 picks a move, state 1
 * walks toward the target, and state 2 waits out a timer before reappearing at home. Near the
 * player, unless MapScene.flying is set, it heads straight for the player's position at step 6.
 * Otherwise it wanders one tile in a random direction at step 4. Every target must lie within 48
 * pixels of home on both axes. Touching the player resets the player, hides the enemy and
 * re-enables control.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class EnemyPlayer extends Actor {

	public static boolean enabled = true;
	private int state;
	private int stepX = 4;
	private int stepY = 4;
	public int homeX;
	public int homeY;
	public int respawnTimer;
	private int targetX;
	private int targetY;

	public void setStep(int sx, int sy) {
		stepX = sx;
		stepY = sy;
	}

	public void setHome(int x, int y) {
		homeX = x;
		homeY = y;
	}

	public EnemyPlayer(String spritePath, String imagePath) {
		super(spritePath, imagePath);
		kind = 3;
	}

	public void advance() {
		if (MapScene.hideEnemy) {
			return;
		}
		super.advance();
		// With the static enabled flag off, the base advance still runs but the enemy never moves.
		if (!enabled) {
			return;
		}
		switch (state) {
		case 0:
			chooseMove();
			break;
		case 1:
			moveToTarget();
			break;
		case 2:
			respawn();
			break;
		default:
			break;
		}
	}

	public void chooseMove() {
		if (Math.abs(positionX - MapScene.player.positionX) <= 48
				&& Math.abs(positionY - MapScene.player.positionY) <= 48
				&& !MapScene.flying) {
			int col = getColumn();
			int row = getRow();
			int f = getSpriteSequence();
			// Row movement is checked last, so its sequence wins: 4 for a higher row, 6 for a
			// lower row, 5 for a lower column and 7 for a higher column.
			if (col < MapScene.player.getColumn()) {
				++col;
				f = 7;
			} else if (col > MapScene.player.getColumn()) {
				--col;
				f = 5;
			}
			if (row < MapScene.player.getRow()) {
				++row;
				f = 4;
			} else if (row > MapScene.player.getRow()) {
				--row;
				f = 6;
			}
			int tx = MapScene.player.positionX;
			int ty = MapScene.player.positionY;
			// A blocked chase leaves state at 0, so the choice is made again on the next advance.
			if (canMoveTo(tx, ty)) {
				setSpriteSequence(f);
				setStep(6, 6);
				setTarget(tx, ty);
				state = 1;
			}
		} else {
			int f = GfxUtil.randomRange(4, 7);
			int col = 0;
			int row = 0;
			switch (f) {
			case 4:
				col = getColumn();
				row = getRow() + 1;
				break;
			case 5:
				col = getColumn() - 1;
				row = getRow();
				break;
			case 6:
				col = getColumn();
				row = getRow() - 1;
				break;
			case 7:
				col = getColumn() + 1;
				row = getRow();
				break;
			default:
				break;
			}
			// Aims at the tile's horizontal centre and top edge: with 16-pixel tiles, column 3,
			// row 2 gives (56, 32).
			int tx = col * MapScene.mapView.getTileWidth()
					+ MapScene.mapView.getTileWidth() / 2;
			int ty = row * MapScene.mapView.getTileHeight();
			if (canMoveTo(tx, ty)) {
				setSpriteSequence(f);
				setStep(4, 4);
				setTarget(tx, ty);
				state = 1;
			}
		}
	}

	/**
	 * Samples the path every 3 pixels, first along x at the target y, then along y at the target
	 * x, in either direction. Targets more than 48 pixels from home on either axis are rejected.
	 */
	public boolean canMoveTo(int x, int y) {
		int inc = 3;
		// The far end is sampled only when the distance is a multiple of 3: from 10 to 20 the
		// samples are 10, 13, 16 and 19.
		for (int _x = Math.min(positionX, x); _x <= Math.max(positionX, x); _x += inc) {
			if (!RouteWalker.canMoveTo(this, _x, y, false)) {
				return false;
			}
		}
		for (int _y = Math.min(positionY, y); _y <= Math.max(positionY, y); _y += inc) {
			if (!RouteWalker.canMoveTo(this, x, _y, false)) {
				return false;
			}
		}
		if (x > homeX + 48) {
			return false;
		}
		if (x < homeX - 48) {
			return false;
		}
		if (y > homeY + 48) {
			return false;
		}
		if (y < homeY - 48) {
			return false;
		}
		return true;
	}

	public void setTarget(int x, int y) {
		targetX = x;
		targetY = y;
	}

	public void moveToTarget() {
		// Each axis moves by at most its step and is clamped so the target is never overshot.
		if (positionX < targetX) {
			positionX = (short) Math.min(positionX + stepX, targetX);
		} else if (positionX > targetX) {
			positionX = (short) Math.max(positionX - stepX, targetX);
		}
		if (positionY < targetY) {
			positionY = (short) Math.min(targetY, positionY + stepY);
		} else if (positionY > targetY) {
			positionY = (short) Math.max(targetY, positionY - stepY);
		}
		if (positionX == targetX && positionY == targetY) {
			state = 0;
		}
		// Contact means within half a tile on both axes, tested on every step, including the one
		// that arrives.
		if (Math.abs(positionX - MapScene.player.getPositionX()) <= MapScene.mapView
				.getTileWidth() / 2
				&& Math.abs(positionY - MapScene.player.getPositionY()) <= MapScene.mapView
						.getTileHeight() / 2 && !MapScene.flying) {// 与玩家接触    
			if (MapScene.player != null) {
				MapScene.player.reset(true);
			}
			die();
			MapScene.controlEnabled = true;
			if (!MapScene.sceneReady) {
				runScript("touch");
			}
		}
	}

	public void die() {
		// respawn lowers this once per advance, so the enemy stays hidden for 200 advances.
		respawnTimer = 200;
		state = 2;
	}

	public void respawn() {
		--respawnTimer;
		if (respawnTimer < 1) {
			state = 0;
			setPosition(homeX, homeY);
		}
	}

	public void draw(Graphics g, int sx, int sy) {
		if (state == 2 || MapScene.hideEnemy) {
			return;
		}
		super.draw(g, sx, sy);
	}

	// 对应脚本路径
	public String scriptPath;
	// 脚本槽位
	public int scriptSlot = -1;

	/**
	 * Loads the script at scriptPath, starts and resumes it, then calls the function named by
	 * entry. scriptSlot returns to -1 afterwards.
	 */
	public void runScript(String functionName) {
		Debug.logString("EnemyPlayer---------: " + scriptPath);
		if (hasScript()) {
			scriptSlot = GameController.scriptEngine.load(scriptPath);
			GameController.scriptEngine.start(scriptSlot);
			GameController.scriptEngine.resume(scriptSlot);
			GameController.scriptEngine.invokeByName(scriptSlot, functionName);
			scriptSlot = -1;
		}
	}

	public boolean hasScript() {
		return !(scriptPath == null || scriptPath.equals("") || scriptPath.equals("0"));
	}
}
