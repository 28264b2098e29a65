/*
 * Wraps a JDBC Connection so that SQL text is logged at debug level through a log4j Category
 * before the driver sees it. The prepareStatement overloads log and then return the driver's
 * statement wrapped in DebugPreparedStatement. The prepareCall overloads and nativeSQL log but
 * return the driver's result directly, and createStatement is neither logged nor wrapped. The only
 * per-instance state is the wrapped connection. Every other method hands its arguments to that
 * connection and returns its result or exception unchanged, so transactions, savepoints and
 * closing all happen there.
 */
package com.gallerex.whoisd.util;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.apache.log4j.Category;

/**
 * Connection wrapper that logs the SQL text at debug level whenever a statement or call is
 * prepared. Every other call goes unchanged to the wrapped connection.
 */
public class DebugConnection implements Connection {
    /**
     * One logger for the class, so enabling debug for this category logs SQL from every wrapped
     * connection.
     */
    protected static Category logger = Category.getInstance(DebugConnection.class);
	/**
	 * The wrapped connection that every method reaches. It is set by the constructor and never
	 * reassigned by the shown code.
	 */
	private Connection original;
	
	/**
	 * The argument is stored without checks. A null connection is accepted here and only fails
	 * with NullPointerException on the first delegated call.
	 */
	public DebugConnection(Connection connection) {
		this.original = connection;
	}

	/**
	 * Plain statements are neither logged nor wrapped, because no SQL is known until execute time.
	 */
	public Statement createStatement() throws SQLException {
		return original.createStatement();
	}

	/**
	 * The log message is concatenated on every call, whether or not debug is enabled for the
	 * category.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		logger.debug("Preparing statement: " + sql);
		// The log line comes before the driver call, so SQL is logged even when the driver rejects
		// it. The driver's statement is returned wrapped in DebugPreparedStatement.
		return new DebugPreparedStatement(original.prepareStatement(sql));
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		logger.debug("Preparing call: " + sql);
		// Callable statements are logged but returned as the driver's own object, without a
		// wrapper.
		return original.prepareCall(sql);
	}

	/**
	 * Unlike the class comment suggests, nativeSQL also logs its input, under a different prefix.
	 * The driver's translated SQL that it returns is not logged.
	 */
	public String nativeSQL(String sql) throws SQLException {
        logger.debug("Native sql: " + sql);
		return original.nativeSQL(sql);
	}

	/**
	 * Auto-commit and transaction state live only in the wrapped connection, and the wrapper keeps
	 * no copy, so getAutoCommit always reflects the driver.
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		original.setAutoCommit(autoCommit);
	}

	public boolean getAutoCommit() throws SQLException {
		return original.getAutoCommit();
	}

	public void commit() throws SQLException {
		original.commit();
	}

	public void rollback() throws SQLException {
		original.rollback();
	}

	/**
	 * Closes the wrapped connection. The wrapper holds nothing else.
	 */
	public void close() throws SQLException {
		original.close();
	}

	public boolean isClosed() throws SQLException {
		// Reports the wrapped connection's state, so it turns true after close on either the
		// wrapper or the driver object.
		return original.isClosed();
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return original.getMetaData();
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
		original.setReadOnly(readOnly);
	}

	public boolean isReadOnly() throws SQLException {
		return original.isReadOnly();
	}

	public void setCatalog(String catalog) throws SQLException {
		original.setCatalog(catalog);
	}

	public String getCatalog() throws SQLException {
		return original.getCatalog();
	}

	public void setTransactionIsolation(int level) throws SQLException {
		original.setTransactionIsolation(level);
	}

	public int getTransactionIsolation() throws SQLException {
		return original.getTransactionIsolation();
	}

	public SQLWarning getWarnings() throws SQLException {
		return original.getWarnings();
	}

	public void clearWarnings() throws SQLException {
		original.clearWarnings();
	}

