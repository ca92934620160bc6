package com.xj.anylogic.animation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Slider mapping a double range [min, max] onto integer JSlider positions 0..ctrlTicks.
 */
public class ShapeSlider extends ShapeControl
   implements ChangeListener
{
   public ShapeSlider()
   {
      control = new JSlider();
      control.addChangeListener(this);
      control.addMouseListener(this);
      // Drag events mark the value as user-adjusted, as stateChanged does for every change that
      // setValue or setBounds did not make.
      control.addMouseMotionListener(new SliderMotionListener());
      control.setMinimum(0);
      control.setMaximum(ctrlTicks);
      setFontSize(10);
      // Change events fired during construction are ignored until this flag is cleared.
      initializing = false;
   }

   private class SliderMotionListener
      implements MouseMotionListener
   {
      public void
      mouseDragged(MouseEvent e) { adjusted = true; }
      public void
      mouseMoved(MouseEvent e) { }
   }

   // draw
   public void
   draw(Graphics2D g)
   {
      preDraw(g);
      super.draw(g); // draws slider
      if(_infoColor != null) {
         // draw lower/upper bound, label, value
         g.setFont(control.getFont());
         g.setColor(_infoColor);
         // Bounds are drawn 8 pixels below the slider, with the maximum right-aligned 8 pixels
         // from its right edge.
         g.drawString("" + min, (int)_x + 8, (int)(_y + getHeight()) + 8);
         String maxString = "" + max;
         g.drawString(maxString,
            (int)(_x + getWidth()) - 8 -
               g.getFontMetrics().stringWidth(maxString),
            (int)(_y + getHeight()) + 8);
         String infoString = (label != null? "" + label + ": ": "Value: ") + getDoubleValue();
         g.drawString(infoString, (int)_x + 8, (int)_y - 3);
      }
   }

   // Control methods

   public JComponent
   getControl() { return control; }

   // Slider

   public void
   setVertical(boolean vertical)
   { control.setOrientation(vertical? JSlider.VERTICAL: JSlider.HORIZONTAL); }

   public boolean
   isVertical() { return control.getOrientation() == JSlider.VERTICAL; }

   public void
   setText(String label) { this.label = label; }

   public String
   getText() { return this.label; }

   void
   setInfoColor(Color infoColor) { _infoColor = infoColor; }

   public Color
   getInfoColor() { return _infoColor; }

   public void
   setBounds(double lower, double upper)
   {
      // Suppresses updateEngine while setMaximum and setValue fire change events.
      initializing = true;
      // remember current value to restore it within the new bounds
      double currentValue = getDoubleValue();
      this.min = lower;
      this.max = upper;
      double range = upper - lower; // negative, if lower > upper
      // minimal precision derived from the magnitude of the range
      int rangePrecision = 2 - (int)(Math.log(range) / Math.log(10));
      int prec = getPrecision(lower);
      precision = Math.max(prec, getPrecision(upper));
      precision = Math.max(precision, rangePrecision);
      // number of slider ticks for the chosen precision
      ctrlTicks = (int)(range * Math.pow(10, precision));
      control.setMaximum(ctrlTicks);
      // update with new bounds
      setValue(currentValue);
      initializing = false;
   }

   // not too much numerical intelligence taken into the algorithm, does not
   // deal with floating point quirks, just inspects x * 10^exp:
   // for integer values exp counts down to -20 while the result stays integer,
   // otherwise exp counts up to 20 until the result becomes integer
   private int
   getPrecision(double x)
   {
      int exp = 0;
      double scaled;
      // For integers, finds the largest power of ten dividing x and returns its negative, e.g. 300
      // gives -2.
      if(x == (int)x) {
         while(--exp >= -20) {
            scaled = x * Math.pow(10, exp);
            if(scaled != (int)scaled)
               break;
         }
         return exp + 1;
      }
      // For fractions, returns the decimal digit count, e.g. 0.25 gives 2.
      do {
         scaled = x * Math.pow(10, exp);
      } while(++exp <= 20 && scaled != (int)scaled);
      return exp - 1;
   }

   public double
   getMin() { return min; }

   public void
   setMin(double min) { setBounds(min, getMax()); }

   public void
   setMax(double max) { setBounds(getMin(), max); }

   public double
   getMax() { return max; }

   public void
   setValue(double value)
   {
      // Maps value into 0..ctrlTicks rounding to nearest; with min = 0, max = 10, 100 ticks, 3.46
      // gives position 35. The change event it fires is not a user change.
      initializing = true;
      control.setValue((int)((value - min) / (max - min) * ctrlTicks + .5));
      initializing = false;
      // store value for get
      nonAdjustedValue = value;
      // reset adjusted flag
      adjusted = false;
   }

   public double
   getValue()
   {
      // convert back to [min, max], rounded to precision
      return adjusted? Math.floor((control.getValue() * (max - min) / ctrlTicks + min) *
         Math.pow(10, precision) + .5) / Math.pow(10, precision):
         nonAdjustedValue;
   }

   public double
   getDoubleValue()
   {
      return getValue();
   }

   public int
   getIntValue()
   {
      return (int)Math.floor(getValue() + .5);
   }

   public final void
   stateChanged(ChangeEvent e)
   {
      // any change not made by setValue or setBounds comes from the user: a drag, a click on
      // the track or a key
      if(e.getSource() == control && initializing == false)
         adjusted = true;
      // issue click events only if there was user interaction
      if(e.getSource() == control &&
         initializing == false &&
         control.getValueIsAdjusting() == false &&
         adjusted == true) {
         // Fires only for a finished user change, not during a drag or after programmatic changes.
         updateEngine();
      }
   }

   /**
    * slider
    */
   public JSlider control = null;

   private double min = 0.0;
   private double max = 10.0;
   private String label = null; // will be defaulted to "Value: ", if still
                                // null in draw
   private int ctrlTicks = 100;
   private int precision = 2;
   private Color _infoColor = null;
   private boolean initializing = true;
   // will track if control's value was updated from actual user interaction
   // -> triggering updateEngine()
   private boolean adjusted = false;
   // value last set by setValue(), returned while not adjusted by the user
   private double nonAdjustedValue = 0.0;
}
