package com.dorvolio;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Tmpmidlet extends MIDlet
{
	private Displayable screen;
	private Tmpmidlet     app;

	public Tmpmidlet()
	{

		screen = (new g(this));
		app = this;
	}


	protected void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}


	protected void pauseApp()
	{


		// Remember the current screen so it is shown again on resume
		screen = Display.getDisplay(this).getCurrent();
	}


	protected void startApp()
	{
		// Runs at first launch and after every resume, showing either the constructor's screen or
		// the one pauseApp saved.
		Display.getDisplay(this).setCurrent(screen);
	}


	// Delay the user a second, then exit the MIDlet 
	public final void exitAfterDelay()
	{
		try
		{
			// Blocks the calling thread for the full second.
			Thread.sleep(1000);
			app.destroyApp(false);
		}
		catch (Exception exception1)
		{
			exception1.printStackTrace();
		}
	}


}
