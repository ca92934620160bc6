/*
 * Keeps a list of loaded images and draws the one at the current index, either at its natural size
 * or scaled to an explicit width and height. Both addImage overloads load an image, by applet, by
 * file path, by classpath resource or by URL, and append it only if loading gave a non-null image.
 * A width or height of -1 means natural size, and only setOriginalSize restores it. Scaled drawing
 * builds a pre-scaled ARGB copy once the same index and size have been drawn several times in a
 * row, and any change to either drops it.
 */
package com.xj.anylogic.animation;

import com.xj.anylogic.Engine;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.security.AccessControlException;
import java.util.Vector;

/**
 * Image
 */
public class ShapeImage extends ShapeBase
{
	/**
	 * Adds a new image name into this image set.
	 * Null names are ignored.
	 */
	public void addImage ( String imageFileName )
	{
		if ( imageFileName == null )
			return;

		try
		{
			Image image = null;
			if ( Engine.get().appletMode )
			{
				AnimationPanel anim = Engine.getAnimation();
				if ( anim != null )
				{
					AnimationApplet app = (AnimationApplet) anim.getRootPane().getParent();
					if ( app != null )
						image = app.readImage ( imageFileName );
				}
			}
			else
			{
				String path = imageFileName.replace ( '\\', '/' );
				// A null parent makes this the same as new File(path), so a relative path is
				// checked against the working directory first; if no such file exists, the same
				// path is looked up as a classpath resource.
				if ( new File ( (File)null, path ).exists() )
					image = Toolkit.getDefaultToolkit().getImage ( path );
				else
				{
					URL url = getClass().getClassLoader().getResource ( path );
					if ( url != null )
						image = Toolkit.getDefaultToolkit().getImage ( url );
				}
			}

			if ( image != null )
			{
				// guarantee the image been loaded
				forceImageLoading ( image );
				images.add ( image );
			}
			else
			{
				System.out.println ( "Error: unable to load image " + imageFileName );
			}
		}
		catch ( AccessControlException e )
		{
			System.out.println ( "Error: unable to load image " + imageFileName + ", exception " + e );
		}
	}

	/**
	 * Adds a new image URL into this image set.
	 * Null URLs are ignored.
	 */
	public void addImage ( URL imageURL )
	{
		if ( imageURL == null )
			return;

		try
		{
			Image image = null;
			// Unlike the file-name overload, this applet branch does not check the animation panel
			// or the applet for null.
			if ( Engine.get().appletMode )
			{
				AnimationApplet app = (AnimationApplet) Engine.getAnimation().getRootPane().getParent();
				image = app.readImage ( imageURL );
			}
			else
				image = Toolkit.getDefaultToolkit().getImage ( imageURL ); // if URL is outside sandbox, exception be raised

			if ( image != null )
			{
				// guarantee the image been loaded
				forceImageLoading ( image );
				images.add ( image );
			}
			else
			{
				System.out.println ( "Error: unable to load image " + imageURL );
			}
		}
		catch ( AccessControlException e )
		{
			System.out.println ( "Error: unable to load image " + imageURL + ", exception " + e );
		}
	}


	// Parameters
	public void setSize ( double w, double h )
	{
		setWidth ( w );
		setHeight ( h );
	}

	public Dimension getSize ()
	{
		if ( isEmpty() )
			return null;

		Image image = (Image) images.get(index);
		if ( image == null )
			return null;

		// The explicit size is used only when both dimensions are set; if only one setter was
		// called, the other is still -1 and the natural size is used.
		if ( width >= 0 && height >= 0 )
			return new Dimension ( (int)width, (int)height );

		int w = image.getWidth(null);
		int h = image.getHeight(null);
		// Image dimensions are -1 while still unknown, so a not-yet-loaded image yields null here.
		if ( w > 0 && h > 0 )
			return new Dimension ( w, h );

		return null;
	}

	/**
	 * Sets index in images array.
	 */
	public void setIndex ( int index )
	{
		this.index = index;
	}

	/**
	 * Returns index in images array.
	 */
	public int getIndex()
	{
		return index;
	}

