/*
 * Moves a map actor in one of two ways and draws it with an optional icon above its head. In
 * STATE_WALK, advance moves it one step per tick in its current direction. It stops at blockers
 * and slides sideways to get around them. In STATE_ROUTE, it walks a route string segment by
 * segment, checking only for overlap with the player. When a route ends it faces a final
 * direction, resumes a waiting script, and either starts the reversed pendingRoute or hands
 * control back to the player. A static canMoveTo does the shared passability test against camera
 * bounds, tiles and the scene's sprite lists.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 自动移动能手
 *
 */
public class RouteWalker extends Actor {

	/**
	 * Pixels moved per tick: 6 by default, 8 while setRoute runs a route, and 4 for a reversed
	 * pendingRoute.
	 */
	public byte step = 6;
	/**
	 * Walking speed saved by setRoute and restored when a route ends.
	 */
	public byte previousStep = step;

	/**
	 * 0 means standing still (set by reset and at route end); STATE_WALK and STATE_ROUTE drive
	 * advance.
	 */
	private short state; // 状态

	public static final short STATE_WALK = 1; // 步行
	public static final short STATE_ROUTE = 2; // 行进（以字符串来控制方向步数）

	/**
	 * 0 up, 1 down, 2 left, 3 right, matching the U, D, L and R letters in routes.
	 */
	public byte direction = 0; // 方向
	public int scriptSlot = -1; // 行为的脚本id
	/**
	 * Script resumed once when the current route ends; -1 means none.
	 */
	public int pendingScriptIndex = -1;
	public String scriptPath = null; // 执行的脚本名
	/**
	 * Drawn and ticked each draw call, placed above the actor; null hides it.
	 */
	public Sprite headIcon;

	public RouteWalker(String spritePath, String imagePath) {
		super(spritePath, imagePath);
	}

	/**
	 * 按 dx,dy 平移
	 *
	 * @param dx
	 * @param dy
	 */
	public void move(int dx, int dy) {
		// Applies no collision test; callers check before moving.
		positionX += dx;
		positionY += dy;
	}

	/**
	 * 设置当前状态
	 *
	 * @param state
	 */
	public void setState(int state) {
		this.state = (short) state;
	}

	/**
	 * 获取当前状态
	 *
	 * @return
	 */
	public int getState() {
		return state;
	}

	/**
	 * 玩家能否控制：走脚本路径时不能
	 *
	 * @return
	 */
	public boolean canControl() {
		// Only STATE_ROUTE takes control away; standing and STATE_WALK both allow it.
		return state != STATE_ROUTE;
	}

	// 寻路 U 代表上，R 代表右，D 代表下，L 代表左
	public short targetX, targetY; // 寻路目的地
	/**
	 * Not cleared when it starts, so each arrival reverses and walks it again, back and forth,
	 * until other code sets it to null.
	 */
	public char[] pendingRoute; // 这条路径走完之后的下一条路径

	/**
	 * A route is pairs of direction letter and one-digit tile count, then one final facing letter,
	 * so its length is odd: "R3U2L" walks 3 tiles right, 2 up, then faces left. An even length
	 * only shows a message and the route is still walked, with no final facing. Route walking
	 * uses step 8, and the old step is restored on arrival.
	 */
	public void setRoute(char[] route) {
		// previousStep is overwritten on each call, and state is not set here, so callers put the
		// walker in STATE_ROUTE themselves.
		previousStep = step;
		step = 8;
		if ((route.length % 2) == 0)
			GameCanvas.showMessage("寻路字符串数目错误");

		this.route = route;
		this.routeIndex = 0;
		// Reads route[0] and route[1] at once, so the array needs at least two characters.
		startSegment();
	}

	private char[] route;
	private byte routeIndex;
	public byte cartoonRuns;
	public boolean active;

