/*
 * A text span that, when tapped, asks the held provider to run its stored action, passing the
 * span's virtual view id in a Bundle under the key ACCESSIBILITY_CLICKABLE_SPAN_ID.
 */
package unnamed;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AccessibilityClickableSpan extends ClickableSpan {
	public final ProviderHolder provider;
	public final int virtualViewId;
	public final int actionId;

	public AccessibilityClickableSpan(int virtualViewId, ProviderHolder provider, int actionId) {
		this.virtualViewId = virtualViewId;
		this.provider = provider;
		this.actionId = actionId;
	}

	@Override
	public void onClick(View view) {
		Bundle arguments = new Bundle();
		arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.virtualViewId);
		ProviderHolder holder = this.provider;
		int id = this.actionId;
		// The clicked view is ignored; only the stored ids and the provider decide what happens.
		holder.provider.performAction(id, arguments);
	}
}
