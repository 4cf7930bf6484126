package com.quavolix.jdbc;

import com.quavolix.logging.Logger;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 
 * @Name: AbstructConnectionSelector.java
 * @Description:
 *  提供缺省的 <code>select</code> 
 *
 */
public abstract class AbstructConnectionSelector implements ConnectionSelector {
	private static Logger logger = Logger.getLogger(AbstructConnectionSelector.class);

	@Override
	public Connection select(ReplicationConnectionProxy replicationConn,String sql) throws SQLException {
		Connection result=null;
		if(isMasterOnly(sql)){
			result=replicationConn.getMasterConnection();
		}else{
			result=replicationConn.nextSlaverConnection();
		}
		logger.debug(new StringBuilder("{selector url}[")
                              .append(result.getMetaData().getURL())
                              .append("]")
                              .append(sql)
                              .toString());
		return result;
	}
	/**
	 * 是否只能在 master 上运行
	 * @param sql 需要执行的SQL
	 * @return
	 */
	protected abstract boolean isMasterOnly(String sql);

	/**
	 * 判断字符中是否存在子字符串
	 * @param searchIn 被搜索的
	 * @param searchFor 目标字符串
	 * @return true 存在目标字符串 ， false 不存在
	 */
	protected static boolean existWords(String searchIn,String searchFor)
	{
		return searchIn.indexOf(searchFor)>=0;
	}
	
	/**
	 * 判断是否是一个查询SQL
	 * @param sql 查询SQL
	 * @return true 是查询，false 不是查询
	 */
	protected static boolean isSelectFrom(String sql)
	{
		// Both words need plain spaces around them, so "SELECT\n*" or "SELECT a FROM\nt" do not
		// match and go to the master.
		String upperSql=sql.trim().toUpperCase();
		if(existWords(upperSql, "SELECT ") && existWords(upperSql, " FROM ")) {
			return true;
		}
		return false;
	}
}