	public Image getImage ()
	{
		if ( isEmpty() )
			return null;

		return (Image) images.get(index);
	}


	/**
	 * Returns true if there is no images in collection, or arrayIndex out of range.
	 */
	public boolean isEmpty ()
	{
		// setIndex does not range-check, so an out-of-range index makes the shape count as empty
		// and draw nothing.
		return images.size() <= 0 || index < 0 || index >= images.size();
	}


	// Draw
	public void draw ( Graphics2D g )
	{
		if ( isEmpty() )
			return;

		Image image = (Image) images.get(index);
		if ( image == null )
			return;

		preDraw(g);
		// Drawing happens at the local origin after this translation, which is why contains tests
		// a rectangle anchored at 0,0.
		g.translate ( _x, _y );

		// draw in original size
		if ( height == -1 || width == -1 )
		{
			flipGraphics ( g );
				g.drawImage ( image, 0, 0, null );
			flipGraphics ( g );
		}

		// draw in your size
		else
		{
			// caching
			if ( lastIndex == index && cacheW == (int)width && cacheH == (int)height )
				cacheHits++;
			else
			{
				// Example: with a fixed index and size, the first draw resets cacheHits to 0
				// because lastIndex starts at -1, the next draws count 1, 2, 3 and 4, and the
				// cache is built on the fifth, when 4 exceeds timesToCache.
				cacheHits = 0;
				lastIndex = index;
				cacheW = (int)width;
				cacheH = (int)height;
				if ( cache != null )
				{
					cache.flush();
					cache = null;
				}
			}
			// The cache size is the truncated width and height, so the check of at least 1 keeps a
			// zero image size from reaching BufferedImage, which rejects it.
			if ( cache == null && cacheHits > timesToCache && width >= 1 && height >= 1 )
			{
				cache = new BufferedImage ( cacheW, cacheH, BufferedImage.TYPE_INT_ARGB );
				Graphics2D cg = (Graphics2D) cache.getGraphics();
				cg.setRenderingHint ( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
				cg.drawImage ( image, 0, 0, (int)width, (int)height, null );
			}

			// draw
			flipGraphics ( g );
			if ( cache != null )
			{
				g.drawImage ( cache, 0, 0, null );
			}
			else
				g.drawImage ( image, 0, 0, (int)width, (int)height, null );
			flipGraphics ( g );

		}
	}


	/**
	 * Checks is the point is inside the shape bounds.
	 */
	public boolean contains ( double x, double y )
	{
		return contains ( new Rectangle ( 0, 0, (int)getWidth(), (int)getHeight() ), x, y );
	}


	// Java interface
	public double getWidth ()
	{
		if ( isEmpty() )
			return 0;

		Image image = (Image) images.get(index);
		if ( image == null )
			return 0;

		if ( width >= 0 && height >= 0 )
			return width;

		int w = image.getWidth(null);
		return w > 0 ? w : 0;
	}


	public void setWidth ( double w )
	{
		// Zero or negative input is clamped to 0, so this setter can never bring back natural
		// size.
		width = w > 0 ? w : 0;
	}


	public double getHeight ()
	{
		if ( isEmpty() )
			return 0;

		Image image = (Image) images.get(index);
		if ( image == null )
			return 0;

		if ( width >= 0 && height >= 0 )
			return height;

		int h = image.getHeight(null);
		return h > 0 ? h : 0;
	}


	public void setHeight ( double h )
	{
		height = h > 0 ? h : 0;
	}


	/**
	 * Sets width & height to original image size.
	 */
	public void setOriginalSize()
	{
		width = -1;
		height = -1;
	}

	/**
	 * Returns true if width and height is original image size.
	 */
	public boolean isOriginalSize()
	{
		// Either dimension at -1 counts, matching the test draw uses to pick unscaled drawing.
		return width == -1 || height == -1;
	}


	// Members
	private Vector images = new Vector();
	private int index = 0;
	private int lastIndex = -1;
	private double width = -1;
	private double height = -1;
	private Image cache = null;
	private int cacheW = -1;
	private int cacheH = -1;
	private int cacheHits = 0;

	private static final int timesToCache = 3;
}
