/*
 * Base for callbacks built with a tracking id that test whether they can handle a client record
 * and resolve fields from it.
 */
package unnamed;

public abstract class AbstractFieldResolver extends ApiCallback {

    public AbstractFieldResolver(int trackingId) {
        super(trackingId);
    }

    public abstract boolean canResolve(ApiManager.ClientRecord<?> clientRecord);

    public abstract ResolvedField[] resolveFields(ApiManager.ClientRecord<?> clientRecord);
}
