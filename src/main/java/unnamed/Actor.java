/*
 * Moves a fighter along x between its home position and an opponent. moveTo or beginMove sets
 * targetX, a speed of ±20 and state 2. The caller then calls advance once per step until
 * hasArrived snaps x onto the target and sets state 0. rollAttack passes damage resolution to the
 * defender's Entity, with this actor's Entity as the attacker.
 */
package unnamed;

public final class Actor extends Animation
{
    public Actor(Entity entity, int startX, int startY, boolean flag)
    {
        home = startX;
        x = startX;
        y = startY;
        mirrored = false;
        target = entity;
    }

    // Walks towards the other animation, stopping 80 units short of it.
    public final void moveTo(Animation animation)
    {
        if(x > animation.x)
        {
            targetX = animation.x + 80;
            speed = -20;
            setState(2);
            return;
        }
        targetX = animation.x - 80;
        speed = 20;
        setState(2);
    }

    public final void beginMove()
    {
        if(x > home)
        {
            targetX = home;
            speed = -20;
            setState(2);
        } 
        else
        {
            targetX = home;
            speed = 20;
            setState(2);
        }
        // Facing flips on every move home, whichever direction that is.
        toggleFacing();
    }

    public final void toggleFacing()
    {
        mirrored = !mirrored;
    }

    public final void advance()
    {
        prevX = x;
        x += speed;
    }

    public final boolean hasArrived()
    {
        // The 20-unit window matches the step size, so an actor moving at ±20 cannot pass the
        // target unseen; e.g. x=0, targetX=50: steps to 20, then 40, where |40-50|=10 snaps x to
        // 50.
        if(Math.abs(x - targetX) < 20)
        {
            speed = 0;
            x = targetX;
            setState(0);
            return true;
        } else
        {
            return false;
        }
    }

    public final void playAnimation(int anim)
    {
        setAnimation(anim, true);
    }

    public final boolean isFinished()
    {
        if(finished)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public final void halt()
    {
        setState(0);
    }

    public final int rollAttack(Actor defender, Collision skill)
    {
        // The defender's Entity computes the damage.
        return defender.target.resolveCollision(target, skill);
    }

    private final int home;
    public Entity target;

}
