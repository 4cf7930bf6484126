/*
 * Holds statement options recorded before the real Statement exists and replays them onto it once
 * it does. Every field stays null until set, and bound copies only the non-null fields, always in
 * the same order from maxFieldSize to poolable. An option never set leaves the real Statement's
 * own default untouched.
 */
package com.quavolix.jdbc;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * 
 * @Name: StatementOpts.java
 * @Description:
 *  <code>ReplicationStatementProxy</code> 在 SQL 未知时设置的选项。
 *  未设置的为 null，<code>bound</code> 只把设置过的选项交给真正的 <code>java.sql.Statement</code>。
 *
 */
public class StatementOpts {
	Integer maxFieldSize;
	Integer maxRows;
	Boolean escapeProcessing;
	Integer queryTimeout;
	String cursorName;
	Integer fetchDirection;
	Integer fetchSize;
	Boolean poolable;

	/**
	 * 把设置过的选项设置到 <code>statement</code>
	 * @param statement 真正执行 SQL 的 <code>java.sql.Statement</code>
	 * @throws SQLException
	 */
	protected void bound(Statement statement) throws SQLException {
		// If any setter throws SQLException, the options after it are not applied.
		if(maxFieldSize!=null){
			statement.setMaxFieldSize(maxFieldSize.intValue());
		}
		if(maxRows!=null){
			statement.setMaxRows(maxRows.intValue());
		}
		if(escapeProcessing!=null){
			statement.setEscapeProcessing(escapeProcessing.booleanValue());
		}
		if(queryTimeout!=null){
			statement.setQueryTimeout(queryTimeout.intValue());
		}
		if(cursorName!=null){
			statement.setCursorName(cursorName);
		}
		if(fetchDirection!=null){
			statement.setFetchDirection(fetchDirection.intValue());
		}
		if(fetchSize!=null){
			statement.setFetchSize(fetchSize.intValue());
		}
		if(poolable!=null){
			statement.setPoolable(poolable.booleanValue());
		}
	}
}
