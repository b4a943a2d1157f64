/*
 * Enumerates the two knot kinds of the pattern package: FrenchKnot and Bead.
 */
package app.pattern;

public enum KnotKind {
    FrenchKnot, Bead
}
