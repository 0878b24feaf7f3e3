/*
 * Describes a transport target by its backend name, priority and extras. builder() hands out the
 * TransportContextImpl builder preset to DEFAULT priority, and toString reads
 * TransportContextImpl's fields.
 */
package unnamed;

import android.util.Base64;

public abstract class TransportContext {
    public static Builder builder() {
        TransportContextImpl.Builder bVar = new TransportContextImpl.Builder();
        bVar.setPriority(Priority.DEFAULT);
        return bVar;
    }

    @Override
    public final String toString() {
        Object[] objArr = new Object[3];
        // The cast assumes every instance is a TransportContextImpl; any other subclass throws
        // ClassCastException here.
        TransportContextImpl context = (TransportContextImpl) this;
        objArr[0] = context.backendName;
        objArr[1] = context.priority;
        byte[] extras = context.extras;
        // NO_WRAP leaves the output without line breaks. Null extras print as an
        // empty string.
        objArr[2] = extras == null ? "" : Base64.encodeToString(extras, Base64.NO_WRAP);
        // With extras null and a backend named "b", this gives "TransportContext(b, <priority>,
        // )".
        return String.format("TransportContext(%s, %s, %s)", objArr);
    }

    public static abstract class Builder {
        public abstract TransportContext build();

        public abstract Builder setBackendName(String str);

        public abstract Builder setPriority(Priority priority);
    }
}
