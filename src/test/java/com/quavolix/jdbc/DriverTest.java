/*
 * Tests the replication driver end to end against the H2 servers from H2Servers. It covers driver
 * registration and URL acceptance, how a connection opens the master and then the slaves and
 * cleans up when a slave fails, and which calls stay on the master. It also covers closing,
 * property info and debug logging. Each test opens and closes its own connection, but the servers
 * and their tables are shared for the whole run, so every test inserts its own distinct values to
 * keep the row counts exact.
 */
package com.quavolix.jdbc;

import static com.quavolix.jdbc.H2Servers.HOSTS;
import static com.quavolix.jdbc.H2Servers.URL;
import static com.quavolix.jdbc.H2Servers.connect;
import static com.quavolix.jdbc.H2Servers.count;
import static com.quavolix.jdbc.H2Servers.jdbcUrl;
import static com.quavolix.jdbc.H2Servers.who;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

public class DriverTest {

	@Test
	public void loadedDriverTakesReplicationUrlsOnly() throws Exception {
		Class.forName("com.quavolix.jdbc.Driver");
		java.sql.Driver driver=DriverManager.getDriver(URL);
		assertTrue(driver instanceof Driver);
		// A plain H2 URL without the replication prefix is refused, and connect throws with the
		// URL in the message instead of returning a connection.
		assertFalse(driver.acceptsURL("jdbc:h2:mem:x"));
		try{
			driver.connect("jdbc:h2:mem:x",new Properties());
			fail();
		}catch(SQLException e){
			assertEquals("Not support URL:jdbc:h2:mem:x",e.getMessage());
		}
	}

	@Test
	public void connectOpensMasterThenSlaves() throws Exception {
		try(Connection conn=connect(URL)){
			// unwrap yields the real master connection, while who through the proxy is a read with
			// " FROM ", so it goes to the slaves in turn: slave1 first, then slave2.
			assertTrue(((ReplicationConnectionProxy)conn).getConnectionSelector() instanceof DefaultConnectionSelector);
			assertEquals("master",who(conn.unwrap(Connection.class)));
			assertEquals("slave1",who(conn));
			assertEquals("slave2",who(conn));
		}
		// One host: no slaves, reads too on the master.
		try(Connection conn=connect("replication:"+jdbcUrl(HOSTS[0]))){
			assertEquals("master",who(conn));
		}
		// A slave that can't be reached: the master and slave1 opened before it are closed.
		int closedPort;
		try(ServerSocket closed=new ServerSocket(0,1,InetAddress.getLoopbackAddress())){
			closedPort=closed.getLocalPort();
		}
		String before=sessions();
		try{
			connect("replication:"+jdbcUrl(HOSTS[0]+","+HOSTS[1]+",127.0.0.1:"+closedPort));
			fail();
		}catch(SQLException e){
		}
		// The session counts on the master and on slave1 must match those taken before, which
		// shows that the connections already opened to them were closed.
		assertEquals(before,sessions());
	}

	/** The open sessions on the master and on slave1. */
	private static String sessions() throws SQLException {
		StringBuilder sessions=new StringBuilder();
		// Only servers 0 and 1 are counted. Each count includes this helper's own direct
		// connection, and it does so equally on both calls, so the before and after strings still
		// compare equal.
		for(int i=0;i<2;i++){
			try(Connection conn=H2Servers.direct(i);Statement s=conn.createStatement();
					ResultSet rs=s.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")){
				rs.next();
				sessions.append(rs.getInt(1)).append(' ');
			}
		}
		return sessions.toString();
	}

	@Test
	public void transactionAndSessionStateOnMasterOnly() throws Exception {
		try(Connection conn=connect(URL);Statement s=conn.createStatement()){
			Connection master=conn.unwrap(Connection.class);
			conn.setAutoCommit(false);
			conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
			s.executeUpdate("INSERT INTO t(v) VALUES('kept')");
			Savepoint savepoint=conn.setSavepoint();
			s.executeUpdate("INSERT INTO t(v) VALUES('undone')");
			conn.rollback(savepoint);
			// count uses fresh direct connections, so the uncommitted row is invisible even on the
			// master, which gives 0,0,0; after commit it reads 1,0,0, and the slaves stay at 0
			// because nothing copies rows between these servers.
			assertEquals("0,0,0",count("kept"));
			conn.commit();
			assertEquals("1,0,0",count("kept"));
			assertEquals("0,0,0",count("undone"));
			assertFalse(master.getAutoCommit());
			assertEquals(Connection.TRANSACTION_SERIALIZABLE,master.getTransactionIsolation());
			conn.setSchema("INFORMATION_SCHEMA");
			assertEquals("INFORMATION_SCHEMA",master.getSchema());
			// A slave keeps what it opened with.
			Connection slave=s.executeQuery("SELECT name FROM who").getStatement().getConnection();
			assertTrue(slave.getAutoCommit());
			assertEquals("PUBLIC",slave.getSchema());
		}
	}

