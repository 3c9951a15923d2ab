/*
 * Keeps the player character's stats, inventory, equipment, companions and money, and derives its
 * combat numbers. recalcStats rebuilds every derived stat from the Labels base values, then adds
 * equipment, companion, weapon and active-partner bonuses; setPartner, addCompanion and level-ups
 * all rerun it. grantBattleRewards drives the reward path: it appends '|'-separated messages to a
 * StringBuffer while adding experience (leveling through tryLevelUp), gold scaled by moneyBonus,
 * item drops and the shared Counters values. Items and companions live in parallel short arrays
 * that are reallocated whenever an entry is added or purged.
 */
package unnamed;

// hero state
public final class Heroine extends Entity {

	
	public short attack;
	public short defense;
	public short hitRate;
	public short mp;
	public short maxMp;
	public int exp;//current exp
	public int expToNext;//exp to next level
	public short favor;
	//favor limit
	public short favorLimit;
	/** equipment slots, -1 == empty. */
	public short[] equipment;
	/**
	 * companionIds, companionLevels and companionExp are parallel: index i in each describes the
	 * same companion, so every method that resizes one resizes all three.
	 */
	public short[] companionIds;
	public short[] companionLevels;
	public short[] companionExp;
	/**
	 * itemIds and itemCounts are parallel arrays holding one entry per distinct item id; addItem
	 * merges into an existing id rather than duplicating it.
	 */
	public short[] itemIds;
	public short[] itemCounts;
	public short unusedCounter;
	public int money;
	/**
	 * Percentage multiplier on gold income where 100 means no change; recalcStats rebuilds it from
	 * equipment and weapon bonuses, and expBonus below works the same way for experience.
	 */
	private short moneyBonus;
	private short expBonus;
	public short weaponId;
	/** index of the active partner: 0 or 1 */
	public short partner;
	/**
	 * Indexed by partner, one slot per partner; recalcStats adds B to power and C to attack, and A
	 * scaled into defense and hitRate.
	 */
	public short[] partnerStatsA;
	public short[] partnerStatsB;
	public short[] partnerStatsC;

	/**
	 * The constructor assigns this as the starting name, so it must be set before any Heroine is
	 * created.
	 */
	public static String defaultName;
	public static short sharedShort1;
	public static short sharedShort2;
	public static short sharedShort3;
	public static short sharedShort4;
	public static short sharedShort5;
	public static short sharedShort6;
	public static short sharedShort7;
	public static short sharedShort8;
	public static short sharedShort9;
	public static short sharedShort10;
	public static short sharedShort11;
	public static short sharedShort12;
	public static short sharedShort13;
	public static short sharedShort14;
	
	/**
	 * Starts at level 1 with all 20 equipment slots empty (-1) and 2000 money, and takes companion
	 * and item lists from the Labels defaults.
	 */
	public Heroine() {
		super.name = Heroine.defaultName;
		super.level = 1;
		unusedCounter = 0;
		equipment = new short[20];
		for (int i = 0; i < equipment.length; i++) {
			equipment[i] = -1;
		}
		companionIds = new short[0];
		companionLevels = new short[0];
		companionExp = new short[0];
		itemIds = new short[0];
		itemCounts = new short[0];
		favorLimit = 100;
		favor = 0;
		weaponId = 0;
		partner = 1;
		int length=2;
		partnerStatsA=new short[length];
		partnerStatsB=new short[length];
		partnerStatsC=new short[length];
		{
			companionIds = GameUtils.copyShorts(Labels.companionIds);
			companionLevels = GameUtils.copyShorts(Labels.companionLevels);
			// Experience starts at zero for each starting companion, sized to match companionIds.
			companionExp = new short[this.companionIds.length];
		}
		{
			itemIds = GameUtils.copyShorts(Labels.itemIds);
			itemCounts = GameUtils.copyShorts(Labels.itemCounts);
		}
		
		money = 2000;
		// recalcStats must come first so that restoreHp fills hp and mp to the newly computed
		// maxima.
		recalcStats();
		restoreHp();
	}

	public final void restoreHp() {
		// Sets mp to maxMp as well as hp to maxHp.
		this.hp = this.maxHp;
		this.mp = this.maxMp;
	}
	
