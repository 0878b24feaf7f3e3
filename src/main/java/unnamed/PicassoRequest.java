/*
 * Base for one image load: it holds the request data, cache and network policies, an error
 * drawable, the key and tag, and a weak reference to the target that gets the result. Subclasses
 * deliver the outcome through complete or error, and cancel only sets a flag.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public abstract class PicassoRequest<T> {
    public final Picasso picasso;
    public final Request data;
    public final WeakReference<T> target;
    public final int resourceId;
    public final int memoryPolicy;
    public final int networkPolicy;
    public final boolean noFade;
    public final Drawable errorDrawable;
    public final String key;
    public final Object tag;

    public boolean hasOwner;
    public boolean canceled;

    public PicassoRequest(Picasso picasso, T target, Request data, int resourceId, int networkPolicy,
                   int memoryPolicy, Drawable errorDrawable, String key, Object tag, boolean noFade) {
        this.picasso = picasso;
        this.data = data;
        // The reference is registered with the Picasso instance's reference queue and carries this
        // request, so once the target is collected the request can be found from the queued
        // reference.
        this.target = target == null ? null : new RequestReference<T>(this, target, picasso.referenceQueue);
        this.resourceId = resourceId;
        this.networkPolicy = networkPolicy;
        this.noFade = noFade;
        this.memoryPolicy = memoryPolicy;
        this.errorDrawable = errorDrawable;
        this.key = key;
        // Without a tag, the request is its own tag.
        this.tag = (tag != null ? tag : this);
    }

    public abstract void complete(Bitmap result, Picasso.LoadedFrom from);

    public abstract void error();

    public void cancel() {
        canceled = true;
    }

    public T get() {
        // Null both when no target was given and when the target has been collected.
        return target == null ? null : target.get();
    }

    // Weak reference to the target that remembers its owning request
    public static class RequestReference<M> extends WeakReference<M> {
        public final PicassoRequest request;

        public RequestReference(PicassoRequest request, M referent, ReferenceQueue<? super M> queue) {
            super(referent, queue);
            this.request = request;
        }
    }
}
