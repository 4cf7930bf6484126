package com.quavolix.jdbc;

/**
 * 
 * @Name: DefaultConnectionSelector.java
 * @Description:
 *  
 *  <code>DefaultConnectionSelector</code>
 *  根据传入的SQL语句，判断是用 master 还是 用 slave 。
 *  判断依据：查询语句 slave ,非查询 master
 *  
 *
 */
public class DefaultConnectionSelector extends AbstructConnectionSelector {

	@Override
	protected boolean isMasterOnly(String sql) {
		// Any statement containing both "SELECT " and " FROM " is treated as a read.
		if(isSelectFrom(sql)) {
			return false;
		}
		return true;
	}

}
