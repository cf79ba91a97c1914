package unnamed;

/**
 * The owner of a set of reader pages (the reader itself), given to each PhotoPage it holds.
 */
public interface PhotoPageHost {
}
