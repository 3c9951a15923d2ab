package unnamed;

public final class PatrolMover extends Animation
{
    public PatrolMover(Entity entity, int i, int j, boolean flag)
    {
        home = i;
        position = i;
        extent = j;
        facing = false;
        owner = entity;
    }

    // Walks towards the other animation, stopping 80 units short of it.
    public final void chase(Animation animation)
    {
        if(position > animation.position)
        {
            target = animation.position + 80;
            speed = -20;
            setState(2);
            return;
        }
        target = animation.position - 80;
        speed = 20;
        setState(2);
    }

    public final void patrol()
    {
        if(position > home)
        {
            target = home;
            speed = -20;
            setState(2);
        } 
        else
        {
            target = home;
            speed = 20;
            setState(2);
        }
        // Facing flips on every patrol call, whichever way the mover heads home.
        toggleFacing();
    }

    public final void toggleFacing()
    {
        facing = !facing;
    }

    public final void advance()
    {
        // The position before the step is kept so a caller can undo or compare the move.
        previousPosition = position;
        position += speed;
    }

    public final boolean reachedTarget()
    {
        // Speed is 20, so any gap under 20 is closed in one snap. For example, position 95 and
        // target 100 gives a gap of 5, so the mover is placed on 100 and stopped instead of
        // stepping past to 115.
        if(Math.abs(position - target) < 20)
        {
            speed = 0;
            position = target;
            setState(0);
            return true;
        } else
        {
            return false;
        }
    }

    public final void moveTo(int i)
    {
        goTo(i, true);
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

    public final int resolveCollision(PatrolMover patrolmover, Collision collision)
    {
        return patrolmover.owner.resolveCollision(owner, collision);
    }

    private final int home;
    public Entity owner;

}
