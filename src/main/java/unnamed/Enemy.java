package unnamed;

public final class Enemy extends Entity
{
	public boolean flipped;
	private boolean strong;
	public static short offsetX;
	public static short offsetY;
	public static short speedX;
	public static short speedY;
	public static short jumpHeight;
	public static short gravity;

	public Enemy(boolean flipped, short level, boolean strong)
	{
		this.flipped = flipped;
		this.level = level;
		this.strong = strong;
		power = EntityRules.createGroup(this, strong);
		maxHp = EntityRules.createBounds(this, strong);
		// hp starts equal to maxHp.
		hp = maxHp;
	}

	public final String toString()
	{
		return super.toString();
	}

	public final int resolveCollision(Entity attacker, Collision skill)
	{
		// Collisions are delegated to EntityRules with the other entity.
		return EntityRules.createPlayer(attacker, skill);
	}
}
