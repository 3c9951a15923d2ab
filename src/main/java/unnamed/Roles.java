/*
 * Runs a turn-based battle between the player's heroine and one enemy, from the intro banner to
 * the returned win flag. runBattle loads portraits, slides in a banner, stores a Roles or
 * MenuScreen in the static instance and calls initBattle, which places both actors and the effect
 * ring. It then loops rounds: planTurn fixes the round's actions, the hero plays them through
 * frame-by-frame animation loops, and the enemy answers with a basic attack through applySkill,
 * until resolveOutcome clears battleRunning. The loops share the camera, hit, flash and text
 * fields that draw and drawHUD read on every drawn frame, and runBattle clears the static images
 * and instance before returning.
 */
package unnamed;

public class Roles
{
    /**
     * Horizontal framing offset in pixels, shared statically and set by initBattle to 15% of the
     * view width, or 25% on screens 176 px wide or less; moveCamera uses it both as the lead that
     * shifts the target off centre and as the gap at or beyond which the camera takes fast 28 px
     * steps.
     */
    private static int cameraLead = 0;

    /**
     * The battle being run; runBattle assigns it before initBattle and sets it back to null just
     * before returning, after reading its victory flag.
     */
    public static Roles instance;

    /**
     * Hero and partner portraits: runBattle loads them before the intro banner, drawIntroBanner
     * and drawHUD draw them, and runBattle sets both back to null once the battle is over.
     */
    protected static Bitmap heroAvatar;
    
    protected static Bitmap partnerAvatar;
    
    protected static Bitmap heroHead;
    
    protected static Bitmap partnerHead;
    
    /**
     * The two halves of the intro banner; they slide in from opposite edges and are dropped as
     * soon as initBattle has finished.
     */
    public static Bitmap introImageA;
    
    public static Bitmap introImageB;
    
    /**
     * Frames left to show the chosen skill slots in the HUD; planTurn sets 40 on screens at least
     * 320 px tall and 10 otherwise, and drawHUD counts it down once per drawn frame.
     */
    public int messageTimer = 0;
    
    /**
     * Action index per slot as returned by the skill chooser: -1 marks an empty slot and 7 the
     * potion; other values are looked up in getSkillTable and Dialog.approachFlags.
     */
    public int[] chosenActions;
    
    /**
     * Parallel to chosenActions: the Collision built for each slot by buildSkillSlots, or null
     * where the slot is empty or maps to -1 in the skill table.
     */
    public Collision[] chosenSkills;
    
    /**
     * Parallel to chosenActions: the animId of each slot's Collision, or -1 for empty slots.
     */
    public int[] skillOrder;
    
    /**
     * Parallel to chosenActions: whether the slot's action has its approach flag set; the hero
     * walks up to the enemy before the first slot marked true in a round.
     */
    public boolean[] usableSkills;
    
    /**
     * hasStage is false only for stageId -1, the random-encounter case used throughout runBattle
     * and initBattle. The battle starts running with no victory; actors, images and the enemy are
     * created later in initBattle.
     */
    protected Roles(int stageId, int level, boolean canRetreat)
    {
        this.hasStage = (stageId != -1);
        this.level = level;
        this.stageId = stageId;
        this.canRetreat = canRetreat;
        this.victory = false;
        this.battleRunning = true;
    }
    
