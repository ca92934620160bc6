// Stands in for the JDBC-ODBC bridge (sun.jdbc.odbc.JdbcOdbcDriver) that Java no longer ships.
package sun.jdbc.odbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A java.sql.Driver for "jdbc:odbc:" URLs that hands each connection on to a
 * served JDBC driver. It registers itself with DriverManager when the class is
 * loaded (DataSource does Class.forName("sun.jdbc.odbc.JdbcOdbcDriver")).
 * <p>
 * Setting: the system property <code>jdbc.odbc.&lt;source name&gt;</code> gives the
 * JDBC URL of the real database, for example
 * <code>-Djdbc.odbc.Sales=jdbc:h2:./sales</code> for <code>jdbc:odbc:Sales</code>.
 * For a file source (<code>jdbc:odbc:DRIVER={...};DBQ=&lt;file&gt;;...</code>) the
 * DBQ value is the name looked up: <code>-Djdbc.odbc.C:/data/book.xls=jdbc:h2:...</code>.
 * The driver of that URL must be on the class path. Login and password are
 * passed on unchanged. A source name with no setting fails with an
 * SQLException, so DataSource reports a failed connection.
 */
public class JdbcOdbcDriver implements Driver
{
	public static final String URL_PREFIX = "jdbc:odbc:";
	public static final String PROPERTY_PREFIX = "jdbc.odbc.";

	static
	{
		try
		{
			DriverManager.registerDriver(new JdbcOdbcDriver());
		}
		catch (SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Returns the source name of a jdbc:odbc: URL: the DBQ file of a connection string, else the rest of the URL. */
	static String sourceName(String url)
	{
		String sDSN = url.substring(URL_PREFIX.length());
		String[] attrs = sDSN.split(";");
		for (int i = 0; i < attrs.length; i++)
		{
			if (attrs[i].regionMatches(true, 0, "DBQ=", 0, 4))
			{
				return attrs[i].substring(4);
			}
		}
		return sDSN;
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
		{
			return null;
		}
		String sName = sourceName(url);
		String sTarget = System.getProperty(PROPERTY_PREFIX + sName);
		if (sTarget == null)
		{
			throw new SQLException("No database set for ODBC source " + sName
					+ " (system property " + PROPERTY_PREFIX + sName + ")");
		}
		// Connects through the JDBC URL set in a system property; the JDBC-ODBC bridge itself went
		// through an ODBC driver manager.
		return DriverManager.getConnection(sTarget, info);
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(URL_PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
