/*
 * Runs one tile-based scene. It loads the map, the sprites the scene enables and the scene's
 * actors from packed resources. Each frame it moves the camera toward a focus actor, steps every
 * actor, makes party members trail their leader through a two-entry pose history, and draws tiles,
 * actors in layer and depth order, a minimap and optional rain or snow. Subclasses supply
 * per-frame logic, event handling and the overlay through the abstract hooks. load must run before
 * tick, draw or the render methods, because they use the arrays it builds.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public abstract class SpriteScene
{	
	/**
	 * One 16-bit flag word per scene id, indexed by sceneIndex, so scene ids must be below 100.
	 * The array is static, so flags outlive any single scene object.
	 */
	private static short[] flagBits = new short[100];
	
	// 地形データ
	public TileMap sceneData;

	// 配置データ
	public int actorCount;
	/**
	 * Every actor read from the scene record, in file order; each actor's index field equals its
	 * position here.
	 */
	private Animation[] actors;
	public int visibleCount;
	/**
	 * Scratch array sized to actorCount; renderActors refills its first visibleCount entries each
	 * frame in draw order.
	 */
	public Animation[] drawList;
	
	// スプライトデータ
	private SpriteAnimation[] spritesDat;
	
	// 各種データ
	public int viewWidth;
	public int viewHeight;
	/**
	 * Top-left of the visible area in scene pixels; updateCamera steps it toward targetX and
	 * targetY.
	 */
	public int cameraX;
	public int cameraY;
	
	private int sceneIndex;
	private int screenWidth;
	private int screenHeight;
	
	// この数値を大きくするほど画面端にアクタが配置可能になります。
	// マイナスの場合のみ画面枠にめり込む。
	private int marginLeft;
	private int marginTop;
	
	/**
	 * Camera destination: the focus actor centred on screen, clamped between the margins and
	 * maxCameraX or maxCameraY.
	 */
	public int targetX;
	public int targetY;
	
	// schedule the camera moving for out of the screen.
	private Animation focusActor;
	
	/**
	 * When set, the next updateCamera jumps straight to the target and clears the flag; load and
	 * stop set it.
	 */
	public boolean snapCamera;
	/**
	 * Pixels the camera moves on each axis per update.
	 */
	public int cameraSpeed = 8;
	public boolean cameraMoving;
	/**
	 * Largest camera offsets, computed in load as view size minus screen size minus margin.
	 */
	private int maxCameraX;
	private int maxCameraY;

	/**
	 * The kind-1 actor; its position places the minimap marker, and mode 2 draws only this actor.
	 */
	private Animation leadActor;
	
	/**
	 * Party actors by slot. load fills slots 0 to 2 from kinds 1 to 3, and the party byte values
	 * index this array.
	 */
	private Animation[] slotActors = new Animation[5];
	
	/**
	 * Horizontal camera offsets that mode 3 alternates by frame count to shake the view.
	 */
	private static int[] shakeOffsets = { 3, -3 };
	
	/**
	 * Render mode read by renderActors: 1 and 2 replace the tiles with black, 2 also draws only
	 * the lead actor, 3 shakes, 4 blanks the screen, 5 adds rain and 6 adds snow.
	 */
	private int mode = 0;
	private static int[] textColors = { 0xFFFFFF, 0x000000 };	
	/**
	 * Particle state shared by rain and snow; snow uses all 120 entries, rain only the first
	 * dropCount.
	 */
	private static int[] particleX = new int[120];
	private static int[] particleY = new int[120];
	private static int[] particleLength = new int[120];
	private static int[] particleSpeed = new int[120];
	private static byte[] particleKind = new byte[120];
	private static int effectType;
	private static int effectTimer;
	/**
	 * Set once an effect has seeded its particles. The flags are static, so each effect is seeded
	 * once per run, even across scenes.
	 */
	private static boolean snowStarted = false;
	private static boolean rainStarted = false;
	/**
	 * When false, particles stay still but are still drawn.
	 */
	private static boolean effectsEnabled = true;
	private static int dropCount = 20;
	private static Random random = new Random();
	
	// い字型クランクの描画でしか使わない
	private int scrollOffset = 0;

	// Info Panel Data
	private int hudX;
	private int hudY;
	/**
	 * Minimap size in pixels; load fits it to the scene's aspect ratio inside a square.
	 */
	private int miniWidth;
	private int miniHeight;
	private Bitmap minimap;
	private Bitmap mapIcon;
	/**
	 * Minimap markers built in load: entry 0 marks the lead actor, entry 1 marks kind-9 actors.
	 */
	public Animation[] mapSigns;
	private boolean mapVisible = true;

	/**
	 * Three slots that clearPool empties; nothing else in this class reads them.
	 */
	public Object[] pool = new Object[3];


	/**
	 * Holds int arrays whose element 0 is the event kind; processEvents drains it.
	 */
	private EventQueue eventQueue = new EventQueue();
	
	public SpriteScene(int id) {
		sceneIndex = id;
		// The tile map is only created here; load reads its data later.
		sceneData = new TileMap(id);	
	}
	
	
	/**
	 * 現在のシーンのＩＤを取得します。
	 * @return
	 */
	public final int getSceneIndex() {
		return sceneIndex;
	}
	
	
	/**
	 * 指定されたフラグのビットを value に従ってオンまたはオフにします。
	 * @param number
	 * @param value
	 */
	public final void setFlag(int number, boolean value) {
		if (value) {
			// The number selects a bit in this scene's word; a kind-8 actor reads the same bit in
			// load to choose its starting frame.
			flagBits[sceneIndex] |= (1 << number);
		} else {
			flagBits[sceneIndex] &= ~(1 << number);
		}
	}
	

	/**
	 * アクションステージのデータをロードします。
	 * @throws IOException
	 */
	public final void load() throws IOException
	{
		// データ類
		DataInputStream dis;
		
		// The tile map must load first, because the view size, camera limits, sprite masks and
		// minimap all come from it.
		sceneData.load();
		
		viewWidth = sceneData.columns * sceneData.tileWidth;
		viewHeight = sceneData.rows * sceneData.tileHeight;

		// カメラ計算
		screenWidth = Screen.getWidth();
		screenHeight = Screen.getHeight();
		marginLeft = 3;
		marginTop = 3;
		// For example, a 40 by 30 map of 16-pixel tiles on a 240-wide screen gives viewWidth 640
		// and maxCameraX 640 - 240 - 3 = 397.
		maxCameraX = viewWidth - (screenWidth) - marginLeft;
		maxCameraY = viewHeight - (screenHeight) - marginTop;
		snapCamera = true;

		/* -------------------------------------------------
		 *  ２種類あるスプライトデータからアニメーション群を構築
		 */
		dis = GameUtils.openResource("/sprite.dat");
		int spritesN = dis.readUnsignedShort();
		// Indexed by sprite number; entries whose mask bit is clear stay null.
		spritesDat = new SpriteAnimation[spritesN];

		// 使うものはOK
		for (int i = 0; i < spritesN; i++) {
			long mask = (i < 64) ? sceneData.spriteMaskLow : sceneData.spriteMaskHigh;
			int bit = (i < 64) ? i : (i - 64);
			int size = dis.readShort();
			// Sprites 0 to 63 are kept when their bit in spriteMaskLow is set, and later sprites use
			// spriteMaskHigh from bit 0. For example, sprite 70 checks bit 6 of spriteMaskHigh. The size
			// prefix lets an unused sprite be skipped without parsing it.
			if ( 0 != ( mask & (1L << bit) ) )
			{
				spritesDat[i] = new SpriteAnimation(i, dis);
			}
			else
			{
				dis.skip(size);
			}
		}
		dis.close();

		
		/* -------------------------------------------------
		 * シーンを初期化
		 */
		dis = GameUtils.openResource("/scene.dat");
		int sceneCount = dis.readUnsignedShort();
		int[] sceneOffsets = new int[sceneCount];
		// Scene 0's record starts right after this table; scene n starts sceneOffsets[n - 1] bytes
		// after the table.
		for (int i = 0; i < sceneCount; i++)
			sceneOffsets[i] = dis.readInt();
		if (sceneIndex > 0)
		{
			dis.skip(sceneOffsets[sceneIndex-1]);
		}
		
		// アクタを構築
		actorCount = dis.readUnsignedShort();
		actors = new Animation[actorCount];
		drawList = new Animation[actorCount];
		for (int i = 0; i < actorCount; i++)
		{
			Animation actor = new Animation();
			actor.index = i;
			actors[i] = actor;

			// The record length counts the bytes after this field. The fixed part is 16 bytes and
			// the rest are 2-byte links, so a length of 20 gives 2 links.
			int linkCount = (dis.readShort() - 16) / 2;
			
			// 2  部品タイプ
			actor.kind = dis.readUnsignedByte();
			
			// 3  スプライトインデックス
			actor.animIndex = dis.readUnsignedByte();
			
			// 4  各種フラグ
			// 00000001 : ブロックかどうか
			// 00000002 : 向き変えるかどうか
			// 00000004 : 取得OKかどうか
			// 00000008 : アクティブかどうか
			int flags = dis.readUnsignedByte();
			actor.blocking = ( 0 != (flags & 1) );
			actor.interactive = ( 0 != (flags & 2) );
			actor.hasEvent = ( 0 != (flags & 4) );
			actor.active = ( 0 != (flags & 8) );
			
			// 5  謎
			dis.skipBytes(1);
			
			// 6  (2)  Ｘ座標
			actor.x = dis.readShort();
			
			// 8  (2)  Ｙ座標
			actor.y = dis.readShort();
			
			// 10 (8)  分断判定領域・サイズ
			// 左上と右下だがアクタ座標に相対値で格納
			actor.boxLeft = dis.readShort() - actor.x;
			actor.boxTop = dis.readShort() - actor.y;
			actor.boxRight = dis.readShort() - actor.x;
			actor.boxBottom = dis.readShort() - actor.y;
			
			// 18 (x)  ＣＡＬ配列
			if (0 != linkCount)
			{
				actor.linkIds = new short[linkCount];
				for (int j = 0; j < actor.linkIds.length; j++) {
					actor.linkIds[j] = dis.readShort();
				}
			}
			
			/* ---------------------------------------------------
			 * 差異部分
			 */
			actor.layer = 2;
			switch (actor.kind)
			{
				// Kind 0 is reset and given a 64-pixel square hit area centred on the actor.
				case 0:
					actor.stepSize = 2;
					actor.reset();
					
					actor.fixed = false;

					// 攻撃判定領域の設定
					actor.hitLeft = -32;
					actor.hitTop = -32;
					actor.hitRight = 32;
					actor.hitBottom = 32;
					break;
				
				// 味方キャラ
				case 1:
				case 2:
				case 3:

					// Registration goes to whatever scene GameWorld.getScene() returns, which is
					// not necessarily this object.
					switch (actor.kind)
					{
						case 1:
							GameWorld.getScene().leadActor = actor;
							GameWorld.getScene().focusActor = actor;
							GameWorld.getScene().slotActors[0] = actor;
							break;
							
						case 2:
							GameWorld.getScene().slotActors[1] = actor;
							break;
							
						case 3:
							GameWorld.getScene().slotActors[2] = actor;
							break;
							
						default:
							break;
					}
					
					// Party kinds discard the box read from the file and use a fixed 14 by 11 box.
					actor.stepSize = 8;
					actor.boxLeft = -7;
					actor.boxTop = -6;
					actor.boxRight = 7;
					actor.boxBottom = 5;

					actor.moveX = 0;
					actor.moveY = 0;
					break;
					
				case 5:
				case 9:
					actor.layer = 3;
					break;

				case 6:
					actor.layer = 1;
					break;
					
				case 8:
					actor.layer = 1;
					// 大字相手ならば既にスイッチがCALの用件を満たして入る場合は書き換える
					int link = actor.linkIds[0];
					SpriteScene scene = GameWorld.getScene();
					// Frame 1 shows when the flag bit named by the first link is set, else frame
					// 0. For example, link 4 with flag word 0x10 gives frame 1.
					boolean onoff = 1 == ((flagBits[scene.sceneIndex] >> link) & 1);
					if (onoff)
					{
						actor.animIndex = 1;
					}
					else
					{
						actor.animIndex = 0;
					}
					break;
					
				default:
					break;
			}
			
			// The sprite is chosen by kind, not by animIndex, and is null if the mask skipped that
			// sprite number.
			actor.sprite = spritesDat[actor.kind];
			
			actor.setAnimation(actor.animIndex, true);
		}
		dis.close();

		/* -----------------------------------------------
		 * インフォパネルを構築
		 */
		int w = Screen.getHeight() * 80 / 320;
		int h = w;
		int x = Screen.getWidth() - w;
		int y = 23;

		int sceneWidth = sceneData.columns;
		int sceneHeight = sceneData.rows;
		
		// The longer map side fills the square. For example, 40 by 20 tiles in 80 pixels gives an
		// 80 by 40 map.
		if (sceneWidth > sceneHeight) {
			miniWidth = w;
			miniHeight = miniWidth * sceneHeight / sceneWidth;
		} else {
			miniHeight = h;
			miniWidth = miniHeight * sceneWidth / sceneHeight;
		}
		
		// Centres the map horizontally in the square, then shifts it 3 pixels left.
		hudX = x + ((w - miniWidth) >> 1) - 3;
		hudY = y;
		
		int[] cells = TextUtil.scaleImage(sceneData.cellFlags, sceneData.columns, sceneData.rows, miniWidth, miniHeight);
		
		// 移動可能地帯の採掘
		int[] offset = new int[]{ 0, 1, 0, -1, 1, 0, -1, 0 };
		boolean onEdge = false;
		// Cells that scale to -1 keep pixel value 0.
		int[] pixels = new int[cells.length];
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] != -1) {
				int left = i % miniWidth;
				int top = i / miniWidth;
				// The cell test is always true inside this branch, so onEdge only means the pixel
				// lies on the image's outer border.
				onEdge = !((left != 0 && top != 0) && ((left != miniWidth - 1 && top != miniHeight - 1) && (cells[i] != -1)));
				
				if (onEdge)
				{
					pixels[i] = 0xFF605E56; // line
				} else {
					if (cells[i] == 2) {
						pixels[i] = 0xD8617A8B;
					} else if (cells[i] == 0) {
						pixels[i] = 0xD87D745B;
					} else if (cells[i] == 1) {
						pixels[i] = 0xD8617A8B;
					}
					// An interior pixel is recoloured when a 4-neighbour is -1, or when this cell
					// is 1 and a neighbour is 0. This outlines those boundaries.
					for (int j = 0; j < offset.length; j += 2) {
						int nx = left + offset[j];
						int ny = top + offset[j + 1];
						if (nx >= 0 && ny >= 0 && nx < miniWidth && ny < miniHeight) {
							int n = nx + (ny * miniWidth);
							if (cells[n] == -1) {
								pixels[i] = 0xFF605E56;
								break;
								
							} else if (cells[n] == 0 && cells[i] == 1) {
								pixels[i] = 0xFFA1A9A4;
								break;
							}
						}
					}
				}
			}
		}
		minimap = Bitmap.fromPixels(pixels, miniWidth, miniHeight, true);
		
		// マップのマーク
		mapSigns = new Animation[2];
		mapSigns[0] = new Animation("/k_map_sign");
		mapSigns[0].setState(3);
		// Shares the first marker's sprite but shows state 2.
		mapSigns[1] = new Animation(mapSigns[0].sprite);
		mapSigns[1].setState(2);
		
		mapIcon = Bitmap.load("/i_99.png");
	}
	
	
	public final void clearSpriteCache() {
		// Clears the entries rather than the array, so the cache keeps its size.
		if (SpriteAnimation.images != null) {
			for (int i = 0; i < SpriteAnimation.images.length; i++) {
				SpriteAnimation.images[i] = null;
			}
		}
	}
	

	public void clearPool() {
		for (int i = 0; i < pool.length; i++) {
			pool[i] = null;
		}
	}
	
	
	// アクタ一括処理
	private void updateActors()
	{
		for (int i = 0; i < actorCount; i++)
		{
			actors[i].act();
		}
	}

	
	/**
	 * Returns a new {x, y} array; an invalid index goes through getActor's crash report.
	 */
	public final int[] getActorPosition(int index) {
		int[] pos = new int[2];
		pos[0] = getActor(index).x;
		pos[1] = getActor(index).y;
		return pos;
	}
	
	
	public final void setFocus(Animation focus)
	{
		focusActor = focus;
	}
		
	
	public final void updateCamera(boolean refresh)
	{
		if (refresh)
		{			
			// Centres the focus actor. With screen width 240 and actor x 300, targetX is 180
			// before clamping.
			targetX = focusActor.x - (Screen.getWidth() >> 1);
			targetY = focusActor.y - (Screen.getHeight() >> 1);
			targetX = GameUtils.clamp(targetX, marginLeft, maxCameraX);
			targetY = GameUtils.clamp(targetY, marginTop, maxCameraY);
		}
		
		// カメラ位置をフォーカス位置にあわせる
		// 移動速度
		if (cameraX < targetX)
		{
			// Each axis moves at most cameraSpeed and stops on the target. From 0 toward 20 at
			// speed 8, the camera goes 8, 16, 20.
			cameraX = cameraX + cameraSpeed;
			if (cameraX > targetX) cameraX = targetX;
		}
		else if (cameraX > targetX) 
		{
			cameraX = cameraX - cameraSpeed;
			if (cameraX < targetX) cameraX = targetX;
		}
		if (cameraY < targetY)
		{
			cameraY = cameraY + cameraSpeed;
			if (cameraY > targetY) cameraY = targetY;
		}
		else if (cameraY > targetY)
		{
			cameraY = cameraY - cameraSpeed;
			if (cameraY < targetY) cameraY = targetY;
		}
		
		// カメラ終了通知
		if (cameraX == targetX && cameraY == targetY)
		{
			// This class only ever clears this flag.
			cameraMoving = false;
		}
		
		// 即座に移動
		if (snapCamera)
		{
			// Runs after the step, so a snap overrides this frame's gradual move.
			cameraX = targetX;
			cameraY = targetY;
			snapCamera = false;
		}
	}
	
	
	public final Animation getLeadActor()
	{
		return leadActor;
	}
	
	
	// 描画用のアクタから再生用のアクタへの変換
	private void updateFollowers()
	{
		// Followers replay their source's pose from a two-slot history. The first two calls only
		// record the source's position, layer, state and mirroring. Later calls, while the source
		// moves, apply one stored pose and record the current one, so a follower trails its source
		// by a fixed number of moving ticks.
		byte[] party = GameWorld.getParty();
		
		for (int i = 0; i < party.length; i++)
		{
			byte index = party[i];
			// The party values index slotActors and must be 0 to 4.
			if (null == slotActors[index] || null == slotActors[index].source) continue;
			Animation a = slotActors[index];
			
			// Readies a follower the first time it is seen, linking it and copying its source's
			// state.
			if (! a.ready)
			{
				a.ready = true;
				a.linkTo(a.source);
				a.setState(a.source.animIndex % 8);
			}
			
			if (a.historyCount < 2)
			{
				a.history[a.writeSlot][0] = a.source.x;
				a.history[a.writeSlot][1] = a.source.y;
				a.history[a.writeSlot][2] = a.source.layer;
				a.history[a.writeSlot][3] = (a.source.animIndex % 8);
				a.history[a.writeSlot][4] = a.source.mirrored ? 1 : 0;

				a.writeSlot = (a.writeSlot + 1) % 2;
				a.historyCount++;
			}
			else
			{
				a.moveX = a.source.moveX;
				a.moveY = a.source.moveY;
				// A still source puts the follower back through restoreState and leaves the
				// history untouched, so standing still adds no delay steps.
				if (a.source.moveX == 0 && a.source.moveY == 0)
				{
					a.restoreState();
				}
				else
				{
					a.x = a.history[a.readSlot][0];
					a.y = a.history[a.readSlot][1];
					a.layer = a.history[a.readSlot][2];
					a.mirrored = (a.history[a.readSlot][4] == 1) ? true : false;
					
					a.setState(a.history[a.readSlot][3]);
					
					a.history[a.writeSlot][0] = a.source.x;
					a.history[a.writeSlot][1] = a.source.y;
					a.history[a.writeSlot][2] = a.source.layer;
					a.history[a.writeSlot][3] = (a.source.animIndex % 8);
					a.history[a.writeSlot][4] = a.source.mirrored ? 1 : 0;
					
					a.writeSlot = (a.writeSlot + 1) % 2;
					// Both slots advance together, which keeps the read and write positions the
					// same distance apart in the ring.
					a.readSlot = (a.readSlot + 1) % 2;
				}
			}
		}
	}
	
	
	// 描画用のアクタを各キーフラグの配列に登録
	public final void linkActors()
	{
		// 接続を一度切る
		for (int i = 0; i < slotActors.length; i++)
		{
			if (slotActors[i] == null) continue;
			slotActors[i].source = null;
		}
		
		byte[] party = GameWorld.getParty();

		// リスト回し
		Animation prev = null;
		// The first party entry leads, and each later slot actor follows the one before it.
		for (int i = 0; i < party.length; i++)
		{
			byte index = party[i];
			if (null == slotActors[index]) continue;
			
			// A chained actor is made ready and active here, so updateFollowers sees it in the
			// same tick.
			if ( i == 0 )
			{
				slotActors[index].source = null;
			}
			else
			{
				slotActors[index].linkTo(prev);
			}
			prev = slotActors[index];
			
			prev.ready = true;
			prev.active = true;
		}
	}
	

	public static void clearFlags() {
		// Clears every scene's flags, not only this scene's.
		for (int i = 0; i < flagBits.length; i++) {
			flagBits[i] = 0;
		}
	}
	

	public static void saveFlags(DataOutputStream dos) throws IOException {
		// Writes 100 shorts, 200 bytes, in scene order; loadFlags reads the same layout back.
		for (int i = 0; i < flagBits.length; i++) {
			dos.writeShort(flagBits[i]);
		}
	}
	

	public static void loadFlags(DataInputStream dis) throws IOException {
		for (int i = 0; i < flagBits.length; i++) {
			flagBits[i] = dis.readShort();
		}
	}

	
	
	/**
	 * １フレーム分更新します。
	 * @return 種類3のイベントを処理したらtrueを返します。
	 */
	public final boolean tick() {
		// The camera aims at the focus actor's position before actors act, and followers copy
		// their sources after those have moved.
		updateCamera(true);
		// Links are rebuilt every tick, so a change to the party applies to the next follow
		// step.
		linkActors();
		updateActors();
		updateFollowers();
		
		return processEvents();
	}
	
	
	/**
	 * 一般スプライトモードの描画
	 */
	public final void draw()
	{
		Graphics g =  GameWorld.beginFrame();
		
		// Unlike tick, this method does not rebuild the party links, and it discards the kind-3
		// result of processEvents.
		updateCamera(true);
		
		// 実装クラスのフレーム処理
		onUpdate();

		// 全アクタの実行
		updateActors();

		// 再生用アニメーションの更新
		updateFollowers();

		// 描画リスト構築
		renderActors(g, true);

		// い字型クランク補助
		if (this.scrollOffset > 0)
		{
			// Keeps slideIn's bars on screen while scrollOffset is above zero.
			g.setColor(0);
			g.fillRect(0, 0, Screen.getWidth(), scrollOffset);
			g.fillRect(0, Screen.getHeight() - scrollOffset, Screen.getWidth(), scrollOffset);
		}

		// マップ
		if (! mapVisible) {
			// With the map hidden, only the icon is drawn. Its tap area ends at hudX + miniWidth,
			// and a tap on the icon or on the map toggles visibility.
			g.drawImage(mapIcon, hudX + miniWidth, hudY, 24);
			if (Screen.isTapped(hudX + miniWidth - mapIcon.getWidth(), hudY, mapIcon.getWidth(), mapIcon.getHeight())) toggleMap();
		} else {
			if (minimap != null) {
				g.drawImage(minimap, hudX, hudY, 20);
				if (Screen.isTapped(hudX, hudY, minimap.getWidth(), minimap.getHeight())) toggleMap();
				// Scales scene pixels to map pixels: x 320 in a 640-wide view on an 80-wide map
				// lands 40 pixels in.
				int x = hudX + ((leadActor.x * (miniWidth) / viewWidth));
				int y = hudY + ((leadActor.y * miniHeight) / viewHeight);
				mapSigns[0].drawAt(g, x, y);
				for (int i = 0; i < actorCount; i++) {
					Animation actor = getActor(i);
					if (actor.ready && actor.active) {
						if (actor.kind == 9) {
							int mapX = actor.x * (miniWidth) / viewWidth;
							int mapY = actor.y * miniHeight / viewHeight;
							if (mapX < 0 || mapY < 0 || mapX > miniWidth || mapY > miniHeight) continue;
							mapSigns[1].drawAt(g, mapX + this.hudX, mapY + this.hudY);
						} else if (actor.kind == 6) {
							int mapX = actor.x * (miniWidth + 0) / viewWidth;
							int mapY = actor.y * (miniHeight + 0) / viewHeight;
							if (mapX < 0 || mapY < 0 || mapX > miniWidth || mapY > miniHeight) continue;
							g.drawRect(mapX + hudX - 1, mapY + hudY - 1, 3, 3, 1, 0xFF0000);
						}
					}
				}
				// Advanced once per frame after all kind-9 markers are drawn, so they animate in
				// step.
				mapSigns[1].update();
			}
		}

		
		
		// Title & State
		paint(g, true);
		
		GameWorld.limitFrameRate();
		
		processEvents();
	}
	
	
	/**
	 * 毎ループ指定可能。
	 * @param mode
	 */
	public final void setMode(int mode)
	{
		this.mode = mode;
	}
	

	/**
	 * アニメーションを進めながら描画します。
	 * @param g
	 */
	public final void renderScene(Graphics g)
	{
		renderActors(g, true);
	}
	

	/**
	 * 描画リストを構築し、そのまま使って描画します。
	 * @param g
	 * @param advance
	 */
	public final void renderActors(Graphics g, boolean advance)
	{
		// 黒
		if (mode == 4)
		{
			// Mode 4 returns before the tiles, actors, weather and title are drawn.
			g.clear(0);
			return;
		}
		
		// Saves the camera so the shake offset lasts only for this frame's drawing.
		int prevX = cameraX;
		
		if (mode == 3)
		{
			cameraX += shakeOffsets[GameWorld.getFrameCount() % shakeOffsets.length];
		}
		
		// ＣＧ
		if (mode == 1 || mode == 2)
		{
			g.clear(0);
		}
		else
		{
			sceneData.draw(g, cameraX, cameraY);
		}
		
		// アクタの描画順を設定
		// 		最も前方に来るアクタを２Dにソートする
		visibleCount = 0;

		// Insertion sort into drawList: layers ascend, and within a layer a smaller y + boxBottom
		// draws first. With layers [1, 2 bottom 50], a layer-2 actor with bottom 40 goes in at
		// position 1. An actor goes before earlier ones with an equal bottom.
		for (int i = 0; i < actorCount; i++)
		{
			Animation a = actors[i];
			if (a == null || ! a.active) continue;

			if (a.isInView(cameraX, cameraY, screenWidth, screenHeight))
			{
				int insertAt = 0;
				while (insertAt < visibleCount)
				{
					int aLayer = a.layer;
					int drLayer = drawList[insertAt].layer;

					if (drLayer < aLayer) { insertAt++; continue; }
					if (drLayer == aLayer &&
						drawList[insertAt].y + drawList[insertAt].boxBottom < a.y + a.boxBottom)
					{
						insertAt++;
						continue;
					}
					
					break;
				}
				for (int j = visibleCount; j > insertAt; j--)
				{
					drawList[j] = drawList[j - 1];
				}
				
				drawList[insertAt] = a;
				visibleCount++;
			}
		}
		
		for (int i = 0; i < visibleCount; i++)
		{
			Animation a = drawList[i];
			// Mode 2 draws only the lead actor, but every visible actor still advances when
			// advance is true. Actors outside the view never advance here.
			if (mode != 2)
			{
				a.draw(g, cameraX, cameraY);
			}
			else
			{
				if (a == leadActor)
				{
					a.draw(g, cameraX, cameraY);
				}
			}
			if (advance) a.update();
		}
		
		if (mode == 3)
		{
			cameraX = prevX;
		}
		
		if (mode == 5) {
			
			final int SCREEN_WIDTH = Screen.getWidth();
			final int SCREEN_HEIGHT = Screen.getHeight();

			// The first rain frame only seeds the drops, 8 pixels apart horizontally, and draws
			// nothing.
			if (! rainStarted) {
				for (int i = 0; i < dropCount; i++) {
					particleX[i] = (i << 3);
					particleY[i] = (random.nextInt() % 100 * SCREEN_HEIGHT / 100);
					particleLength[i] = 10 + (random.nextInt() % 6);
					particleSpeed[i] = Math.abs(3 + (random.nextInt() % 5));
					particleKind[i] = (byte)(random.nextInt() % 6);
				}
				rainStarted = true;
				
			} else {
				g.setColor(167, 167, 167);
				if (effectsEnabled && effectTimer <= 1) {
					effectTimer = 20 + (random.nextInt() % 80);
					effectType = Math.abs(random.nextInt() % 5);
				}
				for (int i = 0; i < dropCount; i++) {
					if (effectsEnabled) {
						// Kind 0 drops move 3 left and 5 down and draw as a short dash; other
						// kinds move 5 left and 7 down and draw as a longer streak.
						if (particleKind[i] == 0) {
							particleY[i] += 5;
							particleX[i] -= 3;
						} else {
							particleY[i] += 7;
							particleX[i] -= 5;
						}
						// Adding the size before % wraps a position that stepped just past an
						// edge; x -3 on a 240-wide screen becomes 237.
						particleY[i] = (particleY[i] + SCREEN_HEIGHT) % SCREEN_HEIGHT;
						particleX[i] = (particleX[i] + SCREEN_WIDTH) % SCREEN_WIDTH;
						int roll = (random.nextInt() % 10);
						if (roll > 8) particleSpeed[i]++;
						if (roll < 2) particleSpeed[i]--;
						if (particleSpeed[i] < 0) particleSpeed[i] = 0;
						if (particleSpeed[i] > 5) particleSpeed[i] = 4;
					}
					
					if (particleKind[i] == 0) {
						g.drawLine(particleX[i], particleY[i], particleX[i] - 1, particleY[i] + 1);
					} else {
						g.drawLine(particleX[i], particleY[i], particleX[i] - 7, particleY[i] + 13);									
					}
				}
			}
		}
		if (mode == 6) {
			
			final int SNOW_COUNT = 120;
			final int SCREEN_WIDTH = Screen.getWidth();
			final int SCREEN_HEIGHT = Screen.getHeight();
			
			// The first snow frame only seeds the flakes.
			if (! snowStarted) {
				for (int i = 0; i < SNOW_COUNT; i++) {
					particleX[i] = random.nextInt() % 100 * SCREEN_WIDTH / 100;
					particleY[i] = random.nextInt() % 100 * SCREEN_HEIGHT / 100;
					particleSpeed[i] = random.nextInt() % 2;
					particleKind[i] = (byte)(random.nextInt() % 2);
				}
				snowStarted = true;
				
			} else {
				g.setColor(255, 255, 255);
				if (effectsEnabled) {
					if (effectTimer > 1) {
						effectTimer--;
					} else {
						effectTimer = 20 + (random.nextInt() % 8);
						effectType = random.nextInt() % 2;

						while (effectType == 0) {
							effectType = random.nextInt() % 2;
						}
					}
				}
				for (int i = 0; i < SNOW_COUNT; i++) {
					if (effectsEnabled) {
						// Flakes fall 1 pixel per frame and drift sideways by their own speed.
						// Kind 0 draws as a 2 by 2 square, the others as a single dot.
						particleX[i] += particleSpeed[i];
						particleY[i] += 1;
						particleX[i] = (particleX[i] + SCREEN_WIDTH) % SCREEN_WIDTH;
						particleY[i] = (particleY[i] + SCREEN_HEIGHT) % SCREEN_HEIGHT;
					}
					
					if (particleKind[i] == 0) {
						g.fillRect(particleX[i], particleY[i], 2, 2);
					} else {
						g.drawDot(particleX[i], particleY[i]);
					}
				}
			}
		}
		
		// Draw Title
		g.drawTextColors(Labels.sceneNames[sceneIndex], Screen.getWidth() - 3, 11, 10, textColors);
	}

	
	public final void slideIn() {
		// The bars grow by 2 pixels per frame up to a sixth of the screen width, so width 240
		// stops at 40 after 20 frames. Actors are drawn without advancing their animations.
		scrollOffset = 0;
		while (scrollOffset < Screen.getWidth() / 6) {
			Graphics g = GameWorld.beginFrame();
			scrollOffset += 2;
			if (scrollOffset > (Screen.getWidth()/6)) scrollOffset = (Screen.getWidth()/6);
			renderActors(g, false);
			g.setColor(0);
			g.fillRect(0, 0, Screen.getWidth(), scrollOffset);
			g.fillRect(0, Screen.getHeight() - scrollOffset, Screen.getWidth(), scrollOffset);
			GameWorld.limitFrameRate();
		}
	}
	

	public final void slideOut() {
		// Shrinks the bars left by slideIn by 2 pixels per frame; it draws nothing if scrollOffset
		// is already 0.
		while (scrollOffset > 0)
		{
			Graphics g = GameWorld.beginFrame();
			scrollOffset -= 2;
			if (scrollOffset < 0) scrollOffset = 0;
			renderActors(g, false);
			g.setColor(0);
			g.fillRect(0, 0, Screen.getWidth(), scrollOffset);
			g.fillRect(0, Screen.getHeight() - scrollOffset, Screen.getWidth(), scrollOffset);
			GameWorld.limitFrameRate();
		}
	}
	

	protected abstract void onUpdate();
	
	
	public final void toggleMap() {
		mapVisible = !mapVisible;
	}
	
	
	public final void setMapVisible(boolean visible) {
		mapVisible = visible;
	}
	
	
	public final Animation getActor(int index) {
		// An out-of-range index reports a crash through GameUtils.showCrash and then returns the
		// first actor instead of throwing.
		if (index < 0 || index >= actors.length)
		{
			GameUtils.showCrash("actor not found. id = " + index, new IllegalArgumentException());
			return actors[0];
		}
		return actors[index];
	}
	
	
	public final boolean allIdle() {
		// True when no actor has its busy flag set, including when there are no actors.
		for (int i = 0; i < actorCount; i++) {
			if (actors[i].busy) return false;
		}
		return true;
	}
	
	
	/**
	 * Halts the scene before a battle takes the screen: the lead actor drops from its walk into
	 * the standing pose, and the camera settles on its target at once.
	 */
	public final void stop() {
		if (leadActor != null) {
			leadActor.restoreState();
		}
		snapCamera = true;
	}
	
	
	public final void queueEvent(int kind) {
		eventQueue.enqueue(new int[] { kind });
	}

	
	public final void queueEvent(int kind, int value) {
		eventQueue.enqueue(new int[] { kind, value });
	}

	
	private boolean processEvents() {
		boolean handledKind3 = false;
		// Loops until the queue is empty, so events queued from inside onEvent are handled in the
		// same call.
		while (! eventQueue.isEmpty()) {
			final int[] event = (int[])eventQueue.dequeue();
			if (event[0] == 3) {
				handledKind3 = true;
			}
			onEvent(event);
		}
		return handledKind3;
	}
	
	
	public abstract void onEvent(int[] event);
	
	
	public abstract void onShortEvent(int cmd, short[] params);


	public abstract Object loadResource(String name);

	
	/**
	 * draw calls this after the minimap, with showSkillPanel set to true.
	 */
	public abstract void paint(Graphics g, boolean showSkillPanel);
}