    /**
     * Blocks until the battle is decided and returns whether it was won. Every animated step here
     * is a loop that opens a frame with GameWorld.beginFrame, draws, and ends with
     * GameWorld.limitFrameRate, so frame counts below map directly to displayed frames.
     */
    public static boolean runBattle(int stageId, int level, boolean canRetreat)
    {
        // Sound 1 plays for the battle; sound 0 is started again on the way out.
        if (GameUtils.soundEnabled)
        {
            GameUtils.playSound(1, true);
        }
        
        GameWorld.getScene().stop();
        heroAvatar = Bitmap.load("/i_52.png");
        
        // Partner value 0 picks one portrait, any other value the other.
        if (GameWorld.getPlayer().partner == 0)
        {
            partnerAvatar = Bitmap.load("/i_51.png");
        }
        else
        {
            partnerAvatar = Bitmap.load("/i_50.png");
        }
        
        introImageA = Bitmap.load("/i_53.png");
        introImageB = Bitmap.load("/i_54.png");
        MenuRenderer.loadHeaderImages();
        
        boolean playing = true;
        // The banner halves move by a third of the target distance per frame and clamp on arrival.
        // Example: screen 240 px, image 120 px gives targetPos 180 and speed 60, so positions 60,
        // 120 and 180 are drawn over three frames; with targetPos 181 the speed is still 60 and a
        // fourth frame clamps 240 down to 181.
        int targetPos = (Screen.getWidth() + introImageA.getWidth()) / 2;
        int speed = targetPos / 3;
        int currentPos = 0;
        
        while (playing)
        {
            Graphics g = GameWorld.beginFrame();
            
            if ((currentPos += speed) >= targetPos)
            {
                currentPos = targetPos;
                playing = false;
            }
            
            // The left half is placed at currentPos and the right at the mirrored position, so
            // both meet as currentPos reaches targetPos.
            drawIntroBanner(g, currentPos, Screen.getWidth() - currentPos, introImageA, introImageB);
            GameWorld.limitFrameRate();
        }
        
        // Five flash frames redraw scene actors and the banner; on frames 0, 2 and 4 the screen is
        // then cleared over with a solid fill after drawing, which makes the flash visible three
        // times.
        for (int flash = 0; flash < 5; flash++)
        {
            Graphics g = GameWorld.beginFrame();
            GameWorld.getScene().renderActors(g, false);
            drawIntroBanner(g, currentPos, Screen.getWidth() - currentPos, introImageA, introImageB);
            
            if (flash % 2 == 0)
            {
                g.clear(16777215);
            }
            
            GameWorld.limitFrameRate();
        }
        
        // Loading progress is drawn at 0 and 10 here; initBattle carries it on from 50.
        MenuRenderer.drawLoadingScreen(0);
        
        // Stage 0 uses the MenuScreen subclass until its intro has played.
        if (stageId == 0 && !MenuScreen.tutorialShown)
        {
            instance = new MenuScreen(stageId, level, canRetreat);
            GameWorld.enterScene(4, -1, -1);
        }
        else
        {
            // Every other battle, including stage 0 once MenuScreen.tutorialShown is set, uses a
            // plain Roles.
            instance = new Roles(stageId, level, canRetreat);
        }
        
        MenuRenderer.drawLoadingScreen(10);
        
        Roles battle = instance;
        battle.initBattle();
        // The banner is no longer drawn past this point, so its images are released before the
        // opening frames.
        introImageA = null;
        introImageB = null;
        battle.waitFrames(5);
        
        // Stage battles show stageNames[stage][2] and [3] as an opening dialog when [2] is not
        // blank. Random encounters (stageId -1) show a random partner-specific line half the time.
        if (battle.stageId != -1)
        {
            String speaker = GameData.stageNames[battle.stageId][2];
            String text = GameData.stageNames[battle.stageId][3];
            
            if (GameUtils.isNotBlank(speaker))
            {
                Dialog.show(speaker, text, battle, true);
            }
        }
        else if (GameUtils.randomInt(0, 100) >= 50)
        {
            // The line is picked from the row for the hero's partner, with the index drawn between
            // 0 and the row's last index.
            int textIdx = GameUtils.randomInt(0, GameData.encounterLines[battle.hero.partner].length - 1);
            Dialog.show(battle.hero.getPartnerName(), GameData.encounterLines[battle.hero.partner][textIdx], battle, false);
        }
        
        heroHead = null;
        partnerHead = null;
        battle.waitFrames(2);
        // Each setFocus call waits 8 frames, so the camera pans toward the enemy and then back
        // toward the hero before the first turn is planned.
        battle.setFocus(battle.enemyActor, true);
        battle.setFocus(battle.heroActor, true);
        
        // One pass is one round: planTurn, the hero's actions, then the enemy's turn. The inner
        // while (true) runs once per pass; its continue statements only step actionIndex, and
        // every exit is a break.
        while (battle.battleRunning)
        {
            battle.planTurn();
            Actor heroActor = battle.heroActor;
            Actor enemyActor = battle.enemyActor;
            boolean movedToEnemy = false;
            int actionIndex = 0;
            
            // While slots remain, each one is played out; after the last, the else branch walks
            // the hero back. If the enemy dies during an action, control skips the remaining slots
            // and the walk back and drops straight to the death check below.
            while (true)
            {
                if (actionIndex < battle.chosenActions.length)
                {
                    // Empty slots cost no frames.
                    if (battle.chosenActions[actionIndex] == -1)
                    {
                        actionIndex++;
                        continue;
                    }
                    
                    // Walk up to the enemy before the first action that needs it
                    if (!movedToEnemy && battle.usableSkills[actionIndex])
                    {
                        // moveTo sets the goal and advance steps the hero one frame at a time
                        // until hasArrived. movedToEnemy keeps this to once per round and later
                        // decides whether the walk back is needed.
                        heroActor.moveTo(enemyActor);
                        boolean moving = true;
                        
                        while (moving)
                        {
                            Graphics g = GameWorld.beginFrame();
                            heroActor.advance();
                            battle.updateCamera();
                            battle.draw(g);
                            
                            if (heroActor.hasArrived())
                            {
                                moving = false;
                            }
                            
                            GameWorld.limitFrameRate();
                        }
                        
                        battle.waitFrames(2);
                        movedToEnemy = true;
                    }
                    
                    // Action 7 is the potion. The hero stands still while effect 3 plays, and the
                    // heal lands on the twelfth frame: the post-decrement test sees 10 down to 0
                    // before it first sees -1.
                    if (7 == battle.chosenActions[actionIndex])
                    {
                        heroActor.halt();
                        battle.spawnEffect(3, heroActor);
                        boolean drinking = true;
                        int potionDelay = 10;
                        
                        while (drinking)
                        {
                            Graphics g = GameWorld.beginFrame();
                            
                            if (potionDelay-- < 0)
                            {
                                Heroine h = battle.hero;
                                // The potion item is removed before the HP test, so it is consumed
                                // at full HP too, where +0 is shown. Otherwise 30% of max HP is
                                // requested: a max of 250 asks heal for 75, and whatever heal
                                // returns is shown.
                                h.removeItem((short)36);
                                int healAmount;
                                
                                if (h.hp >= h.maxHp)
                                {
                                    healAmount = 0;
                                }
                                else
                                {
                                    healAmount = h.heal(h.maxHp * 30 / 100);
                                }
                                
                                // Passing false makes drawHUD render the number in the normal text
                                // style rather than the highlight style used by playRecovery.
                                battle.showFloatingText(heroActor, healAmount, false);
                                drinking = false;
                            }
                            
                            battle.draw(g);
                            GameWorld.limitFrameRate();
                        }
                    }
                    else
                    {
                        Collision skill = battle.chosenSkills[actionIndex];
                        heroActor.playAnimation(skill.animId);
                        int hpBefore = 0;
                        // rollAttack returns -1 for a miss; otherwise the raw damage is scaled
                        // below.
                        int rawDamage = heroActor.rollAttack(enemyActor, skill);
                        // Damage is scaled to 60% and then raised by 10% per skill level. Example:
                        // a roll of 100 with a level-2 skill gives 60, then 60 * 12 / 10 = 72. A miss
                        // (-1) stays -1, as the scaling alone would turn it into 0.
                        int damage = rawDamage * 60 / 100;
                        damage = rawDamage == -1 ? -1 : damage * (10 + skill.level) / 10;
                        
                        // heroActor.target is the hero herself, so the skill's MP cost is paid
                        // here, before the miss test, and clamped at zero: 30 MP and a cost of 45
                        // leaves 0. Types 8 and 9 also empty favor, which validateSkills and
                        // getSkillBlockReason require through hasFavorEnough.
                        if (heroActor.target instanceof Heroine)
                        {
                            Heroine h = (Heroine)heroActor.target;
                            h.mp = (short)(h.mp - skill.cost);
                            h.mp = (short)Math.max(0, h.mp);
                            
                            if (skill.type == 8 || skill.type == 9)
                            {
                                h.favor = 0;
                            }
                        }
                        
                        if (damage == -1)
                        {
                            // The enemy is nudged 15 px right for the length of the animation and
                            // moved back after it; the -1 hit marks the badge as a miss.
                            enemyActor.x += 15;
                            battle.addHit(-1);
                        }
                        else if (heroActor.target instanceof Heroine)
                        {
                            Heroine h = (Heroine)heroActor.target;

                            for (int j = 0; j < h.companionIds.length; j++)
                            {
                                // Only the first advanced companion matching the skill type gains
                                // one exp for each landed use; the victory reward raises its level.
                                if (ItemInfo.isAdvanced(h.companionIds[j]) && h.companionIds[j] == skill.type)
                                {
                                    h.companionExp[j]++;
                                    break;
                                }
                            }
                        }
                        
                        // On a miss the -1 total is split as well, but no share is applied because
                        // the hit code below runs only when damage is not -1.
                        int[] splitDamage = distributeDamage(damage, skill.hitFrames.length);
                        int hitIndex = 0;
                        short frame = 0;
                        
                        // Types 8 and 9 change the backdrop phase from the first frame: phase 3
                        // draws the backdrop on odd frame counts only, and phase 2 leaves it
                        // cleared. Type 8 switches to 2 at frame 5 and back to 3 at frame 18.
                        if (heroActor.target instanceof Heroine && skill.type == 8)
                        {
                            battle.setPhase(3);
                        }
                        
                        if (heroActor.target instanceof Heroine && skill.type == 9)
                        {
                            battle.setPhase(2);
                        }
                        
                        // Every skill group whose id equals the skill type spawns its listed
                        // effects on the hero, in order; spawnEffect drops a request when the next
                        // ring slot is still busy.
                        for (int j = 0; j < GameData.skillGroups.length; j++)
                        {
                            if (GameData.skillGroups[j] == skill.type)
                            {
                                for (int k = 0; k < GameData.skillGroupEffects[j].length; k++)
                                {
                                    battle.spawnEffect(GameData.skillGroupEffects[j][k], heroActor);
                                }
                            }
                        }
                        
                        // Defaults for the skill camera: follow the focused actor, clamped to the
                        // field, with background scrolling, at up to 2 px per frame.
                        Actor cameraTarget = battle.focusActor;
                        boolean clampCamera = true;
                        boolean scrollBackground = true;
                        int cameraSpeed = 2;
                        boolean animating = true;
                        
                        // frame counts frames since the animation began and is matched against
                        // hitFrames, shakeFrames and the fixed frames for types 8 and 9; the loop
                        // ends on the frame where the hero's animation reports finished.
                        while (animating)
                        {
                            Graphics g = GameWorld.beginFrame();
                            battle.moveCamera(cameraTarget, false, clampCamera, true, scrollBackground, cameraSpeed);
                            battle.draw(g);
                            
                            if (damage != -1)
                            {
                                // Each frame listed in skill.hitFrames lands one hit using the next
                                // share of splitDamage, which holds one share per entry.
                                if (GameUtils.contains(frame, skill.hitFrames))
                                {
                                    battle.spawnEffect(2, enemyActor);
                                    
                                    if (enemyActor.target instanceof Enemy)
                                    {
                                        // The enemy's HP before this hit feeds the damage display
                                        // below.
                                        hpBefore = enemyActor.target.hp;
                                    }
                                    
                                    // defense acts as a per-mille critical chance, compared with
                                    // randomInt(0, 1000), so a value of 100 turns about one hit in
                                    // ten into a critical. A critical raises the share by half, so
                                    // 40 becomes 60, and starts the skill's screen flash.
                                    if (heroActor.target instanceof Heroine && GameUtils.randomInt(0, 1000) <= ((Heroine)heroActor.target).defense)
                                    {
                                        splitDamage[hitIndex] = splitDamage[hitIndex] * 150 / 100;
                                        battle.setFlash(skill);
                                    }
                                    
                                    enemyActor.target.damage(splitDamage[hitIndex]);
                                    
                                    if (skill.type == 7)
                                    {
                                        // Type 7 returns a tenth of the landed share to the hero:
                                        // a 45-point hit heals 4.
                                        int drained = splitDamage[hitIndex] * 10 / 100;
                                        heroActor.target.heal(drained);
                                    }
                                    
                                    battle.addHit(splitDamage[hitIndex]);
                                    
                                    if (enemyActor.target instanceof Enemy)
                                    {
                                        // The damage display grows by the fraction of max HP removed,
                                        // times MenuRenderer.panelWidth, and drawHUD drains it by 13 per
                                        // frame. Example: taking 50 of 200 HP adds MenuRenderer.panelWidth / 4.
                                        battle.damageDisplay += (hpBefore - enemyActor.target.hp) * MenuRenderer.panelWidth / enemyActor.target.maxHp;
                                    }
                                    
                                    hitIndex++;
                                    // State 1 is set on hit frames and 0 on the other
                                    // damage-dealing frames, so the enemy's reaction lasts one
                                    // frame per hit.
                                    enemyActor.setState(1);
                                }
                                else
                                {
                                    enemyActor.setState(0);
                                }
                                
                                if (heroActor.target instanceof Heroine && skill.type == 8)
                                {
                                    if (frame == 5)
                                    {
                                        battle.setPhase(2);
                                    }
                                    else if (frame == 18)
                                    {
                                        battle.setPhase(3);
                                    }
                                }
                                
                                if (heroActor.target instanceof Heroine && skill.type == 9)
                                {
                                    if (frame == 4)
                                    {
                                        // At frame 4 the summon marker is placed 20 px right of
                                        // and 245 px above the hero and the camera chases it
                                        // unclamped at 20 px per step; from frame 17 it returns to
                                        // the hero, clamped, at 40 px per step. Background
                                        // scrolling stays off for both.
                                        battle.summonActor.x = heroActor.x + 20;
                                        battle.summonActor.y = heroActor.y - 245;
                                        cameraTarget = battle.summonActor;
                                        clampCamera = false;
                                        scrollBackground = false;
                                        cameraSpeed = 20;
                                    }
                                    else if (frame == 17)
                                    {
                                        cameraTarget = heroActor;
                                        clampCamera = true;
                                        scrollBackground = false;
                                        cameraSpeed = 40;
                                    }
                                }
                                
                                // Frames listed in skill.shakeFrames start a 7-frame screen shake.
                                if (GameUtils.contains(frame, skill.shakeFrames))
                                {
                                    battle.setPhase(1);
                                }
                            }
                            
                            if (heroActor.isFinished())
                            {
                                // The favor gain happens once per skill, on its last frame.
                                // Example: favor 95 with a limit of 100 ends at 100.
                                animating = false;
                                
                                if (heroActor.target instanceof Heroine)
                                {
                                    Heroine h = (Heroine)heroActor.target;
                                    h.favor += 10;
                                    h.favor = (short)Math.min(h.favorLimit, h.favor);
                                }
                            }
                            
                            frame++;
                            GameWorld.limitFrameRate();
                        }
                        
                        // Clears any shake, blink or hidden backdrop left by the skill.
                        battle.setPhase(0);
                        
                        if (damage == -1)
                        {
                            enemyActor.x -= 15;
                        }
                    }
                    
                    // A living enemy moves play to the next slot; a dead one falls through to the
                    // death check.
                    if (!enemyActor.target.isDead())
                    {
                        actionIndex++;
                        continue;
                    }
                }
                else
                {
                    // With the slots played, the hero walks back if it approached this round, and
                    // toggleFacing is applied once that move has arrived.
                    battle.waitFrames(2);
                    
                    if (movedToEnemy)
                    {
                        heroActor.beginMove();
                        boolean moving = true;
                        
                        while (moving)
                        {
                            Graphics g = GameWorld.beginFrame();
                            heroActor.advance();
                            battle.updateCamera();
                            battle.draw(g);
                            
                            if (heroActor.hasArrived())
                            {
                                moving = false;
                            }
                            
                            GameWorld.limitFrameRate();
                        }
                        
                        heroActor.toggleFacing();
                    }
                    
                    battle.waitFrames(2);
                }

                // resolveOutcome(true) clears battleRunning, so the outer loop ends after this
                // break.
                if (battle.enemy.isDead())
                {
                    battle.resolveOutcome(true);
                    break;
                }
                
                // Enemy turn
                battle.resetHits();
                battle.setFocus(battle.enemyActor, true);
                // The enemy always uses a single basic attack, Collision(0, 0).
                Collision attack = new Collision(0, 0);
                Actor attacker = battle.enemyActor;
                Actor defender = battle.heroActor;
                Collision[] skills = new Collision[] {attack};
                
                // The attacker is hidden, a cursor animation marks its start, and the approach
                // loop advances it without drawing any frames, so it reappears at its destination
                // after a second cursor animation there.
                attacker.visible = false;
                battle.moveCursorTo(attacker.x, attacker.y);
                boolean approaching = true;
                attacker.moveTo(defender);
                
                while (approaching)
                {
                    attacker.advance();
                    battle.updateCamera();
                    
                    if (attacker.hasArrived())
                    {
                        approaching = false;
                    }
                }
                
                battle.moveCursorTo(attacker.x, attacker.y);
                attacker.visible = true;
                battle.waitFrames(2);
                
                // applySkill returns false on a miss, which ends the list and leads to the walk
                // back; on a hit the hero's death is checked before the next entry.
                int skillIndex = 0;
                
                while (true)
                {
                    if (skillIndex < skills.length)
                    {
                        if (skills[skillIndex] == null)
                        {
                            skillIndex++;
                            continue;
                        }
                        
                        if (battle.applySkill(attacker, defender, skills[skillIndex]))
                        {
                            if (defender.target.isDead())
                            {
                                // A dead hero holding item 49 is offered a revival; declining, or
                                // lacking the item, breaks out at once, so the enemy is not walked
                                // back and the death is resolved below.
                                if (!battle.hero.hasSpecialItem(49))
                                {
                                    break;
                                }
                                
                                Dialog.show(null, null, "主角阵亡|可以使用|不屈意志|满血满气|原地复活");
                                
                                if (!Dialog.confirm("是否使用不屈意志"))
                                {
                                    break;
                                }
                                
                                Dialog.show(null, null, "使用不屈意志|满血满气|原地复活");
                                // Accepting consumes item 49 and calls restoreHp, so the isDead
                                // test after this loop no longer ends the battle.
                                battle.hero.removeItem((short)49);
                                battle.hero.restoreHp();
                            }
                            
                            skillIndex++;
                            continue;
                        }
                    }
                    
                    // Reached after the last entry or after a miss.
                    battle.waitFrames(2);
                    battle.returnActor(attacker);
                    battle.waitFrames(2);
                    break;
                }
                
                // A loss returns true from resolveOutcome and leaves battleRunning false. The
                // revive choice that does not win returns false with battleRunning set true again,
                // so play goes on to the next round after refocusing on the hero.
                if (battle.hero.isDead() && battle.resolveOutcome(false))
                {
                    break;
                }
                
                battle.resetHits();
                battle.setFocus(battle.heroActor, true);
                break;
            }
        }
        
        // Keeps drawing after a victory until g.stepFade returns true. The images are then released,
        // so the next battle reloads them.
        battle.fadeOutAfterVictory();
        MenuRenderer.releaseAllImages();
        // The result is read before instance is cleared.
        boolean result = instance.victory;
        instance = null;
        heroAvatar = null;
        partnerAvatar = null;
        heroHead = null;
        partnerHead = null;

        if (GameUtils.soundEnabled)
        {
            GameUtils.playSound(0, true);
        }
        
        Screen.reset();
        return result;
    }
    
