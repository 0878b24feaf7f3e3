/*
 * A task whose run passes null to the owner's parent listener through onResult.
 */
package unnamed;

public final class ReleaseTask extends BaseTask {
	public final OwnerHolder owner;

	public ReleaseTask(OwnerHolder owner, TaskParams params) {
		super(params);
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.parent.listener.onResult(null);
	}
}