	/**
	 * Every stat is rebuilt from its base on each call, so repeated calls do not stack bonuses;
	 * only hp and mp carry over, rescaled to the new maxima.
	 */
	public final void recalcStats() {
		int oldHp = this.hp;
		int oldHpMax = this.maxHp;
		short oldMp = this.mp;
		short oldMpMax = this.maxMp;
		maxHp = Labels.maxHp(this);
		maxMp = Labels.maxMp(this);
		expToNext = Labels.expToNext(this);
		power = Labels.power(this);
		attack = Labels.attack(this);
		defense = Labels.defense(this);
		hitRate = Labels.hitRate(this);
		moneyBonus = 100;
		expBonus = 100;
		for (int i = 0; i < equipment.length; i++) {
			short id;
			// An empty slot (-1) is skipped; an occupied slot with an id GameData rejects is
			// reported through showCrash with its index, and the loop goes on.
			if ((id = equipment[i]) != -1) {
				GameData data = new GameData(id, 1);
				if (GameData.isValid(data)) {
					power += data.powerBonus;
					attack += data.attackBonus;
					defense += data.defenseBonus;
					hitRate += data.hitBonus;
					maxHp += data.hpBonus;
					maxMp += data.mpBonus;
					moneyBonus += data.moneyBonusPct;
					expBonus += data.expBonusPct;
				} else {
					GameUtils.showCrash("equipments error. index=" + i + " id=" + id, new IllegalArgumentException());
				}
			}
		}
		
		applyCompanionBonuses();
		
		{
			// The weapon bonus is added without the validity check used for equipment slots.
			GameData data = new GameData(weaponId, 1);
			power += data.powerBonus;
			attack += data.attackBonus;
			defense += data.defenseBonus;
			hitRate += data.hitBonus;
			maxHp += data.hpBonus;
			maxMp += data.mpBonus;
			moneyBonus += data.moneyBonusPct;
			expBonus += data.expBonusPct;
		}
		
		power += Labels.partnerPower(this.partner);
		attack += Labels.partnerAttack(this.partner);
		// Indexed by partner, and these arrays have length 2, so partner must be 0 or 1.
		power += this.partnerStatsB[this.partner];
		attack += this.partnerStatsC[this.partner];
		// Example: partnerStatsA[partner] of 2 gives defense +14 and hitRate +6.
		defense += 7 * this.partnerStatsA[this.partner];
		hitRate += 3 * this.partnerStatsA[this.partner];

		// keep hp and mp at the same ratio of their new maximums
		if (oldHpMax > 0) {
			// Integer math, e.g. 50 of 100 hp with a new max of 120 gives 120*50/100 = 60; a
			// previous max of 0 skips the rescale and leaves only the clamp.
			this.hp =maxHp* oldHp / oldHpMax;
		}
		if (oldMpMax > 0) {
			this.mp =(short) (maxMp* oldMp / oldMpMax);
		}
		this.hp = GameUtils.clamp(this.hp, 0, this.maxHp);
		this.mp =(short) GameUtils.clamp(this.mp,0,maxMp);
	}

	private void applyCompanionBonuses() {
		// Each companion contributes the bonuses of the Collision built from its id and current
		// level; invalid entries add nothing and raise no error.
		for (int i = 0; i < this.companionIds.length; i++) {
			short id=this.companionIds[i];
			Collision data = new Collision(id, this.companionLevels[i]);
			if (Collision.isValid(data)) {
				power += data.powerBonus;
				attack += data.attackBonus;
				defense += data.defenseBonus;
				hitRate += data.hitBonus;
				maxHp += data.hpBonus;
				maxMp += data.mpBonus;
			}
		}
	}
	
	/**
	 * Selecting the partner already active changes nothing; otherwise stats are recomputed because
	 * partner bonuses depend on the active partner. Messages appear only when announce is true.
	 */
	public final void setPartner(int index,boolean announce) {
		System.out.println("index = "+index);
		if(this.partner==index){	
			if(announce){
				Dialog.show("此人已出战", false);
			}
		}else{	
			this.partner = (short)index;
			recalcStats();
			if(announce){
				Dialog.show("设置成功", false);
			}
		}
	}
	
	/**
	 * Partner 0 gets one fixed name and any other value gets the other.
	 */
	public final String getPartnerName() {
		String partnerName ="";
		if (partner == 0) {
			partnerName = "小唯";
		} else {
			partnerName = "龙女";
		}
		return partnerName;
	}
	
	public final boolean removeItem(short id){
		return this.removeItem(id, (short)1);
	}
	
	public final boolean removeItem(GameData item) {
		return removeItem(item.id);
	}
	
