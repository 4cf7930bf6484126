/*
 * Checks where statements through a replication connection actually run. Reads containing " FROM "
 * go to the slaves in rotation, while other SQL, batches and callable statements go to the master.
 * Prepared statements are placed once, when prepared, and options set on the proxy reach the real
 * statement. The last test covers the MySQL selector's special cases. The rotation starts again at
 * slave1 for each new connection, so every test opens a fresh one.
 */
package com.quavolix.jdbc;

import static com.quavolix.jdbc.H2Servers.URL;
import static com.quavolix.jdbc.H2Servers.connect;
import static com.quavolix.jdbc.H2Servers.count;
import static com.quavolix.jdbc.H2Servers.direct;
import static com.quavolix.jdbc.H2Servers.who;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.Test;

public class StatementRoutingTest {

	private static String name(ResultSet rs) throws Exception {
		rs.next();
		return rs.getString(1);
	}

	@Test
	public void readsGoToSlavesInTurnOtherSqlToMaster() throws Exception {
		try(Connection conn=connect(URL);Statement s=conn.createStatement()){
			// getConnection returns the proxy, not a real connection.
			assertSame(conn,s.getConnection());
			ResultSet first=s.executeQuery("SELECT name FROM who");
			assertEquals("slave1",name(first));
			// Lower-case SQL is routed the same way and goes to the next slave, slave2.
			assertTrue(s.execute("select name from who"));
			assertEquals("slave2",name(s.getResultSet()));
			// Running another statement on the same Statement closes the result set that the
			// earlier one returned.
			assertTrue(first.isClosed());
			assertFalse(s.getMoreResults());
			// After slave2 the rotation wraps back to slave1.
			assertEquals("slave1",name(s.executeQuery("SELECT name FROM who")));
			// No " FROM ": the master.
			assertSame(conn.unwrap(Connection.class),s.executeQuery("SELECT 1").getStatement().getConnection());

			// The generated keys come from the master's real statement. The UPDATE changes no row
			// count, so count stays at 1,0,0.
			assertEquals(1,s.executeUpdate("INSERT INTO t(v) VALUES('plain')",Statement.RETURN_GENERATED_KEYS));
			assertTrue(s.getGeneratedKeys().next());
			assertFalse(s.execute("UPDATE t SET v='plain' WHERE v='plain'"));
			assertEquals(1,s.getUpdateCount());
			assertEquals("1,0,0",count("plain"));
		}
	}

	@Test
	public void optionsReachTheRealStatement() throws Exception {
		try(Connection conn=connect(URL);
				Statement s=conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY)){
			// Before any SQL has run, maxRows reads 0, and the values set next are applied only
			// once a real statement exists.
			assertEquals(0,s.getMaxRows());
			s.setMaxRows(2);
			s.setQueryTimeout(7);
			ResultSet rs=s.executeQuery("SELECT x FROM SYSTEM_RANGE(1,5)");
			assertTrue(rs.last());
			// Of the five rows, maxRows 2 leaves two, so last() lands on row 2, while the scroll
			// type and the timeout of 7 show up on the real statement.
			assertEquals(2,rs.getRow());
			assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE,rs.getType());
			assertEquals(7,rs.getStatement().getQueryTimeout());
			assertEquals(2,s.getMaxRows());
		}
	}

	@Test
	public void batchRunsOnMaster() throws Exception {
		try(Connection conn=connect(URL);Statement s=conn.createStatement()){
			s.addBatch("INSERT INTO t(v) VALUES('batch')");
			s.addBatch("INSERT INTO t(v) VALUES('cleared')");
			// clearBatch drops both queued inserts, including the cleared one, so only the two
			// later inserts run, giving 2,0,0 and 0,0,0.
			s.clearBatch();
			s.addBatch("INSERT INTO t(v) VALUES('batch')");
			s.addBatch("INSERT INTO t(v) VALUES('batch')");
			assertArrayEquals(new int[]{1,1},s.executeBatch());
			assertEquals("2,0,0",count("batch"));
			assertEquals("0,0,0",count("cleared"));
		}
	}

	@Test
	public void preparedRoutedAtPrepareCallableOnMaster() throws Exception {
		try(Connection conn=connect(URL)){
			PreparedStatement read=conn.prepareStatement("SELECT name FROM who");
			assertEquals("slave1",name(read.executeQuery()));
			// Running it a second time still hits slave1, because a prepared statement keeps the
			// server chosen at prepare time.
			assertEquals("slave1",name(read.executeQuery()));
			PreparedStatement write=conn.prepareStatement("INSERT INTO t(v) VALUES(?)");
			write.setString(1,"prepared");
			write.executeUpdate();
			assertEquals("1,0,0",count("prepared"));
			CallableStatement call=conn.prepareCall("SELECT name FROM who");
			// prepareCall goes to the master even for read SQL.
			assertEquals("master",name(call.executeQuery()));
		}
	}

	@Test
	public void mysqlLastInsertIdOnMasterHeartbeatAlternates() throws Exception {
		// The proxy takes these real connections as its master and only slave, and closes them
		// when it is closed.
		Connection master=direct(0),slave=direct(1);
		try(Connection conn=new ReplicationConnectionProxy(master,Arrays.asList(slave),new MysqlConnectionSelector());
				Statement s=conn.createStatement()){
			// The MySQL last_insert_id() query is sent to the master rather than to the slave.
			assertSame(master,Statements.getTargetConnection((ReplicationConnectionProxy)conn,"select last_insert_id()"));
			// A query without " FROM " goes to the master, then the slave, then the master again,
			// while who, which has " FROM ", reaches the slave.
			assertSame(master,s.executeQuery("SELECT 0").getStatement().getConnection());
			assertSame(slave,s.executeQuery("SELECT 0").getStatement().getConnection());
			assertSame(master,s.executeQuery("SELECT 0").getStatement().getConnection());
			assertEquals("slave1",who(conn));
		}
	}
}
