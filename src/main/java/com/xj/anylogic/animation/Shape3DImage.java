package com.xj.anylogic.animation;

import com.xj.anylogic.Engine;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.security.AccessControlException;
import java.util.Vector;

import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;

/**
 * Textured drawing that shows one image from a list chosen by index. Guarded by this object's
 * lock.
 */
public class Shape3DImage extends Shape3DTextureDrawing {
   private Vector images = new Vector();
   private double width = 0;
   private double height = 0;
   private int index = 0;

    /**
     * Add image from the specified file
     * parameter: fileName file name in the jar or project folder
     */
    synchronized public void addImage(String fileName) {
        try {
            Image image = null;

            // The exception raised here is not an AccessControlException, so the catch below does
            // not handle it.
            if (Engine.get().appletMode) {
                throw new UnsupportedOperationException("Applet mode is not supported");
            }

            // Use '/' as the path separator
            String path = fileName.replace('\\','/');

            // Try in the explicit path
            if (new File((File) null, path).exists()) {
                image = Toolkit.getDefaultToolkit().getImage(path);
            } else {

                // Try to find trough class loader
                URL resource = getClass().getClassLoader().getResource(path);
                if (resource != null) {
                    image = Toolkit.getDefaultToolkit().getImage(resource);
                }

            }

            if (image != null) {
                images.add(image);
                // Redraw only when the added image is the one shown now, for example the first
                // image while index is 0.
                if (images.size()-1 == index) {
                    updateDrawing();
                }
            } else {
                // A failed load is only reported; the list and the index stay the same.
                System.out.println("Error: unable to load image "+fileName);
            }
	} catch (AccessControlException e) {
            System.out.println("Error: unable to load image "+fileName+", exception "+e);
	}
    }

    /**
     * Add image from the specified URL
     * parameter: url image URL
     */
    synchronized public void addImage(URL url) {
        try {
            Image image = null;

            if (Engine.get().appletMode) {
                throw new UnsupportedOperationException("Applet mode is not supported");
            }

            image = Toolkit.getDefaultToolkit().getImage(url);

            if (image != null) {
                images.add(image);
                if (images.size()-1 == index) {
                    updateDrawing();
                }
            } else {
                System.out.println("Error: unable to load image "+url);
            }
	} catch (AccessControlException e) {
            System.out.println("Error: unable to load image "+url+", exception "+e);
	}
    }

    /**
     * Update images size
     * parameter: w new image width
     * parameter: h new image height
     */
    synchronized public void setSize(double w, double h) {
        if ((width != w) || (height != h)) {
            width = w;
            height = h;
            updateDrawing();
        }
    }

    /**
     * @return image size or null if unable to determine
     */
    synchronized public Dimension getSize() {
        // An explicit size wins; a truncation to int can give 0 for sizes under 1.
        if ((width > 0) && (height > 0)) {
            return new Dimension((int)width, (int)height);
        }
        else if ((index < 0) || (index >= images.size())) {
            return null;
        }

        Image image = (Image)images.get(index);
        if (image == null) {
            return null;
        }

        // AWT may not know the size before the image is loaded, and then returns -1, so null is
        // returned.
        int w = image.getWidth(null);
        int h = image.getHeight(null);

        if ((w > 0) && (h > 0)) {
            return new Dimension(w, h);
        }
        else {
            return null;
        }
    }

    /**
     * @param i the index of the image to be used (-1 means no picture)
     */
    synchronized public void setIndex(int i) {
        if (index != i) {
            index = i;
            updateDrawing();
        }
    }

    /**
     * @return true if ther is no image to be shown
     */
    synchronized public boolean isEmpty() {
        // An index of -1, or any index out of range, shows nothing.
        return (images.size() <= 0) || (index < 0) || (index >= images.size());
    }

    protected ImageComponent prepareDrawing() {
        ImageComponent drawingImage = null;
        if ((index >= 0) && (index < images.size())
            && (images.get(index) instanceof Image)
        ) {
            // When the loader is not ready, null is returned and nothing is drawn.
            if (Animation3DTextureLoader.isReady()) {
                Animation3DTextureLoader textureLoader
                    = new Animation3DTextureLoader((Image)images.get(index));
                drawingImage = processImage(textureLoader.getImage());
            }
        }
        return drawingImage;
    }

    /**
     * Process new box image component
     * @return new image component according to requested size
     */
    private ImageComponent processImage(ImageComponent2D textureImage) {
        if (textureImage == null) {
            return null;
        }

        final Image source = textureImage.getImage();
        if (source == null) {
            return null;
        }

        Image image = null;
        // Scaling happens only when both width and height are positive; otherwise the natural size
        // is used.
        if ((width > 0) && (height > 0)) {
            // Resize the image using smooth scale algorithm
            image = source.getScaledInstance((int)width, (int)height, Image.SCALE_SMOOTH);
        }
        else {
            image = source;
        }

        int w = image.getWidth(null);
        int h = image.getHeight(null);

        // An image whose size is not known yet gives no texture.
        if ((w <= 0) || (h <= 0)) {
            return null;
        }

        // Change image size to the next power of two if necessary
        int sizeX = 1;
        int sizeY = 1;
        // Rounded up to powers of two, so a 300 by 64 image gets a 512 by 64 canvas.
        for (; sizeX < w; sizeX*=2) {}
        for (; sizeY < h; sizeY*=2) {}
        BufferedImage bufferedImage = new BufferedImage(
            sizeX, sizeY, BufferedImage.TYPE_INT_ARGB
        );
        Graphics2D g = bufferedImage.createGraphics();
        // The padding stays fully transparent, and the image sits in the top-left corner.
        Color transparent = new Color(0,0,0,0);
        g.setColor(transparent);
        g.fillRect(0, 0, sizeX, sizeY);
        g.drawImage(image, 0, 0, transparent, null);
        return new ImageComponent2D(ImageComponent.FORMAT_RGBA, bufferedImage);
    }

    public void init() {
        updateDrawing();
    }
}
