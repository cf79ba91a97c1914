package unnamed;

/**
 * The catalogue server does not know the requested manga id.
 */
public class InvalidMangaException extends Exception {
}
