/*
 * Gives a manual command-line client for trying a replication URL by hand. Every input line goes
 * through the same Statement, so reads and writes are routed exactly as an application's would be.
 */
package com.quavolix.jdbc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The README's example, not a test: connects through DriverManager with the replication URL, user
 * and password given as arguments, then runs each line of standard input as SQL through one
 * Statement of that connection, printing each result set's rows or the update count.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		// A wrong argument count exits with status 2 before the driver is loaded.
		if(args.length!=3){
			System.err.println("usage: Example <replication URL> <user> <password>");
			System.exit(2);
		}
		Class.forName("com.quavolix.jdbc.Driver");
		try(Connection conn=DriverManager.getConnection(args[0],args[1],args[2]);
				Statement statement=conn.createStatement()){
			BufferedReader in=new BufferedReader(new InputStreamReader(System.in,"UTF-8"));
			for(String sql=in.readLine();sql!=null;sql=in.readLine()){
				if(sql.trim().isEmpty()){
					continue;
				}
				try{
					// Only the first result of each line is read, and getMoreResults is never
					// called.
					if(statement.execute(sql)){
						ResultSet rs=statement.getResultSet();
						int columns=rs.getMetaData().getColumnCount();
						while(rs.next()){
							StringBuilder row=new StringBuilder();
							for(int i=1;i<=columns;i++){
								// Columns are numbered from 1, and a SQL NULL prints as the text
								// null, because getString returns null and StringBuilder appends
								// it as "null".
								row.append(i>1?"\t":"").append(rs.getString(i));
							}
							System.out.println(row);
						}
					}else{
						System.out.println(new StringBuilder("update count: ").append(statement.getUpdateCount()));
					}
				}catch(SQLException e){
					// A failing line only prints its message, and the loop goes on with the next
					// line.
					System.err.println(new StringBuilder("error: ").append(e.getMessage()));
				}
			}
		}
	}
}