    /**
     * Loads the backdrop, builds both actors mirrored across the 435 px battlefield, and fills the
     * 10-slot effect ring. The drawLoadingScreen argument rises from 50 to 100 across these steps.
     */
    public void initBattle()
    {
        MenuRenderer.loadAllImages(false);
        MenuRenderer.drawLoadingScreen(50);
        this.hero = GameWorld.getPlayer();
        // The level is narrowed to short for the Enemy constructor; hasStage and canRetreat come
        // from the constructor arguments.
        this.enemy = new Enemy(this.hasStage, (short)this.level, this.canRetreat);
        
        // The "shulin.png" stage also gets a tiled back layer. Other stages leave backLayer null,
        // and drawBackdrop then skips it.
        if ("shulin.png".equals(GameWorld.getString(GameWorld.getScene().sceneData.tileImageId)))
        {
            this.backLayer = Bitmap.load("/bat_" + 1 + "_2.png");
            MenuRenderer.drawLoadingScreen(60);
            this.batImage = Bitmap.load("/bat_" + 1 + "_1.png");
            MenuRenderer.drawLoadingScreen(70);
        }
        else
        {
            this.backLayer = null;
            MenuRenderer.drawLoadingScreen(60);
            this.batImage = Bitmap.load("/bat_0_2.png");
            MenuRenderer.drawLoadingScreen(70);
        }
        
        // Index 0 of the offset pairs belongs to the back layer and is shifted by moveCamera's
        // parallax; index 1 belongs to batImage, whose x stays 0.
        this.pixelOffsetX = new int[2];
        this.pixelOffsetY = new int[2];
        this.ticks = 0;
        this.turnCounter = 0;
        // fieldWidth and fieldHeight bound the camera. viewWidth and viewHeight are the
        // visible view, 65 px shorter on screens taller than 208 px.
        this.fieldWidth = 435;
        this.fieldHeight = 280;
        this.viewWidth = Screen.getWidth();
        
        if (Screen.getHeight() <= 208)
        {
            this.viewHeight = Screen.getHeight();
        }
        else
        {
            Screen.getHeight();
            this.viewHeight = Screen.getHeight() - 65;
        }
        
        this.pixelOffsetY[0] = 5;
        // The front image's bottom edge sits 5 px below the field's bottom: with a field height of
        // 280 and a 200 px image, y is 85 and the bottom lands at 285.
        this.pixelOffsetY[1] = this.fieldHeight - this.batImage.getHeight() + 5;
        
        // Example: a 240 px view gives a lead of 36, a 176 px view 44.
        if (Screen.getWidth() > 176)
        {
            cameraLead = this.viewWidth * 15 / 100;
        }
        else
        {
            cameraLead = this.viewWidth * 25 / 100;
        }
        
        // The hero stands 38% of the view width in from the field's right edge, at y 253, and the
        // enemy mirrors its x. With a 240 px view, 240 * 38 / 100 = 91, so the hero is at 344 and
        // the enemy at 435 - 344 = 91.
        this.heroActor = new Actor(this.hero, this.fieldWidth - this.viewWidth * 38 / 100, 253, false);
        
        if (this.hero.partner == 0)
        {
            this.heroActor.setSprite(new SpriteAnimation("/zd-man1", 0, true));
        }
        else
        {
            this.heroActor.setSprite(new SpriteAnimation("/zd-man2", 0, true));
        }
        
        this.heroActor.halt();
        MenuRenderer.drawLoadingScreen(80);
        this.enemyActor = new Actor(this.enemy, this.fieldWidth - this.heroActor.x, this.heroActor.y, false);
        
        // Stage battles take the enemy name and sprite from columns 0 and 1 of the stage row;
        // random encounters index per-scene tables by the current scene.
        if (this.stageId != -1)
        {
            this.enemy.name = GameData.stageNames[this.stageId][0];
            String spriteName = GameData.stageNames[this.stageId][1];
            this.enemyActor.setSprite(new SpriteAnimation("/" + spriteName, 0, true));
        }
        else
        {
            this.enemy.name = GameData.enemyNames[GameWorld.getScene().getSceneIndex()];
            String spriteName = GameData.enemySprites[GameWorld.getScene().getSceneIndex()];
            this.enemyActor.setSprite(new SpriteAnimation("/" + spriteName, 0, true));
        }
        
        MenuRenderer.drawLoadingScreen(90);
        this.enemyActor.halt();
        
        // Snapping instantly keeps the first frames from panning in from the field's origin.
        this.focusActor = this.heroActor;
        this.focusCamera(this.focusActor, true);
        // A target-less actor used as a camera anchor by type 9 skills.
        this.summonActor = new Actor(null, 0, 0, false);
        this.resetHits();
        // Ten effect slots share one sprite; finished set to true marks each as free for
        // spawnEffect.
        this.effects = new Animation[10];
        SpriteAnimation effectSprite = new SpriteAnimation("/effect", 0, true);
        
        for (int i = 0; i < this.effects.length; i++)
        {
            this.effects[i] = new Animation();
            this.effects[i].setSprite(effectSprite);
            this.effects[i].finished = true;
        }
        
        MenuRenderer.drawLoadingScreen(100);
    }
    
