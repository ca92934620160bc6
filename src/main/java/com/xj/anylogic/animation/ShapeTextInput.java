/*
 * A text field control whose text can be read and written as strings, numbers or booleans. The
 * numeric constructors and setMode install a NumericDocument that restricts input to one mode and
 * a range, and NONE installs a plain document. Edits are committed to the engine through
 * updateEngine when Enter is typed or when the field loses focus. Each typed getter parses the
 * current text and falls back to a wider parse, or to 0, when parsing fails.
 */
package com.xj.anylogic.animation;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.text.PlainDocument;

public class ShapeTextInput extends ShapeControl
{
   /**
    * Created during field initialisation with this as owner; the numeric constructors later
    * replace its document after this() has run.
    */
   public JTextField control = new ShapeTextInputField(this);

   /**
    * Mode codes handed to NumericDocument; NONE selects a PlainDocument in setMode and is what
    * getMode reports for any other document.
    */
   public static final int NONE  = -1;
   public static final int BYTE  =  0;
   public static final int SHORT =  1;
   public static final int INT   =  2;
   public static final int LONG  =  3;
   public static final int FLOAT =  4;
   public static final int DOUBLE=  5;
   public static final int BOOLEAN = 6;

   public ShapeTextInput()
   {
      super();
      setFontSize(11);
      // Captured so the anonymous listeners can compare the event source with this shape's field.
      final ShapeTextInput tia = this;
      control.addKeyListener(new KeyListener()
         {
            public void
            keyPressed(KeyEvent e) { }
            public void
            keyReleased(KeyEvent e) { }
            public void
            keyTyped(KeyEvent e)
            {
               // issue click events when user pressed 'enter'
               if(e.getSource() == tia.control &&
                  e.getKeyChar() == '\n') {
                  // Pressing Enter and then moving focus away calls updateEngine twice, once from
                  // each listener.
                  updateEngine();
               }
            }
         }
      );
      control.addFocusListener(new FocusListener()
         {
            public void
            focusGained(FocusEvent e) { }

            public void
            focusLost(FocusEvent e) {
               // issue click events when the field loses focus
               if(e.getSource() == tia.control) {
                  updateEngine();
               }
            }
         }
      );
      control.addMouseListener(this);
   }

   // unrestricted constructor assumes string data
   public ShapeTextInput(String text)
   {
      this();
      control.setText(text);
   }

   public ShapeTextInput(double value, double min, double max)
   {
      this();
      // The document is replaced before the text is set, so the initial value lands in the new
      // document and is not discarded with the old one.
      control.setDocument(new NumericDocument(DOUBLE, min, max));
      control.setText(String.valueOf(value));
   }
   public ShapeTextInput(int value, int min, int max)
   {
      this();
	  control.setDocument(new NumericDocument(INT, min, max));
      control.setText(String.valueOf(value));
   }
   public ShapeTextInput(float value, float min, float max)
   {
      this();
	  control.setDocument(new NumericDocument(FLOAT, min, max));
      control.setText(String.valueOf(value));
   }
   public ShapeTextInput(long value, long min, long max)
   {
      this();
      control.setDocument(new NumericDocument(LONG, min, max));
      control.setText(String.valueOf(value));
   }
   public ShapeTextInput(short value, short min, short max)
   {
      this();
	  control.setDocument(new NumericDocument(SHORT, min, max));
      control.setText(String.valueOf(value));
   }
   public ShapeTextInput(byte value, byte min, byte max)
   {
      this();
	  control.setDocument(new NumericDocument(SHORT, min, max));
      control.setText(String.valueOf(value));
   }

   public JComponent
   getControl() { return control; }

   public void
   setValue(String value) { control.setText(value); }

   public String
   getValue() { return control.getText(); }

   /**
    * Text that is not a plain byte is parsed as a float and cast, so "3.7" gives 3, and text that
    * parses as neither gives 0.
    */
   public byte
   getByteValue()
   {
      byte value = 0;
      try { value = Byte.parseByte(control.getText()); }
      catch (NumberFormatException e) { value = (byte)getFloatValue(); }

      return value;
   }
   public short
   getShortValue()
   {
      short value = 0;
      try { value = Short.parseShort(control.getText()); }
      catch (NumberFormatException e) { value = (short)getFloatValue(); }
      
      return value;
   }
   public int
   getIntValue()
   {
      int value = 0;
      // Falls back to the double parse, so "2.9" gives 2, "1e3" gives 1000 and unparsable text
      // gives 0.
      try { value = Integer.parseInt(control.getText()); }
      catch (NumberFormatException e) { value = (int)getDoubleValue(); }
      return value;
   }

   public void
   setIntValue(int value) { setValue(value); }
   
   public void
   setValue(int value) { control.setText("" + value); }
   
   public long
   getLongValue()
   {
      long value = 0;
      try { value = Long.parseLong(control.getText()); }
      catch (NumberFormatException e) { value = (long)getDoubleValue(); }
      return value;
   }

   public float
   getFloatValue()
   {
      float value = 0;
      // Unparsable text leaves the initial 0.
      try { value = Float.parseFloat(control.getText()); }
      catch (NumberFormatException e) { }
      return value;
   }

   public double
   getDoubleValue()
   {
      double value = 0.0;
      try { value = Double.parseDouble(control.getText()); }
      catch (NumberFormatException e) { }
      return value;
   }
   
   public void
   setDoubleValue(double value) { setValue(value); }
        
   public void
   setValue(double value)
   {
      // Writes Double.toString form, so 5 becomes "5.0"; getIntValue then fails parseInt and
      // returns 5 through the double fallback.
      control.setText(value + "");
   }

   /**
    * Booleans are stored as "1" or "0" and read back by getBooleanValue through getIntValue.
    */
   public void
   setValue(boolean value) { control.setText(value?"1":"0"); }

   /**
    * Any nonzero integer reading is true; "0.5" truncates to 0 and unparsable text gives 0, both
    * false.
    */
   public boolean
   getBooleanValue() { return getIntValue() == 0? false: true; }

   public void
   setMode(int mode)
   {
      // setDocument swaps the whole text model, so changing the mode leaves the field showing the
      // new, empty document.
      if(mode == NONE)
         control.setDocument(new PlainDocument());
      else
         control.setDocument(new NumericDocument(mode));
   }

   public int
   getMode()
   {
      // Any document that is not a NumericDocument, including the default one, reports NONE.
      if(control.getDocument() == null ||
         !(control.getDocument() instanceof NumericDocument))
         return NONE;
      return ((NumericDocument)control.getDocument()).getMode();
   }
}
