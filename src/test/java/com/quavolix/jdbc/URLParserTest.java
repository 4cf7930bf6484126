/*
 * Checks how URLParser splits a replication URL. The first host in the comma-separated list
 * becomes the master URL and each later host a slave URL, each without the "replication:" prefix
 * and each keeping the same path and options. A URL with one host has no slaves, and
 * getSlaverUrlAsArray then returns null, not an empty array.
 */
package com.quavolix.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class URLParserTest {

	@Test
	public void firstHostIsMasterTheRestSlaves() {
		URLParser parser=new URLParser("replication:jdbc:mysql://m:3306,s1:3306,s2:3306/db?a=b");
		assertEquals("jdbc:mysql://m:3306/db?a=b",parser.getMasterUrl());
		assertEquals(Arrays.asList("jdbc:mysql://s1:3306/db?a=b","jdbc:mysql://s2:3306/db?a=b"),parser.getSlaverUrl());
		assertEquals("jdbc:mysql://s2:3306/db?a=b",parser.getSlaverUrl(1));
		assertEquals(2,parser.getSlaverCount());
		assertArrayEquals(parser.getSlaverUrl().toArray(),parser.getSlaverUrlAsArray());
		assertNull(new URLParser("replication:jdbc:postgresql://m/db").getSlaverUrlAsArray());
	}

	@Test
	public void slashInOptionsStaysWithEveryUrl() {
		// The "/" inside the option value stays part of the options, and both the master URL and
		// the slave URL carry the full path and options.
		URLParser parser=new URLParser("replication:jdbc:mysql://h1:3306,h2:3306/db?serverTimezone=Asia/Shanghai");
		assertEquals("jdbc:mysql://h1:3306/db?serverTimezone=Asia/Shanghai",parser.getMasterUrl());
		assertEquals("jdbc:mysql://h2:3306/db?serverTimezone=Asia/Shanghai",parser.getSlaverUrl(0));
	}
}
