package unnamed;

/**
 * Exception carrying a description of an exception that was caught.
 *
 */
public class WrappedException extends Exception {

	/**
	 * @param mesg	a description of the original exception
	 * @param e	the original exception; it is not kept as the cause
	 */
	public WrappedException(String mesg, Exception e){
		// getCause() stays null, so traces show only this exception.
		super(mesg);
	}

}