    // After a victory, keeps drawing the battle until stepFade returns true
    private void fadeOutAfterVictory()
    {
        boolean waiting = true;
        
        // The loop condition also tests victory, so after a loss this returns at once without
        // drawing.
        while (waiting && this.victory)
        {
            Graphics g = GameWorld.beginFrame();
            this.draw(g);
            
            if (g.stepFade(true, 0))
            {
                waiting = false;
            }
            
            GameWorld.limitFrameRate();
        }
    }
    
    /**
     * Checks whether the stored actions can be replayed, returning null if so and a message
     * otherwise; planTurn uses the answer to choose between the previous actions and a fallback.
     * With no earlier actions chosenActions is null and the final message is returned.
     */
    protected final String validateSkills()
    {
        if (this.chosenActions != null)
        {
            int potionCount = 0;
            
            // Potions are counted first and compared with the special item count.
            for (int i = 0; i < this.chosenActions.length; i++)
            {
                if (this.chosenActions[i] == 7)
                {
                    ++potionCount;
                }
            }
            
            if (this.hero.getSpecialItemCount() < potionCount)
            {
                return "药品不足";
            }
            
            int heroMp = this.hero.mp;
            boolean mpEnough = true;
            
            // For each filled slot the skill must be learned, types 8 and 9 need enough favor, and
            // MP is charged as a running total against the hero's current MP.
            for (int i = 0; i < this.chosenSkills.length; i++)
            {
                if (this.chosenSkills[i] != null)
                {
                    if (!mpEnough)
                    {
                        return "真气不足";
                    }
                    
                    if (!this.hero.hasCompanion(this.chosenSkills[i].type))
                    {
                        return "技能未习得";
                    }
                    
                    if ((this.chosenSkills[i].type == 8 || this.chosenSkills[i].type == 9) && !this.hero.hasFavorEnough())
                    {
                        return "怒气不足";
                    }
                    
                    heroMp = heroMp - this.chosenSkills[i].cost;
                    if (heroMp < 0)
                    {
                        mpEnough = false;
                    }
                }
            }
            
            return null;
        }
        return "无法重复上次技能";
    }
    
    /**
     * The button index is mapped through the partner's skill table and the result checked as a
     * learned companion.
     */
    private boolean canUseSkill(int skillIndex)
    {
        int mappedSkill = this.getSkillTable()[skillIndex];
        return this.hero.hasCompanion(mappedSkill);
    }
    
    /**
     * Returns null when the skill at this button may be chosen. Button 6 also needs enough favor
     * and reports the learning check before the favor check.
     */
    public final String getSkillBlockReason(int skillIndex)
    {
        if (skillIndex == 6)
        {
            if (!this.canUseSkill(skillIndex))
            {
                return "尚未习得技能";
            }
            
            if (!this.hero.hasFavorEnough())
            {
                return "怒气不足";
            }
        }
        else if (!this.canUseSkill(skillIndex))
        {
            return "尚未习得技能";
        }
        
        return null;
    }
    
    /**
     * The table depends on the hero's partner. buildSkillSlots maps action indices through it, and
     * a -1 entry means no skill.
     */
    public final int[] getSkillTable()
    {
        int[] table = null;
        if (hero.partner == 0)
        {
            table = Dialog.skillIds;
        }
        else
        {
            table = Dialog.skillIdsAlt;
        }
        return table;
    }
    