	/**
	 * Builds the way back: "R3U2L" gives "D2L3L", walking down 2 and left 3 from the end point and
	 * keeping the final facing. The argument array is changed in place on the way.
	 */
	private char[] reverseRoute(char[] route2) {
		char[] reversed = new char[route2.length];
		char tmp;
		// 原来的路径调整一下第一位
		for (int i = 0; i < reversed.length - 1; i += 2) {
			tmp = route2[i];
			route2[i] = route2[i + 1];
			route2[i + 1] = tmp;
		}

		// 新路径与原来相反！
		for (int i = 0, j = route2.length - 2; j >= 0; j--) {
			if ((route2[j] == 'U') || (route2[j] == 'u'))
				reversed[i] = 'D';
			else if ((route2[j] == 'D') || (route2[j] == 'd'))
				reversed[i] = 'U';
			else if ((route2[j] == 'L') || (route2[j] == 'l'))
				reversed[i] = 'R';
			else if ((route2[j] == 'R') || (route2[j] == 'r'))
				reversed[i] = 'L';
			else
				reversed[i] = route2[j];
			i++;
		}
		// The final facing letter is kept as it was, not mirrored.
		reversed[reversed.length - 1] = route2[route2.length - 1];

		return reversed;
	}

	/**
	 * 角色更新动画
	 *
	 */
	public void advance() {
		// The base actor advances first, then the state picks the movement for this tick.
		super.advance();
		switch (state) {
		case RouteWalker.STATE_ROUTE:
			followRoute();
			break;
		case RouteWalker.STATE_WALK:
			moveByDirection();
			break;
		default:
			break;
		}
	}

	public void draw(Graphics g, int x, int y) {
		super.draw(g, x, y);
		if (headIcon != null) {
			headIcon.tick();
			// Subtracting the height of sprite part 0 lifts the icon to the top of the actor.
			headIcon.draw(g, screenX(), screenY() - sprite.getPartHeight(0));
		}
	}

	/**
	 * 开始一段路径
	 */
	private void startSegment() {
		Debug.logString(" route" + routeIndex + "  " + route[routeIndex]);
		// Target is the current position plus the digit times the tile size: at x=100 with
		// 16-pixel tiles, "R3" gives targetX 148 and direction 3.
		switch (route[routeIndex]) {
		case 'U':
		case 'u':
			targetX = this.positionX;
			targetY = (short) (this.positionY - ((route[routeIndex + 1] - '0')
					* MapScene.mapView.getTileHeight()));
			direction = 0;
			break;
		case 'D':
		case 'd':
			targetX = this.positionX;
			targetY = (short) (this.positionY + ((route[routeIndex + 1] - '0') * MapScene.mapView
					.getTileHeight()));
			direction = 1;
			break;
		case 'L':
		case 'l':
			targetX = (short) (this.positionX - ((route[routeIndex + 1] - '0') * MapScene.mapView
					.getTileWidth()));
			targetY = this.positionY;
			direction = 2;
			break;
		case 'R':
		case 'r':
			targetX = (short) (this.positionX + ((route[routeIndex + 1] - '0') * MapScene.mapView
					.getTileWidth()));
			targetY = this.positionY;
			direction = 3;
			break;
		default:
			// On an unknown letter, targetX, targetY and direction keep their previous values.
			GameCanvas.showMessage("寻路字符串格式错误");
			break;
		}
	}

