/*
 * Hosts the libGDX game in an Android activity and lays a native EditText over it for text entry.
 * The game drives the editor through the TextInputHost methods, which post view changes to the UI
 * thread to show, place, clear and hide it; the editor reports edits, cursor moves, submits and
 * closing back through the single textListener. When hidden, the editor is shrunk to one pixel
 * rather than removed, so the same view is reused each time. The submitted flag is shared by the
 * text watcher and the editor action listener so unchanged text is submitted at most once.
 */
package jtme.game.android;

import com.badlogic.gdx.backends.android.AndroidApplication;
import app.Game;
import app.ui.TextInputHost;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import entherame.local.LocalResources;

import jtme.local.HuntOverlay;

public class AndroidLauncher extends AndroidApplication implements TextInputHost {

    /**
     * Keeps only letters. The builder is created at the first rejected character, seeded with the
     * accepted prefix, and collects later letters; returning null leaves the input as typed.
     * Example: "a1b" gives "ab".
     */
    public static final InputFilter letterFilter = (source, start, end, dest, dstart, dend) -> {
        StringBuilder builder = null;
        for (int i = start; i < end; i++) {
            char ch = source.charAt(i);
            if (!Character.isLetter(ch)) {
                if (builder == null) {
                    builder = new StringBuilder(source.subSequence(start, i));
                }
                continue;
            }
            if (builder != null) {
                builder.append(source.charAt(i));
            }
        }
        return builder == null ? null : builder.toString();
    };

    /**
     * Same scheme as letterFilter but keeps Character.isDigit characters, so "12x3" becomes "123".
     */
    public static final InputFilter digitFilter = (source, start, end, dest, dstart, dend) -> {
        StringBuilder builder = null;
        for (int i = start; i < end; i++) {
            char ch = source.charAt(i);
            if (!Character.isDigit(ch)) {
                if (builder == null) {
                    builder = new StringBuilder(source.subSequence(start, i));
                }
                continue;
            }
            if (builder != null) {
                builder.append(source.charAt(i));
            }
        }
        return builder == null ? null : builder.toString();
    };

    public View gameView;

    public EditText editText;

    public RelativeLayout.LayoutParams editLayoutParams;

    public TextInputHost.TextInputListener textListener;

    /**
     * Set when a submit is delivered and cleared by every text change, so repeated Enter or send
     * actions on unchanged text submit once.
     */
    public boolean submitted;

    /**
     * The view stays in the layout at 1x1 in the top-left corner instead of being removed; the
     * null check covers calls made before onCreate builds the params.
     */
    public final void collapseEditor() {
        if (editLayoutParams == null) {
            return;
        }
        editLayoutParams.width = 1;
        editLayoutParams.height = 1;
        editLayoutParams.leftMargin = 0;
        editLayoutParams.topMargin = 0;
        editText.setLayoutParams(editLayoutParams);
    }

