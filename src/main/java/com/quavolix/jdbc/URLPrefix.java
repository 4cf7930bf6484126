package com.quavolix.jdbc;

/**
 * 
 * @Name: URLPrefix.java
 * @Description:
 *  
 *  URL前缀
 *
 */
public class URLPrefix {
	/**
	 * URL 前缀
	 */
	public static String URL_PREFIX="replication:";
}
