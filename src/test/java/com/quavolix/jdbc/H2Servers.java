package com.quavolix.jdbc;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.tools.Server;

/**
 * Three H2 TCP servers on loopback (h2.bindAddress), started once: the master and two slaves, each
 * with its own base directory, a table WHO naming it and an empty table T.
 */
class H2Servers {
	static final String[] NAMES={"master","slave1","slave2"};
	static final String[] HOSTS=new String[NAMES.length];
	static final String URL;

	static{
		try{
			for(int i=0;i<NAMES.length;i++){
				// Port 0 lets the server pick a free port, which getPort reads back. The
				// -ifNotExists option lets the first connection create the database, and each
				// server gets its own temporary base directory, so the three databases are
				// separate.
				Server server=Server.createTcpServer("-tcpPort","0","-tcpDaemon","-ifNotExists",
						"-baseDir",Files.createTempDirectory(NAMES[i]).toString()).start();
				HOSTS[i]="127.0.0.1:"+server.getPort();
				// direct(i) works here only because HOSTS[i] was assigned on the line above.
				try(Connection conn=direct(i);Statement s=conn.createStatement()){
					s.execute("CREATE TABLE who(name VARCHAR(10))");
					s.execute("CREATE TABLE t(id INT AUTO_INCREMENT PRIMARY KEY, v VARCHAR(20))");
					try(PreparedStatement ps=conn.prepareStatement("INSERT INTO who VALUES(?)")){
						ps.setString(1,NAMES[i]);
						ps.executeUpdate();
					}
				}
			}
			URL="replication:"+jdbcUrl(String.join(",",HOSTS));
		}catch(Exception e){
			throw new ExceptionInInitializerError(e);
		}
	}

	static String jdbcUrl(String hosts){
		// The path ./db is resolved against each server's own base directory.
		return "jdbc:h2:tcp://"+hosts+"/./db";
	}

	/** Connects as a user does: loads the driver, then asks DriverManager. */
	static Connection connect(String url) throws Exception {
		Class.forName("com.quavolix.jdbc.Driver");
		return DriverManager.getConnection(url,"sa","");
	}

	static Connection direct(int server) throws SQLException {
		return DriverManager.getConnection(jdbcUrl(HOSTS[server]),"sa","");
	}

	/** The name of the server that a real connection is on. */
	static String who(Connection real) throws SQLException {
		try(Statement s=real.createStatement();ResultSet rs=s.executeQuery("SELECT name FROM who")){
			rs.next();
			return rs.getString(1);
		}
	}

	/** The rows of T holding v on each server, master first. */
	static String count(String v) throws SQLException {
		StringBuilder counts=new StringBuilder();
		for(int i=0;i<NAMES.length;i++){
			try(Connection conn=direct(i);PreparedStatement ps=conn.prepareStatement("SELECT COUNT(*) FROM t WHERE v=?")){
				ps.setString(1,v);
				try(ResultSet rs=ps.executeQuery()){
					rs.next();
					// Counts are joined with commas in server order, for example "1,0,0" for a row
					// present only on the master.
					counts.append(i==0?"":",").append(rs.getInt(1));
				}
			}
		}
		return counts.toString();
	}
}
