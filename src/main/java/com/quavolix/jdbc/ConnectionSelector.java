package com.quavolix.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 
 * @Name: ConnectionSelector.java
 * @Description:
 *  数据库连接池负载算法
 *  
 *
 */
public interface ConnectionSelector {
	/**
	 * 根据SQL语句，从连接池中，选择一个连接
	 * @param connection 复制连接代理
	 * @param sql 需要执行的SQL语句
	 * @return 数据库连接
	 */
	Connection select(ReplicationConnectionProxy connection,String sql) throws SQLException ;
}
