/*
 * Applet shell that builds the drawing panel, initializes it before adding it to the center of the
 * layout, and passes the applet's start and stop calls on to the panel.
 */
import java.applet.Applet;
import java.awt.BorderLayout;

public class NeckerCube extends Applet
{
	private NeckerCubePnl	pnlDraw;

	public void init()
	{
		System.out.println(getAppletInfo());
		pnlDraw = new NeckerCubePnl(this);
		pnlDraw.init();
		setLayout(new BorderLayout());
		add("Center",pnlDraw);
	}

	public void start()
	{
		pnlDraw.start();
	}

	public void stop()
	{
		pnlDraw.stop();
	}

	public String getAppletInfo()
	{
		return("NeckerCube applet v1.3\n"
		+"Copyright (c) 1997-2014 Alex Sample\n"+
		"Last updated: May 29, 2014\n"+
		"Author: Alex Sample\n"+
		"http://cubes.example");
	}
}