	/**
	 * Takes from the first entry with this id whose count covers the request; if none does,
	 * nothing changes and false is returned.
	 */
	public final boolean removeItem(short id,short count) {
		for (int i = 0; i < itemIds.length; i++) {
			if (itemIds[i] == id&&itemCounts[i] >= count) {
				itemCounts[i] -=count;
				// After the decrement, every entry whose count is not positive is purged, not only
				// this one. Example: ids [5,7], counts [1,3], removeItem(5,1) leaves ids [7],
				// counts [3].
				int notZero = 0;
				for (int j = 0; j < this.itemIds.length; j++) {
					if (itemCounts[j] > 0) {
						notZero++;
					}
				}
				if (notZero == this.itemIds.length) {// don't need to purge items
					// with count == 0.
				} else {// some items have count == 0,
					// need to purge them.
					short[] newIDs = new short[notZero];
					short[] newCounts = new short[notZero];
					int newIndex = 0;
					for (int k = 0; k < this.itemIds.length; k++) {
						if (itemCounts[k] > 0) {
							newIDs[newIndex] = itemIds[k];
							newCounts[newIndex] = itemCounts[k];
							newIndex++;
						}
					}
					itemIds = newIDs;
					itemCounts = newCounts;
				}
				return true;
			}
		}
		return false;
	}

	public final boolean addItem(GameData item) {
		return addItem(item.id);
	}
	
	public final boolean addItem(short id) {
		return addItem(id, (short)1);
	}
	/**
	 * Always returns true: an existing id has count added to it, otherwise a new entry is appended
	 * at the end, so insertion order is kept.
	 */
	public final boolean addItem(short id,short count) {
		for (int i = 0; i < itemIds.length; i++) {
			if (itemIds[i] ==id) {
				itemCounts[i] +=count;
				return true;
			}
		}
		// not found same id.
		short[] newIDs = new short[itemIds.length + 1];
		short[] newCounts = new short[itemIds.length + 1];
		System.arraycopy(itemIds, 0, newIDs, 0, itemIds.length);
		System.arraycopy(itemCounts, 0, newCounts, 0, itemCounts.length);
		newIDs[newIDs.length - 1] = id;
		newCounts[newCounts.length - 1] = count;
		itemIds = newIDs;
		itemCounts = newCounts;
		return true;
	}

	/**
	 * Builds one GameData per inventory entry carrying its count, gathering them in an EventQueue
	 * sized to the inventory before copying to an array.
	 */
	public final GameData[] getItems() {
		EventQueue list = new EventQueue(itemIds.length);
		for (int i = 0; i < itemIds.length; i++) {
			list.add(new GameData(itemIds[i], itemCounts[i]));
		}
		GameData[] items = new GameData[list.size()];
		list.toArray(items);
		return items;
	}

	/**
	 * Returns exactly four entries from equipment slots 1 to 4, with null where a slot is empty;
	 * slot 0 and slots above 4 are not read.
	 */
	public final GameData[] getEquipped() {
		GameData[] items = new GameData[4];
		for (int i = 0; i < items.length; i++) {
			short id;
			if ((id = equipment[i + 1]) != -1) {
				items[i] = new GameData(id, 1);
			}
		}
		return items;
	}

	/**
	 * Example: 5 gives "+5", -3 gives "-3", and 0 gives null so callers can omit a zero bonus.
	 */
	public static String formatSignedOrNull(int power) {
		if (power != 0) {
			if (power > 0) {
				return "+" + Integer.toString(power);
			} else { // power < 0
				return Integer.toString(power);
			}
		} else {// power == 0
			return null;
		}
	}
	
	/**
	 * Unlike formatSignedOrNull, zero is shown as "+0".
	 */
	public static String formatSigned(int power) {
		if (power >= 0) {
			return "+" + Integer.toString(power);
		} else { // power < 0
			return Integer.toString(power);
		}
	}
	
	public final String toString() {
		return super.toString();
	}
	
	
	
	public final int resolveCollision(Entity attacker, unnamed.Collision skill) {
		// Damage from Labels.damage is returned only when the roll exceeds hitRate; otherwise -1
		// is returned and no damage is computed.
		int roll = GameUtils.randomInt(0, 1000);
		if (roll > hitRate) {
			return Labels.damage(attacker, this);
		}
		return -1;
	}
	
	
	
