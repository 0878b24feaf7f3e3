package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Used to construct a synthetic task stack. Intents are ordered with the root activity
 * of the task first and the final activity to be launched last.
 */
public final class TaskStackBuilder implements Iterable<Intent> {
    public final ArrayList<Intent> intents = new ArrayList<>();
    public final Context context;

    public TaskStackBuilder(Context context) {
        this.context = context;
    }

    /**
     * Add a new Intent to the task stack, preceded by the parent chain of its target
     * activity. The most recently added Intent will be the final Intent at the top of the stack.
     *
     * @param nextIntent Intent to add to the stack
     * @return This TaskStackBuilder for method chaining
     */
    public TaskStackBuilder addNextIntent(Intent nextIntent) {
        // An explicit component wins. Otherwise the package manager resolves the intent, and an
        // unresolved intent is added without parents.
        ComponentName target = nextIntent.getComponent();
        if (target == null) {
            target = nextIntent.resolveActivity(context.getPackageManager());
        }
        if (target != null) {
            addParentStack(target);
        }
        intents.add(nextIntent);

        return this;
    }

    /**
     * Add the activity parent chain as specified by manifest &lt;meta-data&gt; elements
     * to the task stack builder.
     *
     * @param sourceActivityName the source activity component name
     * @return This TaskStackBuilder for method chaining
     */
    public TaskStackBuilder addParentStack(ComponentName sourceActivityName) {
        // Every parent is inserted at the same index, so the root ends up first. For C→B→A: [B],
        // then [A,B], then C is appended.
        final int insertAt = intents.size();
        try {
            Intent parent = ColorStateListInflater.
                    getParentActivityIntent(context, sourceActivityName);
            while (parent != null) {
                intents.add(insertAt, parent);
                parent = ColorStateListInflater.
                        getParentActivityIntent(context, parent.getComponent());
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
            // An unknown component is reported to the caller as IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * Start the task stack constructed by this builder. The Intents provided to this builder
     * will be started in order, starting with the root activity of the task and ending with
     * the final Intent provided to {@link #addNextIntent(Intent)}.
     */
    public void startActivities() {
        // At least one intent is required.
        if (intents.isEmpty()) {
            throw new IllegalStateException(
                    "No intents added to TaskStackBuilder; cannot startActivities");
        }

        Intent[] intentArray = intents.toArray(new Intent[intents.size()]);
        // The root intent is copied so the stored intent is unchanged. Only the root gets the
        // flags that start a new task and clear the existing one.
        intentArray[0] = new Intent(intentArray[0]).
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ContextCompat.startActivities(context, intentArray, null);
    }

    /**
     * An Iterator over the Intents in this builder, from the root parent of the task
     * to the most specific target activity.
     * @return An iterator over the intents of this builder in activity launch order.
     */
    @Deprecated
    @Override
    public Iterator<Intent> iterator() {
        return intents.iterator();
    }

    /**
     * Callback interface for classes to supply alternate parent activities to TaskStackBuilder.
     */
    public interface SupportParentable {
        /** Returns the logical parent of the activity. */
        Intent getSupportParentActivityIntent();
    }
}
