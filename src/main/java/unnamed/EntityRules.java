package unnamed;

/**
 * Enemy stat formulas, from the six values of /monster.dat that GameWorld loads into Enemy's
 * statics: basePower and powerPerLevel are the attack power at level 0 and its rise per level, baseHp
 * and hpPerLevel the same for max hp, damageSpread the percent a hit varies either way and missChance the
 * percent of the hero's attacks that miss. The strong flag is the battle's third argument; a battle that
 * sets it meets an enemy half again as strong.
 */
public final class EntityRules
{
	/**
	 * Attack power: with 14 and 6 from monster.dat, 20 at level 1 and 6 more per level.
	 */
	public static int enemyPower(Enemy enemy, boolean strong)
	{
		int power = Enemy.basePower + Enemy.powerPerLevel * enemy.level;
		return strong ? power * 3 / 2 : power;
	}

	/**
	 * Max hp: with 120 and 60 from monster.dat, 180 at level 1 and 60 more per level.
	 */
	public static int enemyMaxHp(Enemy enemy, boolean strong)
	{
		int hp = Enemy.baseHp + Enemy.hpPerLevel * enemy.level;
		return strong ? hp * 3 / 2 : hp;
	}

	/**
	 * Damage an enemy takes: the attacker's power, plus the hero's attack, varied by damageSpread
	 * percent either way and at least 1. missChance attacks in a hundred miss (-1).
	 */
	public static int rollDamage(Entity attacker, Collision skill)
	{
		if (GameUtils.randomInt(0, 99) < Enemy.missChance)
		{
			return -1;
		}
		int base = attacker.power;
		if (attacker instanceof Heroine)
		{
			base += ((Heroine) attacker).attack;
		}
		int d = base * GameUtils.randomInt(100 - Enemy.damageSpread, 100 + Enemy.damageSpread) / 100;
		return d < 1 ? 1 : d;
	}
}
