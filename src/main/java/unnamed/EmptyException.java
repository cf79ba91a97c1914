package unnamed;

/**
 * Exception without a message.
 *
 */
public class EmptyException extends Exception {

	/**
	 * No message is set, so getMessage() returns null.
	 */
	public EmptyException(){
		super();
	}
}