	@Test
	public void factsAndFactoriesFromMaster() throws Exception {
		try(Connection conn=connect(URL)){
			// The metadata reports the master's plain jdbc URL, not the replication URL.
			assertEquals(jdbcUrl(HOSTS[0]),conn.getMetaData().getURL());
			assertTrue(conn.isValid(1));
			assertNotNull(conn.createClob());
			assertTrue(conn.isWrapperFor(org.h2.jdbc.JdbcConnection.class));
		}
	}

	@Test
	public void closeClosesEveryServerPastAFailure() throws Exception {
		Connection conn=connect(URL);
		// The slave connection is captured before close so that its state can be checked
		// afterwards.
		Connection slave=conn.createStatement().executeQuery("SELECT name FROM who").getStatement().getConnection();
		conn.close();
		assertTrue(conn.isClosed());
		assertTrue(slave.isClosed());

		// This master throws from every method, including close, yet both slave connections must
		// still end up closed.
		Connection failing=(Connection)Proxy.newProxyInstance(getClass().getClassLoader(),new Class<?>[]{Connection.class},
				(proxy,method,args)->{throw new SQLException("down");});
		Connection s1=H2Servers.direct(1),s2=H2Servers.direct(2);
		new ReplicationConnectionProxy(failing,Arrays.asList(s1,s2),new DefaultConnectionSelector()).close();
		assertTrue(s1.isClosed());
		assertTrue(s2.isClosed());
	}

	@Test
	public void driverFactsAndMasterPropertyInfo() throws Exception {
		Class.forName("com.quavolix.jdbc.Driver");
		java.sql.Driver driver=DriverManager.getDriver(URL);
		Map<String,String> info=new HashMap<String,String>();
		// Both expected values come from the first host and the path only: PGHOST is h1, not h2,
		// and PGDBNAME is db.
		for(DriverPropertyInfo property:driver.getPropertyInfo("replication:jdbc:postgresql://h1:5432,h2/db",new Properties())){
			info.put(property.name,property.value);
		}
		assertEquals("h1",info.get("PGHOST"));
		assertEquals("db",info.get("PGDBNAME"));
		assertEquals("1.1",driver.getMajorVersion()+"."+driver.getMinorVersion());
		assertTrue(driver.jdbcCompliant());
	}

	@Test
	public void logsParsedUrlsAndRoutingAtDebug() throws Exception {
		final List<String> debug=new ArrayList<String>();
		Handler handler=new Handler(){
			@Override
			public void publish(LogRecord record){
				// Only FINE records are kept, which is the level that Logger.debug writes.
				if(record.getLevel()==Level.FINE){
					debug.add(record.getMessage());
				}
			}
			@Override
			public void flush(){
			}
			@Override
			public void close(){
			}
		};
		// The handler sits on the common parent logger, and setting FINE there lets child loggers
		// that have no level of their own pass debug records. The finally block removes the
		// handler and resets the level to inherited, so later tests are not affected.
		java.util.logging.Logger jul=java.util.logging.Logger.getLogger("com.quavolix");
		jul.setLevel(Level.FINE);
		jul.addHandler(handler);
		try(Connection conn=connect(URL)){
			who(conn);
		}finally{
			jul.removeHandler(handler);
			jul.setLevel(null);
		}
		// With connect(URL), the master URL is the first host and HOSTS[2] is one of the slaves.
		// The single read made by who goes to the first slave, HOSTS[1], so it is logged with that
		// URL in brackets, followed by the SQL.
		assertTrue(debug.contains("{master url} "+jdbcUrl(HOSTS[0])));
		assertTrue(debug.contains("{slaver url} "+jdbcUrl(HOSTS[2])));
		assertTrue(debug.contains("{selector url}["+jdbcUrl(HOSTS[1])+"]SELECT name FROM who"));
	}
}
