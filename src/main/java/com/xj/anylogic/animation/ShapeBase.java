/*
 * Holds the common state of a 2D shape drawn with Graphics2D: position, rotation, line and fill
 * colours, stroke, visibility, name and owning group. Subclasses supply draw. They may call
 * preDraw to rotate the graphics about the centre and flipGraphics to mirror Y when the owning
 * group is flipped. contains(Shape, x, y) hit-tests with the same rotation and flip. Static
 * helpers interpolate colours, format doubles and wait for images to load.
 */
package com.xj.anylogic.animation;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * The most base shape class. All shapes should implement this.
 */
public abstract class ShapeBase
{
    public abstract void draw(Graphics2D g2D);

    public void setup() {}
   public void update() {}

    public void setLineColor(Color lineColor) { _lineColor = lineColor; }
    public Color getLineColor() { return _lineColor; }

    /**
     * Sets the same field as setLineColor.
     */
    public void setColor(Color lineColor) { _lineColor = lineColor; }

    public void setLineWidth(double lineWidth)
    {
        if (lineWidth != _lineWidth) {
            _lineWidth = lineWidth;
            // Rebuilds the stroke only on a real width change and clears the cached _shape.
            _stroke = new BasicStroke((float)lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);
            _shape = null;
        }
    }

    public double getLineWidth() { return _lineWidth; }

    public void setFillColor(Color fillColor) { _fillColor = fillColor; }
    public Color getFillColor() { return _fillColor; }

    public void setPos(double posX, double posY)
    {
        _x = posX;
        _y = posY;
    }

    public Point2D getPos() { return new Point2D.Double(_x, _y); }

    public void setPosX(double posX) { setX(posX); }
    public void setPosY(double posY) { setY(posY); }

    /**
     * The centre is the position itself, so preDraw and contains rotate about (_x, _y).
     */
    public double getCenterX() { return _x; }
    public double getCenterY() { return _y; }

    public void setX(double posX) { _x = posX; }
    public double getX() { return _x; }

    public void setY(double posY) { _y = posY; }
    public double getY() { return _y; }

    public void setRotation(double rotation)
    {
        // Rejecting NaN and infinity keeps the angle usable by the rotate calls in preDraw and
        // contains.
        if (Double.isNaN(rotation) || Double.isInfinite(rotation)) {
            throw new IllegalArgumentException("Rotation angle is not a valid number: " + rotation);
        }
        _angle = rotation;
    }
    
    public double getRotation() { return _angle; }

    public boolean contains(double x, double y)
    {
        return false;
    }

    protected boolean contains(Shape shape, double x, double y)
    {
        AffineTransform transform = new AffineTransform();
        boolean         isFlipped = false;

        if (getOwnerGroup() != null)
            isFlipped = getOwnerGroup().isFlippedY();
        
        // When the owning group flips Y, the shape is mirrored before and after rotation and
        // translation, and the tested y is negated below. This compares point and outline in the
        // same mirrored space; without a group nothing is flipped.
        transform.scale(1, isFlipped ? -1 : 1);
        transform.rotate(getRotation(), getCenterX(), getCenterY());
        transform.translate(getX(), getY());
        transform.scale(1, isFlipped ? -1 : 1);
        
        shape = transform.createTransformedShape(shape);
        
        if (shape.contains(x, (isFlipped ? -1 : 1) * y))
            return true;
        
        return false;
    }
    
    protected void preDraw(Graphics2D g2D)
    {
        if (_angle != 0)
            g2D.rotate(_angle, getCenterX(), getCenterY());
    }

    private static int lerpInt(double value,
                               int min,
                               int max)
    {
        if (value <= 0.0)
            return min;
        if (value >= 1.0)
            return max;

        // Clamps at both ends, then truncates, so value 0.5 between 0 and 255 gives 127.
        return (int)((max - min) * value + min);
    }

    public static Color lerpColor(double value,
                                  Color      min,
                                  Color      max)
    {
        // Alpha is not interpolated; the result is always opaque.
        return
            new Color(
                lerpInt(value, min.getRed(),   max.getRed()),
                lerpInt(value, min.getGreen(), max.getGreen()),
                lerpInt(value, min.getBlue(),  max.getBlue()));
    }

    private static NumberFormat formatter;

    public static String formatDouble(double d)
    {
        // Created lazily and shared by all shapes, with English separators and at least one
        // fraction digit, so 2 prints as 2.0 and 1234.5 as 1,234.5.
        if (formatter == null) {
            formatter = NumberFormat.getNumberInstance(Locale.ENGLISH);
            formatter.setMinimumFractionDigits(1);
        }

        return formatter.format(d);
    }

    
    public void setVisible(boolean isVisible)
    {
        if (visible != isVisible)
            visible = isVisible;
    }

    public boolean isVisible()
    {
        return visible;
    }

    void setAnimation(Group group) { _animation = group; }
    public Group getAnimation() { return getOwnerGroup(); }
    public Group getOwnerGroup() { return _animation; }

    public void setShapeName(String name) { this.name = name; }
    public String getShapeName() { return name; }
   
    protected boolean onMouseClicked()
    {
      return false;
    }

    protected double _x = 0.0;
    protected double _y = 0.0;
    protected double _lineWidth = 1.0;
    protected Color  _lineColor = Color.black;
    protected Color  _fillColor = null;
    protected double _angle     = 0.0;
    protected boolean visible   = true;

    protected Stroke _stroke  = _basic_stroke;
    protected Shape  _shape   = null;

    private Group _animation  = null;
    private String name       = "<unnamed>";

    /**
     * Default one-unit stroke shared by every shape until setLineWidth gives it its own.
     */
    protected static Stroke _basic_stroke  = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);
   
    protected void flipGraphics(Graphics2D graphics)
    {
      boolean isFlipped = getOwnerGroup() != null ? getOwnerGroup().isFlippedY() : false;
      
      if (isFlipped)
      {
        graphics.scale(1, -1);
      }
    }
   
    protected static void forceImageLoading(Image image)
    {
      if (image == null)
        return;
      
      imageTracker.addImage(image, 0);

      // An interrupt ends the wait early and restores the thread's interrupt flag.
      try
      {
        // Passing true starts loading if it has not begun. The wait of up to 10 seconds happens
        // only while no status bits are set or loading is in progress. Afterwards the image is
        // removed, freeing the shared id 0.
        int state = imageTracker.statusID(0, true);
        
        if (state == 0 || (state & MediaTracker.LOADING)  != 0)
        {
          imageTracker.waitForID(0, 10000);
        }
      }
      catch (InterruptedException ie){ Thread.currentThread().interrupt(); };
      
      imageTracker.removeImage(image, 0);
    }

    /**
     * One static tracker on a throwaway canvas, reused by every call under id 0.
     */
    private static MediaTracker imageTracker = new MediaTracker(new Canvas());   
}
