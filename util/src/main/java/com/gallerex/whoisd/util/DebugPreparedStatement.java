/*
 * Sits between callers and a JDBC driver's PreparedStatement so that the value bound to each
 * placeholder shows up in the debug log before the driver receives it. Every parameter setter
 * passes its index and value to logParameter, then makes the same call, with the same arguments,
 * on the wrapped statement. Executing, batching, metadata, the Statement settings and the SQL-text
 * forms inherited from Statement go straight to the driver without logging. The wrapped statement
 * is the only state, so results, exceptions, threading and closing all behave as the driver's
 * statement does; the log lines are the only addition.
 */
package com.gallerex.whoisd.util;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Prepared statement wrapper built by DebugConnection. Each parameter setter logs the index and
 * value at debug level through DebugConnection's logger; every call goes on to the driver's own
 * statement.
 */
public class DebugPreparedStatement implements PreparedStatement {
	/**
	 * The driver's statement that every call is forwarded to. It is set once by the constructor
	 * and never replaced, and this wrapper never closes it except through close.
	 */
	private PreparedStatement original;

	/**
	 * The argument is not checked here, so a null statement surfaces as a NullPointerException
	 * only on the first forwarded call.
	 */
	public DebugPreparedStatement(PreparedStatement statement) {
		this.original = statement;
	}

	/**
	 * Tests isDebugEnabled first, so the message, and the value's toString behind it, are built
	 * only when the line will be written. The value is turned into text by string concatenation,
	 * so a null reference prints as "null". A stream or Reader prints through its own toString,
	 * which reads nothing and leaves the whole content for the driver.
	 */
	private void logParameter(int parameterIndex, Object value) {
		if (DebugConnection.logger.isDebugEnabled())
			DebugConnection.logger.debug("Parameter " + parameterIndex + ": " + value);
	}

	/**
	 * Runs with whatever values are bound at this moment. Nothing is logged here, so the log shows
	 * the Parameter lines but does not mark when the statement actually ran.
	 */
	public ResultSet executeQuery() throws SQLException {
		return original.executeQuery();
	}