    /**
     * Flags for the nine chooser buttons: 0 to 5 need the mapped skill learned, 6 also needs
     * enough favor, 7 needs at least one special item, the same count validateSkills uses for
     * potions, and 8 is always enabled.
     */
    public final boolean[] getAvailableSkills(String who)
    {
        Heroine hero = this.hero;
        
        return new boolean[]
        {
            this.canUseSkill(0),
            this.canUseSkill(1),
            this.canUseSkill(2),
            this.canUseSkill(3),
            this.canUseSkill(4),
            this.canUseSkill(5),
            this.canUseSkill(6) && hero.hasFavorEnough(),
            hero.getSpecialItemCount() > 0,
            true
        };
    }
    
    public final boolean[] computeSkillFlags()
    {
        return this.getAvailableSkills(null);
    }
    
    /**
     * Runs once per round: recovery first, so validation and the chooser see the restored MP, then
     * the check of the previous actions, then the chooser itself. After the actions are settled,
     * the three parallel arrays are rebuilt from them.
     */
    public void planTurn()
    {
        this.playRecovery();
        String validationMsg = this.validateSkills();
        boolean[] flags = this.getAvailableSkills(null);
        // Block reasons line up with the flags; buttons 7 and 8 carry none.
        String[] blockReasons = new String[]
        {
            this.getSkillBlockReason(0),
            this.getSkillBlockReason(1),
            this.getSkillBlockReason(2),
            this.getSkillBlockReason(3),
            this.getSkillBlockReason(4),
            this.getSkillBlockReason(5),
            this.getSkillBlockReason(6),
            null,
            null,
        };
        int[] actions = new int[] { -1, -1, -1, -1, -1, -1 };
        int[] parsed = Dialog.chooseSkills(this, this.hero, flags, blockReasons, actions);
        
        // A non-null result from the chooser replaces the actions. With null and a failing check,
        // the slots are refilled with basic attacks; with null and a passing check, the previous
        // actions stay.
        if (parsed != null)
        {
            this.chosenActions = parsed;
        }
        else if (validationMsg != null)
        {
            // The fallback fills one slot more than current MP pays for, capped at six. Example:
            // 25 MP and a basic cost of 10 give 25 / 10 + 1 = 3 slots of action 0, the rest -1.
            int affordableAttacks = this.hero.mp / new Collision(0, 0).cost;
            int availableSlots = affordableAttacks + 1;
            int fillCount = Math.min(availableSlots, actions.length);
            
            for (int i = 0; i < fillCount; i++)
            {
                actions[i] = 0;
            }
            
            this.chosenActions = actions;
        }
        
        // mapSkillIndices reads the chosenSkills field, so it must be assigned first.
        this.chosenSkills = this.buildSkillSlots(this.chosenActions, this.getSkillTable());
        this.skillOrder = this.mapSkillIndices(this.chosenActions, this.chosenSkills);
        this.usableSkills = filterByIndex(this.chosenActions, Dialog.approachFlags);
        
        if (Screen.getHeight() >= 320)
        {
            this.messageTimer = 40;
        }
        else
        {
            this.messageTimer = 10;
        }
    }
    
    /**
     * Each action index is mapped through skillIds. Skill id 0 is the basic attack, built with a
     * combo counter as the first Collision argument; the counter steps on consecutive basic
     * attacks and is kept between 0 and 2 by wrapIndex, while other skills reset it and use the
     * hero's companion level. Example: ids 0, 0, 5, 0 build (0, 0), (1, 0), (5, level) and (0, 0).
     */
    public final Collision[] buildSkillSlots(int[] actions, int[] skillIds)
    {
        Collision[] skills = new Collision[actions.length];
        int consecutiveCount = 0;
        
        for (int i = 0; i < actions.length; i++)
        {
            if (actions[i] == -1 || skillIds[actions[i]] == -1)
            {
                skills[i] = null;
            }
            else
            {
                int skillId = skillIds[actions[i]];
                
                if (skillId == 0)
                {
                    skills[i] = new Collision(consecutiveCount++, 0);
                    consecutiveCount = GameUtils.wrapIndex(consecutiveCount, 0, 2);
                }
                else
                {
                    int level = this.hero.getCompanionLevel(skillId);
                    skills[i] = new Collision(skillId, level);
                    consecutiveCount = 0;
                }
            }
        }

        return skills;
    }

    /**
     * Result holds the animId of each slot's Collision, read from the chosenSkills field, with -1
     * where the action or the skill is empty.
     */
    public final int[] mapSkillIndices(int[] actions, Collision[] skills)
    {
        int[] result = new int[actions.length];
        
        for (int i = 0; i < actions.length; i++)
        {
            int skillId = -1;
            
            if (actions[i] == -1 || skills[i] == null)
            {
                result[i] = skillId;
            }
            else
            {
                skillId = this.chosenSkills[i].animId;
                result[i] = skillId;
            }
        }
        
        return result;
    }
    
    /**
     * For each entry, -1 gives false and any other value is used as an index into flags, which
     * must be long enough for every action index passed in.
     */
    public static boolean[] filterByIndex(int[] indices, boolean[] flags)
    {
        boolean[] result = new boolean[indices.length];
        
        for (int i = 0; i < indices.length; i++)
        {
            boolean allowed;
            
            if (indices[i] == -1)
            {
                allowed = false;
            }
            else
            {
                allowed = flags[indices[i]];
            }
            
            result[i] = allowed;
        }
        
        return result;
    }
    
    /**
     * Ends the battle and reports whether the caller should stop. forceVictory true means the
     * enemy is dead: rewards are granted and shown, and true is returned. On a loss the player may
     * pick a revive option: -1 ends the battle lost, choice 1 kills the enemy and wins, and any
     * other choice walks the enemy back, reopens the battle loop and returns false.
     */
    private boolean resolveOutcome(boolean forceVictory)
    {
        // Both flags are set first; only the revive branches below change them back.
        this.battleRunning = false;
        this.victory = forceVictory;
        StringBuffer infoBuffer = new StringBuffer();
        
        if (forceVictory)
        {
            this.enemyActor.visible = false;
            this.spawnEffect(0, this.enemyActor);
            this.waitFrames(5);
            // Rewards go into infoBuffer, which the win dialog shows; if isUnlocked(3) holds, the
            // buffer is cleared and reused for the partner's kill line.
            this.hero.grantBattleRewards(this.enemy, infoBuffer, this.stageId);
            
            Dialog.show(Bitmap.load("/k_win.png"), null, infoBuffer.toString(), null, this);
            GameWorld.getLogic();
            SkillShop logic = GameWorld.getLogic();
            GameWorld.getLogic();
            
            if (logic.isUnlocked(3))
            {
                infoBuffer.delete(0, infoBuffer.length());
                this.hero.appendKillEffect(infoBuffer);
                Dialog.show(this.hero.getPartnerName(), infoBuffer.toString(), this, false);
                heroHead = null;
                partnerHead = null;
            }
            
            return true;
        }
        else
        {
            this.waitFrames(4);
            this.heroActor.visible = false;
            this.waitFrames(1);

            GameWorld.getLogic();
            Dialog.show(Bitmap.load("/k_lose.png"), null, "主角阵亡...|可以选择复活功能");
            SkillShop logic = GameWorld.getLogic();
            int[] isRevivable = new int[2];
            GameWorld.getLogic();
            isRevivable[0] = 6;
            GameWorld.getLogic();
            isRevivable[1] = 7;
            int reviveChoice;

            if ((reviveChoice = logic.chooseItem(isRevivable, "/k_cost.png")) != -1)
            {
                this.heroActor.visible = true;
                if (reviveChoice == 1)
                {
                    this.waitFrames(3);
                    
                    // i runs 1 to 3, so frames 1 and 3 are cleared over after drawing, flashing
                    // twice.
                    for (int i = 1; i < 4; i++)
                    {
                        Graphics g = GameWorld.beginFrame();
                        this.draw(g);
                        
                        if (i % 2 == 1)
                        {
                            g.clear(16777215);
                        }
                        
                        GameWorld.limitFrameRate();
                    }
                    
                    this.spawnEffect(2, this.enemyActor);
                    this.waitFrames(4);
                    this.spawnEffect(0, this.enemyActor);
                    this.enemyActor.visible = false;
                    int oldHp = this.enemy.hp;
                    // The enemy takes damage equal to its remaining HP, and the display grows by
                    // the share actually removed: 80 of 200 HP adds two fifths of panelWidth.
                    this.enemy.damage(oldHp);
                    this.damageDisplay += (oldHp - this.enemy.hp) * MenuRenderer.panelWidth / this.enemy.maxHp;
                    this.waitFrames(10);
                    this.hero.grantBattleRewards(this.enemy, infoBuffer, this.stageId);
                    Dialog.show(Bitmap.load("/k_win.png"), null, infoBuffer.toString(), null, this);
                    GameWorld.getLogic();
                    SkillShop winLogic = GameWorld.getLogic();
                    GameWorld.getLogic();
                    
                    if (winLogic.isUnlocked(3))
                    {
                        infoBuffer.delete(0, infoBuffer.length());
                        this.hero.appendKillEffect(infoBuffer);
                        Dialog.show(this.hero.getPartnerName(), infoBuffer.toString(), this, false);
                        heroHead = null;
                        partnerHead = null;
                    }
                    
                    this.victory = true;
                    return true;
                }
                
                // Fighting on returns the enemy to its place and reopens the battle loop.
                this.waitFrames(2);
                this.returnActor(this.enemyActor);
                this.waitFrames(2);
                this.battleRunning = true;
                return false;
            }
            
            // A declined revive ends the battle lost.
            return true;
        }
    }
    
