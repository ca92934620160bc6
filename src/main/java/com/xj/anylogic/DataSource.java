package com.xj.anylogic;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Class provides access to ODBC data sources, either by data source name
 * or file based (e.g. MS Excel workbooks).
 */ 

public class DataSource
{
	/**
	 * Every constructed instance is added here so that disconnectAll reaches all of them.
	 */
	private static ArrayList dataSources = new ArrayList(3);
	private boolean m_bFileBased;
	private String m_sFileName;
	private String m_sDriverDescr;
	private String m_sOdbcSourceName;
	private String m_sLogin;
	private String m_sPassword;
	/**
	 * This closes each statement and connection but keeps the sources in the list. A later query
	 * on a source opens a new connection.
	 */
	static void disconnectAll()
	{
		for(int i=0; i< dataSources.size(); i++)
		{
			((DataSource)dataSources.get(i))._disconnect();
		}
	}

	protected Connection connection = null;
	protected Statement statement = null;

	public DataSource(
			boolean bFileBased,
			String sFileName,
			String sDriverDescr,
			String sOdbcSourceName,
			String sLogin,
			String sPassword)
	{
		m_bFileBased = bFileBased;
		m_sFileName = sFileName;
		m_sDriverDescr = sDriverDescr;
		m_sOdbcSourceName = sOdbcSourceName;
		m_sLogin = sLogin;
		m_sPassword = sPassword;
		
		dataSources.add(this);
	}

	/** Returns database connection. */
	public Connection _getConnection()
	{
		return connection;
	}

	/** Returns statement. */
	public Statement _getStatement()
	{
		return statement;
	}

	/** Connects to ODBC data source. */
	public boolean _connect()
	{
		// If a connection is already open, it is reused and no new one is opened.
		if (connection != null)
		{
			return true;
		}

		try
		{
			// Load the JDBC-ODBC bridge driver and open a new connection
			Class.forName ( "sun.jdbc.odbc.JdbcOdbcDriver" );

			String sDSN;
			
			if (m_bFileBased)
			{
				// A file-based source builds a driver connection string from the driver
				// description and the file path, opened writable.
				sDSN = "DRIVER={" + m_sDriverDescr + "};"
						+ "DBQ=" + m_sFileName + ";"
						+ "READONLY=FALSE";
				
				if (m_sFileName.endsWith(".xls"))
				{
					// For .xls workbooks, HDR=NO makes the first sheet row read as data, not as
					// column names.
					sDSN += ";HDR=NO";
				}
			}
			else
			{
				sDSN = m_sOdbcSourceName;
			}

			System.out.println("DSN: " + sDSN);

			connection = DriverManager.getConnection ("jdbc:odbc:" + sDSN, m_sLogin, m_sPassword);

			System.out.println("Con: " + connection);
			return true;
		}
		catch ( Throwable e)
		{
			// Any failure, including a missing driver class, is printed and reported as false.
			// Query methods then return null or false.
			System.out.println(e);
			return false;
		}
	}

	/** Closes connection to an ODBC database */
	public boolean _disconnect()
	{
		try
		{
			// Close statement and ODBC connection
			if (statement != null)
			{
				statement.close();
				statement = null;
			}
			if (connection != null)
			{
				connection.close();
				connection = null;
			}

			return true;
		}
		catch ( Throwable e)
		{
			System.out.println(e);
			// The connection is dropped even when closing fails, so the next call opens a new one.
			// A statement that failed to close is dropped too, and its connection is still closed.
			statement = null;
			try { if (connection != null) connection.close(); } catch ( Throwable e2) {}
			connection = null;
			return false;
		}
	}

	/** Returns a value from an ODBC database table for the first column in the first row
	 * Requests for variable cannot be made at the same time with any other ODBC request */
	public String _getValue(String sQuery)
	{
		if (connection == null)
		{
			if (!_connect())
			{
				return null;
			}
		}

		try
		{
			// One Statement is shared by every query of this source. JDBC closes a statement's
			// open ResultSet when it executes again, so requests must not overlap.
			if (statement == null)
			{
				statement = connection.createStatement();
			}
			ResultSet rs = statement.executeQuery(sQuery);

			// No rows gives null, the same result as an error.
			if (rs.next() == false)
			{
				rs.close();
				return null;
			}
			else
			{
				String sRes = rs.getString (1);
				rs.close();
				return sRes;
			}
		}
		catch ( Throwable e)
		{
			System.out.println(e);
			return null;
		}
	}

