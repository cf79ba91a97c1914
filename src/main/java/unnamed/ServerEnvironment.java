package unnamed;

/**
 * Two server environments, each holding a text value that toString returns, for example "dev" for
 * DEV.
 */
public enum ServerEnvironment {
	DEV("dev"),
	LIVE("live");
    
    private String value;
    
    private ServerEnvironment(String env) {
    	this.value = env;
    }
    
	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return getValue();
	}
}
