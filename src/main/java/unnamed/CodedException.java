/*
 * Checked exception that carries an integer error code alongside its message and an optional
 * cause; getErrorCode reads the code back.
 */
package unnamed;

public class CodedException extends Exception {
	protected int errorCode;

	public CodedException(int errorCode, String mesg) {
		super(mesg);
		this.errorCode = errorCode;
	}

	public CodedException(int errorCode, String mesg, Throwable throwable) {
		super(mesg, throwable);
		this.errorCode = errorCode;
	}

	public int getErrorCode(){
		return errorCode;
	}
}
