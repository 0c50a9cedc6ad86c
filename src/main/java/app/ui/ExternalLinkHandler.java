package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class ExternalLinkHandler implements UrlHandler {
    public final LinkHost host;
    public UrlRequestDispatcher dispatcher;

    public ExternalLinkHandler(LinkHost host, LinkHandlerArgs args) {
        this.host = host;
        this.dispatcher = new UrlRequestDispatcher(args.handlerConfig);
    }

    @Override
    public boolean openExternalUrl(String url) {
        Uri parse = Uri.parse(url);
        try {
            Intent intent = new Intent("android.intent.action.VIEW", parse);
            // Android requires this flag when starting an activity from a context that is not an
            // Activity.
            if (!(this.host.getActivity() instanceof Activity)) {
                // Not started from an Activity: FLAG_ACTIVITY_NEW_TASK
                intent.addFlags(268435456);
            }
            this.host.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException unused) {
            return false;
        }
    }

    @Override
    public void handleRequest(UrlHandler.Request request, UrlHandler.Callback callback) {
        this.dispatcher.dispatch(request, callback);
    }
}
