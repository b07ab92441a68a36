import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Does the applet host's part for the tests, and no more: parameters, the status line and images
 * by URL, with the applet shown in a Frame.
 */
class TestHost implements AppletStub, AppletContext
{
	static final ByteArrayOutputStream	output = new ByteArrayOutputStream();
	// Each colour names what moves through the cube: a beam, or a test image.
	static final Map<Integer,String>	shapes = Map.of(0xff00ff,"vbeam",0x00ffff,"hbeam",
		0xff0000,"v1",0x0000ff,"v2",0xffff00,"h1");

	final Map<String,String>	params = new HashMap<>();
	final List<String>			status = Collections.synchronizedList(new ArrayList<>());
	final NeckerCube			applet = new NeckerCube();
	final NeckerCubePnl			pnl;
	BufferedImage				lastFrame;
	private Frame				frame;

	static
	{
		// The applet reports on System.out; this keeps it on the console and lets tests read it.
		PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream()
		{
			public void write(int b)
			{
				console.write(b);
				output.write(b);
			}
		},true));
	}

	TestHost(String... nameValues)
	{
		for (int k = 0; k < nameValues.length; k += 2)
			params.put(nameValues[k],nameValues[k+1]);
		applet.setStub(this);
		applet.init();
		pnl = (NeckerCubePnl)applet.getComponent(0);
	}

	TestHost start()
	{
		frame = new Frame("NeckerCube");
		applet.setPreferredSize(new Dimension(400,300));
		frame.add(applet);
		frame.pack();
		frame.setVisible(true);
		applet.start();
		return this;
	}

	void stop()
	{
		applet.stop();
		if (frame != null)
			frame.dispose();
	}

	/**
	 * Paints a frame as the screen gets it and names what it shows, or "none".
	 */
	String showing()
	{
		Dimension dim = pnl.getSize();
		BufferedImage img = new BufferedImage(dim.width,dim.height,BufferedImage.TYPE_INT_RGB);
		try
		{
			// On the event thread, so it never overlaps the animation's own paint.
			EventQueue.invokeAndWait(() -> pnl.paint(img.getGraphics()));
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
		lastFrame = img;
		for (int y = 0; y < dim.height; y++)
			for (int x = 0; x < dim.width; x++)
			{
				String shape = shapes.get(img.getRGB(x,y) & 0xffffff);
				if (shape != null)
					return shape;
			}
		return "none";
	}

	/**
	 * Watches the passes until count of them have shown something, and names each once.
	 */
	List<String> watch(int count) throws Exception
	{
		List<String> passes = new ArrayList<>();
		String last = "none";
		long end = System.currentTimeMillis() + 10000L*count;
		while (passes.size() < count)
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("only saw passes "+passes);
			String shape = showing();
			// A gap with nothing in view parts two passes of the same shape.
			if (!shape.equals(last) && !shape.equals("none"))
				passes.add(shape);
			last = shape;
			Thread.sleep(10);
		}
		return passes;
	}

	static String output()
	{
		return output.toString();
	}

	// AppletStub

	public boolean isActive()
	{
		return true;
	}

	public URL getDocumentBase()
	{
		return getCodeBase();
	}

	public URL getCodeBase()
	{
		return TestHost.class.getResource("/");
	}

	public String getParameter(String name)
	{
		return params.get(name);
	}

	public AppletContext getAppletContext()
	{
		return this;
	}

	public void appletResize(int width, int height)
	{
	}

	// AppletContext

	public AudioClip getAudioClip(URL url)
	{
		return null;
	}

	public Image getImage(URL url)
	{
		return Toolkit.getDefaultToolkit().createImage(url);
	}

	public Applet getApplet(String name)
	{
		return null;
	}

	public Enumeration<Applet> getApplets()
	{
		return Collections.enumeration(List.of(applet));
	}

	public void showDocument(URL url)
	{
	}

	public void showDocument(URL url, String target)
	{
	}

	public void showStatus(String msg)
	{
		status.add(msg);
	}

	public void setStream(String key, InputStream stream)
	{
	}

	public InputStream getStream(String key)
	{
		return null;
	}

	public Iterator<String> getStreamKeys()
	{
		return Collections.emptyIterator();
	}
}
