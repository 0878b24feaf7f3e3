/*
 * Result that passes null to the AbstractResult constructor and adds nothing else.
 */
package unnamed;

public final class DefaultResultPlaceholder extends AbstractResult {
    public DefaultResultPlaceholder() {
        super(null);
    }
}
