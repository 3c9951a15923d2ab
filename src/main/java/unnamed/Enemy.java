/*
 * Opponent entity whose power and maximum hp come from EntityRules, using its level and strong
 * flag. Damage it takes is rolled by EntityRules from the attacker and skill.
 */
package unnamed;

public final class Enemy extends Entity
{
	public boolean flipped;
	private boolean strong;
	public static short basePower;
	public static short baseHp;
	public static short powerPerLevel;
	public static short hpPerLevel;
	public static short damageSpread;
	public static short missChance;

	public Enemy(boolean flipped, short level, boolean strong)
	{
		this.flipped = flipped;
		this.level = level;
		this.strong = strong;
		// The fields are set before this is passed in, so any field the rules read is already set.
		power = EntityRules.enemyPower(this, strong);
		maxHp = EntityRules.enemyMaxHp(this, strong);
		// hp starts equal to maxHp.
		hp = maxHp;
	}

	public final String toString()
	{
		return super.toString();
	}

	public final int resolveCollision(Entity attacker, Collision skill)
	{
		return EntityRules.rollDamage(attacker, skill);
	}
}
