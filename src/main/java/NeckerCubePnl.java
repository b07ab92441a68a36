/*
 * Animates a cube drawn as twelve thin bars, with a bar or an image sliding through it in vertical
 * and horizontal passes. A timer thread advances the pass state every 40 ms and asks for a
 * repaint. paint projects 3D geometry to 2D polygons on an offscreen buffer and draws six edges,
 * then the moving object, then the other six edges, so the object appears to pass between them.
 * makebox, makeface and makecap take their inputs from the shared apv_ fields, so callers must set
 * scale, thickness, offset, target arrays and index first. nextPosition and paint are both
 * synchronized, so a frame never sees a half-updated pass.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

public class NeckerCubePnl extends Panel implements Runnable
{
	/**
	 * Image names from the IMGH and IMGV applet parameters, in parameter order; the loader reads
	 * them by index.
	 */
	Vector	horzImageNames = new Vector(10,10);
	Vector	vertImageNames = new Vector(10,10);
	/**
	 * Per-name flags that the loader sets once it has tried a name. They are kept here so a
	 * restarted loader skips those names.
	 */
	boolean	bDoneVertURL[];
	boolean bDoneHorzURL[];
	/**
	 * Loaded images are packed from index 0, and the paired count is the only bound the animation
	 * reads.
	 */
	Image	horzImages[] = null;
	int		horzNumImages = 0;
	Image	vertImages[] = null;
	int		vertNumImages = 0;

	private Image			offscreenImg;
	private Graphics		offscreenG;
	private Dimension		offscreensize;
	private Thread			runner;
	NeckerCube				owner;
	private NeckerCubeImage imageThread;
	private Random			rand  = new Random();
	boolean					bDoneImages = false;

	private int				beamopt = 1; // 1=beams mixed with images, 2=images only once loaded, 3=skip directions without images
	/**
	 * The cube's 12 edges as pairs of vertex indices. Each pair differs in exactly one bit, so the
	 * two endpoints differ along one axis, as makebox requires.
	 */
	private byte			edges[][] =
	{	{0,2},{1,3},{4,5},{6,7},
		{0,4},{1,5},{2,6},{3,7},
		{0,1},{4,6},{5,7},{2,3}	};
	/**
	 * Edge draw orders for each pass direction: the first six edges listed are drawn behind the
	 * moving object, and the last six on top of it.
	 */
	private byte			edge_horz_ord[] = {0,1,8,11,6,7,4,5,2,3,9,10};
	private byte			edge_vert_ord[] = {2,3,9,10,5,7,4,6,0,1,8,11};

	/**
	 * Four polygons per edge, with edge k at rows 4k to 4k+3, giving 12 × 4 = 48 rows.
	 */
	private int				cube_polyx[][] = new int[48][4];
	private int				cube_polyy[][] = new int[48][4];

	// Horizontal motion params, used when horzPos >= 0

	private int				horzHighestUsedImage = -1;
	private int				horzPos = -1;
	private int				horz_beam_numpos = 70;
	private int				horz_img_numpos = 100;
	private int				horz_numpos;
	private double			horz_lim1 = -40;
	private double			horz_lim2 = 40;
	private byte			horz_siz = 18;
	private int				horzImageNum = -1;
	/**
	 * Six polygons for the horizontal bar: four sides from makeface, then the two end caps at rows
	 * 4 and 5.
	 */
	private int				horz_polyx[][] = new int[6][4];
	private int				horz_polyy[][] = new int[6][4];
	private byte			horz_order[] = {1,2,5};			// draw order of H beam faces
	private int				horz_x1, horz_y1;
	private int				horz_cx, horz_cy;
	private boolean			bRecalcHorz = false;
	private Color			horz_colors[] = {new Color(0,255,255),new Color(0,127,127),new Color(0,255,0)};

	// Vertical motion params, used when vertPos >= 0

	private int				vertHighestUsedImage = -1;
	private int				vertPos = -1;
	private int				vert_beam_numpos = 100;
	private int				vert_img_numpos = 100;
	private int				vert_numpos;
	private double			vert_lim1 = -40;
	private double			vert_lim2 = 40;
	private byte			vert_siz = 18;
	private int				vertImageNum = -1;
	private int				vert_polyx[][] = new int[6][4];
	private int				vert_polyy[][] = new int[6][4];
	private byte			vert_order[] = {1,3,5};			// draw order of V beam faces
	private int				vert_x1, vert_y1;
	private int				vert_cy;
	private boolean			bRecalcVert = false;
	private Color			vert_colors[] = {new Color(127,0,127),new Color(255,0,255),new Color(0,255,0)};

	// misc globals

	private double			radian = Math.atan(1)/45;

	private double			xangle = 20*radian;
	private double			yangle = -20*radian;
	private double			xsin = Math.sin(xangle);
	private double			xcos = Math.cos(xangle);
	private double			ysin = Math.sin(yangle);
	private double			ycos = Math.cos(yangle);
	/**
	 * Screen slope of a line along the x axis after projection. A point (x,0,0) lands at x·ycos
	 * across and -x·xsin·ysin vertically; with ±20° this gives about 0.1245, roughly 7.1°.
	 * calcHorzParms moves horizontal images along this slope so they follow the bar's path.
	 */
	private double			horz_motion_tan = -xsin*ysin/ycos;
	private int				dx, dy;

	/**
	 * Half-widths in model units: cube edges use box_thk, and the bars use beam_thk times 10
	 * because their units are finer.
	 */
	private double			box_thk = 0.06;
	private double			beam_thk = 0.2;
	private int				dx2, dy2;

	/**
	 * Cube corners at ±1 on each axis, filled in by init from the bits of the corner index.
	 */
	private byte			cube_vert[][] = new byte[8][3];
	private byte			horz_vert[][] = new byte[2][3];
	private byte			vert_vert[][] = new byte[2][3];

	/* global values used in procedures makecap, etc */

	private double			pv[] = new double[3];
	/**
	 * Shared inputs for makebox, makeface, makecap and addPolyVertex: the scale, the half-width,
	 * the next output row, the target polygon arrays, the current point pv, the bar endpoints, and
	 * the offset added to every point.
	 */
	private double			apv_fac;
	private double			apv_thk;
	private int				apv_index;
	private int				apv_polyx_ar[][];
	private int				apv_polyy_ar[][];

	private int				apv_polyx[];
	private int				apv_polyy[];
	private byte			apv_vert1[];
	private byte			apv_vert2[];
	private double			apv_xlat[] = new double[3];

	NeckerCubePnl(NeckerCube own)
	{
		owner = own;
	}

	public void init()
	{
		Date		date = new Date();
		rand.setSeed(date.getTime());
		System.out.println("Horizontal motion angle: "+Math.atan(horz_motion_tan)/radian+" degrees.");

		// BEAMOPT is clamped into 1..3; if the parameter is absent, the default of 1 is kept.
		String paramString = owner.getParameter("BEAMOPT");
		if (paramString != null)
		{
			beamopt = Integer.parseInt(paramString);
			if (beamopt < 1)
				beamopt = 1;
			if (beamopt > 3)
				beamopt = 3;
		}

		for (int k = 0; k < 8; k++)
			for (int j = 0; j < 3; j++)
				cube_vert[k][j] = (byte)(2*((k >> j)&1)-1);

		// Reads IMGH1, IMGH2 and so on, stopping at the first missing number, so a gap ends the
		// list.
		for (int numh = 0;; numh++)
		{
			String paramName = "IMGH"+(numh+1);
			paramString = owner.getParameter(paramName);
			if (paramString == null)
				break;
			horzImageNames.insertElementAt(paramString,numh);
		}
		for (int numv = 0;; numv++)
		{
			String paramName = "IMGV"+(numv+1);
			paramString = owner.getParameter(paramName);
			if (paramString == null)
				break;
			vertImageNames.insertElementAt(paramString,numv);
		}
		int numh = horzImageNames.size();
		int numv = vertImageNames.size();
		// Arrays are sized to the name counts, which is the most images that can ever load.
		horzImages = new Image[numh];
		vertImages = new Image[numv];
		bDoneHorzURL = new boolean[numh];
		bDoneVertURL = new boolean[numv];
	}

	/**
	 * Builds the horizontal bar from -18 to 18 on x and shifts it along x from -40 to 40 as
	 * horzPos runs from 0 to horz_numpos. For example, at step 35 of 70 the shift is -40 +
	 * 80·35/70 = 0, which centers the bar.
	 */
	private void makehorz()
	{
		horz_vert[0][0] = (byte)-horz_siz;
		horz_vert[0][2] = horz_vert[0][1] = 0;
		horz_vert[1][0] = horz_siz;
		horz_vert[1][2] = horz_vert[1][1] = 0;
		int min;
		if (dx < dy)
			min = dx;
		else
			min = dy;
		// min/40 is integer division, so a 300-pixel panel gives 7 pixels per unit, against the
		// cube's 75 pixels per unit.
		apv_fac = min/40;
		apv_thk = beam_thk*10;
		apv_index = 0;
		apv_polyx_ar = horz_polyx;
		apv_polyy_ar = horz_polyy;
		apv_xlat[0] = horz_lim1 + ((horz_lim2-horz_lim1)*horzPos)/horz_numpos;
		apv_xlat[2] = apv_xlat[1] = 0;
		apv_vert1 = horz_vert[0];
		apv_vert2 = horz_vert[1];
		makebox(true);
	}

	/**
	 * Same as makehorz, but the bar lies along y and slides along y.
	 */
	private void makevert()
	{
		vert_vert[0][1] = (byte)-vert_siz;
		vert_vert[0][2] = vert_vert[0][0] = 0;
		vert_vert[1][1] = vert_siz;
		vert_vert[1][2] = vert_vert[1][0] = 0;
		int min;
		if (dx < dy)
			min = dx;
		else
			min = dy;
		apv_fac = min/40;
		apv_thk = beam_thk*10;
		apv_index = 0;
		apv_polyx_ar = vert_polyx;
		apv_polyy_ar = vert_polyy;
		apv_xlat[1] = vert_lim1 + ((vert_lim2-vert_lim1)*vertPos)/vert_numpos;
		apv_xlat[2] = apv_xlat[0] = 0;
		apv_vert1 = vert_vert[0];
		apv_vert2 = vert_vert[1];
		makebox(true);
	}

	/**
	 * Checking runner keeps repeated start calls from adding threads. The loader is created only
	 * while images remain, and a new loader skips names already marked in the done flags.
	 */
	public void start()
	{
		if (runner == null)
		{
			runner = new Thread(this);
			runner.start();
			if (imageThread == null && !bDoneImages)
			{
				// The loader lowers this priority by one, and that value is clamped back up to
				// MIN_PRIORITY.
				imageThread = new NeckerCubeImage(this,Thread.MIN_PRIORITY);
				imageThread.start();
			}
		}
	}

	/**
	 * Stops both threads and clears the references, so a later start builds new ones.
	 */
	public void stop()
	{
		if (runner != null)
		{
			runner.stop();
			runner = null;
			if (imageThread != null)
			{
				imageThread.stop();
				imageThread = null;
			}
		}
	}

	/**
	 * Ticks every 40 ms plus the time nextPosition takes; repaint only schedules paint, which runs
	 * later on the AWT thread.
	 */
	public void run()
	{
		for (;;)
		{
			nextPosition();
			repaint();
			try
			{
				Thread.sleep(40);
			}
			catch(InterruptedException e)
			{
			}
		}
	}

	/**
	 * Advances the current pass by one step and, when the pass ends, chooses the next direction
	 * and what it shows. Passes normally alternate, starting with vertical. With beamopt 3, a
	 * direction repeats when the other direction has no loaded images. With no images at all, both
	 * positions stay at -1 and the choice is retried each tick.
	 */
	private synchronized void nextPosition()
	{
		if (bDoneImages && imageThread != null)
		{
			imageThread.stop();
			imageThread = null;
		}
		boolean bStartVert = false;
		boolean bStartHorz = false;
		// The counts are read once, so a loader adding images during this call can't change the
		// choice.
		int nv = vertNumImages;
		int nh = horzNumImages;
		if (horzPos >= 0) // showing horz
		{
			horzPos++;
			if (horzPos < horz_numpos)
				return;
			if (nv == 0 && beamopt==3)
				bStartHorz = true;
			else
				bStartVert = true;
		}
		else if (vertPos >= 0) // showing vert
		{
			vertPos++;
			if (vertPos < vert_numpos)
				return;
			if (nh == 0 && beamopt==3)
				bStartVert = true;
			else
				bStartHorz = true;
		}
		else
		{
			if (beamopt==3)
			{
				if (nv > 0)
					bStartVert = true;
				else if (nh > 0)
					bStartHorz = true;
			}
			else
				bStartVert = true;
		}
		if (bStartVert)
		{
			horzPos = -1;
			vertPos = 0;
			// Each newly loaded image is shown once, in load order, before random picks begin.
			if (nv > vertHighestUsedImage + 1)
			{
				vertHighestUsedImage++;
				vertImageNum = vertHighestUsedImage;
			}
			else if (nv > 0)
			{
				// The shift drops the low bits of r. With beamopt 1, a result of -1 means a plain
				// bar: for example, nv = 3 gives (r>>4)%4 in 0..3, so -1..2, a one-in-four chance
				// of a bar. The other modes pick only images.
				int r = rand.nextInt();
				if (r < 0)
					r = -r;
				if (beamopt==1)
					vertImageNum = -1 + ((r >> 4)%(nv+1));
				else
					vertImageNum = ((r >> 4)%nv);
			}
			else
				vertImageNum = -1;
			// A newly chosen image needs its path recomputed for its size, which paint does on
			// demand; image passes use their own step count.
			if (vertImageNum >= 0)
			{
				bRecalcVert = true;
				vert_numpos = vert_img_numpos;
			}
			else
				vert_numpos = vert_beam_numpos;
		}
		else if (bStartHorz)
		{
			vertPos = -1;
			horzPos = 0;
			if (nh > horzHighestUsedImage + 1)
			{
				horzHighestUsedImage++;
				horzImageNum = horzHighestUsedImage;
			}
			else if (nh > 0)
			{
				int r = rand.nextInt();
				if (r < 0)
					r = -r;
				if (beamopt==1)
					horzImageNum = -1 + ((r >> 4)%(nh+1));
				else
					horzImageNum = ((r >> 4)%nh);
			}
			else
				horzImageNum = -1;
			if (horzImageNum >= 0)
			{
				bRecalcHorz = true;
				horz_numpos = horz_img_numpos;
			}
			else
				horz_numpos = horz_beam_numpos;
		}
	}

	/**
	 * Builds the 48 cube polygons. Each of the 12 edges becomes a capless bar of half-width 0.06
	 * in units where the corners are ±1, scaled by min/4 pixels, for example 75 for a 300×400
	 * panel.
	 */
	private void makecube()
	{
		int min;
		if (dx < dy)
			min = dx;
		else
			min = dy;
		apv_fac = min/4;
		apv_thk = box_thk;
		apv_index = 0;
		apv_polyx_ar = cube_polyx;
		apv_polyy_ar = cube_polyy;
		apv_xlat[0] = apv_xlat[2] = apv_xlat[1] = 0;
		for (int k = 0; k < 12; k++)
		{
			apv_vert1 = cube_vert[edges[k][0]];
			apv_vert2 = cube_vert[edges[k][1]];
			makebox(false);
		}
	}

	/**
	 * Precondition: the two endpoints differ on exactly one axis, which becomes d0, and d1 and d2
	 * are the other two axes in order. Writes four side faces at ±thk on d1 and d2, then the two
	 * end squares when bCap is set, so apv_index advances by 4 or 6.
	 */
	private void makebox(boolean bCap)
	{
		int d2 = -1, d1 = -1, d0 = -1;
		for (int k = 0; k < 3; k++)
			if (apv_vert1[k]!=apv_vert2[k])
				d0 = k;
			else if (d1 < 0)
				d1 = k;
			else
				d2 = k;
		makeface(d0,d1,d2,apv_thk);
		makeface(d0,d1,d2,-apv_thk);
		makeface(d0,d2,d1,apv_thk);
		makeface(d0,d2,d1,-apv_thk);
		if (bCap)
		{
			makecap(apv_vert1,d0,d1,d2,apv_thk);
			makecap(apv_vert2,d0,d1,d2,apv_thk);
		}
	}

	/**
	 * Square at the endpoint's d0 coordinate, spanning ±shf on d1 and d2.
	 */
	private void makecap(byte vert[], int d0, int d1, int d2, double shf)
	{
		apv_polyx = apv_polyx_ar[apv_index];
		apv_polyy = apv_polyy_ar[apv_index];
		apv_index++;
		pv[d0] =vert[d0];
		pv[d1] = vert[d1]-shf;
		pv[d2] = vert[d2]-shf;
		addPolyVertex(0);
		pv[d2] = vert[d2]+shf;
		addPolyVertex(1);
		pv[d1] = vert[d1]+shf;
		addPolyVertex(2);
		pv[d2] = vert[d2]-shf;
		addPolyVertex(3);
	}

	/**
	 * Rectangle on the plane d1 = endpoint + shf, running from vert1 to vert2 along d0 and from
	 * +shf to -shf on d2. Each corner changes one coordinate from the last, so the polygon doesn't
	 * cross itself.
	 */
	private void makeface(int d0, int d1, int d2, double shf)
	{
		apv_polyx = apv_polyx_ar[apv_index];
		apv_polyy = apv_polyy_ar[apv_index];
		apv_index++;
		pv[d0] = apv_vert1[d0];
		pv[d1] = apv_vert1[d1]+shf;
		pv[d2] = apv_vert1[d2]+shf;
		addPolyVertex(0);
		pv[d0] = apv_vert2[d0];
		addPolyVertex(1);
		pv[d2] = apv_vert2[d2]-shf;
		addPolyVertex(2);
		pv[d0] = apv_vert1[d0];
		addPolyVertex(3);
	}

	/**
	 * Offsets pv by apv_xlat, turns it about the y axis by yangle, and tilts it by xangle, keeping
	 * only the screen-y part. It then scales by apv_fac and centers on (dx2, dy2); the int casts
	 * truncate toward zero.
	 */
	private void addPolyVertex(int ix)
	{
		double xv0 = pv[0]+apv_xlat[0];
		double xv1 = pv[1]+apv_xlat[1];
		double xv2 = pv[2]+apv_xlat[2];
		double rv0 = ycos*xv0+ysin*xv2;
		double rv2 = -ysin*xv0+ycos*xv2;

		apv_polyx[ix] = dx2+(int)(apv_fac*rv0);
		apv_polyy[ix] = dy2+(int)(apv_fac*(xv1*xcos+rv2*xsin));
	}

	/**
	 * Skips AWT's default background clear, since paint covers the whole panel from the offscreen
	 * buffer.
	 */
	public void update(Graphics g)
	{
		paint(g);
	}

	/**
	 * Sets the path of a horizontal image: it starts just off the left edge and moves dx + width
	 * pixels to end just off the right. y1 is chosen so the image's center crosses the panel's
	 * center. For example, a 400×300 panel with a 100×50 image gives y1 = (int)(150 - 250·0.1245 -
	 * 25) = 93, cx = 500 and cy = 62.
	 */
	private void calcHorzParms()
	{
		bRecalcHorz = false;
		int hdx = horzImages[horzImageNum].getWidth(null);
		int hdy = horzImages[horzImageNum].getHeight(null);
		int hdx2 = hdx/2;
		int hdy2 = hdy/2;
		horz_x1 = -hdx;
		horz_y1 = (int)(dy2-(dx2+hdx2)*horz_motion_tan - hdy2);
		horz_cx = dx-horz_x1;
		horz_cy = (int)(horz_cx*horz_motion_tan);
	}

	/**
	 * Vertical images are centered across the panel, start just above the top, and drop dy +
	 * height pixels to end just below the bottom.
	 */
	private void calcVertParms()
	{
		bRecalcVert = false;
		int vdx = vertImages[vertImageNum].getWidth(null);
		int vdy = vertImages[vertImageNum].getHeight(null);
		vert_y1 = -vdy;
		vert_x1 = dx2 - vdx/2;
		vert_cy = dy-vert_y1;
	}

	public synchronized void paint(Graphics g)
	{
		Dimension dim = getSize();
		dx = dim.width;
		dy = dim.height;
		if (dx < 1 || dy < 1)
			return;
		// On the first paint or after a resize, this rebuilds the centers, cube polygons and
		// offscreen buffer, and marks both image paths for recalculation.
		if (offscreenImg==null || dx!=offscreensize.width || dy!=offscreensize.height)
		{
			dx2 = dx/2;
			dy2 = dy/2;
			makecube();
			offscreenImg = createImage(dx,dy);
			offscreensize = new Dimension(dim);
			offscreenG = offscreenImg.getGraphics();
			offscreenG.setFont(getFont());
			bRecalcVert = true;
			bRecalcHorz = true;
		}
		offscreenG.setColor(new Color(150,150,150));
		offscreenG.fillRect(0,0,dx,dy);

		// Which edges are drawn behind the moving object depends on its direction; with no pass
		// active, the vertical order is used.
		byte ord[] = (horzPos >= 0) ? edge_horz_ord : edge_vert_ord;

		int polylen = cube_polyx[0].length;
		int j;

		offscreenG.setColor(Color.black);
		// The first six edges in the order are drawn under the moving object.
		for (int n = 0; n < 6; n++)
		{
			j = ord[n]*4;
			for (int m = 0; m < 4; m++, j++)
				offscreenG.fillPolygon(cube_polyx[j],cube_polyy[j],polylen);
		}

		if (horzPos >= 0)
		{
			if (horzImageNum >= 0)
			{
				if (bRecalcHorz)
					calcHorzParms();
				// Integer step along the linear path; for example, step 50 of 100 with cx of 500
				// puts x at x1 + 250.
				int x = horz_x1 + (horz_cx*horzPos)/horz_numpos;
				int y = horz_y1 + (horz_cy*horzPos)/horz_numpos;
				offscreenG.drawImage(horzImages[horzImageNum],x,y,null);
			}
			else
			{
				// The bar is rebuilt every frame because its offset follows horzPos.
				makehorz();
				int m, k;
				for (m = 0; m < 3; m++)
				{
					k = horz_order[m];
					offscreenG.setColor(horz_colors[m]);
					offscreenG.fillPolygon(horz_polyx[k],horz_polyy[k],polylen);
				}
			}
		}

		if (vertPos >= 0)
		{
			if (vertImageNum >= 0)
			{
				if (bRecalcVert)
					calcVertParms();
				int y = vert_y1 + (vert_cy*vertPos)/vert_numpos;
				offscreenG.drawImage(vertImages[vertImageNum],vert_x1,y,null);
			}
			else
			{
				makevert();
				int m, k;
				for (m = 0; m < 3; m++)
				{
					k = vert_order[m];
					offscreenG.setColor(vert_colors[m]);
					offscreenG.fillPolygon(vert_polyx[k],vert_polyy[k],polylen);
				}
			}
		}

		offscreenG.setColor(Color.black);

		// The remaining six edges are drawn on top, hiding parts of the moving object.
		for (int n = 6; n < 12; n++)
		{
			j = ord[n]*4;
			for (int m = 0; m < 4; m++, j++)
				offscreenG.fillPolygon(cube_polyx[j],cube_polyy[j],polylen);
		}

		// The finished frame reaches the screen in one copy, so partial drawing is never shown.
		g.drawImage(offscreenImg,0,0,this);
	}
}