	/**
	 * Appends messages in a fixed order: experience, companion level-ups, gold, an optional drop,
	 * then the partner counter. Each section is separated by '|'.
	 */
	public final void  grantBattleRewards(Enemy enemy, StringBuffer sb,int stageId) {
		final Heroine self = this;
		{//exp is only gained below level 50.
			int expGain = Labels.expReward(self, enemy);
			if (super.level < 50) {
				appendExpGain(expGain, sb);
			} else {
				// At level 50 or above a zero gain is still reported, and tryLevelUp then clears
				// any stored exp.
				appendExpGain(0, sb);//can't get
			}
			sb.append("|");
		}
		{//level up partners whose exp is enough.
			boolean someRecruited=false;
			for (int i = 0; i < self.companionIds.length; i++) {
				// Only companions passing ItemInfo.isAdvanced level here, at most one level per
				// battle. A companion already at 10 or more is pinned to 10 and its exp cleared.
				if (ItemInfo.isAdvanced(self.companionIds[i])) {
					final int cost = Labels.upgradeCost(self.companionLevels[i]);
					if(self.companionLevels[i]<10){
						if (self.companionExp[i] >= cost) {
							self.companionLevels[i]++;
							self.companionExp[i] -= cost;
							sb.append(new unnamed.Collision(self.companionIds[i], 0).name);
							sb.append("升至");
							sb.append(self.companionLevels[i]);
							sb.append("级").append("|");
							someRecruited = true;
							
						}
					}else{
						self.companionExp[i]=0;
						self.companionLevels[i]=10;
					}
				}
			}
		}		
		{
			final int gold=Labels.goldGain(self, enemy);
			appendGoldGain(gold, sb);
		}
		{
			int dropItemId;
			int dropChance;
			// stageId -1 takes the current scene's drop with a fixed chance of 5; any other
			// stageId reads item id and chance from columns 1 and 2 of its dropTable row.
			if (stageId==-1) {//scene drop.
				dropItemId=Labels.sceneDrops[GameWorld.getScene().getSceneIndex()];
				dropChance = 5;
			} else {//drop table entry.
				dropItemId=Labels.dropTable[stageId][1];
				dropChance = Labels.dropTable[stageId][2];
			}
			// An item id of 0 or less means no drop; otherwise the item is added when the roll
			// does not exceed the chance.
			if (dropItemId > 0 && GameUtils.randomInt(0, 100) <= dropChance) {
				final GameData item = new GameData(dropItemId, 1);
				self.addItem(item);
				sb.append("|");
				sb.append("获得");
				sb.append(item.name);
			}
		}		
		sb.append("|");
		boolean success = false;
		if (self.partner == 0) {
			// Counters 5 and 6 hold a per-partner value capped at 100; at the cap, a full message
			// is appended instead of an increment.
			if (Counters.counters[5] < 100) {
				Counters.counters[5]++;
				success = true;
			}
		} else { // partner == 1
			if (Counters.counters[6] < 100) {
				Counters.counters[6]++;
				success = true;
			}
		}
		sb.append(self.getPartnerName());
		if (success) {
			sb.append("信赖+1");
		} else {
			sb.append("信赖已满");
		}
		
	}
	
	/**
	 * This lookup and the two after it return -1 when the id is not among the companions.
	 */
	public final int getCompanionLevel(int id) {
		for (int i = 0; i < this.companionIds.length; i++) {
			if (this.companionIds[i] == id) {
				return this.companionLevels[i];
			}
		}
		return -1;
	}
	
	public final int getCompanionExp(int id) {
		for (int i = 0; i < this.companionIds.length; i++) {
			if (this.companionIds[i] == id) {
				return this.companionExp[i];
			}
		}
		return -1;
	}
	
	public final int getCompanionUpgradeCost(int id) {
		for (int i = 0; i < this.companionIds.length; i++) {
			if (this.companionIds[i] == id) {
				return Labels.upgradeCost(this.companionLevels[i]);
			}
		}
		return -1;
	}
	/**
	 * Raises the active partner's affection counter (3 when partner is 0,
	 * otherwise 4) up to 100 and reports it.
	 */
	public final void appendKillEffect(StringBuffer sb) {
		boolean success = false;
		if (partner == 0) {
			if (Counters.counters[3] < 100) {
				Counters.counters[3]++;
				success = true;
			}
		} else { // partner == 1
			if (Counters.counters[4] < 100) {
				Counters.counters[4]++;
				success = true;
			}
		}
		sb.append("少女杀手效果发动，");
		sb.append(getPartnerName());
		if (success) {
			sb.append("情感+1。");
		} else {
			sb.append("情感已满。");
		}
	}
	
