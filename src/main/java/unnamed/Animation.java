package unnamed;

/**
 * A sprite player that is also a scene actor. It plays one sequence of its SpriteAnimation at a
 * time (animIndex), moves toward script targets, and on the map runs the per-tick behaviour of
 * its kind in act(): 1 is the lead the player walks, 0 a wandering monster, 8 a switch.
 *
 * Character sprites (kinds 0 to 3) hold 0 to 3 standing facing down, up, left and right, and 4 to
 * 7 walking the same ways, so followers can copy animIndex % 8.
 */
public class Animation
{
	// Direction steps in sequence order: down, up, left, right. The opposite of d is d ^ 1.
	private static final int[] DIR_X = { 0, 0, -1, 1 };
	private static final int[] DIR_Y = { 1, -1, 0, 0 };

	// 位置・移動
	public int x;
	public int y;
	public int prevX;
	public int prevY;
	public int targetX;
	public int targetY;
	public int speedX;
	public int speedY;
	public int speed;
	public int threshold = 8;
	public int moveX;
	public int moveY;
	// Scene actors of kinds 0 to 3 get their own step at load; others walk scripts at 4.
	public int stepSize = 4;
	public boolean moving;

	// 再生状態
	public SpriteAnimation sprite;
	public int animIndex;
	public boolean mirrored;
	public boolean finished;
	public boolean visible = true;
	public boolean active;
	public boolean ready = true;
	public boolean busy;
	public int delayFrames;

	// 配置データ
	public int index;
	public int kind;
	public int layer;
	public int boxLeft;
	public int boxTop;
	public int boxRight;
	public int boxBottom;
	public int hitLeft;
	public int hitTop;
	public int hitRight;
	public int hitBottom;
	public boolean blocking;
	public boolean interactive;
	public boolean hasEvent;
	public boolean fixed;
	public short[] linkIds;

	// 追従（x, y, layer, animation % 8, mirrored の二段リング）
	public Animation source;
	public int[][] history = new int[2][5];
	public int writeSlot;
	public int readSlot;
	public int historyCount;

	// position in the current sequence, and ticks already spent on that frame
	private int frame;
	private int frameTicks;
	// direction of the current wander leg, -1 while pausing
	private int wanderDir = -1;

	public Animation()
	{
	}

	/**
	 * path is given without extension; path + ".bin" names the image it loads.
	 */
	public Animation(String path)
	{
		this(new SpriteAnimation(path, 0, true));
	}

	public Animation(String path, int imageVariant, boolean loadImage)
	{
		this(new SpriteAnimation(path, imageVariant, loadImage));
	}

	/**
	 * Several animations may share one sprite; each keeps its own sequence and frame.
	 */
	public Animation(SpriteAnimation sprite)
	{
		this.sprite = sprite;
	}

	public final SpriteAnimation getSprite()
	{
		return sprite;
	}

	public final void setSprite(SpriteAnimation sprite)
	{
		this.sprite = sprite;
	}

	/**
	 * Starts sequence anim. With restart the sequence starts over even when it is already the
	 * current one; callers that then wait for finished pass true.
	 */
	public final void setAnimation(int anim, boolean restart)
	{
		if (restart || anim != animIndex)
		{
			start(anim);
		}
	}

	/**
	 * Selects sequence anim. Callers repeat this every tick, so the current sequence is left
	 * running and only started again once it has finished.
	 */
	public final void setState(int anim)
	{
		if (anim != animIndex || finished)
		{
			start(anim);
		}
	}

	private void start(int anim)
	{
		animIndex = anim;
		frame = 0;
		frameTicks = 0;
		finished = false;
	}

	public final void setSpeed(int speed)
	{
		this.speed = speed;
	}

	/**
	 * Advances one tick. A frame stays for as many ticks as its weight (0 counts as 1). After the
	 * last frame the sequence wraps to its start and finished turns true.
	 */
	public final void update()
	{
		if (sprite == null)
		{
			return;
		}
		short[] seq = sprite.frames[animIndex];
		if (seq.length == 0)
		{
			finished = true;
			return;
		}
		if (++frameTicks >= ((seq[frame] & 0xffff) >> 10))
		{
			frameTicks = 0;
			if (++frame >= seq.length)
			{
				frame = 0;
				finished = true;
			}
		}
	}

	/**
	 * Draws at the world position, shifted by the camera.
	 */
	public final void draw(Graphics g, int cameraX, int cameraY)
	{
		drawAt(g, x - cameraX, y - cameraY);
	}

