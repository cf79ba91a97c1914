package unnamed;

/**
 * HTTP and HTTPS with their lowercase scheme names; toString returns the name, such as "https" for
 * HTTPS.
 */
public enum UrlScheme {
	HTTP("http"),
	HTTPS("https");
    
    private String value;
    
    private UrlScheme(String scheme) {
    	this.value = scheme;
    }
    
	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return getValue();
	}
}
