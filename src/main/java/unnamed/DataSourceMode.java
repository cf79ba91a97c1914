/*
 * Three data source modes, each tied to an integer code that toString returns as decimal text.
 */
package unnamed;

public enum DataSourceMode {
	REAL(0),
	MOCK(1),
	FAILED(2);
    
    private int value;
    
    private DataSourceMode(int value) {
    	this.value = value;
    }
    
	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return getValue() + "";
	}
}