	/**
	 * Draws at a screen point, ignoring x and y. Hidden or sprite-less animations draw nothing.
	 */
	public final void drawAt(Graphics g, int screenX, int screenY)
	{
		if (!visible || sprite == null)
		{
			return;
		}
		short[] seq = sprite.frames[animIndex];
		if (seq.length == 0)
		{
			return;
		}
		sprite.draw(g, screenX, screenY, mirrored, false, seq[frame] & 0x3ff);
	}

	/**
	 * Height of the current sequence, used to put things above the actor.
	 */
	public final int getHeight()
	{
		if (sprite == null)
		{
			return 0;
		}
		return sprite.getFrameHeight(animIndex);
	}

	public final void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public final boolean isInView(int cameraX, int cameraY, int width, int height)
	{
		if (sprite == null)
		{
			return false;
		}
		int left;
		int right;
		if (mirrored)
		{
			left = x - sprite.getMaxX();
			right = x - sprite.getMinX();
		}
		else
		{
			left = x + sprite.getMinX();
			right = x + sprite.getMaxX();
		}
		return GameUtils.intersects(left, y + sprite.getMinY(), right, y + sprite.getMaxY(),
				cameraX, cameraY, cameraX + width - 1, cameraY + height - 1);
	}

	// ---------------------------------------------------------------
	// スクリプト移動（コマンド11で開始、コマンド12で進める）

	/**
	 * Starts a scripted walk to (toX, toY) playing sequence anim, stepSize per tick on each axis
	 * that differs. When both axes differ, the axis that arrives first is snapped and stopped in
	 * stepMove, so the walk goes on along the other one.
	 */
	public final void moveTo(int anim, int toX, int toY)
	{
		setAnimation(anim, false);
		targetX = toX;
		targetY = toY;
		speedX = toX > x ? stepSize : (toX < x ? -stepSize : 0);
		speedY = toY > y ? stepSize : (toY < y ? -stepSize : 0);
		moving = speedX != 0 || speedY != 0;
		busy = moving;
	}

	public final void stepMove()
	{
		prevX = x;
		prevY = y;
		x += speedX;
		y += speedY;
		moveX = speedX;
		moveY = speedY;
		if (speedX != 0 && speedY != 0)
		{
			if (Math.abs(x - targetX) <= threshold)
			{
				x = targetX;
				speedX = 0;
			}
			else if (Math.abs(y - targetY) <= threshold)
			{
				y = targetY;
				speedY = 0;
			}
		}
	}

	/**
	 * The walk is over: the actor stands, facing the way it walked.
	 */
	public final void onMoveFinished()
	{
		moveX = 0;
		moveY = 0;
		busy = false;
		stand();
	}

	// ---------------------------------------------------------------
	// 追従

	/**
	 * Follows leader from now on; the history starts filling again.
	 */
	public final void linkTo(Animation leader)
	{
		source = leader;
		historyCount = 0;
		writeSlot = 0;
		readSlot = 0;
	}

	/**
	 * The leader stands still, so the follower stops walking where it is.
	 */
	public final void restoreState()
	{
		stand();
	}

	private void stand()
	{
		if (animIndex >= 4 && animIndex < 8)
		{
			setState(animIndex - 4);
		}
	}

	// ---------------------------------------------------------------
	// アクタの行動（SpriteScene が毎ティック全アクタに呼ぶ）

	/**
	 * One tick of the actor's own behaviour. Followers are moved by the scene itself, and
	 * animations advance while the scene draws, so only the lead and monsters act here.
	 */
	public final void act()
	{
		if (!active)
		{
			return;
		}
		if (kind == 1)
		{
			walkLead(GameWorld.getScene());
		}
		else if (kind == 0 && !fixed)
		{
			wander(GameWorld.getScene());
		}
	}

	/**
	 * Starts a new leg of a monster's wander: a direction, or a pause, for 8 to 24 ticks.
	 */
	public final void reset()
	{
		wanderDir = GameUtils.randomInt(-1, 3);
		delayFrames = GameUtils.randomInt(8, 24);
	}

	private void wander(SpriteScene scene)
	{
		moveX = 0;
		moveY = 0;
		if (delayFrames <= 0)
		{
			reset();
		}
		delayFrames--;
		if (wanderDir < 0)
		{
			stand();
		}
		else
		{
			setState(4 + wanderDir);
			int nx = x + DIR_X[wanderDir] * stepSize;
			int ny = y + DIR_Y[wanderDir] * stepSize;
			if (canStand(scene, nx, ny))
			{
				step(nx, ny);
			}
			else
			{
				reset();
			}
		}

		// 攻撃判定領域に主人公が入ったら戦闘
		Animation lead = scene.getLeadActor();
		if (GameUtils.intersects(x + hitLeft, y + hitTop, x + hitRight, y + hitBottom,
				lead.x + lead.boxLeft, lead.y + lead.boxTop, lead.x + lead.boxRight, lead.y + lead.boxBottom))
		{
			scene.queueEvent(2, index);
		}
	}

