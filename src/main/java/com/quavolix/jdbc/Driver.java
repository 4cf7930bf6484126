package com.quavolix.jdbc;

import com.quavolix.logging.Logger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 
 * @Name: Driver.java
 * @Description:
 * 
 * 实现 <code>Driver</code>接口,
 * 解析传入的数据库连接URL，从连接池中获取正确的连接。
 * 
 * URL 格式
 * 
 * replication:mysql://host1:3306,host2:3306/database_name?[jdbc-mysql-opts]
 * 
 * replication: JDBC URL 标记
 * host1 必须是 master 地址
 * host2..  是 slaver 地址
 * 
 * 如
 * replication:mysql://host1:3306,host2:3306/database_name?param=value
 * 
 */
public class Driver implements java.sql.Driver {
	private static Logger logger = Logger.getLogger(Driver.class);
	static{
		// Registering in the static block lets DriverManager find this driver as soon as the class
		// is loaded.
		try {       
			DriverManager.registerDriver(new Driver());
		} catch (SQLException e) {
			throw new RuntimeException("Can't register driver:" + Driver.class);
		}
		// Each vendor class registers itself with DriverManager when loaded. Classes not on the
		// classpath are skipped without error.
		initDriver("com.mysql.jdbc.Driver");
		initDriver("oracle.jdbc.driver.OracleDriver");
		initDriver("com.ibm.db2.jdbc.app.DB2Driver");
		initDriver("com.microsoft.jdbc.sqlserver.SQLServerDriver");
		initDriver("com.sybase.jdbc.SybDriver");
		initDriver("com.informix.jdbc.IfxDriver");
		initDriver("org.postgresql.Driver");
		initDriver("net.sourceforge.jtds.jdbc.Driver");
		//TODO can add others driver here;
	}

	/**
	 * 尝试加驱动<code>Class.forName(driverName)</code>
	 * 不成功并不会报错。
	 * @param driverName 驱动类名
	 */
	private static void initDriver(String driverName){
		try {
			Class.forName(driverName);
			logger.info(new StringBuilder("{successfully register driver} ")
			           .append(driverName)
			           .toString());
		} catch (ClassNotFoundException e) {
		}
	}
	
	@Override
	public boolean acceptsURL(String url) throws SQLException {
		// Only URLs starting with "replication:" are accepted. A null url throws
		// NullPointerException.
		if(url.startsWith(URLPrefix.URL_PREFIX)){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if(!acceptsURL(url)){
			throw new SQLException(new StringBuilder("Not support URL:")
			                              .append(url)
			                              .toString());
		}
		Connection mastConn=null;
		List<Connection> slavConns=new ArrayList<Connection>();
		// Opens the master first, then each slave in URL order. An SQLException from any of them
		// ends the call, and a failing slave first closes the connections opened before it.
		URLParser parser=new URLParser(url);
		String masterUrl=parser.getMasterUrl();
		// Every server gets the same info properties.
		mastConn=DriverManager.getConnection(masterUrl, info);
		
		try{
			for(String slavUrl:parser.getSlaverUrl()){
				Connection slavConn=DriverManager.getConnection(slavUrl, info);
				slavConns.add(slavConn);
			}
		}catch(SQLException e){
			new ReplicationConnectionProxy(mastConn,slavConns,null).close();
			throw e;
		}
		// Chosen from the master URL alone: "jdbc:mysql:" gets MySQL-specific routing, and
		// anything else gets the default.
		ConnectionSelector selector=makeConnectionSelector(masterUrl);
		logger.debug(new StringBuilder("{connection selector} ")
		                    .append(selector.getClass().getName())
		                    .toString());
		return new ReplicationConnectionProxy(mastConn,slavConns, selector);
	}

	/**
	 * 主版本号，这里写死
	 */
	@Override
	public int getMajorVersion() {
		return 1;
	}

	/**
	 * 子版本号
	 */
	@Override
	public int getMinorVersion() {
		return 1;
	}

	/**
	 * 获取主URL对应的数据库信息
	 * @param url 待封装URL
	 * @param info 属性参数
	 */
	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		URLParser parser=new URLParser(url);
		return DriverManager.getDriver(parser.getMasterUrl()).getPropertyInfo(parser.getMasterUrl(), info);
	}

	@Override
	public boolean jdbcCompliant() {
		return true;
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("getParentLogger");
	}
	/**
	 * 查看MasterURL，根据后面的JDBC相关信息来判断是否返回特定的算法
	 * @param masterUrl 主数据库URL
	 * @return
	 */
	private ConnectionSelector makeConnectionSelector(String masterUrl) {
		if (masterUrl.startsWith("jdbc:mysql:")) {
			return new MysqlConnectionSelector();
		} else {
			return new DefaultConnectionSelector();
		}
	}

}
