/*
 * MIDlet entry point: the constructor creates the shared Launcher, and the first startApp builds
 * an 80-argument GameWorld, shows the Screen singleton and runs the world on a new thread.
 */
package com.jalsatix.midlet;

import javax.microedition.midlet.MIDlet;

import unnamed.GameWorld;
import unnamed.Launcher;
import unnamed.Screen;

public final class XMIDlet extends MIDlet
{

    public static Launcher launcher;

    public XMIDlet()
    {
        launcher = new Launcher(this);
    }

    protected final void startApp()
    {
        // startApp runs again after a pause, so this check keeps a second world and thread from
        // starting.
        if(launcher.world == null)
        {
            launcher.world = new GameWorld(80);
            Launcher.getDisplay().setCurrent(Screen.getInstance());
            launcher.worker = new Thread(launcher.world);
            launcher.worker.start();
        }
    }

    protected final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional)
    {
        launcher = null;
        notifyDestroyed();
    }

}
