import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class NeckerCubeImage extends Thread
{
	private NeckerCubePnl	owner;
	private int				priority;

	NeckerCubeImage(NeckerCubePnl own, int pri)
	{
		owner = own;
		// Runs one level below the requested priority, but never below the lowest thread priority.
		priority = pri-1;
		if (priority < Thread.MIN_PRIORITY)
			priority = Thread.MIN_PRIORITY;
	}

	private Image loadImage(String imagePath)
	{
		if (imagePath.startsWith("http://"))
			return loadImageFromHTTP(imagePath);
		else
			return loadImageFromJar(imagePath);
	}

	private Image loadImageFromHTTP(String urlString)
	{
		MediaTracker tracker = new MediaTracker(owner.owner);
		URL ImageURL;
		try
		{
			ImageURL = new URL(urlString);
		}
		catch (MalformedURLException e)
		{
			System.out.println("MalformedURLException on URL "+urlString);
			return null;
		}
		Image myImage = owner.owner.getImage(ImageURL);
		tracker.addImage(myImage,1);
		try
		{
			// An interruption is swallowed, and control falls through to the checks below.
			tracker.waitForAll();
		}
		catch (InterruptedException e)
		{
		}
		// ID 1 is the only ID registered on this tracker, so this reports whether this one image
		// failed.
		if (tracker.isErrorID(1))
		{
			System.out.println("Error loading image "+urlString);
			return null;
		}
		// A negative width or height means the dimensions are unknown, and such an image is
		// rejected instead of drawn.
		if (myImage.getWidth(null) < 0 || myImage.getHeight(null) < 0)
		{
			System.out.println("Image "+urlString+" has invalid width or height");
			return null;
		}
		return myImage;
	}

	private Image loadImageFromJar(String imageName)
	{
		MediaTracker tracker = new MediaTracker(owner.owner);
		InputStream is = getClass().getResourceAsStream(imageName);
		if (is == null)
		{
			// As on the HTTP path, a missing image is reported and skipped.
			System.out.println("getResourceAsStream returned null for "+imageName);
			return null;
		}
		// Reads the whole resource into a buffer that starts at 256 bytes and doubles whenever it
		// is full. For example, a 600-byte file grows it from 256 to 512 to 1024; pos ends as the
		// byte count.
		byte[] buf = new byte[256];
        int pos = 0;
		try
		{
			for (;;)
			{
				int ntoread = buf.length - pos;
				// A full buffer is grown before the next read, so read is never asked for zero
				// bytes, which would return 0 and loop forever.
				if (ntoread == 0)
				{
					byte[] newBuf = new byte[buf.length * 2];
					System.arraycopy(buf, 0, newBuf, 0, buf.length);
					buf = newBuf;
					continue;
				}
				int nread = is.read(buf, pos, ntoread);
				if (nread < 0)
					break;
				pos += nread;
			}
		}
		catch (IOException e)
		{
			// A read failure is rethrown unchecked and ends the loader, instead of returning null
			// like the other failures.
			throw new RuntimeException("IOException loading image "+imageName);
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
			}
		}
		// Only the first pos bytes are valid; the rest of buf is unused capacity.
		Image myImage = Toolkit.getDefaultToolkit().createImage(buf, 0, pos);
		tracker.addImage(myImage,1);
		try
		{
			tracker.waitForAll();
		}
		catch (InterruptedException e)
		{
		}
		if (tracker.isErrorID(1))
		{
			System.out.println("Error loading image "+imageName);
			return null;
		}
		if (myImage.getWidth(null) < 0 || myImage.getHeight(null) < 0)
		{
			System.out.println("Image "+imageName+" has invalid width or height");
			return null;
		}
		return myImage;
	}

	/**
	 * Walks both name lists in step, loading vertical entry m and then horizontal entry m, and
	 * stops once m passes the longer list. For example, 3 vertical names and 1 horizontal name
	 * load in the order V0, H0, V1, V2.
	 */
	public void run()
	{
		setPriority(priority);
		int numh = owner.horzImageNames.size();
		int numv = owner.vertImageNames.size();
		boolean bDone = false;
		for (int m = 0; !bDone; m++)
		{
			bDone = true;

			if (m < numv)
			{
				bDone = false;
				// Names already tried, whether they loaded or failed, are skipped. This includes
				// names tried by an earlier loader before a stop and restart.
				if (!owner.bDoneVertURL[m])
				{
					String imageName = (String)owner.vertImageNames.elementAt(m);
					owner.owner.getAppletContext().showStatus("Loading image: "+imageName);
					System.out.println("Loading image: "+imageName);
					Image newImage = loadImage(imageName);
					if (newImage != null)
					{
						// Images are packed at the front in load order, and the slot is filled
						// before the count grows. Failed names leave no gaps, so every index below
						// vertNumImages holds an image.
						owner.vertImages[owner.vertNumImages] = newImage;
						owner.vertNumImages++;
					}
					owner.bDoneVertURL[m] = true;
				}
			}
			if (m < numh)
			{
				bDone = false;
				if (!owner.bDoneHorzURL[m])
				{
					String imageName = (String)owner.horzImageNames.elementAt(m);
					owner.owner.getAppletContext().showStatus("Loading image: "+imageName);
					System.out.println("Loading image: "+imageName);
					Image newImage = loadImage(imageName);
					if (newImage != null)
					{
						owner.horzImages[owner.horzNumImages] = newImage;
						owner.horzNumImages++;
					}
					owner.bDoneHorzURL[m] = true;
				}
			}
		}
		owner.owner.getAppletContext().showStatus("");
		System.out.println("Finished Loading Images");
		// The panel checks this flag to stop this thread and drop its reference.
		owner.bDoneImages = true;
	}
}
