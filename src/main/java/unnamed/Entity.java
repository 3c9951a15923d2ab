package unnamed;

/**
 * A fighter: the hero or an enemy. Battle actors hold one as their target.
 */
public abstract class Entity
{
	public String name;
	public int level;
	public int hp;
	public int maxHp;
	public int power;

	public final boolean isDead()
	{
		return hp <= 0;
	}

	/**
	 * hp falls by n but not below 0.
	 */
	public final void damage(int n)
	{
		hp -= n;
		if (hp < 0)
		{
			hp = 0;
		}
	}

	/**
	 * hp rises by n up to maxHp. Returns what was really added, the value shown to the player.
	 */
	public final int heal(int n)
	{
		int before = hp;
		hp = Math.min(maxHp, hp + n);
		return hp - before;
	}

	/**
	 * What attacker does to this entity with skill: the damage taken, or -1 for a miss.
	 */
	public abstract int resolveCollision(Entity attacker, Collision skill);
}