	/** Returns values from the first row of the result from an ODBC database.
	 * Result is a hash with column names as keys and data in string values.
	 * Requests for variable cannot be made at the same time with any other ODBC request */
	public Hashtable _getRow(String sQuery)
	{
		if (connection == null)
		{
			if (!_connect())
			{
				return null;
			}
		}

		try
		{
			if (statement == null)
			{
				statement = connection.createStatement();
			}
			ResultSet rs = statement.executeQuery(sQuery);

			if (rs.next() == false)
			{
				rs.close();
				return null;
			}
			else
			{
				Hashtable hash = new Hashtable();
				for(int i=1; i<=rs.getMetaData().getColumnCount(); i++)
				{
					String sName = rs.getMetaData().getColumnName(i);
					// Hashtable rejects null values, so a SQL NULL in any column makes the whole
					// call return null.
					String sVal = rs.getString(sName);
					hash.put(sName, sVal);
				}

				rs.close();
				return hash;
			}
		}
		catch ( Throwable e)
		{
			System.out.println(e);
			return null;
		}
	}

	/** Returns data set from the result set from an ODBC database.
	 * @param sType specifies one of the types: byte, short, int, long, float, double, boolean, String
	 * Requests for variable cannot be made at the same time with any other ODBC request */
	public Object _getMatrix(String sQuery, String sType)
	{
		// An unknown type name returns null before any connection attempt.
		if (!(sType.equals("byte")
				|| sType.equals("short")
				|| sType.equals("int")
				|| sType.equals("long")
				|| sType.equals("float")
				|| sType.equals("double")
				|| sType.equals("boolean")
				|| sType.equals("String")))
		{
			return null;
		}

		if (connection == null)
		{
			if (!_connect())
			{
				return null;
			}
		}

		try
		{
			if (statement == null)
			{
				statement = connection.createStatement();
			}
			ResultSet rs = statement.executeQuery(sQuery);

			int iSz = rs.getMetaData().getColumnCount();
			if (iSz == 0)
			{
				rs.close();
				return null;
			}

			Vector list = new Vector();

			while (rs.next())
			{
				// Each row becomes its own array of the requested type. That array later becomes
				// one row of the result.
				Object array_row = new Object();
				if (sType.equals("byte")) array_row = new byte[iSz];
				if (sType.equals("short")) array_row = new short[iSz];
				if (sType.equals("int")) array_row = new int[iSz];
				if (sType.equals("long")) array_row = new long[iSz];
				if (sType.equals("float")) array_row = new float[iSz];
				if (sType.equals("double")) array_row = new double[iSz];
				if (sType.equals("boolean")) array_row = new boolean[iSz];
				if (sType.equals("String")) array_row = new String[iSz];

				for(int i=0; i<iSz; i++)
				{
					if (sType.equals("byte")) ((byte[])array_row)[i] = rs.getByte(i+1);
					if (sType.equals("short")) ((short[])array_row)[i] = rs.getShort(i+1);
					if (sType.equals("int")) ((int[])array_row)[i] = rs.getInt(i+1);
					if (sType.equals("long")) ((long[])array_row)[i] = rs.getLong(i+1);
					if (sType.equals("float")) ((float[])array_row)[i] = rs.getFloat(i+1);
					if (sType.equals("double")) ((double[])array_row)[i] = rs.getDouble(i+1);
					if (sType.equals("boolean")) ((boolean[])array_row)[i] = rs.getBoolean(i+1);
					// The JDBC getters read SQL NULL as 0 for numeric types and false for boolean.
					if (sType.equals("String")) ((String[])array_row)[i] = rs.getString(i+1);
				}

				list.add(array_row);
			}

			int iRows = list.size();
			// An empty result gives null, not an empty matrix.
			if (iRows == 0)
			{
				rs.close();
				return null;
			}

			// The inner arrays allocated here are replaced by the row arrays. Three rows of two
			// "double" columns give a double[3][2], which callers cast to match sType.
			Object result = new Object();
			if (sType.equals("byte")) result = new byte[iRows][iSz];
			if (sType.equals("short")) result = new short[iRows][iSz];
			if (sType.equals("int")) result = new int[iRows][iSz];
			if (sType.equals("long")) result = new long[iRows][iSz];
			if (sType.equals("float")) result = new float[iRows][iSz];
			if (sType.equals("double")) result = new double[iRows][iSz];
			if (sType.equals("boolean")) result = new boolean[iRows][iSz];
			if (sType.equals("String")) result = new String[iRows][iSz];
			for(int i=0; i<iRows; i++)
			{
				Object row = list.get(i);
				if (sType.equals("byte")) ((byte[][])result)[i] = (byte[])row;
				if (sType.equals("short")) ((short[][])result)[i] = (short[])row;
				if (sType.equals("int")) ((int[][])result)[i] = (int[])row;
				if (sType.equals("long")) ((long[][])result)[i] = (long[])row;
				if (sType.equals("float")) ((float[][])result)[i] = (float[])row;
				if (sType.equals("double")) ((double[][])result)[i] = (double[])row;
				if (sType.equals("boolean")) ((boolean[][])result)[i] = (boolean[])row;
				if (sType.equals("String")) ((String[][])result)[i] = (String[])row;
			}

			rs.close();
			return result;
		}
		catch ( Throwable e)
		{
			System.out.println(e);
			return null;
		}
	}

