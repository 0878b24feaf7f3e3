package unnamed;

import com.google.android.gms.common.internal.Preconditions;
import java.util.ArrayList;
import java.util.List;

public final class ToStringBuilder {

	/**
	 *  The object being output.
	 */
	public final Object instance;

	public final List<String> entries;

	/**
	 * Constructs a builder for the specified object.
	 * 
	 * @param instance  the object to build a {@code toString} for, not null
	 * @param style  not used
	 */
	public ToStringBuilder(Object instance, ToStringStyle style) {
		Preconditions.checkNotNull(instance);
		this.instance = instance;

		this.entries = new ArrayList<>();
	}

	/**
	 * Adds a {@code name=value} entry to the output.
	 * 
	 * @param fieldName  the field name to add, not null
	 * @param value  the value to add, may be {@code null}
	 * @return {@code this}
	 */
	public final ToStringBuilder addValue(String fieldName, Object value) {
		Preconditions.checkNotNull(fieldName);
		// The value is turned into text now, so later changes to it are not shown; null becomes
		// "null".
		entries.add(fieldName + "=" + String.valueOf(value));
		return this;
	}

	/**
	 * Returns the built string in the form {@code ClassName{name=value, ...}}.
	 * 
	 * @return the built string
	 */
	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder(100);
		// Simple name only, which is empty for an anonymous class.
		builder.append(instance.getClass().getSimpleName());

		builder.append('{');
		int lastEntryIdx = entries.size();
		for (int i = 0; i < lastEntryIdx; ++i) {
			builder.append(entries.get(i));
			// Separators go only between entries, so no entries gives "Name{}".
			if (i < lastEntryIdx - 1) {
				builder.append(", ");
			}
		}
		builder.append('}');
		return builder.toString();
	}
}