    /**
     * Splits total into count shares weighted 1, 2, up to count, so later hits land harder; each
     * share is at least 1 and the last absorbs the rounding. Example: 100 over 4 gives 10, 20, 30,
     * 40; 7 over 3 gives 1, 2, then 4 for the last; 2 over 3 gives 1, 1, 0 because the floor of 1
     * overshoots. count must be at least 1.
     */
    private static int[] distributeDamage(int total, int count)
    {
        int[] parts = new int[count];
        int totalWeight = (count + 1) * count / 2;
        int assigned = 0;
        
        for (int i = 0; i < parts.length; i++)
        {
            int share = total * (i + 1) / totalWeight;
            share = Math.max(1, share);
            parts[i] = share;
            assigned += share;
        }
        
        parts[count - 1] += total - assigned;
        return parts;
    }
    
    /**
     * Plays one enemy attack against the hero, returning false on a miss. The hit lands on frame 5
     * using the first share, with a critical when randomInt(0, 100) is at most 20, which
     * multiplies it by 1.2: 50 becomes 60.
     */
    private boolean applySkill(Actor attacker, Actor defender, Collision skill)
    {
        boolean animating = true;
        attacker.setAnimation(skill.animId, true);
        int before = 0;
        int damage;
        // A miss nudges the defender 15 px right until the animation ends.
        if ((damage = attacker.rollAttack(defender, skill)) == -1)
        {
            defender.x += 15;
            this.addHit(-1);
        }
        
        int[] splitDamage = distributeDamage(damage, skill.hitFrames.length);
        int hitIndex = 0;
        short frame = 0;
        Actor focusedActor = this.focusActor;
        // Effect 5 is spawned at the attacker as the animation starts.
        this.spawnEffect(5, attacker);
        
        while (animating)
        {
            Graphics g = GameWorld.beginFrame();
            this.moveCamera(focusedActor, false, true, true, true, 2);
            this.draw(g);
            
            if (damage != -1)
            {
                if (frame == 5)
                {
                    this.spawnEffect(2, defender);
                    
                    if (GameUtils.randomInt(0, 100) <= 20)
                    {
                        splitDamage[hitIndex] = splitDamage[hitIndex] * 120 / 100;
                        this.setFlash(skill);
                    }
                    
                    if (defender.target instanceof Enemy)
                    {
                        before = defender.target.hp;
                    }
                    
                    defender.target.damage(splitDamage[hitIndex]);
                    this.addHit(splitDamage[hitIndex]);
                    
                    if (defender.target instanceof Enemy)
                    {
                        this.damageDisplay += (before - defender.target.hp) * MenuRenderer.panelWidth / defender.target.maxHp;
                    }
                    
                    ++hitIndex;
                    defender.setState(1);
                }
                else
                {
                    defender.setState(0);
                }
            }
            
            if (attacker.isFinished())
            {
                animating = false;
            }
            
            ++frame;
            GameWorld.limitFrameRate();
        }
        
        this.setPhase(0);
        // The nudge is undone and false ends the enemy's attack list.
        if (damage == -1)
        {
            defender.x -= 15;
            return false;
        }
        
        return true;
    }
    
    /**
     * Halts both actors and draws frameCount frames with the camera easing toward focusActor; zero
     * or a negative count draws nothing.
     */
    private void waitFrames(int frameCount)
    {
        int remaining = frameCount;
        
        this.heroActor.halt();
        this.enemyActor.halt();

        while (remaining-- > 0)
        {
            Graphics g = GameWorld.beginFrame();
            this.updateCamera();
            this.draw(g);
            GameWorld.limitFrameRate();
        }
    }
    
    /**
     * Plays cursor animation 4 at the point and blocks until it finishes. The cursor is created on
     * first use from the effect sprite, so the effects ring must already exist, as initBattle
     * ensures.
     */
    private void moveCursorTo(int x, int y)
    {
        if (this.cursor == null)
        {
            this.cursor = new Animation(this.effects[0].getSprite());
        }
        
        this.cursor.x = x;
        this.cursor.y = y;
        this.cursor.setAnimation(4, true);
        
        while (!this.cursor.finished)
        {
            Graphics g = GameWorld.beginFrame();
            this.updateCamera();
            this.draw(g);
            this.cursor.draw(g, this.cameraX, this.cameraY);
            this.cursor.update();
            GameWorld.limitFrameRate();
        }
    }
    
    /**
     * Hides the actor, marks its spot with the cursor, moves it with no frames drawn, turns it
     * with toggleFacing and marks the new spot before showing it again.
     */
    private void returnActor(Actor actor)
    {
        actor.visible = false;
        this.moveCursorTo(actor.x, actor.y);
        boolean moving = true;
        actor.beginMove();
        
        while (moving)
        {
            actor.advance();
            this.updateCamera();
            
            if (actor.hasArrived())
            {
                moving = false;
            }
        }
        
        actor.toggleFacing();
        this.moveCursorTo(actor.x, actor.y);
        actor.visible = true;
    }
    
    /**
     * Changes the camera's subject and gives it 8 frames to pan there.
     */
    private void setFocus(Actor focus, boolean instant)
    {
        this.focusActor = focus;
        this.waitFrames(8);
    }
    
    /**
     * One camera step toward focusActor, at up to 20 px, or 28 when at least cameraLead away
     * horizontally.
     */
    private void updateCamera()
    {
        this.focusCamera(this.focusActor, false);
    }
    
    private void focusCamera(Actor actor, boolean instant)
    {
        this.moveCamera(actor, instant, true, true, true, 20);
    }
    
