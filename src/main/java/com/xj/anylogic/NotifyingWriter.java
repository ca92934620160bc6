/*
 * A Writer that gathers text in an in-memory StringWriter, created on the first write, and on each
 * write reports a change to the engine under the owner's full name, or ".log" when there is no
 * owner. Before any write, close and flush do nothing and getBuffer returns a new empty buffer.
 */
package com.xj.anylogic;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

public class NotifyingWriter extends Writer
{
    public NotifyingWriter()
    {
    	super();
    }

    public NotifyingWriter(ActiveObject owner)
    {
    	super();
    	this.owner = owner;
    }

    public void close() throws IOException
    {
      if (target != null)
        target.close();
    }
    public void flush() throws IOException
    {
      if (target != null)
        target.flush();
    }
    public StringBuffer getBuffer()
    {
      if (target != null)
        return target.getBuffer();
      else
        return new StringBuffer();
    }
    public void write(char chars[], int offset, int length) throws IOException
    {
      if (target == null)
        target = new StringWriter();
      try
      {
          // Any failure from the change report is swallowed so that the text below is still
          // appended.
          Engine.engine.breakSetObjectChange(owner != null ? owner.getFullName() : ".log");
      }
      catch (Throwable e) {}

      target.write(chars, offset, length);
    }

    private StringWriter target = null;
    private ActiveObject owner = null;
}
