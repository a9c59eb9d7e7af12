/*
 * Checks that DatabaseType.forUrl picks the database from the JDBC URL, and that a URL of a kind
 * it does not know, here PostgreSQL, yields Unknown instead of an error.
 */
package cc.catalysts.cp.dao;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DatabaseTypeTest {

	@Test
	public void tellsTheDatabaseFromTheUrl() {
		assertEquals(DatabaseType.Hsql, DatabaseType.forUrl("jdbc:hsqldb:mem:test"));
		assertEquals(DatabaseType.Mysql, DatabaseType.forUrl("jdbc:mysql://db/app"));
		assertEquals(DatabaseType.SqlServer, DatabaseType.forUrl("jdbc:sqlserver://db;databaseName=app"));
		assertEquals(DatabaseType.Oracle, DatabaseType.forUrl("jdbc:oracle:thin:@db:1521:app"));
		assertEquals(DatabaseType.Unknown, DatabaseType.forUrl("jdbc:postgresql://db/app"));
	}
}
