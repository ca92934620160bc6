package com.xj.anylogic.animation;

import com.xj.anylogic.ActiveObject;
import com.xj.anylogic.Engine;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.security.AccessControlException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

/**
 * Базовый класс для относительно (относительно анимации) "статичных" фигур / изображений
 */
public class Group extends ShapeBase {
  // смещения и масштабирующие коэффициенты для пересчёта координат модели в координаты анимации
  private double scale = 1;
  private double dx = 0;
  private double dy = 0;
  private double _fsx = 0.0;
  private double _fsy = 0.0;
  private double _scale = 1;
  private boolean flipYaxis = false;
  //лист всех фигур группы
  private List shapes = new LinkedList();
  //множество плейсхолдеров в составе данной группы
  private Set placeholders = null;
  //множество фигур типа Group в составе данной группы
  private Set groups = null;
  //точка отсчета
  double _x0 = 0.0;//(x, y) left, top corner
  double _y0 = 0.0;
  double width = 0.0;//base width (size before rotation)
  double height = 0.0;//base height
  //фоновое изображение группы
  private Image imageBack = null;
  private int imageMode = IMAGE_CENTER;

  //изображение переднего плана группы
  private Image imageFront = null;

  //режимы позиционирования изображения
  public static final int IMAGE_STRETCH = 0; //изображение масштабируется до указанных width и height
  public static final int IMAGE_TILE = 1; //изображение заполняет всю площадь группы
  public static final int IMAGE_CENTER = 2; //изображение центрируется и не масштабируется
  //анимация, в которой лежит данная группа
  private AnimationPanel animation = null;

  private ActiveObject activeObject = null;

  private boolean keepAspectRatio = false; // keep scale constant flag
  private boolean firstUpdate = true;

  private ShapeGroupPlaceholder _placeholder = null;
  private boolean setupCalled = false;
  private AffineTransform xform = null;

  public void draw(Graphics2D g) {
    // Nothing is drawn until the first update has run init() and cleared this flag.
    if (firstUpdate) {
      return;
    }
    preDraw(g);

    // move to the group position
    g.translate(_x, _y);

    // flip the Y axis according to the owner group
    flipGraphics(g);

    // A fit size is active when either component is nonzero; a zero width or height then divides
    // to infinity or NaN, so setSize must be called first.
    if (_fsx != 0.0 || _fsy != 0.0) {
      double sx = _fsx / width;
      double sy = _fsy / height;
      // Keeping the aspect ratio takes the smaller factor for both axes, so the content fits
      // inside the fit box: fit 200x50 over base 100x100 gives sx=2, sy=0.5, and both become 0.5.
      if (keepAspectRatio) {
        if (sx > sy) {
          sx = sy;
        }
        else {
          sy = sx;
        }
      }
      g.scale(sx, sy);
    }

    // The user scale is applied after the fit scale, so a scale of 2 doubles whatever size the fit
    // produced.
    g.scale(_scale, _scale);

    if (_fillColor != null) {
      g.setColor(_fillColor);
      g.fillRect((int)_x0, (int)_y0, (int)width, (int)height);
    }


    if (imageBack != null) {
      switch (imageMode) {
        case IMAGE_STRETCH:
          g.drawImage(imageBack, (int) _x0, (int) _y0, (int) width, (int) height, null);
          break;
        case IMAGE_TILE:
          // The bound uses <=, so one extra row and column are drawn to cover the remainder: a
          // width of 250 with 100-pixel tiles gives i = 0, 1, 2. A zero image width makes the
          // bound infinite while the image is still loading.
          for (int i = 0; i <= width / imageBack.getWidth(null); i++) {
            for (int j = 0; j <= height / imageBack.getHeight(null); j++) {
              int x = i * imageBack.getWidth(null) + (int)_x0;
              int y = j * imageBack.getHeight(null) + (int)_y0;
              g.drawImage(imageBack, x, y, null);
            }
          }
          break;
        case IMAGE_CENTER:
          // Centering may give negative offsets when the image is larger than the group, so the
          // image then overflows the area on both sides.
          int x = (int) ( (width - imageBack.getWidth(null)) / 2 + _x0);
          int y = (int) ( (height - imageBack.getHeight(null)) / 2 + _y0);
          g.drawImage(imageBack, x, y, null);
          break;
      }
    }

    Iterator it = shapes.iterator();
    // The transform here already includes translation, flip and both scales; children are drawn
    // against it, and mouse points are mapped back through its inverse.
    this.xform = g.getTransform(); // save original transform
    while (it.hasNext()) {
      ShapeBase shape = (ShapeBase) it.next();
      if (shape.visible) {
        // Each child may change the transform while drawing, so it is reset before every child
        // rather than once.
        g.setTransform(this.xform); // recover original transform
        shape.draw(g);
      }
    }
    g.setTransform(this.xform); // recover original transform

    if (imageFront != null) {
      int x = (int) ( (width - imageFront.getWidth(null)) / 2 + _x0);
      int y = (int) ( (height - imageFront.getHeight(null)) / 2 + _y0);
      g.drawImage(imageFront, x, y, null);
    }

    // restore the Y axis flipping
    flipGraphics(g);
  }

