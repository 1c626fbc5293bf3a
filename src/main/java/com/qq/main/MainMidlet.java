/*
 * Entry point: the first startApp checks the record store version and builds and initializes a
 * BrowserController, pauseApp forwards to the controller's midlet, and destroyApp saves the
 * controller's state, or closes the db3 store directly if no controller was built.
 */
package com.qq.main;

import javax.microedition.midlet.MIDlet;

import unnamed.BrowserController;
import unnamed.GameCanvas;
import unnamed.RecordStoreDb;

public class MainMidlet extends MIDlet
{
    boolean bFirstStart = true;
    BrowserController manager;

    public MainMidlet(){}

    protected void destroyApp(boolean unconditional)
    {
        if (manager != null)
        {
            manager.modified = true;
            manager.saveState();
        } else
        {
            RecordStoreDb.getDb3Store().close();
        }
    }

    protected void pauseApp()
    {
        if (manager != null)
        {
            manager.midlet.onPause();
        }
    }

    protected void startApp()
    {
        // startApp is called again after each resume, so the flag keeps the controller from being
        // built twice.
        if (bFirstStart)
        {
            startBrowser();
        }
    }

    private void startBrowser()
    {
        RecordStoreDb.checkVersion();
        // The flag is cleared before construction, so a later startApp does not build again even
        // if the constructor throws.
        bFirstStart = false;
        manager = new BrowserController(GameCanvas.getInstance().setMidlet(this));
        manager.initialize();
    }
}
