package unnamed;

/**
 * Exception carrying only a message.
 *
 */
public class MessageException extends Exception {

	/**
	 * @param mesg	the exception message
	 */
	public MessageException(String mesg){
		// A checked exception, so callers must catch or declare it.
		super(mesg);
	}

}