	public final void appendGoldGain(int gold, StringBuffer sb) {
		sb.append("获得金钱");
		sb.append(gold);
		if (moneyBonus > 100) {
			sb.append("*");
			sb.append(moneyBonus);
			sb.append("%");
		}
		// Example: 200 gold with moneyBonus 150 shows 200*150% and adds 200*150/100 = 300; the
		// bonus part is shown only above 100.
		gold = gold * moneyBonus / 100;
		money += gold;
	}
	
	public final void addMoney(int add) {
		money += add;
	}
	
	public final void appendExpGain(int exp, StringBuffer sb) {
		sb.append("获得经验");
		sb.append(exp);
		if (expBonus > 100) {
			sb.append("*");
			sb.append(expBonus);
			sb.append("%");
		}
		// Same scaling as gold, then a level-up check on the new total.
		exp = exp * expBonus / 100;
		this.exp += exp;
		tryLevelUp(sb);
	}
	
	/**
	 * Returns true when one level was gained. The recursive loop keeps leveling while exp still
	 * covers the expToNext that recalcStats recomputes. Example: exp 250, expToNext 100 gives one
	 * level with 150 left, then another if the new requirement is 150 or less.
	 */
	private boolean tryLevelUp(StringBuffer sb) {
		if (super.level >= 50) {
			exp = 0;
			return false;
		}
		if (exp >= expToNext) {
			// Reaching the logic's level cap needs purchase(5) to succeed; otherwise exp is held
			// one short of expToNext, so no level is gained.
			if (super.level + 1 >= GameWorld.getLogic().levelCap) {
				SkillShop logic=GameWorld.getLogic();
				Dialog.showMessage("等级达到" + GameWorld.getLogic().levelCap + "级上限");
				boolean success = logic.purchase(5);
				if (!success) {
					exp = expToNext - 1;
					return false;
				}
			}
			exp -= expToNext;
			super.level++;
			this.recalcStats();
			sb.append("|").append("等级升至").append(super.level).append("级");
			while (tryLevelUp(sb))
				;
			// Restores hp and mp after the chained level-ups finish, so each gained level ends at
			// full health.
			restoreHp();
			return true;
		}
		return false;
	}
	public final int getSpecialItemCount() {
		// Returns -1 when item 36 is not held, not 0.
		return getItemCount(36);
	}
	public final boolean hasFavorEnough() { 
		return this.favor >= this.favorLimit;
	}
	
	public final boolean hasCompanion(int id) {
		for (int i = 0; i < this.companionIds.length; i++) {
			if (id == this.companionIds[i]) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A duplicate id is refused with false. A new companion starts at level 1 with 0 exp, and
	 * stats are recalculated so its bonuses apply at once.
	 */
	public final boolean addCompanion(short id) {
		for (int i = 0; i < this.companionIds.length; i++) {
			if (this.companionIds[i] == id) {
				return false;
			}
		}
		short[] newPartners = new short[this.companionIds.length + 1];
		short[] newLevel = new short[this.companionLevels.length + 1];
		short[] newExp = new short[this.companionExp.length + 1];
		System.arraycopy(this.companionIds, 0, newPartners, 0, this.companionIds.length);
		System.arraycopy(this.companionLevels, 0, newLevel, 0, this.companionLevels.length);
		System.arraycopy(this.companionExp, 0, newExp, 0, this.companionExp.length);
		newPartners[newPartners.length - 1] = id;
		newLevel[newLevel.length - 1] = 1;
		newExp[newExp.length - 1] = 0;
		this.companionIds = newPartners;
		this.companionLevels = newLevel;
		this.companionExp = newExp;
		recalcStats();
		return true;
	}

	/**
	 * amount is a signed delta, so pass a negative value to spend. The change is refused if money
	 * would fall below zero.
	 */
	public final boolean spendMoney(int amount) {
		if (money + amount < 0) {
			return false;
		} else {
			money += amount;
			return true;
		}
	}
	
	public final boolean hasSpecialItem(int itemId) {
		for (int i = 0; i < this.itemIds.length; i++) {
			// An entry with a count of 0 or less does not count as held.
			if (this.itemIds[i] == itemId&&this.itemCounts[i] >0) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns the count of the given item, or -1 if it is not held.
	 */
	public final int getItemCount(int itemId) {
		for (int i = 0; i < this.itemIds.length; i++) {
			if (this.itemIds[i] == itemId) {
				return itemCounts[i];
			}
		}
		return -1;
	}
}