    /**
     * Aims the view so the hero appears cameraLead right of centre and an Enemy cameraLead
     * left of it. With clampCamera true, the target is clamped to the battlefield on both
     * axes. Instant snaps to the target. Otherwise the camera steps by maxVelocity, or by 28 when
     * it is at least cameraLead away horizontally. When scrollBackground is true, each step also
     * slides the back layer 10 px, or 18 px on fast steps.
     */
    private void moveCamera(Actor actor, boolean instant, boolean clampCamera, boolean withLead, boolean scrollBackground, int maxVelocity)
    {
        int offsetX = -cameraLead;
        
        // Enemies are framed from the opposite side
        if (actor.target instanceof Enemy)
        {
            offsetX = -offsetX;
        }
        
        // withLead false removes the lead, framing the actor at the view centre.
        if (!withLead)
        {
            offsetX = 0;
        }
        
        // Example: with a 240 px view and cameraLead 36, a hero at x 344 gives a target of 344 -
        // 120 - 36 = 188.
        this.targetX = actor.x - (this.viewWidth >> 1) + offsetX;
        this.targetY = actor.y - (this.viewHeight >> 1);
        
        // Clamped so the view stays inside the battlefield: with a 435 px field and a 240 px view,
        // targetX stays within 0 to 195.
        if (clampCamera)
        {
            this.targetX = GameUtils.clamp(this.targetX, 0, 0 + this.fieldWidth - this.viewWidth);
            this.targetY = GameUtils.clamp(this.targetY, 0, 0 + this.fieldHeight - this.viewHeight);
        }
        
        if (instant)
        {
            this.cameraX = this.targetX;
            this.cameraY = this.targetY;
        }
        else
        {
            int parallax = 10;
            int speed = maxVelocity;
            
            // Example: cameraX 100, targetX 188 and cameraLead 36 differ by 88, so the camera
            // moves 28 to 128 and the back layer shifts 18; it steps again to 156, after which the
            // 32 px gap is below the lead and steps drop to maxVelocity.
            if (Math.abs(this.cameraX - this.targetX) >= cameraLead)
            {
                speed = 28;
                parallax = 18;
            }
            
            if (this.cameraX < this.targetX)
            {
                this.cameraX += speed;
                
                if (this.cameraX > this.targetX)
                {
                    this.cameraX = this.targetX;
                }
                
                if (scrollBackground)
                {
                    this.pixelOffsetX[0] += parallax;
                }
            }
            else if (this.cameraX > this.targetX)
            {
                this.cameraX -= speed;
                
                if (this.cameraX < this.targetX)
                {
                    this.cameraX = this.targetX;
                }
                
                if (scrollBackground)
                {
                    this.pixelOffsetX[0] -= parallax;
                }
            }
            
            // The vertical axis uses the same step size; the back layer's vertical scroll is
            // skipped on the step that snaps onto the target.
            if (this.cameraY < this.targetY)
            {
                this.cameraY += speed;
                
                if (this.cameraY > this.targetY)
                {
                    this.cameraY = this.targetY;
                }
                else if (scrollBackground)
                {
                    this.pixelOffsetY[0] += parallax;
                }
            }
            
            if (this.cameraY > this.targetY)
            {
                this.cameraY -= speed;
                
                if (this.cameraY < this.targetY)
                {
                    this.cameraY = this.targetY;
                    return;
                }
                
                if (scrollBackground)
                {
                    this.pixelOffsetY[0] -= parallax;
                }
            }
        }
    }
    
    /**
     * Layer order: the backdrop starts with a clear, the actors follow, then a flash frame may
     * clear over both, and effects and the HUD are drawn on top of any flash.
     */
    public final void draw(Graphics g)
    {
        this.drawBackdrop(g);
        this.drawActors(g);
        this.drawFlash(g);
        this.drawEffects(g);
        boolean withTopBar = true;
        this.drawHUD(g, withTopBar);
    }
    
    /**
     * The focused actor is drawn last so it appears in front. Each actor's update runs once per
     * drawn frame, so their animations advance as frames are drawn.
     */
    protected final void drawActors(Graphics g)
    {
        if (this.enemyActor != this.focusActor)
        {
            this.enemyActor.draw(g, this.cameraX, this.cameraY);
            this.enemyActor.update();
        }
        
        this.heroActor.draw(g, this.cameraX, this.cameraY);
        this.heroActor.update();
        
        if (this.enemyActor == this.focusActor)
        {
            this.enemyActor.draw(g, this.cameraX, this.cameraY);
            this.enemyActor.update();
        }
    }
    
    /**
     * phase selects the backdrop mode: 0 normal, 1 shake, 2 left cleared, 3 drawn on odd frame
     * counts.
     */
    protected final void drawBackdrop(Graphics g)
    {
        g.clear(0);
        int backJitterX = 0;
        int backJitterY = 0;
        int frontJitterX = 0;
        int frontJitterY = 0;
        
        switch (this.phase)
        {
            // phaseTimer counts down during the shake, then resets to 5 and phase returns to 0.
            // The front image jitters over a wider range than the back layer.
            case 1:
                if (this.phaseTimer-- > 0)
                {
                    backJitterX = GameUtils.randomInt(0, 2) - 1;
                    backJitterY = GameUtils.randomInt(0, 2) - 1;
                    frontJitterX = GameUtils.randomInt(0, 4) - 2;
                    frontJitterY = GameUtils.randomInt(0, 4) - 2;
                    break;
                }
                
                this.phaseTimer = 5;
                this.setPhase(0);
                break;
            case 2:
                return;
            case 3:
                if (GameWorld.getFrameCount() % 2 == 0)
                {
                    return;
                }
                break;
            default:
                break;
        }
        
        // Tile the back layer horizontally across the battlefield
        if (this.backLayer != null)
        {
            int i = 0;
            
            while (true)
            {
                int x = this.pixelOffsetX[0] - this.cameraX + backJitterX + this.backLayer.getWidth() * i++;
                int y = this.pixelOffsetY[0] - this.cameraY + backJitterY;
                
                // Tiles lying wholly left of the view are skipped. Drawing stops after the tile
                // that reaches fieldWidth.
                if (x + this.backLayer.getWidth() >= 0 && x <= this.fieldWidth)
                {
                    g.drawImage(this.backLayer, x, y, 20);
                    
                    if (x + this.backLayer.getWidth() < this.fieldWidth)
                    {
                        continue;
                    }
                    
                    break;
                }
            }
        }

        // batImage sits at pixelOffsetX[1], which stays 0, and moves with the camera without
        // parallax.
        if (this.batImage != null)
        {
            g.drawImage(this.batImage, this.pixelOffsetX[1] - this.cameraX + frontJitterX, this.pixelOffsetY[1] - this.cameraY + frontJitterY, 20);
        }
    }
        
    /**
     * Only phase 1 sets a timer; phases 0, 2 and 3 last until the next setPhase call.
     */
    private void setPhase(int phase)
    {
        this.phase = phase;
        switch (phase)
        {
            case 1:
                this.phaseTimer = 7;
                break;
            default:
                break;
        }
    }
    
    /**
     * setFlash starts flashFrames at 3. The post-decrement test clears the screen on values 3 and
     * 1, skips 2 and 0, and at -1 switches the flash off, so one flash spans four frames with two
     * filled. Mode 1 uses one fill colour and other modes a second.
     */
    protected final void drawFlash(Graphics g)
    {
        if (this.flashMode != 0)
        {
            if (this.flashFrames < 0)
            {
                this.flashMode = 0;
                return;
            }
            
            if (this.flashFrames-- % 2 == 1)
            {
                if (this.flashMode == 1)
                {
                    g.clear(16777215);
                }
                else
                {
                    g.clear(16711680);
                }
            }
        }
    }
    
    /**
     * shouldDrawFrame chooses whether the hero gauges and portraits are drawn; draw passes true.
     */
    protected final void drawHUD(Graphics g, boolean shouldDrawFrame)
    {
        if (shouldDrawFrame)
        {
            MenuRenderer.drawHeroGauges(g, this.hero, heroAvatar, partnerAvatar);
        }
        
        MenuRenderer.drawEnemyBar(g, this.hero, this.enemy, this.damageDisplay);
        this.damageDisplay -= 13;
        this.damageDisplay = Math.max(0, this.damageDisplay);
        
        // The hit badge stays for 10 frames after the latest addHit.
        if (this.popupTimer-- > 0)
        {
            MenuRenderer.drawHitBadge(g, this.hitCount, this.totalDamage);
        }
        
        if (this.floatingText != null)
        {
            if (this.floatingHeal)
            {
                MenuRenderer.drawHighlightText(g, this.floatingText, this.textX - this.cameraX, this.textY - this.cameraY, 3);
            }
            else
            {
                MenuRenderer.drawNormalText(g, this.floatingText, this.textX - this.cameraX, this.textY - this.cameraY, 3);
            }
            
            // Floating text rises 2 px per frame and disappears once it has risen 20 px, 10 frames
            // after showFloatingText.
            this.textY -= 2;
            if (this.textY <= this.textLimitY)
            {
                this.floatingText = null;
            }
        }
        
        if (this.messageTimer-- > 0)
        {
            MenuRenderer.drawSkillSlots(g, this.hero, null, this.chosenActions, null);
        }
    }
    
