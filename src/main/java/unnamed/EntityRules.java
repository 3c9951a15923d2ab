package unnamed;

/**
 * Enemy stat formulas, from the six values of /monster.dat that GameWorld loads into Enemy's
 * statics: offsetX and speedX are the attack power at level 0 and its rise per level, offsetY
 * and speedY the same for max hp, jumpHeight the percent a hit varies either way and gravity the
 * percent of the hero's attacks that miss. The flag is the battle's third argument; a battle that
 * sets it meets an enemy half again as strong.
 */
public final class EntityRules
{
	/**
	 * Attack power: with 14 and 6 from monster.dat, 20 at level 1 and 6 more per level.
	 */
	public static int createGroup(Enemy enemy, boolean flag)
	{
		int power = Enemy.offsetX + Enemy.speedX * enemy.level;
		return flag ? power * 3 / 2 : power;
	}

	/**
	 * Max hp: with 120 and 60 from monster.dat, 180 at level 1 and 60 more per level.
	 */
	public static int createBounds(Enemy enemy, boolean flag)
	{
		int hp = Enemy.offsetY + Enemy.speedY * enemy.level;
		return flag ? hp * 3 / 2 : hp;
	}

	/**
	 * Damage an enemy takes: the attacker's power, plus the hero's attack, varied by jumpHeight
	 * percent either way and at least 1. gravity attacks in a hundred miss (-1).
	 */
	public static int createPlayer(Entity attacker, Collision skill)
	{
		if (GameUtils.randomInt(0, 99) < Enemy.gravity)
		{
			return -1;
		}
		int base = attacker.power;
		if (attacker instanceof Heroine)
		{
			base += ((Heroine) attacker).attack;
		}
		int d = base * GameUtils.randomInt(100 - Enemy.jumpHeight, 100 + Enemy.jumpHeight) / 100;
		return d < 1 ? 1 : d;
	}
}
