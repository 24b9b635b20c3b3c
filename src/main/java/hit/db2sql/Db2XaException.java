/*
 * Raises and carries XA errors for the driver's distributed-transaction calls. The constructors
 * that take a code set the inherited errorCode. Every constructor, directly or through another,
 * prints its stack trace to the DriverManager log writer when one is set.
 */
package hit.db2sql;

import java.sql.DriverManager;

import javax.transaction.xa.XAException;

/**
 * Exceptions raised from the JTA layers for distributed transactions.
 */
class Db2XaException extends XAException {

	Db2XaException(int errorcode) {
		this("error", errorcode);
	}

	/**
	 * Keeps the wrapped exception's text but sets no XA error code.
	 */
	Db2XaException(Exception except) {
		super(except.toString());
		if (DriverManager.getLogWriter()!=null) printStackTrace(DriverManager.getLogWriter()); 
	}

	Db2XaException(Exception except, int errorcode) {
		this(except.toString(), errorcode);
	}

	Db2XaException(String msg) {
		super(msg == null ? "error" : msg);
		if (DriverManager.getLogWriter()!=null) printStackTrace(DriverManager.getLogWriter()); 
	}

	Db2XaException(String msg, int errorcode) {
		super(msg);
		errorCode = errorcode;
		if (DriverManager.getLogWriter()!=null) printStackTrace(DriverManager.getLogWriter()); 
	}
}
