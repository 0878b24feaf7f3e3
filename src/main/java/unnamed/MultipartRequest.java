/*
 * Sends a multipart form POST whose body is built lazily from the parts the caller placed in the
 * builder. getBodyContentType and getBody both go through getEntity, so the boundary named in the
 * header is the one written in the body. Parts added after the first of those calls are not sent,
 * because the built entity is cached from then on.
 */
package unnamed;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.protobuf.MessageLite;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A POST of {@code multipart/form-data} to the backend that answers with a protobuf message (the
 * UGC upload). The caller adds its parts to {@link #entity} before the request is queued; the body
 * is built once, on first use, and the multipart boundary of the content type matches it.
 * Authentication, the protobuf reply and the retry rules are those of
 * {@link AuthenticatedProtobufRequest}.
 */
public class MultipartRequest<T extends MessageLite> extends AuthenticatedProtobufRequest<T> {
    /** Parts of the body; add them before the request is sent. */
    public final MultipartEntityBuilder entity = MultipartEntityBuilder.create();
    /** The built body, or null before it is first needed. */
    public HttpEntity builtEntity;

    public MultipartRequest(String url, T defaultInstance, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // The parent constructor takes the error listener before the success listener, the reverse
        // of this constructor's order.
        super(Request.Method.POST, url, defaultInstance, errorListener, listener);
    }

    /**
     * Synchronized so that two callers cannot each build an entity, which would give two different
     * boundaries.
     */
    public final synchronized HttpEntity getEntity() {
        if (builtEntity == null) {
            builtEntity = entity.build();
        }
        return builtEntity;
    }

    @Override
    public String getBodyContentType() {
        return getEntity().getContentType().getValue();
    }

    @Override
    public byte[] getBody() {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            getEntity().writeTo(stream);
        } catch (IOException e) {
            // A failing write becomes unchecked because the overridden getBody does not declare
            // IOException.
            throw new IllegalStateException(e);
        }
        return stream.toByteArray();
    }
}
