/*
 * Two turn axes for a flip tile; the enum has no behaviour, so the code using it decides how each
 * turn is drawn.
 */
package unnamed;

/**
 * Direction in which a flip tile turns over: around its vertical axis (left to right) or around its
 * horizontal axis (top to bottom).
 */
public enum Direction {
    LEFT_RIGHT,
    TOP_BOTTOM
}