	/** Returns ResultSet for a predefined table. */
	public ResultSet _getTableResultSet(String sTable, String sColumn, String sConditionField, String sConditionValue)
	{
		return _getQueryResultSet("SELECT * FROM " + sTable, sColumn, sConditionField, sConditionValue);
	}
	/** Returns ResultSet for a predefined or dynamic query. */
	public ResultSet _getQueryResultSet(String sQuery, String sColumn, String sConditionField, String sConditionValue)
	{
		if (sColumn != null)
		{
			// The column choice and filter wrap the query as a subquery. The filter only applies
			// when sColumn is set, and sConditionValue is inserted as is, so text values need
			// their own quotes.
			sQuery = "SELECT " + sColumn + " FROM (" + sQuery + ")";
			if (sConditionField != null)
			{
				sQuery += " WHERE " + sConditionField + " = " + sConditionValue;
			}
		}

		return _getResultSet(sQuery);
	}

	public ResultSet _getResultSet(String sQuery)
	{
		if (connection == null)
		{
			if (!_connect())
			{
				return null;
			}
		}

		try
		{
			if (statement == null)
			{
				statement = connection.createStatement();
			}
			// The returned set stays open for the caller. The next query on this source closes it.
			return statement.executeQuery(sQuery);
		}
		catch ( Throwable e)
		{
			System.out.println(e);
			return null;
		}
	}

	/** Modifies ODBC database with an SQL query */
	public boolean _modify(String sQuery)
	{
		if (connection == null)
		{
			if (!_connect())
			{
				return false;
			}
		}

		try
		{
			if (statement == null)
			{
				statement = connection.createStatement();
			}
			// The update count is discarded; true only means no exception was thrown.
			statement.executeUpdate(sQuery);

			return true;
		}
		catch ( Throwable e)
		{
			System.out.println(e);
			return false;
		}
	}

	public Integer _getFieldType(String sTable, String sField)
	{
		if (connection == null)
		{
			if (!_connect())
			{
				return null;
			}
		}

		try
		{
			if (statement == null)
			{
				statement = connection.createStatement();
			}
			String sQuery = "SELECT " + sField + " FROM " + sTable;
			ResultSet rs = statement.executeQuery(sQuery);

			// The result is a java.sql.Types code for the first selected column.
			int iType = rs.getMetaData().getColumnType(1);
			rs.close();
			return new Integer(iType);
		}
		catch ( Throwable e)
		{
			System.out.println(e);
			return null;
		}
	}

	/** Returns Excel data in one cell from a requested sheet. */
	private String _getExcelData(String sSheetName, int iRow, int iCol)
	{
		// The column number maps to one letter: iCol 3 with iRow 5 gives "C5". Only columns 1 to
		// 26 map to A to Z.
		String sCell = "" + (char)('A' + iCol - 1) + iRow;

		try
		{
			ResultSet rs = _getResultSet("SELECT * FROM [" + sSheetName + "$" + sCell + ":" + sCell + "]");
			return rs.getMetaData().getColumnName(1);
		}
		catch ( Throwable e)
		{
			return null;
		}
	}

	protected void finalize()
	{
		_disconnect();

		// Delete from the source list
		for (Iterator iter=dataSources.iterator(); iter.hasNext(); )
		{
			if (((DataSource)iter.next()).equals(this))
			{
				iter.remove();
				return;
			}
		}
	}
}
