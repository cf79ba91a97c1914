package unnamed;

/**
 * Coded exception for storage errors, such as missing media or
 * insufficient free space.
 *
 */
public class StorageException extends CodedException {

	/**
	 * @param errorCode	the error code
	 * @param mesg		the exception message
	 */
	public StorageException(int errorCode, String mesg){
		// DownloadStorage uses code 199 for missing media, 198 for low space and 492 for directory
		// failure.
		super(errorCode, mesg);
	}

}
