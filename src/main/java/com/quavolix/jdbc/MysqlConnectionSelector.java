/*
 * Routes MySQL statements: listed master-only statements go to the master, SELECT ... FROM queries
 * to a slave, anything else to the master, and the heartbeat query alternates between them.
 */
package com.quavolix.jdbc;

/**
 * 
 * @Name: MysqlConnectionSelector.java
 * @Description:
 *  通过数据库的返回值，判断适用哪台数据库服务器
 *  保持和客户端一样的负载均衡算法
 *
 */
public class MysqlConnectionSelector extends AbstructConnectionSelector {

	/**
	 * 一般来说只能在 master 执行的 SQL
	 * 这儿没有详细列出，大家可自行添加
	 */
	final static String[] MASTER_ONLY_SQLS=new String[]{
		"SELECT LAST_INSERT_ID()"
	};
	
	/**
	 * 心跳sql语句
	 */
	final static String HEARTBEAT_SQL = "SELECT 0";
	/**
	 * 心跳切换标记，首次心跳时切换为 true
	 */
	private boolean switchHeartbeat=false; 

	@Override
	protected boolean isMasterOnly(String sql) {
		String upperSql=sql.trim().toUpperCase();
		for(String mastSql:MASTER_ONLY_SQLS){
			if(mastSql.equalsIgnoreCase(upperSql)){
				return true;
			}
		}
		//直接执行一个为零的常量查询，看作心跳
		if (HEARTBEAT_SQL.equals(upperSql) ){
			return heatbeatSelect();
		}
		if(isSelectFrom(sql)){
			return false;
		}
		return true;
	}
	/**
	 * 心跳语句选择负载
	 * @return
	 */
	private boolean heatbeatSelect(){
		// Unsynchronized flip of a per-instance flag: the first heartbeat returns true (master),
		// the next false (slave), and so on.
		if(switchHeartbeat){
			switchHeartbeat=false;
		}else{
			switchHeartbeat=true;
		}
		return switchHeartbeat;
	}
}
