package unnamed;

public final class Enemy extends Entity
{
	public boolean flipped;
	private boolean active;
	public static short offsetX;
	public static short offsetY;
	public static short speedX;
	public static short speedY;
	public static short jumpHeight;
	public static short gravity;

	public Enemy(boolean boolean1, short short1, boolean boolean2)
	{
		flipped = boolean1;
		level = short1;
		active = boolean2;
		power = EntityRules.createGroup(this, active);
		maxHp = EntityRules.createBounds(this, active);
		// hp starts equal to maxHp.
		hp = maxHp;
	}

	public final String toString()
	{
		return super.toString();
	}

	public final int resolveCollision(Entity entity, Collision collision)
	{
		// Collisions are delegated to EntityRules with the other entity.
		return EntityRules.createPlayer(entity, collision);
	}
}
