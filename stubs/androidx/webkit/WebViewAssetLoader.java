/*
 * Stand-in for androidx.webkit.WebViewAssetLoader, which no registry here serves: only the members
 * that MainActivity calls. Serves https://appassets.androidplatform.net/<prefix><path> through the
 * handler added for <prefix>, and answers null for anything else.
 */
package androidx.webkit;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class WebViewAssetLoader {

    public interface PathHandler {
        WebResourceResponse handle(String path);
    }

    /** Serves the app's assets, with a mime type by the file's ending. */
    public static final class AssetsPathHandler implements PathHandler {
        private final Context context;

        public AssetsPathHandler(Context context) { this.context = context; }

        @Override public WebResourceResponse handle(String path) {
            try {
                return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), null,
                    context.getAssets().open(path));
            } catch (IOException e) {
                return null;
            }
        }
    }

    public static final class Builder {
        private final Map<String, PathHandler> handlers = new LinkedHashMap<>();

        public Builder addPathHandler(String prefix, PathHandler handler) {
            // Any prefix is accepted here; the real Builder throws IllegalArgumentException unless
            // the prefix starts and ends with "/".
            handlers.put(prefix, handler);
            return this;
        }

        public WebViewAssetLoader build() { return new WebViewAssetLoader(handlers); }
    }

    private final Map<String, PathHandler> handlers;

    private WebViewAssetLoader(Map<String, PathHandler> handlers) { this.handlers = handlers; }

    public WebResourceResponse shouldInterceptRequest(Uri url) {
        if (!"https".equals(url.getScheme()) || !"appassets.androidplatform.net".equals(url.getHost()))
            return null;
        String path = url.getPath();
        for (Map.Entry<String, PathHandler> e : handlers.entrySet())
            if (path != null && path.startsWith(e.getKey()))
                return e.getValue().handle(path.substring(e.getKey().length()));
        return null;
    }
}
