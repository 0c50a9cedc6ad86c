/*
 * Partly implements libGDX Net for Android: openURI starts an ACTION_VIEW Intent through the host,
 * and HTTP requests pass to a NetJavaImpl sized by the configuration's maxNetThreads; the other
 * Net methods are left to subclasses.
 */
package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.badlogic.gdx.Net;
import com.badlogic.gdx.backends.android.AndroidApplicationBase;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.net.NetJavaImpl;

public abstract class ExternalLinkHandler implements Net {
    public final AndroidApplicationBase host;
    public NetJavaImpl dispatcher;

    public ExternalLinkHandler(AndroidApplicationBase host, AndroidApplicationConfiguration args) {
        this.host = host;
        this.dispatcher = new NetJavaImpl(args.maxNetThreads);
    }

    @Override
    public boolean openURI(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // A non-Activity context cannot start an activity unless FLAG_ACTIVITY_NEW_TASK is
            // set, so the flag is added only in that case.
            if (!(this.host.getContext() instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            this.host.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    @Override
    public void sendHttpRequest(Net.HttpRequest request, Net.HttpResponseListener callback) {
        this.dispatcher.sendHttpRequest(request, callback);
    }
}
