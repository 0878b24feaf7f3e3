/*
 * Resets the holder's owner with null, then dispatches holder.result to the owner's callbacks with
 * code 1.
 */
package unnamed;

public final class ConnectedStateTask extends BaseTask {

    public final OwnerHolder holder;

    public ConnectedStateTask(OwnerHolder holder, TaskParams params) {
        super(params);
        this.holder = holder;
    }

    @Override
    public final void execute() {
        holder.owner.reset(null);
        holder.owner.callbacks.dispatch(1, holder.result);
    }
}
