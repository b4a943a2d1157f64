/*
 * Enumerates the three line kinds: back, straight and specialty stitches.
 */
package app.pattern;

public enum LineKind {
    BackStitch, StraightStitch, SpecialtyStitch
}
