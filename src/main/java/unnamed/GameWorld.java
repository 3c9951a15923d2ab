/*
 * Runs the game on its own thread. run() loads the data resources and the record store, then loops
 * between the title menu (state 0) and playing one scene (state 1) until stop() clears running. A
 * scene change goes through the pending fields: enterScene or loadSlot store the target scene id,
 * an entry point or coordinates and a facing, then clear sceneRunning so the current draw loop
 * ends, and run() applies them to the lead actor when it builds the next StoryScene. Record 1 to 3
 * of the store hold full games, record 4 the logic state and record 5 the slot names. beginFrame
 * and limitFrameRate bracket each drawn frame.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameWorld implements Runnable {

    /**
     * Minimum milliseconds per frame, compared by limitFrameRate against the time since
     * frameStart.
     */
    private static int frameInterval;

    /**
     * Checked once per pass of run()'s main loop, so after stop() the loop ends only when the
     * current title menu or scene returns.
     */
    private static boolean running = true;

    /**
     * 0 runs the title menu and 1 plays sceneId. initNewGame and continueGame set 1, and
     * resetToTitle sets 0.
     */
    private static int state = 0;

    /**
     * Set by beginFrame. limitFrameRate measures the frame's elapsed time from it.
     */
    private static long frameStart = 0L;

    /**
     * Grows by one per limitFrameRate call.
     */
    private static int frameCount;

    /**
     * Filled from /string.dat in run(), so getString must not be called before that.
     */
    private static String[] strings;

    /**
     * Replaced with a new Heroine by initNewGame and loadSlot, never updated in place here.
     */
    private static Heroine player;

    /**
     * Party slot bytes in join order. Null until initNewGame or loadSlot runs.
     */
    private static byte[] party;

    /**
     * run() keeps drawing the scene while this is true. enterScene, loadSlot and resetToTitle
     * clear it to end the scene.
     */
    private static boolean sceneRunning = true;

    /**
     * Set only while run() is inside state 1. It is null before the first scene and between
     * scenes.
     */
    private static SpriteScene scene;

    static {
        String[] slotNames = {"暂无存档", "第二存档", "第三存档", "**存档"};
    }

    // 帧间隔固定为 80 毫秒，参数不参与计算
    public GameWorld(int interval) {
        frameInterval = 80;
    }

    /**
     * Indexes the table read from /string.dat; an index past its count throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getString(int index) {
        return strings[index];
    }

    /**
     * Draws the actors frame by frame until stepFade returns true for the given fadeOut
     * value.
     */
    private static void fadeScene(SpriteScene scene, boolean fadeOut) {
        boolean active = true;

        while(active) {
            Graphics g = beginFrame();
            scene.renderActors(g, false);
            if(g.stepFade(fadeOut, 0)) {
                active = false;
            }

            // Flushes the frame and holds the loop to frameInterval, so each fade step lasts at
            // least one frame interval.
            limitFrameRate();
        }

    }

    /**
     * Example: enterScene(3, 2, 1) ends the current scene, then run() builds StoryScene(3), places
     * the lead actor at scene.getActorPosition(2) and calls setAnimation(1). If slot is -1, run()
     * skips the placement entirely and entry is not used.
     */
    public static void enterScene(int sceneId, int entry, int slot) {
        sceneRunning = false;
        GameWorld.sceneId = sceneId;
        GameWorld.pendingEntry = entry;
        GameWorld.pendingSlot = slot;
        // Coordinates are reset so a stale position from an earlier loadSlot cannot be used for
        // this entry.
        pendingX = -1;
        pendingY = -1;
        Counters.stopScript();
    }

    public static SpriteScene getScene() {
        return scene;
    }

    /**
     * Built on the first getLogic() call and then reused for every later call.
     */
    private static SkillShop logic;

    public static SkillShop getLogic() {
        if(logic == null) {
            logic = new GamePayment();
        }

        return logic;
    }

    /**
     * Starts at 1, the same scene initNewGame selects.
     */
    private static int sceneId = 1;

    /**
     * -1 means unset. When set, it wins over pendingX and pendingY in run().
     */
    private static int pendingEntry = -1;

    /**
     * Facing for the lead actor. run() places the actor only when this is not -1, and resets it to
     * -1 afterwards.
     */
    private static int pendingSlot = -1;

    private static int pendingX = -1;

    private static int pendingY = -1;

    /**
     * Resets all progress. party starts with a single 0 entry. With pendingSlot at -1, the scene's
     * own placement of the lead actor is kept.
     */
    public static void initNewGame() {
        Counters.clearAll();
        SpriteScene.clearFlags();

        sceneId = 1;
        pendingEntry = -1;
        pendingSlot = -1;
        pendingX = -1;
        pendingY = -1;

        player = new Heroine();
        party = new byte[1];
        // The next pass of run() builds scene 1.
        state = 1;
    }

    public static boolean continueGame() {
        // The state changes only when chooseSlot returns true; otherwise the game stays where it
        // is and false is returned.
        if(Dialog.chooseSlot(false)) {
            state = 1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * On an empty store this creates records 1 to 5 as 1-byte placeholders and then writes slot 4
     * from the current logic state. Later runs load slot 4 instead. getEmptySlots and loadNames
     * test for that 1-byte size.
     */
    private static void initRecordStore() {
        try {
            boolean firstRun = false;
            RecordStore rs = RecordStore.openRecordStore("r2_rms", true);
            if(rs.getNumRecords() <= 0) {
                for(int i = 0; i < 5; ++i) {
                    // A new store numbers records from 1 upward, so these five adds create record
                    // ids 1 to 5, matching the slot numbers.
                    rs.addRecord(new byte[1], 0, 1);
                }

                firstRun = true;
            }

            // Closed before saveSlot or loadSlot, which open the store themselves.
            rs.closeRecordStore();
            if(firstRun) {
                saveSlot(4);
            } else {
                loadSlot(4);
            }

        } catch (RecordStoreException e) {
            GameUtils.showCrash("World.initRMS() throw exption.", e);
        }
    }

    /**
     * Slot 4 holds only what getLogic() writes. Slots 1 to 3 hold a full game in this order: scene
     * flags, counters, scene id byte, lead actor x, y and facing, hero fields, then the party list.
     * loadSlot must read the same order. Record ids equal slot numbers, and saveSlot opens the
     * store without creating it, so records 1 to 5 must already exist from initRecordStore.
     */
    public static void saveSlot(int slot) {
        try {
            RecordStore rs = RecordStore.openRecordStore("r2_rms", false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            if(slot == 4) {
                getLogic().save(dos);
            } else {
                // For slots 1 to 3, scene is read below, so this path needs a scene in play.
                DataOutputStream writer = dos;
                SpriteScene.saveFlags(dos);
                Counters.saveCounters(writer);

                Animation lead = scene.getLeadActor();
                writer.writeByte(sceneId);
                // With no lead actor, -1 is saved for x, y and facing. On load the -1 facing
                // becomes pendingSlot, so run() leaves the actor where the scene puts it.
                if(lead != null) {
                    writer.writeShort(lead.x);
                    writer.writeShort(lead.y);
                    writer.writeShort(lead.animIndex);
                } else {
                    writer.writeShort(-1);
                    writer.writeShort(-1);
                    writer.writeShort(-1);
                }

                writeWorldState(dos);
            }

            // DataOutputStream writes straight through to the byte stream, so the bytes are
            // complete before the streams close.
            byte[] data = baos.toByteArray();
            dos.close();
            baos.close();
            // setRecord replaces the whole record, so the old save is gone even if the new one is
            // shorter.
            rs.setRecord(slot, data, 0, data.length);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            GameUtils.showCrash("World.saveRecord(int) throw exption", e);
        } catch (IOException e) {
            GameUtils.showCrash("存档格式异常！", e);
        }

    }

    /**
     * Slot 4 is handed to getLogic().load. Slots 1 to 3 are read in saveSlot's order and, like
     * enterScene, end the running scene so run() rebuilds it from the saved scene id and
     * coordinates.
     */
    public static void loadSlot(int slot) {
        try {
            RecordStore rs = RecordStore.openRecordStore("r2_rms", false);
            byte[] record = rs.getRecord(slot);
            DataInputStream dis = GameUtils.dataStream(record);
            if(slot == 4) {
                getLogic().load(dis);
            } else {
                DataInputStream reader = dis;
                SpriteScene.loadFlags(dis);
                Counters.loadCounters(reader);
                // writeByte keeps the low 8 bits and readByte sign-extends, so only scene ids 0 to
                // 127 come back unchanged.
                short savedSceneId = reader.readByte();
                short savedX = reader.readShort();
                short savedY = reader.readShort();
                // The third saved short is the facing written by saveSlot. It becomes pendingSlot
                // and is passed to lead.setAnimation when run() builds the scene.
                short savedSlot = reader.readShort();

                sceneRunning = false;
                GameWorld.sceneId = savedSceneId;
                GameWorld.pendingX = savedX;
                GameWorld.pendingY = savedY;
                GameWorld.pendingSlot = savedSlot;
                // With pendingEntry at -1, run() places the lead actor at savedX and savedY.
                GameWorld.pendingEntry = -1;
                Counters.stopScript();

                // The hero fields follow in exactly the order writeWorldState wrote them.
                Heroine hero = new Heroine();
                GameWorld.player = hero;
                hero.hp = reader.readShort();
                hero.unusedCounter = reader.readShort();
                hero.money = reader.readInt();
                hero.level = reader.readInt();
                hero.maxHp = reader.readInt();
                hero.mp = reader.readShort();
                hero.maxMp = reader.readShort();
                hero.favorLimit = reader.readShort();
                hero.favor = reader.readShort();
                hero.weaponId = reader.readShort();
                hero.exp = reader.readInt();
                hero.equipment = GameUtils.readShortArray(reader);
                hero.companionIds = GameUtils.readShortArray(reader);
                hero.companionLevels = GameUtils.readShortArray(reader);
                hero.companionExp = GameUtils.readShortArray(reader);
                hero.itemIds = GameUtils.readShortArray(reader);
                hero.itemCounts = GameUtils.readShortArray(reader);
                hero.partner = reader.readShort();
                hero.partnerStatsA = GameUtils.readShortArray(reader);
                hero.partnerStatsB = GameUtils.readShortArray(reader);
                hero.partnerStatsC = GameUtils.readShortArray(reader);
                // Called only after every hero field and array is read.
                hero.recalcStats();

                // The length byte is read signed, so a saved party list must hold no more than 127
                // entries.
                GameWorld.party = new byte[reader.readByte()];
                for(int i = 0; i < party.length; ++i) {
                    party[i] = reader.readByte();
                }
            }

            // The record store is closed whatever slot was read; an exception skips both closes
            // and goes to showCrash.
            dis.close();
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            GameUtils.showCrash("World.loadRecord(int) throw exption", e);
        } catch (IOException e) {
            GameUtils.showCrash("存档格式异常！", e);
        }

    }

    /**
     * Example: if only slot 2 holds a save, records 1 and 3 are still the 1-byte placeholders and
     * the result is {true, false, true}. Any exception is rethrown unchecked through sneakyThrow.
     */
    public static boolean[] getEmptySlots() {
        try {
            boolean[] empty = new boolean[3];
            RecordStore rs = RecordStore.openRecordStore("r2_rms", false);
            for(int i = 0; i < empty.length; ++i) {
                int recordSize = rs.getRecordSize(i + 1);
                if(1 == recordSize) {
                    empty[i] = true;
                }else {
                    empty[i] = false;
                }
            }
            rs.closeRecordStore();
            return empty;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static String[][] loadNames() {
        try {
            String[][] names = new String[3][2];
            RecordStore rs = RecordStore.openRecordStore("r2_rms", false);
            // A 1-byte record 5 means names were never saved, so all three slots get the
            // placeholder name and an empty second line.
            if(rs.getRecordSize(5) == 1) {
                for(int i = 0; i < names.length; ++i) {
                    names[i][0] = "暂无存档";
                    names[i][1] = "";
                }
            } else {
                // Reads exactly three pairs in saveNames order, so saveNames must have written at
                // least three rows.
                DataInputStream dis = GameUtils.dataStream(rs.getRecord(5));
                for(int i = 0; i < names.length; ++i) {
                    names[i][0] = dis.readUTF();
                    names[i][1] = dis.readUTF();
                }

                dis.close();
            }

            rs.closeRecordStore();
            return names;
        }catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Each row must hold two non-null strings, since writeUTF throws NullPointerException on null.
     * Any exception is rethrown unchecked through sneakyThrow.
     */
    public static void saveNames(String[][] names) {
        try {
            RecordStore rs = RecordStore.openRecordStore("r2_rms", false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for(int i = 0; i < names.length; ++i) {
                dos.writeUTF(names[i][0]);
                dos.writeUTF(names[i][1]);
            }

            dos.flush();
            byte[] data = baos.toByteArray();
            // Record 5 is fully replaced; loadNames treats any size other than 1 as saved names.
            rs.setRecord(5, data, 0, data.length);
            dos.close();
            baos.close();
            rs.closeRecordStore();


        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Hero part of a save record. The field order here is the record format and must match
     * loadSlot. The party list follows as a one-byte length and then one byte per slot.
     */
    private static void writeWorldState(DataOutputStream dos) throws IOException {
        Heroine hero = player;
        DataOutputStream writer = dos;
        writer.writeShort(hero.hp);
        writer.writeShort(hero.unusedCounter);
        writer.writeInt(hero.money);
        writer.writeInt(hero.level);
        writer.writeInt(hero.maxHp);
        writer.writeShort(hero.mp);
        writer.writeShort(hero.maxMp);
        writer.writeShort(hero.favorLimit);
        writer.writeShort(hero.favor);
        writer.writeShort(hero.weaponId);
        writer.writeInt(hero.exp);
        GameUtils.writeShortArray(writer, hero.equipment);
        GameUtils.writeShortArray(writer, hero.companionIds);
        GameUtils.writeShortArray(writer, hero.companionLevels);
        GameUtils.writeShortArray(writer, hero.companionExp);
        GameUtils.writeShortArray(writer, hero.itemIds);
        GameUtils.writeShortArray(writer, hero.itemCounts);
        writer.writeShort(hero.partner);
        GameUtils.writeShortArray(writer, hero.partnerStatsA);
        GameUtils.writeShortArray(writer, hero.partnerStatsB);
        GameUtils.writeShortArray(writer, hero.partnerStatsC);
        dos.writeByte(party.length);

        for(int i = 0; i < party.length; ++i) {
            dos.writeByte(party[i]);
        }

    }

    public static Heroine getPlayer() {
        return player;
    }

    /**
     * Returns the live array, so a caller that changes its bytes changes the party.
     */
    public static byte[] getParty() {
        return party;
    }

    /**
     * Slots are stored as bytes, so a value outside -128 to 127 never matches.
     */
    public static boolean inParty(int slot) {
        for(int i = 0; i < party.length; ++i) {
            if(party[i] == slot) {
                return true;
            }
        }

        return false;
    }

    /**
     * A slot already present is ignored, so the list never holds duplicates. Each change calls
     * scene.linkActors(), so scene must be non-null.
     */
    public static void addToParty(int slot) {
        for(int i = 0; i < party.length; ++i) {
            if(party[i] == slot) {
                return;
            }
        }

        // Example: party {0, 3} and addToParty(5) gives {0, 3, 5}. The array is grown by one each
        // time rather than reserved ahead.
        byte[] grown = new byte[party.length + 1];
        System.arraycopy(party, 0, grown, 0, party.length);
        // The cast keeps the low 8 bits, so a slot outside -128 to 127 is stored as a different
        // value.
        grown[grown.length - 1] = (byte)slot;
        party = grown;
        scene.linkActors();
    }

    /**
     * Removes the first match only; addToParty keeps at most one. An absent slot leaves both the list
     * and the scene untouched.
     */
    public static void removeFromParty(int slot) {
        int index = -1;

        int i;
        for(i = 0; i < party.length; ++i) {
            if(party[i] == slot) {
                index = i;
                break;
            }
        }

        if(index != -1) {
            // Example: party {0, 3, 5} and removeFromParty(3) finds index 1 and builds {0, 5}.
            byte[] shrunk = new byte[party.length - 1];
            i = 0;

            for(int j = 0; j < party.length; ++j) {
                if(j != index) {
                    shrunk[i++] = party[j];
                }
            }

            party = shrunk;
            scene.linkActors();
        }
    }

    public static void stop() {
        running = false;
    }

    /**
     * The scene loop in run() still fades out and clears the scene before the next pass shows the
     * title.
     */
    public static void resetToTitle() {
        state = 0;
        sceneRunning = false;
        Counters.stopScript();
    }

    public static Graphics beginFrame() {
        // Taken before preparing the frame, so all drawing time counts against frameInterval.
        frameStart = System.currentTimeMillis();
        Screen.prepareFrame();
        return Screen.getGraphics();
    }

    /**
     * Example: a frame that took 30 ms waits about 50 ms more with frameInterval 80; one that took
     * 80 ms or longer does not wait. Time spent sleeping while Screen.isWaiting() also counts
     * toward elapsed.
     */
    public static void limitFrameRate() {
        Screen.flushFrame();
        Screen.pollInput();
        ++frameCount;
        if(Screen.isWaiting()) {
            while(Screen.isWaiting()) {
                GameUtils.sleep(100L);
            }
        }

        long elapsed;
        if((elapsed = System.currentTimeMillis() - frameStart) < frameInterval) {
            // The target is taken from a fresh clock read, so the wait ends frameInterval after
            // frameStart.
            long roundEnd = (frameInterval - elapsed) + System.currentTimeMillis();

            while(roundEnd > System.currentTimeMillis()) {
                GameUtils.yieldCpu();
            }
        }

    }

    public static int getFrameCount() {
        return frameCount;
    }

    public void run() {
        Screen.start();
        try {
            // The logo is shown before any data file is read.
            getLogic().showLogo();
            Counters.loadScript("/script.dat");
            MenuRenderer.loadImages();

            // Each array in item.dat is a count followed by its values, and they must be read in
            // this exact order.
            DataInputStream itemIn = GameUtils.openResource("/item.dat");
            GameData.itemSlots = TextUtil.readShortArray2(itemIn);
            GameData.itemLabels = TextUtil.readStringArray(itemIn);
            GameData.itemValues = TextUtil.readShortArray2(itemIn);
            GameData.itemNotes = TextUtil.readStringArray(itemIn);
            GameData.itemIcons = TextUtil.readShortArray2(itemIn);
            GameData.itemPower = TextUtil.readShortArray2(itemIn);
            GameData.itemAttack = TextUtil.readShortArray2(itemIn);
            GameData.itemDefense = TextUtil.readShortArray2(itemIn);
            GameData.itemHit = TextUtil.readShortArray2(itemIn);
            GameData.itemHp = TextUtil.readShortArray2(itemIn);
            GameData.itemMp = TextUtil.readShortArray2(itemIn);
            GameData.itemMoneyPct = TextUtil.readShortArray2(itemIn);
            GameData.itemExpPct = TextUtil.readShortArray2(itemIn);
            // Taken from itemSlots, so the other item arrays are expected to have the same length.
            GameData.itemCount = (short)GameData.itemSlots.length;
            itemIn.close();
            DataInputStream missionIn = GameUtils.openResource("/mission.dat");

            // Sections whose values are not kept are still read, to advance the stream to the
            // sections that are.
            TextUtil.readStringArray(missionIn);
            TextUtil.readStringArray(missionIn);
            TextUtil.readShortArray2(missionIn);
            TextUtil.readShortArray2(missionIn);
            TextUtil.readShortArray2(missionIn);
            TextUtil.readShortArray2(missionIn);
            TextUtil.readShortArray2(missionIn);
            TextUtil.readShortArray2(missionIn);
            TextUtil.readShortArray2(missionIn);
            ItemInfo.titles = TextUtil.readStringArray(missionIn);
            ItemInfo.descriptions = TextUtil.readStringArray(missionIn);
            ItemInfo.levels = TextUtil.readShortArray2(missionIn);
            ItemInfo.prices = TextUtil.readShortArray2(missionIn);
            ItemInfo.ranks = TextUtil.readShortArray2(missionIn);
            ItemInfo.values = TextUtil.readShortArray2(missionIn);
            ItemInfo.extras = TextUtil.readShortArray2(missionIn);
            ItemInfo.tags = TextUtil.readStringArray(missionIn);
            TextUtil.readStringArray(missionIn);
            TextUtil.readStringArray(missionIn);
            TextUtil.readShortArray2(missionIn);
            TextUtil.readShortArray2(missionIn);
            TextUtil.readShortArray2(missionIn);
            TextUtil.readShortArray2(missionIn);
            TextUtil.readShortArray2(missionIn);
            missionIn.close();
            DataInputStream monsterIn = GameUtils.openResource("/monster.dat");
            // monster.dat holds exactly six shorts, read in this order.
            Enemy.basePower = monsterIn.readShort();
            Enemy.baseHp = monsterIn.readShort();
            Enemy.powerPerLevel = monsterIn.readShort();
            Enemy.hpPerLevel = monsterIn.readShort();
            Enemy.damageSpread = monsterIn.readShort();
            Enemy.missChance = monsterIn.readShort();
            monsterIn.close();
            DataInputStream mateIn = GameUtils.openResource("/mate.dat");
            // mate.dat holds fourteen shorts and then one UTF string.
            Heroine.sharedShort1 = mateIn.readShort();
            Heroine.sharedShort2 = mateIn.readShort();
            Heroine.sharedShort3 = mateIn.readShort();
            Heroine.sharedShort4 = mateIn.readShort();
            Heroine.sharedShort5 = mateIn.readShort();
            Heroine.sharedShort6 = mateIn.readShort();
            Heroine.sharedShort7 = mateIn.readShort();
            Heroine.sharedShort8 = mateIn.readShort();
            Heroine.sharedShort9 = mateIn.readShort();
            Heroine.sharedShort10 = mateIn.readShort();
            Heroine.sharedShort11 = mateIn.readShort();
            Heroine.sharedShort12 = mateIn.readShort();
            Heroine.sharedShort13 = mateIn.readShort();
            Heroine.sharedShort14 = mateIn.readShort();
            Heroine.defaultName = mateIn.readUTF();
            mateIn.close();
            Collision.init();
            DataInputStream stringIn = GameUtils.openResource("/string.dat");
            // A signed short, so a count above 32767 would read as negative and fail in the array
            // allocation.
            short count = stringIn.readShort();
            strings = new String[count];

            for(int i = 0; i < count; ++i) {
                strings[i] = stringIn.readUTF();
            }

            stringIn.close();
            // Runs after the data files, and on later runs loads record 4 through getLogic().
            initRecordStore();
            GameUtils.loadSoundIndex();
            getLogic();
            SkillShop.refreshScreen();
        } catch (IOException e) {
            GameUtils.showCrash("World.ready() error.", e);
        }

        while(running) {
            switch(state) {
                case 0:
                    Dialog.runTitleMenu();
                    break;
                case 1:
                    // Set before the scene is built, so only a later enterScene, loadSlot or
                    // resetToTitle ends this scene.
                    sceneRunning = true;
                    scene = new StoryScene(sceneId);

                    try {
                        scene.load();
                    } catch (IOException e) {
                        GameUtils.showCrash("scene.initResource() error", e);
                    }

                    // Example after loadSlot: pendingEntry is -1, so the lead actor goes to savedX
                    // and savedY with savedSlot as its animation.
                    if(pendingSlot != -1) {
                        Animation lead = scene.getLeadActor();
                        if(pendingEntry != -1) {
                            int[] pos;
                            lead.setPosition((pos = scene.getActorPosition(pendingEntry))[0], pos[1]);
                        } else {
                            lead.setPosition(pendingX, pendingY);
                        }

                        lead.setAnimation(pendingSlot, false);
                        // Cleared so the next scene keeps its own placement unless a new request
                        // sets them again.
                        pendingSlot = -1;
                        pendingEntry = -1;
                    }

                    // fadeScene with fadeOut false runs only when scene.tick() returns false.
                    if(!scene.tick()) {
                        fadeScene(scene, false);
                    }

                    while(sceneRunning) {
                        scene.draw();
                    }

                    // The fade-out runs before the sprite cache is cleared, since the fade still
                    // draws the actors.
                    fadeScene(scene, true);
                    scene.clearSpriteCache();
                    // scene stays null between scenes, so addToParty and removeFromParty must not be
                    // called then.
                    scene = null;
                    break;
            }
        }

        // Reached once stop() has ended the loop.
        Launcher.exit();
    }

    // 绕过受检异常声明，原样抛出
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