	/**
	 * 沿寻路字符串逐段移动
	 */
	private void followRoute() {
		// Arrival needs exact equality, so each segment length in pixels must be a multiple of
		// step for the walker to stop on target.
		if ((this.positionX == targetX) && (this.positionY == targetY)) {
			routeIndex += 2;
			// After the last pair only the facing letter is left; for "R3U2L" the index reaches 4,
			// which equals length - 1.
			if (routeIndex >= route.length - 1) {
				switch (route[route.length - 1]) {
				case 'U':
				case 'u':
					direction = 0;
					break;
				case 'D':
				case 'd':
					direction = 1;
					break;
				case 'L':
				case 'l':
					direction = 2;
					break;
				case 'R':
				case 'r':
					direction = 3;
					break;
				default:
					GameCanvas.showMessage("寻路完毕，方向有误：" + route[route.length - 1]);
				}
				// Sets state to 0 and shows the standing frame for the facing just chosen.
				this.reset(true); // 寻路完毕，角色恢复站立动作
				this.setState(0);

				this.routeIndex = 0;

				// Lets the script that started this route continue, once only.
				if (pendingScriptIndex != -1) {
					GameController.scriptEngine.resume(pendingScriptIndex);
					pendingScriptIndex = -1;
				}

				route = null; // 清空内存

				// Restoring step before setRoute means setRoute saves the original speed again, so
				// chained routes still end at the walker's own speed.
				step = previousStep;
				setSolid(true); // 回复可阻挡

				// The walker turns non-solid for the next route, and canMoveTo then lets it pass
				// anywhere.
				if (pendingRoute != null) { // 若有，接着走路
					setSolid(false);
					this.setState(STATE_ROUTE);
					pendingRoute = reverseRoute(pendingRoute);
					setRoute(pendingRoute);
					// Overrides the 8 that setRoute just set, so the reversed route walks at half
					// speed.
					step = 4;
				} else { // 没有路了，说明跟随结束
					MapScene.restoreControl(); // 恢复玩家控制

				}
				return;
			}
			startSegment();
			return;
		} else {
			// Route walking ignores tiles and objects; the only check is against the player.
			switch (direction) { // 脚本移动时基本不用判断障碍
			case 0: // up
				this.setSpriteSequence(6);
				// Compares a box one step ahead with the player's box, both anchored at bottom
				// centre and both sized by this actor's cells.
				if (GraphicsUtil.overlaps((this.positionX - (this.cellWidth / 2)),
						(this.positionY - this.cellHeight - step), this.cellWidth, this.cellHeight,
						(MapScene.player.positionX - (this.cellWidth / 2)),
						(MapScene.player.positionY - this.cellHeight),
						this.cellWidth, this.cellHeight)
						&& !MapScene.flying && this.solid) {
					// Blocked by the player: the walker holds still this tick and retries on the
					// next.
					break;
				}
				move(0, -step);
				break;
			case 1: // down
				this.setSpriteSequence(4);
				if (GraphicsUtil.overlaps((this.positionX - (this.cellWidth / 2)),
						(this.positionY - this.cellHeight + step), this.cellWidth, this.cellHeight,
						(MapScene.player.positionX - (this.cellWidth / 2)),
						(MapScene.player.positionY - this.cellHeight),
						this.cellWidth, this.cellHeight)
						&& !MapScene.flying && this.solid) {
					break;
				}
				move(0, step);
				break;
			case 2: // left
				this.setSpriteSequence(5);
				if (GraphicsUtil.overlaps((this.positionX - (this.cellWidth / 2) - step),
						(this.positionY - this.cellHeight), this.cellWidth, this.cellHeight,
						(MapScene.player.positionX - (this.cellWidth / 2)),
						(MapScene.player.positionY - this.cellHeight),
						this.cellWidth, this.cellHeight)
						&& !MapScene.flying && this.solid) {
					break;
				}
				move(-step, 0);
				break;
			case 3: // right
				this.setSpriteSequence(7);
				if (GraphicsUtil.overlaps((this.positionX - (this.cellWidth / 2) + step),
						(this.positionY - this.cellHeight), this.cellWidth, this.cellHeight,
						(MapScene.player.positionX - (this.cellWidth / 2)),
						(MapScene.player.positionY - this.cellHeight),
						this.cellWidth, this.cellHeight)
						&& !MapScene.flying && this.solid) {
					break;
				}
				move(step, 0);
				break;
			default:
				break;
			}

		}
		return;
	}

	/**
	 * 按当前方向行走
	 */
	private void moveByDirection() {
		// Only directions 0 to 3 move the walker; any other value leaves it in place.
		switch (direction) {
		case 0:
			moveUp();
			break;
		case 1:
			moveDown();
			break;
		case 2:
			moveLeft();
			break;
		case 3:
			moveRight();
			break;
		default:
			return;
		}
	}

	public void moveUp() {
		direction = 0;
		setSpriteSequence(6);
		// Checks from the feet up to where the top of the body will be after the step.
		if (clearPathY((this.positionX), (this.positionY - step - this.cellHeight), true)) {
			move(0, -step);
			return;
		}
		// Sets the top of the body to MapScene.blockedRect[1], which canMoveTo sets to cameraTop +
		// 1 at the top camera edge.
		setPosition(this.positionX, MapScene.blockedRect[1] + this.cellHeight);

		if (MapScene.flying)
			return;

		// Slides 4 pixels to one side if the next 15 pixels that way are clear; otherwise it flips
		// searchReversed so the next blocked tick tries the other side.
		if (searchReversed) {
			if (clearPathX((positionX + searchRange), positionY, false)) {
				move(searchStep, 0);
			} else {
				searchReversed = false;
			}
		} else {
			if (clearPathX((positionX - searchRange), positionY, false)) {
				move(-searchStep, 0);
			} else {
				searchReversed = true;
			}
		}

	}

