/*
 * MIDlet entry point that shows a chess canvas on start and records the current screen on pause,
 * so that resuming shows it again.
 */
package com.dorvolio;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Tmpmidlet extends MIDlet{

	private Tmpmidlet app;

	private Displayable screen;

	public Tmpmidlet()
	{
		screen = new ChessCanvas(this);
		app = this;
	}


	protected void destroyApp(boolean flag) {
		notifyDestroyed();
	}

	protected void pauseApp() {
		screen = Display.getDisplay(this).getCurrent();
	}

	protected void startApp(){
		Display.getDisplay(this).setCurrent(screen);
	}

	public final void exitAfterDelay() {
		try {
			// Blocks the calling thread for one second, then destroys the MIDlet; any exception is
			// only printed.
			Thread.sleep(1000L);
			app.destroyApp(false);
		} catch(Exception exception) {
			exception.printStackTrace();
		}
	}

}
