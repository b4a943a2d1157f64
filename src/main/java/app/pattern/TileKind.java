package app.pattern;

/**
 * The part of a grid cell that a tile covers.
 */
public enum TileKind {
    Full, HalfTop, HalfBottom, QuarterTL, QuarterBL, QuarterTR, QuarterBR, PetiteTL, PetiteBL, PetiteTR, PetiteBR
}
