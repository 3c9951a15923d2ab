package unnamed;

/**
 * Enemy stat formulas. The flag is the battle's third argument; a battle that sets it meets an
 * enemy half again as strong.
 */
public final class EntityRules
{
	/**
	 * Attack power: 20 at level 1, 6 more per level.
	 */
	public static int createGroup(Enemy enemy, boolean flag)
	{
		int power = 14 + 6 * enemy.level;
		return flag ? power * 3 / 2 : power;
	}

	/**
	 * Max hp: 180 at level 1, 60 more per level.
	 */
	public static int createBounds(Enemy enemy, boolean flag)
	{
		int hp = 120 + 60 * enemy.level;
		return flag ? hp * 3 / 2 : hp;
	}

	/**
	 * Damage an enemy takes: the attacker's power, plus the hero's attack, varied by 10 % either
	 * way and at least 1. One attack in twenty misses (-1).
	 */
	public static int createPlayer(Entity attacker, Collision skill)
	{
		if (GameUtils.randomInt(0, 99) < 5)
		{
			return -1;
		}
		int base = attacker.power;
		if (attacker instanceof Heroine)
		{
			base += ((Heroine) attacker).attack;
		}
		int d = base * GameUtils.randomInt(90, 110) / 100;
		return d < 1 ? 1 : d;
	}
}