    @Override
    public void showEditor(final String text, final int maxLength, final int mode, final boolean secure) {
        // The editor is a view, so the setup is posted to the UI thread and the caller does not
        // wait for it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A non-positive maxLength falls back to 40, the same cap onCreate sets.
                int limit = maxLength > 0 ? maxLength : 40;
                InputFilter extraFilter = null;
                // Mode 2 keeps digits, mode 1 keeps letters; any other mode gets only the length
                // limit.
                if (mode == 2) {
                    extraFilter = AndroidLauncher.digitFilter;
                } else if (mode == 1) {
                    extraFilter = AndroidLauncher.letterFilter;
                }
                if (extraFilter == null) {
                    editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(limit)});
                } else {
                    editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(limit), extraFilter});
                }

                // secure wins over mode for the keyboard type, so secure with mode 2 shows a
                // password text keyboard while the digit filter still drops non-digits.
                if (secure) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else if (mode == 2) {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                } else {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    editText.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                }
                editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
                // setText fires afterTextChanged, which clears submitted and reports the text to
                // the listener. The filters set above may shorten the text, so the selection goes
                // to the end of what the editor kept.
                editText.setText(text);
                editText.setSelection(editText.getText().length());
                editText.requestFocus();
                // Posting runs the keyboard request on a later pass of the UI queue, after the
                // requestFocus above.
                editText.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void updateEditorLayout(final float x, final float y, final float width, final float height, final float fontSize, final int textColor) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (editLayoutParams == null) {
                    return;
                }
                // Coordinates are rounded to whole pixels and width and height are kept at least
                // 1, so a width of 0.3 rounds to 0 and becomes 1.
                editLayoutParams.width = Math.max(1, Math.round(width));
                editLayoutParams.height = Math.max(1, Math.round(height));
                editLayoutParams.leftMargin = Math.round(x);
                editLayoutParams.topMargin = Math.round(y);
                editText.setLayoutParams(editLayoutParams);
                // The font size is taken as raw pixels, floored at 1.
                editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(1f, fontSize));
                editText.setTextColor(textColor);
            }
        });
    }

    @Override
    public void hideEditor() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Focus is cleared and the view collapsed before the keyboard is hidden; the
                // listener is then told and dropped so later editor events are not delivered to
                // it.
                editText.clearFocus();
                collapseEditor();
                InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
                if (textListener != null) {
                    textListener.onClose();
                    textListener = null;
                }
            }
        });
    }

    @Override
    public void setTextListener(TextInputHost.TextInputListener listener) {
        // The outgoing listener is closed first; passing the current listener again closes it and
        // keeps it installed. This runs on the caller's thread, unlike the other host methods.
        if (textListener != null) {
            textListener.onClose();
        }
        textListener = listener;
    }

    @Override
    public void clearText() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Setting empty text triggers afterTextChanged, which clears submitted and reports
                // the empty text to the listener.
                editText.setText("");
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Mirrors hideEditor but runs directly, since this callback is already on the UI thread;
        // super is not called, so back never takes the default activity action.
        if (editText != null) {
            editText.clearFocus();
            collapseEditor();
            InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
            if (textListener != null) {
                textListener.onClose();
                textListener = null;
            }
        }
        if (gameView != null) {
            gameView.requestFocus();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalResources.install(this);
        // Devices whose smallest width is at least 600dp are held in landscape, following the
        // sensor; other screens are left unchanged.
        if (getResources().getConfiguration().smallestScreenWidthDp >= 600) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        AndroidApplicationConfiguration options = new AndroidApplicationConfiguration();
        options.useImmersiveMode = true;
        // Motion sensors are switched off, and immersive mode hides the system bars.
        options.useAccelerometer = false;
        options.useCompass = false;
        options.useGyroscope = false;
        options.useRotationVectorSensor = false;
        RelativeLayout container = new RelativeLayout(this);
        Game game = new Game();
        game.textInputHost = this;
        gameView = initializeForView(game, options);

        // The subclass also reports cursor moves, since moving the cursor alone fires no text
        // change; the null check covers selection changes before any listener is set.
        editText = new EditText(this) {
            @Override
            public void onSelectionChanged(int selStart, int selEnd) {
                super.onSelectionChanged(selStart, selEnd);
                if (textListener != null) {
                    textListener.onTextUpdate(getText().toString(), selStart);
                }
            }
        };
        editText.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        try {
            editText.setTypeface(android.graphics.Typeface.createFromAsset(getAssets(), "fonts/ui_default.ttf"));
        } catch (RuntimeException ignored) {
            // Keep the platform default typeface.
        }
        editText.setTextColor(android.graphics.Color.WHITE);
        editText.setHighlightColor(android.graphics.Color.argb(120, 255, 235, 59));
        editText.setCursorVisible(true);
        editText.setPadding(0, 0, 0, 0);
        editText.setIncludeFontPadding(false);
        // Single-line, unpadded and vertically centred text sits inside the rectangle that
        // updateEditorLayout sets.
        editText.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
        editText.setFocusableInTouchMode(true);
        editText.setFocusable(true);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(40)});
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit, including setText from showEditor or clearText, re-enables submit and
                // sends the full text with the cursor position.
                submitted = false;
                if (textListener != null) {
                    textListener.onTextUpdate(editable.toString(), editText.getSelectionStart());
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // The IME send or done actions and a hardware Enter key-down both count as submit;
                // any other event returns false as unhandled.
                boolean enterActionKey = actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE;
                boolean enterKeyDown = event != null
                        && event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER
                        && event.getAction() == android.view.KeyEvent.ACTION_DOWN;
                if (!enterActionKey && !enterKeyDown) {
                    return false;
                }
                // Repeat triggers before the text changes are consumed without a second onSubmit.
                if (submitted) {
                    return true;
                }
                submitted = true;
                if (textListener != null) {
                    textListener.onSubmit(editText.getText().toString());
                }
                return true;
            }
        });

        // The editor is added after the game view so it is drawn over it, starting collapsed at
        // 1x1.
        editLayoutParams = new RelativeLayout.LayoutParams(1, 1);
        container.addView(gameView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        container.addView(editText, editLayoutParams);
        setContentView(container);
        HuntOverlay.attach(this);
    }

	@Override
	public void onDestroy() {
		// The overlay is notified before the activity's own teardown runs.
		HuntOverlay.destroyed(this);
		super.onDestroy();
	}

}
