package com.xj.anylogic;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Hashtable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * DataSource through the JDBC-ODBC bridge stand-in (stubs/sun/jdbc/odbc), which hands
 * jdbc:odbc:&lt;name&gt; on to the JDBC URL in the system property jdbc.odbc.&lt;name&gt;.
 */
class DataSourceTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes, so every
	 * source sees the same tables.
	 */
	static final String H2 = "jdbc:h2:mem:dstest;DB_CLOSE_DELAY=-1";
	static Connection db; // keeps the in-memory database for the whole class

	@BeforeAll
	static void fill() throws Exception {
		// The DSN name and the file path both map to the same database, so the file source below
		// reads this table too.
		System.setProperty("jdbc.odbc.Cities", H2);
		System.setProperty("jdbc.odbc.C:/data/cities.xls", H2);
		db = DriverManager.getConnection(H2);
		Statement st = db.createStatement();
		st.execute("CREATE TABLE city (name VARCHAR(20), pop INT, area DOUBLE PRECISION, capital BOOLEAN)");
		PreparedStatement ps = db.prepareStatement("INSERT INTO city VALUES (?, ?, ?, ?)");
		Object[][] rows = { { "Oslo", 700, 454.0, true }, { "Bergen", 285, 445.5, false } };
		for (Object[] r : rows) {
			for (int i = 0; i < 4; i++)
				ps.setObject(i + 1, r[i]);
			ps.executeUpdate();
		}
	}

	/** Every query kind of a DSN source, and a file source found by its DBQ file. */
	@Test
	void queries() throws Exception {
		DataSource ds = new DataSource(false, null, null, "Cities", null, null);
		// Values come back as strings. A query with no row gives null.
		assertEquals("700", ds._getValue("SELECT pop FROM city WHERE name = 'Oslo'"));
		assertNull(ds._getValue("SELECT pop FROM city WHERE name = 'Rome'"));

		Hashtable row = ds._getRow("SELECT name, pop FROM city WHERE pop < 500");
		// Keys are column names as the database reports them, upper case here.
		assertEquals("Bergen", row.get("NAME"));
		assertEquals("285", row.get("POP"));

		// One array row per record, in query order.
		double[][] m = (double[][]) ds._getMatrix("SELECT pop, area FROM city ORDER BY pop", "double");
		assertArrayEquals(new double[] { 285, 445.5 }, m[0]);
		assertArrayEquals(new double[] { 700, 454.0 }, m[1]);
		String[][] s = (String[][]) ds._getMatrix("SELECT name FROM city ORDER BY pop", "String");
		assertEquals("Oslo", s[1][0]);
		// A type name other than those used above gives null.
		assertNull(ds._getMatrix("SELECT name FROM city", "char"));

		ResultSet rs = ds._getResultSet("SELECT COUNT(*) FROM city");
		assertTrue(rs.next());
		assertEquals(2, rs.getInt(1));

		rs = ds._getTableResultSet("city", null, null, null);
		assertEquals(4, rs.getMetaData().getColumnCount());
		assertTrue(rs.next() && rs.next() && !rs.next());

		// The arguments are column, field and value: the column of rows whose field equals the
		// value. The value is an SQL literal, quotes included.
		rs = ds._getTableResultSet("city", "area", "name", "'Bergen'");
		assertEquals(1, rs.getMetaData().getColumnCount());
		assertTrue(rs.next());
		assertEquals(445.5, rs.getDouble(1));
		assertFalse(rs.next());

		rs = ds._getQueryResultSet("SELECT name, pop FROM city WHERE capital", "name", null, null);
		assertTrue(rs.next());
		assertEquals("Oslo", rs.getString(1));
		assertFalse(rs.next());

		// Pop is restored right after, because loadDependentParams expects Bergen at 285.
		assertTrue(ds._modify("UPDATE city SET pop = pop + 1 WHERE name = 'Bergen'"));
		assertEquals("286", ds._getValue("SELECT pop FROM city WHERE name = 'Bergen'"));
		assertTrue(ds._modify("UPDATE city SET pop = pop - 1 WHERE name = 'Bergen'"));
		// A failing statement gives false rather than throwing.
		assertFalse(ds._modify("UPDATE nosuchtable SET x = 1"));

		assertEquals(Types.INTEGER, ds._getFieldType("city", "pop").intValue());
		assertEquals(Types.VARCHAR, ds._getFieldType("city", "name").intValue());

		DataSource file = new DataSource(true, "C:/data/cities.xls", "Microsoft Excel Driver (*.xls)", null, null, null);
		assertEquals("Oslo", file._getValue("SELECT name FROM city WHERE capital"));
	}

	/** disconnectAll closes every source's connection; the next query opens a new one. */
	@Test
	void disconnectAllAndReconnect() throws Exception {
		DataSource a = new DataSource(false, null, null, "Cities", null, null);
		DataSource b = new DataSource(false, null, null, "Cities", null, null);
		assertNotNull(a._getValue("SELECT 1"));
		assertNotNull(b._getValue("SELECT 1"));
		Connection ca = a._getConnection(), cb = b._getConnection();
		DataSource.disconnectAll();
		assertTrue(ca.isClosed() && cb.isClosed());
		// After disconnectAll the connection is null until the next query opens one.
		assertNull(a._getConnection());
		assertEquals("2", a._getValue("SELECT COUNT(*) FROM city"));
		assertNotSame(ca, a._getConnection());
		assertFalse(a._getConnection().isClosed());
	}

	/**
	 * A model whose parameter city is tied to table city: setting it at start (from the
	 * arguments, as a main passes them) loads pop, area and capital of that row; the model's
	 * destruction disconnects the source. Then the query path (Q^), a key the query lacks, and
	 * a source class that does not exist.
	 */
	@Test
	void loadDependentParams() {
		CityModel m = new CityModel();
		Engine.setStopConditionTime(1);
		Engine.setRoot(m);
		Engine.start(new String[] { "city=Oslo" });
		assertEquals(700, m.pop);
		assertEquals(454.0, m.area);
		assertTrue(m.capital);
		// Destroying the model at the end of the run closed the source's connection.
		assertNull(CityDb.ds._getConnection());

		// "Q^big" runs CityDb.big, which holds only pop > 500. Bergen is not there, so no field
		// changes.
		m.table = "Q^big";
		m.set_city("Bergen"); // not in the query: nothing loaded
		assertEquals(0, m.loaded);
		assertEquals(700, m.pop);
		m.table = "Q^all";
		m.set_city("Bergen");
		assertEquals(1, m.loaded);
		assertEquals(285, m.pop);
		assertFalse(m.capital);
		m.source = "NoSuchDb";
		m.set_city("Oslo");
		// A source class that cannot be found gives -1, and the fields keep their values.
		assertEquals(-1, m.loaded);
		assertEquals(285, m.pop);
	}

	public static class CityModel extends ActiveObject {
		public String city = "";
		public int pop;
		public double area;
		public boolean capital;
		String source = "CityDb", table = "T^city";
		int loaded;

		public String get_city() { return city; }
		/**
		 * Loaded counts the rows applied: 1 for a row, 0 for none, -1 for failure.
		 */
		public void set_city(String v) { city = v; loaded = loadDependentParams("city", v); }
		public int get_pop() { return pop; }
		public void set_pop(int v) { pop = v; }
		public double get_area() { return area; }
		public void set_area(double v) { area = v; }
		public boolean get_capital() { return capital; }
		public void set_capital(boolean v) { capital = v; }

		protected Hashtable getDataBaseAssociation() {
			Hashtable h = new Hashtable();
			// Each entry is source class, then T^table or Q^query method, then column.
			h.put("city", source + "." + table + ".name");
			h.put("pop", source + "." + table + ".pop");
			h.put("area", source + "." + table + ".area");
			h.put("capital", source + "." + table + ".capital");
			return h;
		}
	}

	/** A source name with no setting is a failed connection: queries give null / false. */
	@Test
	void sourceWithoutSettingFails() {
		DataSource ds = new DataSource(false, null, null, "Nowhere", null, null);
		assertFalse(ds._connect());
		assertNull(ds._getConnection());
		assertNull(ds._getValue("SELECT 1"));
		assertNull(ds._getTableResultSet("city", null, null, null));
		assertFalse(ds._modify("DELETE FROM city"));
	}
}

/** A data source class as the model's package holds it: looked up by name, with static queries. */
class CityDb {
	static DataSource ds = new DataSource(false, null, null, "Cities", null, null);

	public static ResultSet getTableResultSet(String table, String column, String field, String value) {
		return ds._getTableResultSet(table, column, field, value);
	}

	public static ResultSet all(String column, String field, String value) {
		return ds._getQueryResultSet("SELECT * FROM city", column, field, value);
	}

	public static ResultSet big(String column, String field, String value) {
		return ds._getQueryResultSet("SELECT * FROM city WHERE pop > 500", column, field, value);
	}
}
