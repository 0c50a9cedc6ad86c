/*
 * Callback for an activity's result: request code, result code and Intent.
 */
package app.ui;

import android.content.Intent;

public interface ActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
