import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

/**
 * Runs the applet as its host does, one test a job, then the rules those jobs rest on.
 */
public class NeckerCubeTest
{
	private TestHost		host;
	private HttpServer		server;
	// Requests under /held/ wait for this, so a loader can be caught mid-load.
	private CountDownLatch	held = new CountDownLatch(1);

	@After
	public void tearDown()
	{
		host.stop();
		held.countDown();
		if (server != null)
			server.stop(0);
	}

	@Test
	public void cubeWithBeamsInAlternatingPasses() throws Exception
	{
		host = new TestHost().start();
		assertEquals(Arrays.asList("vbeam","hbeam"),host.watch(2));
		assertEquals(0x969696,host.lastFrame.getRGB(0,0) & 0xffffff);
		int black = 0;
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 400; x++)
				if ((host.lastFrame.getRGB(x,y) & 0xffffff) == 0)
					black++;
		assertTrue("cube edges, "+black+" black pixels",black > 5000);
	}

	@Test
	public void jarImagesLoadInBackgroundAndShowOnceInLoadOrder() throws Exception
	{
		host = new TestHost("IMGV1","/NeckerCube.class","IMGV2","/v1.png","IMGV3","/missing.png","IMGV4","/v2.png").start();
		List<String> passes = host.watch(5);
		passes.removeIf(p -> !p.startsWith("v"));
		// The first pass may start before any image is loaded.
		if (passes.get(0).equals("vbeam"))
			passes.remove(0);
		assertEquals(Arrays.asList("v1","v2"),passes.subList(0,2));
		await(() -> host.pnl.bDoneImages);
		assertEquals(2,host.pnl.vertNumImages);
		assertTrue(TestHost.output().contains("Error loading image /NeckerCube.class"));
		assertTrue(TestHost.output().contains("getResourceAsStream returned null for /missing.png"));
		// The loader clears the status line when it is done.
		assertEquals("",host.status.get(host.status.size() - 1));
	}

	@Test
	public void imageListEndsAtItsFirstGap()
	{
		host = new TestHost("IMGH1","/h1.png","IMGH3","/h1.png");
		assertEquals(1,host.pnl.horzImageNames.size());
	}

	@Test
	public void httpImagesLoadThroughTheHost() throws Exception
	{
		String base = serve();
		host = new TestHost("IMGH1",base+"/missing.png","IMGH2",base+"/h1.png").start();
		assertEquals(Arrays.asList("vbeam","h1"),host.watch(2));
		assertEquals(1,host.pnl.horzNumImages);
		assertTrue(TestHost.output().contains("Error loading image "+base+"/missing.png"));
	}

	@Test
	public void beamoptAboveThreeIsThreeAndRepeatsTheOnlySideWithImages() throws Exception
	{
		String image = serve()+"/held/v1.png";
		host = new TestHost("BEAMOPT","7","IMGV1",image).start();
		await(() -> host.status.contains("Loading image: "+image));
		// With no image yet, no pass starts.
		for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end;)
			assertEquals("none",host.showing());
		held.countDown();
		assertEquals(Arrays.asList("v1","v1"),host.watch(2));
	}

	@Test
	public void beamoptTwoPicksNoBeamOnceImagesAreLoaded() throws Exception
	{
		host = new TestHost("BEAMOPT","2","IMGV1","/v1.png","IMGH1","/h1.png").start();
		await(() -> host.pnl.bDoneImages);
		List<String> passes = host.watch(7);
		// The pass under way may have started with a beam before the images were in.
		passes.remove(0);
		assertFalse(passes.toString(),passes.contains("vbeam") || passes.contains("hbeam"));
	}

	@Test
	public void stopEndsAnimationAndLoaderAndStartResumesWithoutReloading() throws Exception
	{
		String image = serve()+"/held/v1.png";
		host = new TestHost("IMGV1",image).start();
		// Stopped while it waits for the held image: elsewhere, inside the JDK, a stop can be lost.
		await(() ->
		{
			Thread loader = loader();
			return loader != null && loader.getState() == Thread.State.WAITING;
		});
		host.applet.stop();
		await(() -> !animating() && loader() == null);

		held.countDown();
		host.applet.start();
		await(() -> animating());
		// The stopped loader never finished its image, so a new one loads it.
		await(() -> host.pnl.bDoneImages && loader() == null);
		assertEquals(1,host.pnl.vertNumImages);

		host.applet.stop();
		int reports = host.status.size();
		host.applet.start();
		// Looked for at once, since the animation stops a loader once all is done.
		assertNull("a loader started",loader());
		// Three frames on: a loader, had one started and run, would have reported by then.
		for (int k = 0; k < 3; k++)
		{
			int[] before = pixels();
			await(() -> !Arrays.equals(before,pixels()));
		}
		assertEquals(reports,host.status.size());
	}

	private int[] pixels()
	{
		host.showing();
		return host.lastFrame.getRGB(0,0,400,300,null,0,400);
	}

	private static boolean animating()
	{
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement el : stack)
				if (el.getClassName().equals("NeckerCubePnl") && el.getMethodName().equals("run"))
					return true;
		return false;
	}

	/**
	 * A live loader thread, or null.
	 */
	private static Thread loader()
	{
		Thread[] threads = new Thread[Thread.activeCount() + 8];
		for (int k = Thread.enumerate(threads) - 1; k >= 0; k--)
			if (threads[k] instanceof NeckerCubeImage)
				return threads[k];
		return null;
	}

	private static void await(BooleanSupplier cond) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 10000; !cond.getAsBoolean(); Thread.sleep(10))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("not reached in 10 s");
	}

	/**
	 * Serves the test resources on 127.0.0.1 at a free port, and 404 for a missing one.
	 */
	private String serve() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/",ex ->
		{
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/held/"))
			{
				try
				{
					held.await();
				}
				catch (InterruptedException e)
				{
				}
				path = path.substring(5);
			}
			InputStream in = getClass().getResourceAsStream(path);
			byte[] body = in == null ? new byte[0] : in.readAllBytes();
			ex.sendResponseHeaders(in == null ? 404 : 200,in == null ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return "http://127.0.0.1:"+server.getAddress().getPort();
	}
}
