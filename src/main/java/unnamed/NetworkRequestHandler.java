/*
 * Loads http and https image requests through a Downloader and returns either a decoded bitmap or
 * a stream, tagged as coming from disk or network. The byte counts of network downloads are posted
 * to Stats through its handler. Failures are rethrown unchanged as unchecked exceptions, and two
 * retries are allowed.
 */
package unnamed;

import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.os.Handler;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;

public class NetworkRequestHandler extends RequestHandlerBase {

    public final Downloader downloader;
    public final Stats stats;

    public NetworkRequestHandler(final Downloader downloader, final Stats stats) {
        this.downloader = downloader;
        this.stats = stats;
    }

    @Override
    public boolean canHandle(final Request data) {
        // The scheme comparison is case-sensitive, and a URI with no scheme gives null and is
        // rejected.
        final String scheme = data.uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme);
    }

    @Override
    public LoadResult load(final Request request, final int networkPolicy) {
        try {
            final Downloader.Response response = downloader.load(request.uri, request.networkPolicy);
            if (response == null) {
                return null;
            }

            // Any response served from cache counts as a disk load, even though it came through
            // the network downloader.
            Picasso.LoadedFrom loadedFrom = response.cached ? Picasso.LoadedFrom.DISK : Picasso.LoadedFrom.NETWORK;

            Bitmap bitmap = response.bitmap;
            if (bitmap != null) {
                Utils.checkNotNull(bitmap, "bitmap == null");
                return new LoadResult(bitmap, null, loadedFrom, 0);
            }

            InputStream is = response.stream;
            if (is == null) {
                return null;
            }
            // A cached response with zero length is rejected. Its stream is closed first so it
            // does not stay open once the exception propagates.
            if (loadedFrom == Picasso.LoadedFrom.DISK && response.contentLength == 0) {
                Utils.closeQuietly(is);
                throw new ZeroLengthException("Received response with 0 content-length header.");
            }

            // Only network responses with a known positive length are reported, sent as message 4
            // carrying the length as a Long.
            if (loadedFrom == Picasso.LoadedFrom.NETWORK && response.contentLength > 0) {
                final Handler handler = stats.handler;
                handler.sendMessage(handler.obtainMessage(4, Long.valueOf(response.contentLength)));
            }


            return new LoadResult(is, loadedFrom);
        } catch (Throwable e) {
            // The original exception, checked or not, propagates unchanged; the throw keyword only
            // satisfies the compiler.
            throw sneakyThrow(e);
        }
    }

    @Override
    public boolean supportsNetwork(final boolean isAirplaneModeOn, final NetworkInfo info) {
        // A null NetworkInfo is treated as a usable connection.
        return info == null || info.isConnected();
    }

    @Override
    public int getRetryCount() {
        return 2;
    }

    @Override
    public boolean isReplayable() {
        return true;
    }

    // rethrows the exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static class ZeroLengthException extends IOException {
        public ZeroLengthException(String message) {
            super(message);
        }
    }
}