  /**
   * Converts the given absolute point (relative to the whole graphics container)
   * into animation-related point (relative to this object).
   *
   * @param _p Point in the absolute coordinates
   * @return Point in the animation coordinates
   */
  private Point absoluteToAnimation(Point _p) {
    // Before the first draw there is no transform, and a transform that can't be inverted gives no
    // mapping; in both cases the point is returned unchanged.
    if (xform != null) {
      try {
        AffineTransform inverse = xform.createInverse();
        Point2D.Double absolute = new Point2D.Double(_p.getX(), _p.getY());
        Point2D.Double animation = new Point2D.Double();
        inverse.transform(absolute, animation);
        // The coordinates are truncated toward zero, not rounded.
        return new Point((int) animation.getX(), (int) animation.getY());
      }
      catch (NoninvertibleTransformException nie) { }
    }
    return _p; // as a fallback
  }

  void onMousePressed(MouseEvent e) {
    onMousePressed(absoluteToAnimation(e.getPoint()));
  }

  protected void onMousePressed(Point _p) {}

  void onMouseReleased(MouseEvent e) {
    onMouseReleased(absoluteToAnimation(e.getPoint()));
  }

  protected void onMouseReleased(Point _p) {}

  void onMouseClicked(MouseEvent e) {
    Point _p = absoluteToAnimation(e.getPoint());
    // Any click count other than 1 is reported only as a double click, and the per-shape handlers
    // are skipped.
    if (e.getClickCount() == 1) {
      // doOnMouseClicked throws once a shape or group has handled the click, to stop further
      // processing; that exception is swallowed here so onMouseClicked(Point) still runs. A
      // runtime error of a click handler is passed on to the caller.
      try {
        doOnMouseClicked(_p.getX(), _p.getY());
      }
      catch (RuntimeException ex) { throw ex; }
      catch (Exception ex) {}
      onMouseClicked(_p);
    }
    else {
      onMouseDoubleClicked(_p);
    }
  }

  protected void onMouseClicked(Point _p) {}

  protected void onMouseDoubleClicked(Point _p) {}

  public void update() {
    // init() must run before the children's update, so shapes it creates are updated in this same
    // pass.
    if (firstUpdate) {
      // Init user defined part
      init();
    }
    for (Iterator it = shapes.iterator(); it.hasNext(); ) {
      ( (ShapeBase) it.next()).update();
    }

    // Precision is recalculated once after the first update, since shapes added in init() can
    // change it.
    if (firstUpdate) {
      firstUpdate = false;
      if (animation != null) {
        animation.recalcPrecision();
      }
    }
    // end init user defined part
  }

  void recalcPrecision() {
    if (animation != null) {
      animation.recalcPrecision();
    }
  }

  /**
   * Initializes this object before the first update
   */
  public void init() {}

  /**
   * Initializes this object before the simulation experiment run is started
   */
  public void setup() {
    // Will be overridden in subclasses
    setupCalled = true;
  }

