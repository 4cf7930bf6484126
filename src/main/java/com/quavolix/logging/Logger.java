/*
 * Wraps a java.util.logging logger named after the requesting class's fully qualified name. debug
 * logs at FINE and info at INFO, and both pass through log, which gives the logger's name as the
 * source class and no source method.
 */
package com.quavolix.logging;

import java.util.logging.Level;

/**
 * 
 * @Name: Logger.java
 * @Description:
 *  日志，基于 <code>java.util.logging</code>，每个类名一个日志。
 *  debug 对应 FINE，info 对应 INFO。
 *
 */
public class Logger {
	private final java.util.logging.Logger logger;

	private Logger(java.util.logging.Logger logger) {
		this.logger=logger;
	}

	public static Logger getLogger(Class<?> clazz){
		return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
	}

	public void debug(String message){
		log(Level.FINE,message);
	}

	public void info(String message){
		log(Level.INFO,message);
	}

	private void log(Level level,String message){
		// The source is the class that asked for this logger, not this wrapper.
		logger.logp(level,logger.getName(),null,message);
	}
}