    /**
     * Draws the full hero gauge panel with an MP value supplied by the caller in place of the
     * hero's own.
     */
    public final void drawFrame(Graphics g, int mpOverride)
    {
        MenuRenderer.drawHeroGaugesFull(g, this.hero, heroAvatar, partnerAvatar, mpOverride);
    }
    
    /**
     * A miss sets both counters to -1 so the badge can show a miss; every call keeps the badge up
     * for 10 more frames.
     */
    private void addHit(int damage)
    {
        if (damage != -1)
        {
            ++this.hitCount;
            this.totalDamage += damage;
        }
        else
        {
            this.hitCount = -1;
            this.totalDamage = -1;
        }
        
        this.popupTimer = 10;
    }
    
    /**
     * Called before the enemy's turn and again before the hero's next round, so the badge totals
     * one side's attacks.
     */
    private void resetHits()
    {
        this.hitCount = 0;
        this.totalDamage = 0;
    }
    
    /**
     * Flash style comes from the skill and lasts the four frames counted in drawFlash.
     */
    private void setFlash(Collision skill)
    {
        this.flashMode = skill.flashMode;
        this.flashFrames = 3;
    }
    
    /**
     * Non-negative values get a plus sign, so 0 shows as +0 and negatives keep their minus. The
     * text starts at the actor's y plus its current frame height plus 10 and is dropped 20 px
     * higher.
     */
    private void showFloatingText(Actor actor, int value, boolean isHealing)
    {
        this.floatingHeal = isHealing;
        StringBuffer buffer = new StringBuffer();

        if (value >= 0)
        {
            buffer.append("+");
        }
        
        buffer.append(value);
        this.floatingText = buffer.toString();
        this.textY = actor.y + actor.getSprite().getFrameHeight(actor.animIndex) + 10;
        this.textLimitY = this.textY - 20;
        this.textX = actor.x;
    }
    
    /**
     * The effects array is a ring: only the slot at effectIndex is tried, and if its animation is
     * still running the request is dropped without advancing. Example: with ten slots the eleventh
     * spawn reuses slot 0 once its effect has finished.
     */
    private void spawnEffect(int type, Animation anchor)
    {
        int x = anchor.x;
        int y = anchor.y;
        
        if (this.effects[this.effectIndex].finished)
        {
            this.effects[this.effectIndex].setAnimation(type, true);
            this.effects[this.effectIndex].x = x;
            this.effects[this.effectIndex].y = y;
            ++this.effectIndex;
            this.effectIndex = GameUtils.wrapIndex(this.effectIndex, 0, this.effects.length - 1);
        }
    }
    
    /**
     * Finished slots are skipped, so free slots draw nothing.
     */
    protected final void drawEffects(Graphics g)
    {
        for (int i = 0; i < this.effects.length; i++)
        {
            if (!this.effects[i].finished)
            {
                this.effects[i].draw(g, this.cameraX, this.cameraY);
                this.effects[i].update();
            }
        }
    }
    
    /**
     * Runs at the start of each round unless MP is full. The MP gain lands on the fourth of eight
     * frames: 100 plus the hero's level, or a full refill once isUnlocked(4) holds, capped at max
     * MP. Example: level 12 with 50 of 120 MP gives a bonus of 112, MP capped at 120, and +112
     * shown.
     */
    protected final void playRecovery()
    {
        Heroine hero = this.hero;
        
        if (hero.mp >= hero.maxMp)
        {
            return;
        }
        
        int frames = 8;
        this.spawnEffect(3, this.heroActor);
        
        while (frames-- > 0)
        {
            Graphics g = GameWorld.beginFrame();
            
            if (frames == 4)
            {
                Actor actor = this.heroActor;
                Heroine target = this.hero;
                int bonus = 100 + target.level;
                SkillShop logic = GameWorld.getLogic();
                GameWorld.getLogic();
                
                if (logic.isUnlocked(4))
                {
                    GameWorld.getLogic();
                    bonus = target.maxMp - target.mp;
                }
                
                target.mp += bonus;
                target.mp = (short)Math.min(target.maxMp, target.mp);
                this.showFloatingText(actor, bonus, true);
            }
            
            this.draw(g);
            GameWorld.limitFrameRate();
        }
    }
    
    /**
     * Draws the two banner halves with bar sections on their outer sides and the portraits centred
     * over the tiled fill.
     */
    public static void drawIntroBanner(Graphics g, int leftX, int rightX, Bitmap leftImage, Bitmap rightImage)
    {
        // Subtraction binds before the shift, so this is the screen height minus the image height,
        // halved: 320 and 80 give 120.
        int bannerY = Screen.getHeight() - leftImage.getHeight() >> 1;
        g.drawImage(leftImage, leftX, bannerY, 24);
        g.drawImage(rightImage, rightX, bannerY, 20);
        // barWidth is the space on one side of a centred image; a cap image takes its first part
        // and the tiled fill the rest.
        int barWidth = (Screen.getWidth() - leftImage.getWidth()) / 2;
        int capWidth = MenuRenderer.topBarImage.getWidth();
        int fillWidth = barWidth - capWidth;
        int leftBarX = leftX - barWidth - leftImage.getWidth();
        int rightBarX = rightX + barWidth + leftImage.getWidth();
        g.drawImage(MenuRenderer.topBarImage, leftBarX, bannerY, 20);
        g.drawImageFlipped(MenuRenderer.topBarImage, true, false, rightBarX, bannerY, 24);
        g.drawTiled(MenuRenderer.bottomBarImage, leftBarX + capWidth, bannerY, fillWidth, MenuRenderer.topBarImage.getHeight());
        g.drawTiled(MenuRenderer.bottomBarImage, rightBarX - capWidth - fillWidth, bannerY, fillWidth, MenuRenderer.topBarImage.getHeight());
        g.drawImage(heroAvatar, leftX - leftImage.getWidth() - (fillWidth >> 1), bannerY + 3, 17);
        g.drawImage(partnerAvatar, rightX + leftImage.getWidth() + (fillWidth >> 1), bannerY + 3, 17);
    }
    
    /**
     * Set by resolveOutcome and read by runBattle after fadeOutAfterVictory.
     */
    private boolean victory = false;
    private int level;
    /**
     * -1 marks a random encounter; other values index GameData.stageNames.
     */
    private int stageId;
    private boolean canRetreat;
    private boolean hasStage;
    protected Heroine hero;
    private Enemy enemy;
    /**
     * Loop condition of runBattle; resolveOutcome clears it and a revive without victory sets it
     * again.
     */
    private boolean battleRunning;
    private Actor heroActor;
    private Actor enemyActor;
    /**
     * Subject of the camera and of setFocus; drawActors draws it last.
     */
    private Actor focusActor;
    private Bitmap batImage;
    private Bitmap backLayer;
    private int[] pixelOffsetX;
    private int[] pixelOffsetY;
    private int ticks;
    private int turnCounter;
    /**
     * Battlefield size in pixels, set to 435 by 280 in initBattle.
     */
    private int fieldWidth;
    private int fieldHeight;
    /**
     * cameraX and cameraY are the view's top-left in battlefield coordinates and are subtracted
     * from world positions when drawing.
     */
    private int cameraY;
    private int viewWidth;
    private int viewHeight;
    private int cameraX;
    /**
     * Last target computed by moveCamera.
     */
    private int targetX;
    private int targetY;
    private int totalDamage;
    private int hitCount;
    private int popupTimer;
    private Actor summonActor;
    private Animation[] effects;
    private Animation cursor;
    /**
     * Backdrop mode for drawBackdrop; setPhase is its setter.
     */
    private int phase = 0;
    private int phaseTimer;
    /**
     * Extra width added to the enemy HP bar after a hit, drained by drawHUD.
     */
    private int damageDisplay = 0;
    /**
     * flashFrames counts the flash down, and flashMode 0 means no flash.
     */
    private int flashFrames;
    private int flashMode;
    /**
     * textY rises toward textLimitY; floatingText null means no text is shown.
     */
    private int textY;
    private int textX;
    private int textLimitY;
    private String floatingText;
    private boolean floatingHeal;
    /**
     * Next slot of the effects ring tried by spawnEffect.
     */
    private int effectIndex = 0;
}
