/*
 * Backs a variable whose value is a Jama Matrix. Solver copies and delay samples flatten it row by
 * row, and delayed values are rebuilt in that layout. Optional per-element datasets add chosen
 * cells to the run results on each autoDataSet call. Those datasets use 1-based row and column
 * numbers, while set(row, col, s) uses 0-based indices.
 */
package com.xj.anylogic;

import Jama.Matrix;
import com.xj.solvers.BaseFunction;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

public abstract class VariableRefVector extends VariableRefObject
{
  public String getInspect()
  {
    if ( get() == null )
      return super.getInspect();
    StringWriter writer = new StringWriter();
    ( ( Matrix ) get() ).print( new PrintWriter( writer ), 16, 10 );
    return writer.toString();
  }

  public void setAutoDataSet( boolean dataset, int i, int j )
  {
    if ( dataset )
    {
      if ( datasets == null )
      {
        Matrix x = ( Matrix ) get();
        int rows = x.getRowDimension();
        // The column count is cached at first enable and used for later index math here and in
        // getDataSet.
        columns = x.getColumnDimension();
        datasets = new TimedDataSet[ rows * columns ];
      }
      // Row-major slot from 1-based i and j: with 3 columns, i=2 and j=3 give 3*1+2 = 5. Pairs
      // outside the matrix are ignored.
      int index = columns * ( i - 1 ) + j - 1;
      if ( index < 0 || index >= datasets.length )
        return;

      if ( datasets[ index ] == null )
      {
        datasets[ index ] = new TimedDataSet();
        Map datasets = Engine.getCurrentRunResults().datasets;
        String key = getFullName() + "[" + i + "," + j + "]";
        // If the key already exists, the new dataset stays only in this array.
        if ( datasets.containsKey( key ) )
          return;
        datasets.put( key, this.datasets[ index ] );
      }
    }
    else
    {
      if ( datasets == null )
        return;
      int index = columns * ( i - 1 ) + j - 1;
      datasets[ index ] = null;
      // drop the whole array once no element dataset remains
      for ( int l = 0; l < datasets.length; l++ )
        if ( datasets[ l ] != null )
          return;
      datasets = null;
    }
  }

  public void autoDataSet()
  {
    if ( datasets == null )
      return;
    try
    {
      Matrix m = ( Matrix ) get();
      int columns = m.getColumnDimension();
      for ( int l = 0; l < datasets.length; l++ ) {
        if ( datasets[ l ] != null ) {
          // The slot is mapped back with the current column count: with 3 columns, slot 5 is
          // 0-based row 1, column 2. Non-finite values are skipped.
          double value = m.get( l / columns, l % columns );
          if ( !Double.isNaN( value ) && !Double.isInfinite( value ) ) {
            datasets[ l ].add( value );
            Engine.engine.breakSetObjectChange( getFullName() );
          }
        }
      }
    }
    catch ( java.lang.Exception e )
    {
    }
  }

  public TimedDataSet getDataSet( int i, int j )
  {
    if ( datasets == null )
      return null;

    int l = ( i - 1 ) * columns + j - 1;
    // Null when no element dataset is enabled or the pair falls outside the matrix.
    return l >= 0 && l < datasets.length ? datasets[ l ]:null;
  }

  TimedDataSet[] datasets = null;

  int columns = 0;

  public void set( int row, int col, String s )
  {
    Matrix m = ( Matrix ) get();
    // Indices here are 0-based; the changed matrix is then passed back through set.
    m.set( row, col, Double.parseDouble( s ) );
    set( m );
  }

  static int copyMatrixToArray( Matrix x, Object z, int row )
  {
    double[][] v = x.getArray();
    int columns = x.getColumnDimension();
    int rows = x.getRowDimension();
    for ( int r = 0; r < rows; r++ )
    {
      // The offset advances one row at a time, so a 2-by-3 matrix written at row 4 fills slots 4
      // to 9 and returns 6.
      System.arraycopy( v[ r ], 0, z, row, columns );
      row += columns;
    }
    return columns * rows;
  }

  public int copyToArray( Object z, int row )
  {
    return copyMatrixToArray( ( Matrix ) get(), z, row );
  }

  public int copyFromArray( Object z, int row )
  {
    Matrix x = ( Matrix ) get();
    // Jama's getArray exposes the matrix's own storage, so values are written in place without
    // calling set.
    double[][] v = x.getArray();
    int columns = x.getColumnDimension();
    int rows = x.getRowDimension();
    for ( int r = 0; r < rows; r++ )
    {
      System.arraycopy( z, row, v[ r ], 0, columns );
      row += columns;
    }
    return columns * rows;
  }

  public void assign( BaseFunction x )
  {
    set( ( ( VectorFunction ) x ).value() );
  }

  public int getElements()
  {
    Matrix x = ( Matrix ) get();
    return x.getColumnDimension() * x.getRowDimension();
  }

  public Matrix delay( double delay )
  {
    Matrix x = ( Matrix ) get();
    double[] v = new double[ x.getColumnDimension() * x.getRowDimension() ];
    getDelayedPoint( v, delay );
    // The flat sample is laid out row by row.
    return Func.matrixByRows( x.getRowDimension(), x.getColumnDimension(), v );
  }

  public Matrix delay( double delay, Matrix _default )
  {
    Matrix x = ( Matrix ) get();
    double[] v = new double[ x.getColumnDimension() * x.getRowDimension() ];

    if ( !getDelayedPoint( v, delay ) )
      return _default;
    return Func.matrixByRows( x.getRowDimension(), x.getColumnDimension(), v );
  }

  public Matrix delay( double delay, double _default )
  {
    Matrix x = ( Matrix ) get();
    double[] v = new double[ x.getColumnDimension() * x.getRowDimension() ];

    if ( !getDelayedPoint( v, delay ) )
      return new Matrix( x.getRowDimension(), x.getColumnDimension(), _default );
    return Func.matrixByRows( x.getRowDimension(), x.getColumnDimension(), v );
  }

  public void saveDelayPoint()
  {
    if ( delayFunction != null )
    {
      Matrix x = ( Matrix ) get();
      double[] v = new double[ x.getColumnDimension() * x.getRowDimension() ];
      copyMatrixToArray( x, v, 0 );
      super.saveDelayPoint( v );
    }
  }
}