	public int executeUpdate() throws SQLException {
		return original.executeUpdate();
	}

	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		// Logs the literal text NULL, so in the log this looks the same as setString with the
		// string "NULL". A setString with a null reference logs lowercase null instead. The
		// sqlType is not logged.
		logParameter(parameterIndex, "NULL");
		original.setNull(parameterIndex, sqlType);
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		// In every setter the log call comes before the driver call, so a value the driver rejects
		// with SQLException still has its Parameter line in the log, just before the failure.
		logParameter(parameterIndex, x);
		original.setBoolean(parameterIndex, x);
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		logParameter(parameterIndex, x);
		original.setByte(parameterIndex, x);
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		logParameter(parameterIndex, x);
		original.setShort(parameterIndex, x);
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		logParameter(parameterIndex, x);
		original.setInt(parameterIndex, x);
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		logParameter(parameterIndex, x);
		original.setLong(parameterIndex, x);
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		logParameter(parameterIndex, x);
		original.setFloat(parameterIndex, x);
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		logParameter(parameterIndex, x);
		original.setDouble(parameterIndex, x);
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		logParameter(parameterIndex, x);
		original.setBigDecimal(parameterIndex, x);
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		logParameter(parameterIndex, x);
		original.setString(parameterIndex, x);
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		// Concatenation does not print an array's contents: setBytes(1, new byte[] {1, 2}) logs
		// "Parameter 1: [B@" followed by a hash, never the bytes 1 and 2.
		logParameter(parameterIndex, x);
		original.setBytes(parameterIndex, x);
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		// A java.sql.Date prints as yyyy-mm-dd, so only the date part appears in the log.
		logParameter(parameterIndex, x);
		original.setDate(parameterIndex, x);
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		logParameter(parameterIndex, x);
		original.setTime(parameterIndex, x);
	}

	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		logParameter(parameterIndex, x);
		original.setTimestamp(parameterIndex, x);
	}

	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		// Only the stream object is logged. The length argument is not, so the log does not show
		// how many bytes the driver was told to read.
		logParameter(parameterIndex, x);
		original.setAsciiStream(parameterIndex, x, length);
	}

	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		logParameter(parameterIndex, x);
		original.setUnicodeStream(parameterIndex, x, length);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		logParameter(parameterIndex, x);
		original.setBinaryStream(parameterIndex, x, length);
	}

	public void clearParameters() throws SQLException {
		// Nothing is logged here, so Parameter lines written for earlier values stay in the log
		// even though the driver has dropped those values.
		original.clearParameters();
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		// Only the value is logged. The targetSqlType the driver converts it to is not, so the log
		// can show a value before its conversion.
		logParameter(parameterIndex, x);
		original.setObject(parameterIndex, x, targetSqlType);
	}

	public void setObject(int parameterIndex, Object x) throws SQLException {
		logParameter(parameterIndex, x);
		original.setObject(parameterIndex, x);
	}

	public boolean execute() throws SQLException {
		return original.execute();
	}

	public void addBatch() throws SQLException {
		// Not logged, so when several rows are batched their Parameter lines follow one another
		// with nothing marking where one row ends and the next begins.
		original.addBatch();
	}

	public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException {
		logParameter(parameterIndex, x);
		original.setCharacterStream(parameterIndex, x, length);
	}

	public void setRef(int parameterIndex, Ref x) throws SQLException {
		logParameter(parameterIndex, x);
		original.setRef(parameterIndex, x);
	}

	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		logParameter(parameterIndex, x);
		original.setBlob(parameterIndex, x);
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {
		logParameter(parameterIndex, x);
		original.setClob(parameterIndex, x);
	}

	public void setArray(int parameterIndex, Array x) throws SQLException {
		logParameter(parameterIndex, x);
		original.setArray(parameterIndex, x);
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return original.getMetaData();
	}

	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		// The Calendar the driver converts with is not logged. The line shows the value's own
		// toString, which uses the JVM's default time zone and so can differ from what the driver
		// stores using cal.
		logParameter(parameterIndex, x);
		original.setDate(parameterIndex, x, cal);
	}

	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		logParameter(parameterIndex, x);
		original.setTime(parameterIndex, x, cal);
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		logParameter(parameterIndex, x);
		original.setTimestamp(parameterIndex, x, cal);
	}

	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		// Logs NULL as the two-argument form does. Neither sqlType nor typeName appears in the
		// log.
		logParameter(parameterIndex, "NULL");
		original.setNull(parameterIndex, sqlType, typeName);
	}

	public void setURL(int parameterIndex, URL x) throws SQLException {
		logParameter(parameterIndex, x);
		original.setURL(parameterIndex, x);
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		return original.getParameterMetaData();
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		logParameter(parameterIndex, x);
		original.setRowId(parameterIndex, x);
	}

	public void setNString(int parameterIndex, String x) throws SQLException {
		logParameter(parameterIndex, x);
		original.setNString(parameterIndex, x);
	}

	public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
		logParameter(parameterIndex, x);
		original.setNCharacterStream(parameterIndex, x, length);
	}

	public void setNClob(int parameterIndex, NClob x) throws SQLException {
		logParameter(parameterIndex, x);
		original.setNClob(parameterIndex, x);
	}

	public void setClob(int parameterIndex, Reader x, long length) throws SQLException {
		logParameter(parameterIndex, x);
		original.setClob(parameterIndex, x, length);
	}

	public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException {
		logParameter(parameterIndex, x);
		original.setBlob(parameterIndex, x, length);
	}

	public void setNClob(int parameterIndex, Reader x, long length) throws SQLException {
		logParameter(parameterIndex, x);
		original.setNClob(parameterIndex, x, length);
	}

	public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
		logParameter(parameterIndex, x);
		original.setSQLXML(parameterIndex, x);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		// scaleOrLength goes to the driver but is not logged.
		logParameter(parameterIndex, x);
		original.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		logParameter(parameterIndex, x);
		original.setAsciiStream(parameterIndex, x, length);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		logParameter(parameterIndex, x);
		original.setBinaryStream(parameterIndex, x, length);
	}

	public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
		logParameter(parameterIndex, x);
		original.setCharacterStream(parameterIndex, x, length);
	}

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		logParameter(parameterIndex, x);
		original.setAsciiStream(parameterIndex, x);
	}

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		logParameter(parameterIndex, x);
		original.setBinaryStream(parameterIndex, x);
	}

	public void setCharacterStream(int parameterIndex, Reader x) throws SQLException {
		logParameter(parameterIndex, x);
		original.setCharacterStream(parameterIndex, x);
	}

	public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException {
		logParameter(parameterIndex, x);
		original.setNCharacterStream(parameterIndex, x);
	}

	public void setClob(int parameterIndex, Reader x) throws SQLException {
		logParameter(parameterIndex, x);
		original.setClob(parameterIndex, x);
	}

	public void setBlob(int parameterIndex, InputStream x) throws SQLException {
		logParameter(parameterIndex, x);
		original.setBlob(parameterIndex, x);
	}

	public void setNClob(int parameterIndex, Reader x) throws SQLException {
		logParameter(parameterIndex, x);
		original.setNClob(parameterIndex, x);
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		// The Statement forms that take SQL text run that text directly on the driver's statement.
		// Neither the text nor any earlier bound value is logged by this method.
		return original.executeQuery(sql);
	}

	public int executeUpdate(String sql) throws SQLException {
		return original.executeUpdate(sql);
	}

	public void close() throws SQLException {
		// Closing is left wholly to the driver. After this returns, further calls fail or succeed
		// exactly as they would on the closed driver statement.
		original.close();
	}

	public int getMaxFieldSize() throws SQLException {
		return original.getMaxFieldSize();
	}

	public void setMaxFieldSize(int max) throws SQLException {
		original.setMaxFieldSize(max);
	}

	public int getMaxRows() throws SQLException {
		return original.getMaxRows();
	}

	public void setMaxRows(int max) throws SQLException {
		original.setMaxRows(max);
	}

	public void setEscapeProcessing(boolean enable) throws SQLException {
		original.setEscapeProcessing(enable);
	}

	public int getQueryTimeout() throws SQLException {
		return original.getQueryTimeout();
	}

	public void setQueryTimeout(int seconds) throws SQLException {
		original.setQueryTimeout(seconds);
	}

	public void cancel() throws SQLException {
		// Can be called from another thread while a query runs. It is forwarded directly because
		// this wrapper has no state of its own to guard.
		original.cancel();
	}

	public SQLWarning getWarnings() throws SQLException {
		return original.getWarnings();
	}

	public void clearWarnings() throws SQLException {
		original.clearWarnings();
	}

	public void setCursorName(String name) throws SQLException {
		original.setCursorName(name);
	}

	public boolean execute(String sql) throws SQLException {
		return original.execute(sql);
	}

	public ResultSet getResultSet() throws SQLException {
		return original.getResultSet();
	}

	public int getUpdateCount() throws SQLException {
		return original.getUpdateCount();
	}

	public boolean getMoreResults() throws SQLException {
		return original.getMoreResults();
	}

	public void setFetchDirection(int direction) throws SQLException {
		original.setFetchDirection(direction);
	}

	public int getFetchDirection() throws SQLException {
		return original.getFetchDirection();
	}

	public void setFetchSize(int rows) throws SQLException {
		original.setFetchSize(rows);
	}

	public int getFetchSize() throws SQLException {
		return original.getFetchSize();
	}

	public int getResultSetConcurrency() throws SQLException {
		return original.getResultSetConcurrency();
	}

	public int getResultSetType() throws SQLException {
		return original.getResultSetType();
	}

	public void addBatch(String sql) throws SQLException {
		// Batched SQL text is not logged, unlike parameter values.
		original.addBatch(sql);
	}

	public void clearBatch() throws SQLException {
		original.clearBatch();
	}

	public int[] executeBatch() throws SQLException {
		return original.executeBatch();
	}

	public Connection getConnection() throws SQLException {
		// Returns the connection the driver's statement reports. This wrapper does not put
		// anything of its own in its place.
		return original.getConnection();
	}

	public boolean getMoreResults(int current) throws SQLException {
		return original.getMoreResults(current);
	}

	public ResultSet getGeneratedKeys() throws SQLException {
		return original.getGeneratedKeys();
	}

	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		return original.executeUpdate(sql, autoGeneratedKeys);
	}

	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		return original.executeUpdate(sql, columnIndexes);
	}

	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		return original.executeUpdate(sql, columnNames);
	}

	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		return original.execute(sql, autoGeneratedKeys);
	}

	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		return original.execute(sql, columnIndexes);
	}

	public boolean execute(String sql, String[] columnNames) throws SQLException {
		return original.execute(sql, columnNames);
	}

	public int getResultSetHoldability() throws SQLException {
		return original.getResultSetHoldability();
	}

	public boolean isClosed() throws SQLException {
		return original.isClosed();
	}

	public void setPoolable(boolean poolable) throws SQLException {
		original.setPoolable(poolable);
	}

	public boolean isPoolable() throws SQLException {
		return original.isPoolable();
	}

	public void closeOnCompletion() throws SQLException {
		original.closeOnCompletion();
	}

	public boolean isCloseOnCompletion() throws SQLException {
		return original.isCloseOnCompletion();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Asks only the driver's statement, so this wrapper's own class plays no part in what is
		// unwrapped or reported by isWrapperFor.
		return original.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return original.isWrapperFor(iface);
	}
}
