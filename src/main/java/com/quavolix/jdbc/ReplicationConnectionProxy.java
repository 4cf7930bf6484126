/*
 * Presents one master connection and a list of slave connections as a single JDBC Connection.
 * Plain and prepared statements are created with this proxy passed in, through
 * ReplicationStatementProxy and Statements. Callable statements and every other Connection call,
 * including transaction control, metadata and settings, go straight to the master. Slave
 * connections are handed out in round-robin order by nextSlaverConnection, which the selector
 * calls, and closing the proxy closes the master and then each slave.
 */
package com.quavolix.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * 
 * @Name: ReplicationConnectionProxy.java
 * @Description:
 * 
 * 
 * 代理查询SQL，并执行
 * 
 *
 */
public class ReplicationConnectionProxy implements Connection  {
    /**
     * Receives all delegated calls and is the fallback when there are no slaves.
     */
    private final Connection masterConn;
    /**
     * Kept as the list passed in, and the round-robin iterator walks this same list.
     */
    private final List<Connection> slaverConns;
    /**
     * Round-robin position; null until the first slave request and replaced by a fresh iterator
     * once exhausted.
     */
    private Iterator<Connection> slaverIt;
    /**
     * Chooses master or slave for each SQL; Driver passes null when it builds a proxy only to
     * close connections after a slave failed to open.
     */
    private ConnectionSelector selector;
    /**
     * 
     * @param masterConn
     * @param slaverConns
     * @param selector
     */
	public ReplicationConnectionProxy(Connection masterConn,List<Connection> slaverConns,ConnectionSelector selector) {
		this.masterConn=masterConn;
        this.slaverConns=slaverConns;
        this.selector=selector;
	}
	
	/**
	 * Returns null for a proxy built without a selector.
	 */
	public ConnectionSelector getConnectionSelector(){
		return selector;
	}

	protected Connection getMasterConnection(){
		return this.masterConn;
	}
	/**
	 * Synchronized so concurrent callers do not interleave on the shared iterator; with slaves
	 * [s1, s2] successive calls return s1, s2, s1, s2, and with an empty list every call returns
	 * the master.
	 */
	protected synchronized Connection nextSlaverConnection(){
		// Restarting the iterator once it is exhausted is what makes the order wrap around.
		if(slaverIt==null || !slaverIt.hasNext()){
			slaverIt=this.slaverConns.iterator();
		}
		if(slaverIt.hasNext()){
			return slaverIt.next();
		}else{
			// Reached only when the slave list is empty.
			return this.masterConn;
		}
	}

	@Override
	public void clearWarnings() throws SQLException {
		masterConn.clearWarnings();
	}

	@Override
	public void close() throws SQLException {
		// The master is closed first, then each slave in list order.
		closeConnection(this.masterConn);
		for(Connection slavConn:slaverConns){
			closeConnection(slavConn);
		}
	}
	/**
	 * Swallows any exception, so one broken connection does not stop the others from closing and
	 * close never reports a failure.
	 */
	private void closeConnection(Connection conn){
		try{
			conn.close();
		}catch(Exception ex){

		}
	}
	@Override
	public void commit() throws SQLException {
		// Commits on the master only; no slave connection is committed.
		masterConn.commit();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements)
			throws SQLException {
		return masterConn.createArrayOf(typeName, elements);
	}

	@Override
	public Blob createBlob() throws SQLException {
		return masterConn.createBlob();
	}

	@Override
	public Clob createClob() throws SQLException {
		return masterConn.createClob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return masterConn.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return masterConn.createSQLXML();
	}

	@Override
	public Statement createStatement() throws SQLException {
		// The statement is built before any SQL is known and holds this proxy instead of a
		// physical connection.
		return new ReplicationStatementProxy(this);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency)
			throws SQLException {
		return new ReplicationStatementProxy(this,resultSetType,resultSetConcurrency);
	}

	@Override
	public Statement createStatement(int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return new ReplicationStatementProxy(this,resultSetType,resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes)
			throws SQLException {
		return masterConn.createStruct(typeName, attributes);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		// Auto-commit is read here and set below on the master alone; slave connections are left
		// unchanged.
		return masterConn.getAutoCommit();
	}

	@Override
	public String getCatalog() throws SQLException {
		return masterConn.getCatalog();
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return masterConn.getClientInfo();
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		return masterConn.getClientInfo(name);
	}

	@Override
	public int getHoldability() throws SQLException {
		return masterConn.getHoldability();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return masterConn.getMetaData();
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return masterConn.getTransactionIsolation();
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return masterConn.getTypeMap();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return masterConn.getWarnings();
	}

	@Override
	public boolean isClosed() throws SQLException {
		// Reflects only the master, so a closed slave does not make this return true.
		return masterConn.isClosed();
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return masterConn.isReadOnly();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		// Checks the master only; slave connections are not tested.
		return masterConn.isValid(timeout);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		return masterConn.nativeSQL(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		// Callable statements bypass the selector and run on the master.
		return masterConn.prepareCall(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		return masterConn.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return masterConn.prepareCall(sql, resultSetType, resultSetConcurrency,
				resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		// Unlike createStatement, the SQL is known here and is passed along with this proxy.
		return Statements.prepareStatement(this,sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
			throws SQLException {
		return Statements.prepareStatement(this,sql, autoGeneratedKeys);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException {
		return Statements.prepareStatement(this,sql, columnIndexes);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException {
		return Statements.prepareStatement(this,sql, columnNames);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		return Statements.prepareStatement(this,sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return Statements.prepareStatement(this,sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		masterConn.releaseSavepoint(savepoint);
	}

	@Override
	public void rollback() throws SQLException {
		// Rolls back the master only, matching commit.
		masterConn.rollback();
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		masterConn.rollback(savepoint);
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		masterConn.setAutoCommit(autoCommit);
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		masterConn.setCatalog(catalog);

	}

	@Override
	public void setClientInfo(Properties properties)
			throws SQLClientInfoException {
		masterConn.setClientInfo(properties);

	}

	@Override
	public void setClientInfo(String name, String value)
			throws SQLClientInfoException {
		masterConn.setClientInfo(name, value);

	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		masterConn.setHoldability(holdability);
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		// The read-only flag is applied to the master only, not to the slaves that serve queries.
		masterConn.setReadOnly(readOnly);
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return masterConn.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		return masterConn.setSavepoint(name);
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		masterConn.setTransactionIsolation(level);
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		masterConn.setTypeMap(map);
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		masterConn.setSchema(schema);
	}

	@Override
	public String getSchema() throws SQLException {
		return masterConn.getSchema();
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		masterConn.abort(executor);
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		masterConn.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return masterConn.getNetworkTimeout();
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return masterConn.isWrapperFor(iface);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Unwrapping answers from the master, not from this proxy or any slave.
		return masterConn.unwrap(iface);
	}
}
