package unnamed;

/**
 * A single lookup that takes a width and a height and returns a String.
 */
public interface TextDao {
    String getTranslatedText(int width, int height);
}