  /**
   * Calls the setup() method unless it has already been called
   */
  public void callSetup() {
    // setup() in this class sets the flag; overrides that don't call super leave it unset, so
    // setup runs again on the next callSetup.
    if (!setupCalled) {
      try {
        setup();
      }
      catch (Throwable t) {
        Engine.traceException(t);
        Engine.setError("Exception during animation setup: " + t);
      }
    }
  }

  /**
   * Добавляет в текущую анимацию группу / изображение по заданному имени переменной-плейсхолдера
   */
  public void addGroup(String groupName, Group group) {
    addGroupAtPlaceholder(groupName, group);
  }

  /**
   * Search is depth first: this group's own placeholders first, then nested groups, stopping at
   * the first placeholder that accepts the group.
   */
  private boolean addGroupAtPlaceholder(String groupName, Group group) {
    if (placeholders != null) {
      for (Iterator i = placeholders.iterator(); i.hasNext(); ) {
        ShapeGroupPlaceholder placeholder = (ShapeGroupPlaceholder) i.next();
        if (placeholder.addGroup(groupName, group)) {
          return true;
        }
      }
    }
    if (groups != null) {
      for (Iterator i = groups.iterator(); i.hasNext(); ) {
        Group g = (Group) i.next();
        if (g.addGroupAtPlaceholder(groupName, group)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Удаляет из текущей анимации данную группу
   */
  public void removeGroup(Group group) {
    removeGroupAtPlaceholder(group);
  }

  private boolean removeGroupAtPlaceholder(Group group) {
    if (placeholders != null) {
      for (Iterator i = placeholders.iterator(); i.hasNext(); ) {
        ShapeGroupPlaceholder placeholder = (ShapeGroupPlaceholder) i.next();
        if (placeholder.removeGroup(group)) {
          return true;
        }
      }
    }
    if (groups != null) {
      for (Iterator i = groups.iterator(); i.hasNext(); ) {
        Group g = (Group) i.next();
        if (g.removeGroupAtPlaceholder(group)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Добавляет фигуру в группу
   */
  public void add(ShapeBase shape) {
    if (shape == null) {
      return;
    }
    // A shape added twice is listed twice and drawn twice, while the placeholder and group sets
    // keep it once.
    shapes.add(shape);

    if (shape instanceof ShapeGroupPlaceholder) {
      if (placeholders == null) {
        placeholders = new HashSet();
      }
      placeholders.add(shape);
    }
    else
    if (shape instanceof ShapeHandle && animation != null) {
      animation.addHandleToCache( (ShapeHandle) shape);
    }

    // The shape is attached to this group first; a nested Group is then moved on to the panel, so
    // its children get the same panel reference.
    shape.setAnimation(this);

    if (shape instanceof Group) {
      if (groups == null) {
        groups = new HashSet();
      }
      groups.add(shape);
      ( (Group) shape).setAnimation(animation);
      if (animation != null) {
        animation.addHandlesToCache( (Group) shape);
      }
    }
    else if (shape instanceof ChartIndicator) {
      ((ChartIndicator)shape).setOwner(this);
      recalcPrecision();
    }

    addToContainer(shape);
  }

  /**
   * Удаляет указанную фигуру из группы
   */
  public void remove(ShapeBase shape) {
    if (shape == null) {
      return;
    }
    shapes.remove(shape);

    if (shape instanceof ShapeGroupPlaceholder) {
      // These sets are created only by add, so removing a shape of that type that was never added
      // here hits a null set.
      placeholders.remove(shape);
    }
    else if (shape instanceof Group) {
      groups.remove(shape);
      if (animation != null) {
        animation.removeHandlesFromCache( (Group) shape);
      }
    }
    else if (shape instanceof ShapeHandle && animation != null) {
      animation.removeHandleFromCache( (ShapeHandle) shape);
    }

    shape.setAnimation(null);

    if (shape instanceof ChartIndicator) {
      ((ChartIndicator)shape).setOwner(null);
      recalcPrecision();
    }

    // the shape's control component must be removed from the container
    removeFromContainer(shape);
  }

  /**
   * Удаляет все фигуры из группы
   */
  public void removeAll() {
    // remove() takes the shape out of the list, so the loop ends; each call also undoes the
    // caches, owner and container component for that shape.
    while (!shapes.isEmpty()) {
      remove( (ShapeBase) shapes.get(0));
    }
  }

  /**
   * Задаёт фоновое изображение группы (по имени файла)
   */
  public void setBackImage(String file, int mode) {
    if (file == null) {
      return;
    }
    try {
      if (Engine.get().appletMode) {
        imageBack = ( (AnimationApplet) Engine.getAnimation().
                     getRootPane().getParent()).readImage(file);
      }
      else {
        imageBack = Toolkit.getDefaultToolkit().getImage(file);
      }
      if (imageBack != null) {
        // This step matters because the toolkit loads images lazily, and the width and height used
        // in draw are otherwise unknown (-1) at first.
        forceImageLoading(imageBack);
      }
    }
    catch (AccessControlException e) {
      System.out.println("Error: unable to load image " + file + ", exception "
                         + e);
    }
    imageMode = mode;
  }

  /**
   * Задаёт изображение переднего плана группы (по имени файла)
   */
  public void setFrontImage(String file) {
    if (file == null) {
      return;
    }
    try {
      if (Engine.get().appletMode) {
        imageFront = ( (AnimationApplet) Engine.getAnimation().
                      getRootPane().getParent()).readImage(file);
      }
      else {
        imageFront = Toolkit.getDefaultToolkit().getImage(file);
      }
      if (imageFront != null) {
        forceImageLoading(imageFront);
      }
    }
    catch (AccessControlException e) {
      System.out.println("Error: unable to load image " + file + ", exception "
                         + e);
    }
  }

  /**
   * Задаёт начало координат <b>(координаты левой верхней точки – начала координат –
   * прямоугольника, в который вписано изображение группы)</b> для данной группы (в системе
   * координат анимации)
   */
  public void setOrigin(double x, double y) {
    _x0 = x;
    _y0 = y;
  }

  public void setOrigin(Point2D p) {
    setOrigin(p.getX(), p.getY());
  }

  public Point2D.Double getOrigin() {
    return new Point2D.Double(_x0, _y0);
  }

  public void setSize(double w, double h) {
    width = w;
    height = h;
  }

  public void setFitSize(double w, double h) {
    _fsx = w;
    _fsy = h;
  }

  public Dimension getSize() {
    return new Dimension( (int) width, (int) height);
  }

  public void setWidth(double w) {
    width = w;
  }

  public double getWidth() {
    return width;
  }

  public void setHeight(double h) {
    height = h;
  }

  public double getHeight() {
    return height;
  }

  public Dimension getFitSize() {
    // A fit size of 0x0 means no fitting, so the base size is reported.
    if (_fsx == 0.0 && _fsy == 0.0) {
      return new Dimension( (int) width, (int) height);
    }
    return new Dimension( (int) _fsx, (int) _fsy);
  }

  public void setScale(double scale) {
    _scale = scale;
  }

  public double getScale() {
    return _scale;
  }


  public ShapeGroupPlaceholder getGroupPlaceholder() {
    return _placeholder;
  }

  void setGroupPlaceholder(ShapeGroupPlaceholder placeholder) {
    _placeholder = placeholder;
  }

  public List getShapes() {
    return shapes;
  }

  public void setModelXform(double scale, double dx, double dy) {
    this.scale = scale;
    this.dx = dx;
    this.dy = dy;
  }

  /**
   * Преобразует координату Х из координат модели в координаты анимации
   */
  public double m2a_x(double x) {
    return x * scale + dx;
  }

  /**
   * Преобразует координату Х из координат анимации в координаты модели
   */
  public double m2x_a(double xa) {
    // This is the inverse of m2a_x: with scale 2 and dx 10, x=5 maps to 20 and back to 5. A zero
    // scale gives infinity or NaN.
    return (xa - dx) / scale;
  }

  public double m2a_y(double y) {
    return y * scale + dy;
  }

  public double m2y_a(double ya) {
    return (ya - dy) / scale;
  }

  /**
   * Преобразует размеры из системы координат модели в размеры системы координат
   * анимации
   */
  public double m2a_s(double size) {
    return size * scale;
  }

  void setAnimation(AnimationPanel animation) {
    this.animation = animation;
    for (Iterator it = shapes.iterator(); it.hasNext(); ) {
      ShapeBase shape = (ShapeBase) it.next();
      if (shape instanceof ShapeGroupPlaceholder) {
        ( (ShapeGroupPlaceholder) shape).setAnimation(animation);
      }
      if (shape instanceof Group) {
        ( (Group) shape).setAnimation(animation);
      }

      // the shape's control component must be repositioned to be inside this group
      addToContainer(shape);
    }
  }

  public void setActiveObject(ActiveObject activeObject) {
    this.activeObject = activeObject;
  }

  public ActiveObject getActiveObject() {
    return activeObject;
  }

  void setModified() {
    if (activeObject != null) {
      activeObject.setModified();
    }
  }

  /**
   * Keeps scale proportions while scaling
   */
  void keepAspectRatio() {
    keepAspectRatio = true;
  }

  /**
   * Adds the given shape to the animation's container and fixes the location relative to this group
   *
   * @param shape the shape to add to container
   */
  private void addToContainer(ShapeBase shape) {
    if (shape instanceof ShapeControl) {
      ShapeControl sc = (ShapeControl)shape;
      Component c = sc.getControl();
      AnimationPanel animation = Engine.getAnimation();
      if (c != null && animation != null) {
        c.setSize((int)sc.getWidth(), (int)sc.getHeight());
        // The control is placed relative to this group's origin, not by the drawing transform, so
        // rotation and scaling do not move it.
        c.setLocation((int)(sc._x - this._x0), (int)(sc._y - this._y0));
        c.setVisible(false);
        animation.add(c);
      }
      sc.setOwner(this);
    }
  }

  /**
   * Removes the given shapes inner component from the graphical container
   *
   * @param shape the shape to remove from container
   */
  private void removeFromContainer(ShapeBase shape) {
    AnimationPanel animation = Engine.getAnimation();
    if (animation != null && shape instanceof ShapeControl) {
      JComponent c = ((ShapeControl)shape).getControl();
      if (c != null) {
        animation.remove(c);
      }
    }
  }

  // the finest (smallest) precision among the nested groups and chart indicators
  double calcPrecision() {
    // Infinity means no nested group or chart indicator sets a precision.
    double g_precision = Double.POSITIVE_INFINITY;
    for (Iterator it = shapes.iterator(); it.hasNext(); ) {
      double precision = Double.POSITIVE_INFINITY;
      Object obj = it.next();
      if (obj instanceof Group)
        precision = ((Group)obj).calcPrecision();
      else
      if (obj instanceof ChartIndicator)
        precision = ((ChartIndicator)obj).calcPrecision();
      if (precision < g_precision)
        g_precision = precision;
    }
    return g_precision;
  }

  /**
   * Flip Y axis of the group. The default value is set to false
   *
   * @param flipped value
   */
  public void setFlippedY(boolean flipped) {
    // A group without an active object takes its flip state from its owner, so setting it has no
    // effect there.
    if (isPivot())
      return;
    flipYaxis = flipped;
  }

  /**
   * Dynamic read flipped Y property value
   *
   * @return flipYAxis component value
   */
  public boolean isFlippedY() {
    if (isPivot())
      return getOwnerGroup() != null ? getOwnerGroup().isFlippedY() : false;
    return flipYaxis;
  }

  /**
   * Dynamic write of YaxisFlip properties
   * @param flip the value to be set
   */
  public void setYaxisFlipped(boolean flip) {
    setFlippedY(flip);
  }

  /**
   * Dynamic read of YaxisFlip properties
   * @return the value which will be used
   */
  public boolean isYaxisFlipped() {
    return isFlippedY();
  }

  /**
   * Flips the graphics according with the Y flipping mode set
   * @param g2d the graphics to flip
   */
  protected void flipGraphics(Graphics2D g2d) {
    if (isPivot())
      return;
    boolean owner_flipYaxis = getOwnerGroup() != null ? getOwnerGroup().isFlippedY() : false;
    // The axis is flipped only when this group's state differs from its owner's, because the
    // owner's flip is already in the transform; two flipped levels cancel out.
    if (owner_flipYaxis != isFlippedY()) {
      g2d.scale(1, -1); // flip Y (up = down) axis
    }
  }

  private boolean isPivot() {
    return getActiveObject() == null;
  }


  boolean doOnMouseClicked(double mousex, double mousey) throws Exception
  {
    //check containment:
    //to compute local coordinates take into account rotation
    AffineTransform xform2 = new AffineTransform();
    // The inverse of rotation about the center, then the translation, turns the parent-space point
    // into this group's local coordinates.
    xform2.rotate(getRotation(), getCenterX(), getCenterY());
    xform2.translate(getX(), getY());
    Point2D.Double mouse = new Point2D.Double(mousex, mousey);
    Point2D local = null;
    try {
      local = xform2.createInverse().transform(mouse, null);
    } catch (NoninvertibleTransformException ex) {
      return false;
    }

    mousex = local.getX();
    mousey = local.getY();

    //may call more than 1 handler if cursor is inside shapes cross:
    boolean result = false;
    // Shapes are visited from last added (top of the drawing) to first, and every shape under the
    // point gets the click, not only the top one.
    for (int i = shapes.size()-1; i >= 0; i--) {
      ShapeBase shape = (ShapeBase)shapes.get(i);
      if (shape !=  null)
      if (shape instanceof Group)
      {
        if ( ((Group)shape).doOnMouseClicked(mousex, mousey))
          result = true;
      }
      else if (shape instanceof ShapeGroupPlaceholder)
      {
        if ( ((ShapeGroupPlaceholder)shape).doOnMouseClicked(mousex, mousey))
          result = true;
      }
      else
      // a handle gets its click from the panel, which finds it by its drawn area
      if (!(shape instanceof ShapeHandle) && shape.contains(mousex, mousey))
      {
        // A true return means the shape has taken the click; the exception unwinds through all
        // enclosing groups so no further handler runs.
        if (shape.onMouseClicked())
          throw new Exception("Shape has processed mouse pressed action");
        result = true;
      }
    }//for

    // The group's own handler runs only when some child was hit.
    if (result)
    if ((onMouseClicked()))
      throw new Exception("Group has processed mouse pressed action");

    return result;
  }

  /**
   * Returns <code>true</code> if the specified <code>(x,&nbsp;y)</code>
   * coordinates are contained by this element; <code>false</code> otherwise
   *
   * @param x x coordinate
   * @param y y coordinate
   * @return <code>true</code> if coordinates are contained by this elemnt, otherwise returns <code>false</code>.
   */
  public boolean contains(double x, double y) {


    //check containment:
    //to compute local coordinates take into account rotation
    AffineTransform xform2 = new AffineTransform();
    xform2.rotate(getRotation(), getCenterX(), getCenterY());
    xform2.translate(getX(), getY());
    Point2D.Double mouse = new Point2D.Double(x, y);
    Point2D local = null;
    try {
      local = xform2.createInverse().transform(mouse, null);
    } catch (NoninvertibleTransformException ex) {
      return false;
    }

    for (Iterator it = shapes.iterator(); it.hasNext(); ) {
      ShapeBase shape = (ShapeBase)it.next();
      if (shape.contains(local.getX(), local.getY()))
        return true;
    }//for
    return false;
  }

  AffineTransform getTransform()
  {
    // Null before the first draw has stored the transform; otherwise a copy, so the caller can
    // change it without affecting mouse mapping.
    return xform == null ? null : (AffineTransform)xform.clone();
  }

}//Group
