/*
 * Loads and validates personalization client settings kept in Properties under keys of the form
 * prefix.name, with "personalization" as the default prefix. Every constructor ends by calling
 * check. check requires host and port, fills in a missing timeout or pool controller interval with
 * its default, and rejects either of those two when it is present but not an integer. The getters
 * then read the same keys and count on check having run, so they do no null handling of their own.
 */
package com.gallerex.whoisd.personalization.util;

import com.gallerex.whoisd.personalization.exceptions.ConfigurationFailedException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Category;

public class PersonalizationConfig {
	private static Category logger = 
		Category.getInstance(PersonalizationConfig.class);

	public final static String DEFAULT_PREFIX = "personalization";
	public final static String HOST = "host"; 
	public final static String PORT = "port";
	public final static String TIMEOUT = "timeout";
	
	public final static int TIMEOUT_DEFAULT = 60;
	
	public final static String POOL_CONTROLLER_INTERVAL = "pool.controller.interval";
	public final static int POOL_CONTROLLER_INTERVAL_DEFAULT = 1;
	
	private String prefix;
	
	/**
	 * Either created and loaded here or the caller's own object; check may write defaults into it.
	 */
	private Properties props;

	/**
	 * Конфигурация с префиксом {@value PersonalizationConfig.DEFAULT_PREFIX} 

	 * @param is открытый поток, например, 
	 * <code>InputStream is = ClassLoader.getSystemResourceAsStream("configurationFile.properties")</code>
	 * @throws ConfigurationFailedException
	 */
	public PersonalizationConfig(InputStream is) throws ConfigurationFailedException {
		this(DEFAULT_PREFIX, is);
	}
	
	/**
	 * Создание класса конфигурации
	 * 
	 * @param prefix
	 * @param is
	 * @throws ConfigurationFailedException
	 */
	public PersonalizationConfig(String prefix, InputStream is) throws ConfigurationFailedException {
		this.prefix = prefix;
		// A new Properties is filled from the stream, and an IOException from loading is wrapped
		// as ConfigurationFailedException so callers deal with one error type.
		props = new Properties();
		
		try {
			props.load(is);
		} catch (IOException e) {
			throw new ConfigurationFailedException("Unable to load properties", e);
		}
		
		check();
	}

	/**
	 * Конфигурация из объекта
	 * 
	 * @param prefix
	 * @param props
	 * @throws ConfigurationFailedException
	 */
	public PersonalizationConfig(String prefix, Properties props) throws ConfigurationFailedException {
		// The caller's object is kept by reference, so any defaults that check adds also show up
		// in the caller's Properties.
		this.props = props;
		this.prefix = prefix;
		
		check();
	}
	
	/**
	 * Конфигурация с префиксом {@value PersonalizationConfig.DEFAULT_PREFIX}
	 * 
	 * @param props
	 * @throws ConfigurationFailedException
	 */
	public PersonalizationConfig(Properties props) throws ConfigurationFailedException {
		this(DEFAULT_PREFIX, props);
	}

	public void check() throws ConfigurationFailedException {
		String prop;
		
		// Passing "" as the fallback makes a missing key and a blank value fail the same way.
		prop = props.getProperty(getPrefixedName(HOST), "");
		if (prop.equals("")) {
			throw new ConfigurationFailedException("Host must be present. Property '" + getPrefixedName(HOST) + "' not found");
		}
		
		prop = props.getProperty(getPrefixedName(PORT), "");
		if (prop.equals("")) {
			throw new ConfigurationFailedException("Port must be present. Property '" + getPrefixedName(PORT) + "' not found");
		}
		
		prop = props.getProperty(getPrefixedName(TIMEOUT), "");
		if (prop.equals("")) {
			// Writing the default back into props lets getTimeout parse the key later without a
			// null check; here that stores "60".
			props.setProperty(getPrefixedName(TIMEOUT), String.valueOf(TIMEOUT_DEFAULT));
			logger.info("'" + getPrefixedName(TIMEOUT) + "' property not found. Setting to default: " + TIMEOUT_DEFAULT);
		} else {
			try {
				// Parsed only to check it; the result is thrown away and getTimeout parses again.
				Integer.parseInt(prop);
			} catch (NumberFormatException e) {
				throw new ConfigurationFailedException("Timeout must be parsable as int. Check property '" + getPrefixedName(TIMEOUT) + "'", e); 
			}
		}
		
		prop = props.getProperty(getPrefixedName(POOL_CONTROLLER_INTERVAL), "");
		if (prop.equals("")) {
			// Same fill-in as for timeout; a missing interval becomes "1".
			props.setProperty(getPrefixedName(POOL_CONTROLLER_INTERVAL), String.valueOf(POOL_CONTROLLER_INTERVAL_DEFAULT));
			logger.info("'" + getPrefixedName(POOL_CONTROLLER_INTERVAL) + "' property not found. Setting to default: " + POOL_CONTROLLER_INTERVAL_DEFAULT);
		} else {
			try {
				Integer.parseInt(prop);
			} catch (NumberFormatException e) {
				throw new ConfigurationFailedException("Pool controller interval must be parsable as int. Check property '" + getPrefixedName(POOL_CONTROLLER_INTERVAL) + "'", e); 
			}
		}
	}

	private String getPrefixedName(String name) {
		// For example, prefix "personalization" and name "timeout" give "personalization.timeout".
		return prefix + "." + name;
	}

	public String getHost() {
		return props.getProperty(getPrefixedName(HOST));
	}
	
	public int getPort() {
		// Parses the stored string on every call; check has already made sure the key is present.
		return Integer.parseInt(props.getProperty(getPrefixedName(PORT)));
	}
	
	public int getTimeout() {
		return Integer.parseInt(props.getProperty(getPrefixedName(TIMEOUT)));
	}
	
	public int getPoolControllerInterval() {
		return Integer.parseInt(props.getProperty(getPrefixedName(POOL_CONTROLLER_INTERVAL)));
	}
	
	/**
	 * Returns the live object, including any defaults that check added, so changes made through it
	 * affect later getter calls.
	 */
	public Properties getProperties() {
		return props;
	}
}
