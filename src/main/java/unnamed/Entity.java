/*
 * Marks entity types; it adds Serializable and declares no methods.
 */
package unnamed;

import java.io.Serializable;

public interface Entity extends Serializable {
}
