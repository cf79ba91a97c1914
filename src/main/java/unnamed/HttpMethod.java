/*
 * Maps GET and POST to the integer codes 0 and 1; toString prints that code.
 */
package unnamed;

public enum HttpMethod {
	GET(0),
	POST(1);
    
    private int code;
    
    private HttpMethod(int code) {
    	this.code = code;
    }
    
	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		return getCode() + "";
	}
}
