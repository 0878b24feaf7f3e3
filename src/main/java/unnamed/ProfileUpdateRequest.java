/*
 * Typed request for profile changes that passes everything to its superclass; it adds no behaviour
 * of its own.
 */
package unnamed;

import com.android.volley.Response;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.util.Map;

/**
 * A state-changing call: a POST of form parameters (authenticated when its path is), whose reply
 * is a protobuf message (mostly SetResponse.SetResult). The protobuf request with a form body.
 */
public class ProfileUpdateRequest<T extends MessageLite> extends AuthenticatedProtobufRequest<T> {
    /**
     * The two constructors differ only in how the reply is decoded: from a default instance's type
     * or with an explicit parser.
     */
    public ProfileUpdateRequest(String url, T defaultInstance, Response.Listener<T> listener, Response.ErrorListener errorListener, Map<String, String> params) {
        super(url, defaultInstance, listener, errorListener, params);
    }

    public ProfileUpdateRequest(String url, Parser<T> parser, Response.Listener<T> listener, Response.ErrorListener errorListener, Map<String, String> params) {
        super(url, parser, listener, errorListener, params);
    }
}
