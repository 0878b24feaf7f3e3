/*
 * Enumerates the available indicator modes, with None as one option.
 */
package unnamed;

public enum IndicatorMode {
    Picasso252, Picasso271828, None
}
