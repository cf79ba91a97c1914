/*
 * Lets animators draw with alpha and a transform that save and restore bracket.
 */
package unnamed;

/**
 * A drawing target with a saveable alpha and transform, as the animators use it.
 */
public interface DrawCanvas {
    void setAlpha(float alpha);

    void save();

    void restore();

    void translate(float x, float y);

    void scale(float sx, float sy, float sz);
}
