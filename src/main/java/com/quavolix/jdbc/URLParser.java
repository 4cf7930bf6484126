/*
 * Splits a replication URL into one JDBC URL per host, all inside the constructor: the text
 * between the prefix and '//' becomes the driver prefix, the comma-separated hosts are split, and
 * each host is joined with the shared database-and-options tail. The first host gives the master
 * URL and the rest give slave URLs in order; a single host yields no slaves. The getters only read
 * these results.
 */
package com.quavolix.jdbc;

import com.quavolix.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @Name: URLParser.java
 * @Description:
 *  <p>解析传入的 URL</p>
 *  <p>1.第一个主机为 master 服务器</p>
 *  <p>2.其后的主机为 slaver 服务器</p>
 *  <p>一台或者多台，如果没有，则作为简单的 JDBC 封装</p>
 *  
 *  URL 举例:
 *  replication:mysql://host1-master,host2-slaver,host3-slaver/dbname?interfaceencoding=utf8
 *  
 */
public class URLParser {
	private static Logger logger = Logger.getLogger(URLParser.class);
	/**
	 * 程序传入的URL
	 */
	private String replicationUrl;
	/**
	 * 主服务器的URL
	 */
	private String masterUrl;
	/**
	 * 从服务器的URL列表
	 */
	private final List<String> slaverUrlList=new ArrayList<String>();
	/**
	 * 构造函数，传入需要解析的URL.
	 * 
	 * @param url 待解析 URL
	 */
	public URLParser(String url) {
		super();
		this.replicationUrl = url;
		this.parser();
	}
	/*
	 * 解析URL到各个变量
	 */
	private void parser(){
		logger.debug(new StringBuilder("{Parser URL} ")
                            .append(replicationUrl).toString());
		String driverPrefix=replicationUrl.substring(
				URLPrefix.URL_PREFIX.length(),replicationUrl.indexOf("//"));
		
		// The first '/' after the hosts separates them from the database and options.
		int hostsEnd=replicationUrl.indexOf('/', replicationUrl.indexOf("//")+2);
		// Gives h1:3306,h2:3306 in that example; with no '/' after the hosts, hostsEnd is -1 and
		// substring throws.
		String dbserverHostsStr=replicationUrl.substring(
				replicationUrl.indexOf("//")+2, hostsEnd);
		
		String databaseOpts=replicationUrl.substring(
				hostsEnd+1);
		
		String[] dbserverHosts=dbserverHostsStr.split(",");
		
		masterUrl=new StringBuilder(driverPrefix)
		                  .append("//")
		                  .append(dbserverHosts[0])
		                  .append("/")
		                  .append(databaseOpts)
		                  .toString();
		logger.debug(new StringBuilder("{master url} ")
                            .append(masterUrl).toString());
		for(int i=1;i<dbserverHosts.length;i++){
			String slaverUrl=new StringBuilder(driverPrefix)
			                        .append("//")
			                        .append(dbserverHosts[i])
			                        .append("/")
			                        .append(databaseOpts)
			                        .toString();
			slaverUrlList.add(slaverUrl);
			logger.debug(new StringBuilder("{slaver url} ")
                                .append(slaverUrl).toString());
		}
		
	}
	/**
	 * 获取主URL
	 * @return
	 */
	public String getMasterUrl(){
		return this.masterUrl;
	}
	/**
	 * 获取特定从 URL
	 * @return
	 */
	public String getSlaverUrl(int index){
		return this.slaverUrlList.get(index);
	}
	/**
	 * 获取从URL数量
	 * @return 从URL数量
	 */
	public int getSlaverCount(){
		return this.slaverUrlList.size();
	}
	/**
	 * 获取从URL数组
	 * @return 从URL数组，没有从URL时为 null
	 */
	public String[] getSlaverUrlAsArray(){
		int count=this.getSlaverCount();
		// With no slaves this returns null, while getSlaverUrl() returns an empty list.
		if(count==0){
			return null;
		}
		String[] result=new String[count];
		for(int i=0;i<count;i++){
			result[i]=this.slaverUrlList.get(i);
		}
		return result;
	}
	/**
	 * 获子URL列表
	 * @return 从URL链表
	 */
	public List<String> getSlaverUrl(){
		// Returns the internal list itself, so callers can change the parsed slaves.
		return this.slaverUrlList;
	}
	

}
