/*
 * Two separate values, a rotation and an offset, for the caller to combine.
 */
package unnamed;

/**
 * Gives the display rotation in degrees and an offset to add to it.
 */
public interface RotationProvider {
    int getRotation();

    int getRotationOffset();
}
