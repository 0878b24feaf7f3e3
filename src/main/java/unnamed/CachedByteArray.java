/*
 * Keeps a computed byte array behind a weak reference so it can be rebuilt by computeBytes after
 * garbage collection frees it.
 */
package unnamed;

import java.lang.ref.WeakReference;

/**
 * This class caches computed byte array in memory until gc.
 */
public abstract class CachedByteArray extends ByteArrayHolder {
    /**
     * One shared reference that is always empty, so the first getBytes call always computes.
     */
    public static final WeakReference<byte[]> emptyRef = new WeakReference<byte[]>(null);

    public WeakReference<byte[]> cachedBytes = emptyRef;

    public CachedByteArray(byte[] value) {
        super(value);
    }

    @Override
    public final byte[] getBytes() {
        byte[] outBytes;

        // The lock makes concurrent callers share one computed array instead of each computing its
        // own; the local variable holds it strongly until it is returned.
        synchronized (this) {
            outBytes = cachedBytes.get();

            if (outBytes == null) {
                cachedBytes = new WeakReference<byte[]>(outBytes = computeBytes());
            }

            return outBytes;
        }
    }

    public abstract byte[] computeBytes();
}
