/*
 * Guesses the database type from a JDBC URL.
 */
package cc.catalysts.cp.dao;

public enum DatabaseType {

	Hsql,
	Mysql,
	SqlServer,
	Oracle,
	Unknown;

	public static DatabaseType forUrl(String url) {
		return url.contains("hsqldb") ? DatabaseType.Hsql
				: url.contains("mysql") ? DatabaseType.Mysql
					: url.contains("sqlserver") ? DatabaseType.SqlServer
						: url.contains("oracle") ? DatabaseType.Oracle
							: DatabaseType.Unknown;
	}
}