	public void moveDown() {
		direction = 1;
		setSpriteSequence(4);
		// Down checks only from the feet to the next step, without adding the body height.
		if (clearPathY((this.positionX), (this.positionY + step), true)) {
			move(0, step);
			return;
		}
		setPosition(this.positionX, MapScene.blockedRect[0]);

		if (MapScene.flying)
			return;

		if (searchReversed) {
			if (clearPathX((positionX + searchRange), positionY, false)) {
				move(searchStep, 0);
			} else {
				searchReversed = false;
			}
		} else {
			if (clearPathX((positionX - searchRange), positionY, false)) {
				move(-searchStep, 0);
			} else {
				searchReversed = true;
			}
		}

	}

	public void moveLeft() {
		direction = 2;
		setSpriteSequence(5);
		// Checks up to the left edge of the body after the step.
		if (clearPathX((this.positionX - step - (this.cellWidth / 2)), (this.positionY), true)) {
			move(-step, 0);
			return;
		}
		// Puts the left edge of the body just right of blockedRect[3].
		setPosition(MapScene.blockedRect[3] + (this.cellWidth / 2), this.positionY);

		if (MapScene.flying)
			return;

		if (searchReversed) {
			if (clearPathY(positionX, (positionY - searchRange), false)) {
				move(0, -searchStep);
			} else {
				searchReversed = false;
			}
		} else {
			if (clearPathY(positionX, (positionY + searchRange), false)) {
				move(0, searchStep);
			} else {
				searchReversed = true;
			}
		}
	}

	public void moveRight() {
		direction = 3;
		setSpriteSequence(7);
		if (clearPathX((this.positionX + step + (this.cellWidth / 2)), (this.positionY), true)) {
			move(step, 0);
			return;
		}
		setPosition(MapScene.blockedRect[2] - (this.cellWidth / 2), this.positionY);

		if (MapScene.flying)
			return;

		if (searchReversed) {
			if (clearPathY(positionX, (positionY - searchRange), false)) {
				move(0, -searchStep);
			} else {
				searchReversed = false;
			}
		} else {
			if (clearPathY(positionX, (positionY + searchRange), false)) {
				move(0, searchStep);
			} else {
				searchReversed = true;
			}
		}
	}

	/**
	 * Samples every 3 pixels from the current position up to x1. The first
	 * blocked sample fails the whole path.
	 */
	private boolean clearPathX(int x1, int y1, boolean avoidObjects) {
		// Shadows the step field; samples can miss x1, since from 100 to 108 only 100, 103 and 106
		// are tested.
		int step = 3;
		if (x1 > this.positionX) {
			for (int x = this.positionX; x <= x1; x += step) {
				if (!canMoveTo(this, x, y1, avoidObjects))
					return false;
			}
		} else {
			for (int x = this.positionX; x >= x1; x -= step) {
				if (!canMoveTo(this, x, y1, avoidObjects))
					return false;
			}
		}
		return true;
	}

	private boolean clearPathY(int x1, int y1, boolean avoidObjects) {
		int step = 3;
		if (y1 > this.positionY) {
			for (int i = this.positionY; i <= y1; i += step) {
				if (!canMoveTo(this, x1, i, avoidObjects))
					return false;
			}
		} else {
			for (int i = this.positionY; i >= y1; i -= step) {
				if (!canMoveTo(this, x1, i, avoidObjects))
					return false;
			}
		}
		return true;
	}

