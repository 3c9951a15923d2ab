package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game starts in MicroEmulator, loads every data file, reaches the title and starts scene 1. */
public class StartupTest {

    @Test
    public void startReachesTitleThenNewGameShowsSceneOne() {
        GameHost.start();
        assertTrue("title menu", GameHost.waitInside("Dialog.runTitleMenu", 20000));

        GameHost.key(GameHost.FIRE);
        assertTrue("map loop", GameHost.waitInside("SpriteScene.draw", 20000));
        assertEquals(1, GameHost.sceneIndex());
    }
}