	/**
	 * The arrow keys walk the lead one stepSize a tick and turn it; map cells and blocking actors
	 * stop it. Walking into an event actor that does not block runs its script, and OK runs the
	 * script of the actor in front (or flips the switch there).
	 */
	private void walkLead(SpriteScene scene)
	{
		moveX = 0;
		moveY = 0;
		int dir = -1;
		if (Screen.isKeyDown(1))
		{
			dir = 1;
		}
		else if (Screen.isKeyDown(2))
		{
			dir = 0;
		}
		else if (Screen.isKeyDown(8))
		{
			dir = 2;
		}
		else if (Screen.isKeyDown(4))
		{
			dir = 3;
		}

		if (dir == -1)
		{
			stand();
		}
		else
		{
			setState(4 + dir);
			int nx = x + DIR_X[dir] * stepSize;
			int ny = y + DIR_Y[dir] * stepSize;
			if (canStand(scene, nx, ny))
			{
				int oldX = x;
				int oldY = y;
				step(nx, ny);
				for (int i = 0; i < scene.actorCount; i++)
				{
					Animation a = scene.getActor(i);
					if (a != this && a.active && a.hasEvent && !a.blocking && a.kind != 8 && a.source == null
							&& a.overlaps(x, y, this) && !a.overlaps(oldX, oldY, this))
					{
						runEvent(a);
						return;
					}
				}
			}
		}

		if (Screen.isOkPressed())
		{
			int d = animIndex & 3;
			int px = x + DIR_X[d] * stepSize;
			int py = y + DIR_Y[d] * stepSize;
			for (int i = 0; i < scene.actorCount; i++)
			{
				Animation a = scene.getActor(i);
				if (a == this || !a.active || a.source != null || !a.overlaps(px, py, this))
				{
					continue;
				}
				if (a.kind == 8)
				{
					// A switch only turns on: the scene flag bit cannot be cleared again.
					if (a.animIndex == 0)
					{
						scene.setFlag(a.linkIds[0], true);
						a.setAnimation(1, false);
					}
					return;
				}
				if (a.hasEvent)
				{
					if (a.interactive)
					{
						a.setState(d ^ 1);
					}
					runEvent(a);
					return;
				}
			}
		}
	}

	private void runEvent(Animation a)
	{
		moveX = 0;
		moveY = 0;
		stand();
		// The key that started the script must not skip its first caption.
		Screen.reset();
		Counters.runScript(a.linkIds[0]);
	}

	private void step(int nx, int ny)
	{
		prevX = x;
		prevY = y;
		moveX = nx - x;
		moveY = ny - y;
		x = nx;
		y = ny;
	}

	/**
	 * True when this actor's box meets the box of other placed at (px, py).
	 */
	private boolean overlaps(int px, int py, Animation other)
	{
		return GameUtils.intersects(x + boxLeft, y + boxTop, x + boxRight, y + boxBottom,
				px + other.boxLeft, py + other.boxTop, px + other.boxRight, py + other.boxBottom);
	}

	/**
	 * The box at (nx, ny) must lie on free map cells (flag 0) and meet no blocking actor.
	 * Followers never block.
	 */
	private boolean canStand(SpriteScene scene, int nx, int ny)
	{
		TileMap map = scene.sceneData;
		int left = nx + boxLeft;
		int top = ny + boxTop;
		int right = nx + boxRight;
		int bottom = ny + boxBottom;
		if (left < 0 || top < 0 || right >= scene.viewWidth || bottom >= scene.viewHeight)
		{
			return false;
		}
		for (int row = top / map.tileHeight; row <= bottom / map.tileHeight; row++)
		{
			for (int col = left / map.tileWidth; col <= right / map.tileWidth; col++)
			{
				if (map.cellFlags[row * map.columns + col] != 0)
				{
					return false;
				}
			}
		}
		for (int i = 0; i < scene.actorCount; i++)
		{
			Animation a = scene.getActor(i);
			if (a != this && a.active && a.blocking && a.source == null && a.overlaps(nx, ny, this))
			{
				return false;
			}
		}
		return true;
	}
}