	/**
	 * When GfxUtil.collisionOn is false, or the actor is not solid, every position counts as passable.
	 */
	public static boolean canMoveTo(Actor c, int x, int y, boolean avoidObjects) {

		if (!GfxUtil.collisionOn)
			return true;

		if (!c.isSolid())
			return true;
		int i;
		int j;
		TileMap2 map = MapScene.mapView;
		// On or past a camera edge the position is blocked. The edge just inside is stored in
		// blockedRect: index 3 left, 2 right, 1 top and 0 bottom. The moveX methods snap to these
		// values.
		if ((x <= MapScene.cameraLeft) || (x >= MapScene.cameraRight) || (y <= MapScene.cameraTop)
				|| (y >= MapScene.cameraBottom)) {
			if (x <= MapScene.cameraLeft)
				MapScene.blockedRect[3] = (short) (MapScene.cameraLeft + 1);
			else if (x >= MapScene.cameraRight)
				MapScene.blockedRect[2] = (short) (MapScene.cameraRight - 1);

			if (y <= MapScene.cameraTop)
				MapScene.blockedRect[1] = (short) (MapScene.cameraTop + 1);
			else if (y >= MapScene.cameraBottom)
				MapScene.blockedRect[0] = (short) (MapScene.cameraBottom - 1);
			return false;
		}

		// 换算为格子坐标
		i = x / map.getTileWidth();
		j = y / map.getTileHeight();

		// For kind 1 when avoiding objects, a tile whose script loads counts as blocked.
		if ((c.kind == 1) && avoidObjects && MapScene.getInstance().tryLoadTileScript(j, i)) {
			return false;
		}

		// A flying player skips the tile and sprite tests, but the camera-edge test above still
		// applies.
		if ((c == MapScene.player) && MapScene.flying) {
			return true;
		}

		if (!MapScene.isTileWalkable(j, i)) {
			return false;
		}

		// Each test runs only if every one before it passed: tiles, then objects, then NPCs and
		// boxes.
		if (!MapScene.checkCollision(x, y, MapScene.getInstance().sprites,
				MapScene.spriteTypeObject, avoidObjects)) {
			return false;
		}

		// Actors of kind 3 ignore NPCs and boxes and only collide with objects.
		if ((c.kind != 3)
				&& !MapScene.checkCollision(x, y, MapScene.getInstance().npcList,
						MapScene.spriteTypeNpc, avoidObjects)) {
			return false;
		}

		if ((c.kind != 3)
				&& !MapScene.checkCollision(x, y, MapScene.getInstance().boxes,
						MapScene.spriteTypeBox, avoidObjects)) {
			return false;
		}
		return true;
	}

	/**
	 * entry is the function to call in the script loaded from scriptPath. Nothing runs when no
	 * script path is set.
	 */
	public void runScript(String functionName) {
		Debug.logString("---------: " + scriptPath);
		if (!hasScript())
			return;

		// Loads, starts and resumes the script before invoking the function by name.
		scriptSlot = GameController.scriptEngine.load(scriptPath);
		GameController.scriptEngine.start(scriptSlot);
		GameController.scriptEngine.resume(scriptSlot); // 显式启动脚本
		GameController.scriptEngine.invokeByName(scriptSlot, functionName);
		// scriptSlot is only set while this call runs.
		scriptSlot = -1; // 把脚本id重置
	}

	public boolean hasScript() {
		// Null, empty and "0" all mean no script.
		return !((scriptPath == null) || (scriptPath.equals("")) || (scriptPath.equals("0")));
	}

	/**
	 * 头上的图标动画
	 *
	 * @param icon
	 * @param spriteIndex
	 */
	public void attachSprite(Sprite icon, int spriteIndex) {
		this.headIcon = icon;
		// A null icon just clears the head icon, and no sequence is set.
		if (this.headIcon == null)
			return;
		this.headIcon.setSequence(spriteIndex);
	}

	/**
	 * Shared by every walker: the sideways slide looks 15 pixels ahead and moves 4.
	 */
	static int searchRange = 15;
	static int searchStep = 4;
	boolean searchReversed;

	public void reset(boolean force) {
		// Without force it only stops a STATE_WALK walker. Standing frames are 2 up, 0 down, 1
		// left and 3 right.
		if ((state == STATE_WALK) || force) {
			setState(0);
			if (direction == 1) {
				setSpriteSequence(0);
			} else if (direction == 0) {
				setSpriteSequence(2);
			} else if (direction == 2) {
				setSpriteSequence(1);
			} else if (direction == 3) {
				setSpriteSequence(3);
			}
		}
	}
}