	/**
	 * As with the no-argument form, statements created here bypass logging even when result-set
	 * options are given.
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return original.createStatement(resultSetType, resultSetConcurrency);
	}

	/**
	 * Same log prefix as the single-argument form, and the statement is again wrapped, so all
	 * prepareStatement paths behave alike.
	 */
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        logger.debug("Preparing statement: " + sql);
		return new DebugPreparedStatement(original.prepareStatement(sql, resultSetType, resultSetConcurrency));
	}

	/**
	 * This overload logs "Preparing statement:" rather than "Preparing call:", so callable and
	 * prepared statements made through it look the same in the log.
	 */
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        logger.debug("Preparing statement: " + sql);
		return original.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	/**
	 * The raw Map from the driver is returned as is.
	 */
	public Map getTypeMap() throws SQLException {
		return original.getTypeMap();
	}

	public void setTypeMap(Map map) throws SQLException {
		original.setTypeMap(map);
	}

	public void setHoldability(int holdability) throws SQLException {
		original.setHoldability(holdability);
	}

	public int getHoldability() throws SQLException {
		return original.getHoldability();
	}

	/**
	 * Savepoints come straight from the driver, so the rollback and releaseSavepoint calls below
	 * receive the driver's own objects.
	 */
	public Savepoint setSavepoint() throws SQLException {
		return original.setSavepoint();
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		return original.setSavepoint(name);
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		original.rollback(savepoint);
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		original.releaseSavepoint(savepoint);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return original.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        logger.debug("Preparing statement: " + sql);
		return new DebugPreparedStatement(original.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
	}

	/**
	 * Logs under the statement prefix like the three-argument prepareCall, and likewise returns
	 * the driver's CallableStatement without wrapping.
	 */
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        logger.debug("Preparing statement: " + sql);
		return original.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	/**
	 * Every prepareStatement overload logs the same message, so the log does not show which
	 * overload or options were used.
	 */
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        logger.debug("Preparing statement: " + sql);
		return new DebugPreparedStatement(original.prepareStatement(sql, autoGeneratedKeys));
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        logger.debug("Preparing statement: " + sql);
		return new DebugPreparedStatement(original.prepareStatement(sql, columnIndexes));
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        logger.debug("Preparing statement: " + sql);
		return new DebugPreparedStatement(original.prepareStatement(sql, columnNames));
	}

	/**
	 * LOB and SQLXML objects are created by the driver and are not tied to the wrapper.
	 */
	public Clob createClob() throws SQLException {
		return original.createClob();
	}

	public Blob createBlob() throws SQLException {
		return original.createBlob();
	}

	public NClob createNClob() throws SQLException {
		return original.createNClob();
	}

	public SQLXML createSQLXML() throws SQLException {
		return original.createSQLXML();
	}

	public boolean isValid(int timeout) throws SQLException {
		return original.isValid(timeout);
	}

	/**
	 * Only SQLClientInfoException can escape, matching the interface, because the call goes
	 * straight to the driver.
	 */
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		original.setClientInfo(name, value);
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		original.setClientInfo(properties);
	}

	public String getClientInfo(String name) throws SQLException {
		return original.getClientInfo(name);
	}

	public Properties getClientInfo() throws SQLException {
		return original.getClientInfo();
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return original.createArrayOf(typeName, elements);
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return original.createStruct(typeName, attributes);
	}

	public void setSchema(String schema) throws SQLException {
		original.setSchema(schema);
	}

	public String getSchema() throws SQLException {
		return original.getSchema();
	}

	/**
	 * Aborting acts on the wrapped connection, so the wrapper stays usable only as far as the
	 * driver allows.
	 */
	public void abort(Executor executor) throws SQLException {
		original.abort(executor);
	}

	/**
	 * The executor and milliseconds value pass through unchanged. Zero or negative values are left
	 * for the driver to accept or reject.
	 */
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		original.setNetworkTimeout(executor, milliseconds);
	}

	public int getNetworkTimeout() throws SQLException {
		return original.getNetworkTimeout();
	}

	/**
	 * The wrapper does not consider itself, so a request for DebugConnection is also answered by
	 * the wrapped connection.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return original.unwrap(iface);
	}

	/**
	 * Answers for the wrapped connection only, so it reflects what the driver wraps, not this
	 * class.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return original.isWrapperFor(iface);
	}
}
