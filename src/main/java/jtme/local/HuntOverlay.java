/*
 * Shows a floating hunt statistics panel over an activity and feeds it from static entry points
 * that may run on any thread. begin, experience, gold and leave change one shared HuntSession
 * under that object's lock, and frame stamps the time of the latest frame. After attach has built
 * the overlay on the main thread, a 500 ms ticker renders the session into text. The ticker hides
 * the panel while it is closed, while the session is inactive, or when no frame has come for 2.5
 * s. The minimized and closed flags are static, so they carry over to the overlay of a later
 * activity until a finishing activity clears them in destroyed. The position is stored as
 * fractions of the free space, so it survives size changes.
 */
package jtme.local;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Draggable hunt statistics panel added on top of the activity's content view.
 */
public final class HuntOverlay {
  /**
   * All view work runs on this main-thread handler, including the ticker and attach.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * One session for the whole process; every read and write takes its monitor.
   */
  private static final HuntSession SESSION = new HuntSession();
  /**
   * Only the overlay held here keeps its ticker rescheduling.
   */
  private static HuntOverlay current;
  private static boolean minimized;
  private static boolean closed;
  private static Object screenToken;
  /**
   * Volatile because language may be called from any thread while the ticker reads it.
   */
  private static volatile String languageCode = "en";

  /**
   * Written by frame() from any thread without the lock and read by update(), which hides the
   * panel once it is more than 2500 ms old.
   */
  private volatile long frameAt;
  private final Activity activity;
  private final SharedPreferences prefs;
  private final FrameLayout host;
  private final LinearLayout panel;
  private final TextView values;
  /**
   * Fraction from 0 to 1 of the free horizontal space, not pixels: with a 1080 px host and a 432
   * px panel, 0.55 places the panel at 0.55 × 648 = 356.4 px.
   */
  private float positionX;
  private float positionY;

  private static String tr(String key) {
    return HuntLanguage.text(languageCode, key);
  }

  public static void language(String code) {
    languageCode = HuntLanguage.normalize(code);
  }

  /**
   * Language the current labels were built in; update compares it with languageCode to decide on a
   * rebuild.
   */
  private String displayedLanguage = languageCode;
  private final Runnable ticker =
      new Runnable() {
        @Override
        public void run() {
          // A replaced or destroyed overlay stops here, so its chain of posts ends without an
          // explicit removal.
          if (current != HuntOverlay.this) return;
          update();
          MAIN.postDelayed(this, 500);
        }
      };

  /**
   * The views are built before the host is added, and the host stays GONE until the first update
   * confirms an active session with recent frames.
   */
  private HuntOverlay(Activity target) {
    activity = target;
    prefs = target.getSharedPreferences("hunt_analyzer", Activity.MODE_PRIVATE);
    host = new FrameLayout(target);
    // Leaves the full-screen host non-clickable so touches outside the panel are not consumed by
    // it.
    host.setClickable(false);
    host.setFocusable(false);
    panel = new LinearLayout(target);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setElevation(dp(8));
    panel.setBackground(background(0xff555246));
    // The overlay is not a menu container. A touch that misses a child button
    // must never reach the game surface underneath it.
    panel.setOnTouchListener((view, event) -> true);
    values = text("", 12);
    positionX = prefs.getFloat("x", .55f);
    positionY = prefs.getFloat("y", .22f);
    rebuild();
    // The width follows the static minimized flag, which a previous overlay may have left set.
    host.addView(panel, new FrameLayout.LayoutParams(minimized ? dp(42) : dp(216), ViewGroup.LayoutParams.WRAP_CONTENT));
    target.addContentView(host, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Widths are 0 until layout, so position is run again whenever the host or panel is laid out.
    host.addOnLayoutChangeListener((view, a, b, c, d, e, f, g, h) -> position());
    panel.addOnLayoutChangeListener((view, a, b, c, d, e, f, g, h) -> position());
    host.setVisibility(View.GONE);
    MAIN.post(ticker);
  }

  /**
   * Scales by screen density; at density 2.0, dp(42) is 84 px.
   */
  private int dp(int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  private GradientDrawable background(int fill) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(dp(5));
    drawable.setStroke(dp(1), 0xffc8b778);
    return drawable;
  }

  private TextView text(String value, int size) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextColor(Color.WHITE);
    view.setTextSize(size);
    view.setGravity(Gravity.CENTER_VERTICAL);
    view.setPadding(dp(8), dp(6), dp(8), dp(6));
    view.setTextIsSelectable(false);
    view.setLongClickable(false);
    return view;
  }

  private TextView button(String value, Runnable action) {
    TextView view = text(value, 13);
    view.setGravity(Gravity.CENTER);
    view.setMinWidth(dp(42));
    view.setMinHeight(dp(42));
    view.setContentDescription(value);
    view.setOnClickListener(v -> action.run());
    return view;
  }

  /**
   * Discards and recreates all children from the current minimized flag and language. The values
   * view is reused, so its text survives a rebuild. In the minimized case only a 42 dp icon is
   * added, and tapping it without dragging restores the full panel.
   */
  private void rebuild() {
    panel.removeAllViews();
    if (minimized) {
      View icon =
          new View(activity) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
              super.onDraw(canvas);
              paint.setColor(0xffffe2a0);
              // The icon is drawn on a 42-unit grid, so an 84 px wide view gives a scale of 2.
              float scale = getWidth() / 42f;
              canvas.save();
              canvas.scale(scale, scale);
              canvas.drawRoundRect(10f, 23f, 15f, 31f, 1f, 1f, paint);
              canvas.drawRoundRect(19f, 17f, 24f, 31f, 1f, 1f, paint);
              canvas.drawRoundRect(28f, 10f, 33f, 31f, 1f, 1f, paint);
              paint.setStrokeWidth(2f);
              canvas.drawLine(9f, 34f, 34f, 34f, paint);
              canvas.restore();
            }
          };
      icon.setBackground(background(0xff555246));
      icon.setContentDescription(tr("restore"));
      icon.setOnTouchListener(new Drag(true));
      panel.addView(icon, new LinearLayout.LayoutParams(dp(42), dp(42)));
      return;
    }
    LinearLayout title = new LinearLayout(activity);
    title.setBackgroundColor(0xff78715a);
    TextView handle = text(minimized ? "XP" : tr("title"), 13);
    handle.setTypeface(null, Typeface.BOLD);
    if (minimized) {
      handle.setGravity(Gravity.CENTER);
      handle.setContentDescription(tr("restore"));
    }
    title.addView(handle, new LinearLayout.LayoutParams(0, dp(42), 1f));
    // Dragging by the title moves the panel; the restore flag is false here because the panel is
    // not minimized on this path.
    handle.setOnTouchListener(new Drag(minimized));
    if (!minimized) {
      title.addView(
          button(
              "\u2212",
              () -> {
                minimized = true;
                resize();
              }));
      title.addView(
          button(
              "\u00d7",
              () -> {
                // Stays hidden across ticks, because update checks closed, until a finishing
                // activity clears the flag.
                closed = true;
                host.setVisibility(View.GONE);
              }));
    }
    panel.addView(title);
    if (!minimized) {
      panel.addView(values);
      TextView note = text(tr("note"), 10);
      note.setTextColor(0xffddd6be);
      panel.addView(note);
      LinearLayout controls = new LinearLayout(activity);
      controls.addView(
          button(
              tr(SESSION.paused ? "resume" : "pause"),
              () -> {
                synchronized (SESSION) {
                  SESSION.pause(now());
                }
                rebuild();
                update();
              }),
          new LinearLayout.LayoutParams(0, dp(42), 1f));
      controls.addView(
          button(
              tr("reset"),
              () -> {
                synchronized (SESSION) {
                  // Clears the counters and rate displays but keeps the active and paused flags.
                  SESSION.reset(now());
                }
                update();
              }),
          new LinearLayout.LayoutParams(0, dp(42), 1f));
      panel.addView(controls);
    }
  }

  private void resize() {
    rebuild();
    android.view.ViewGroup.LayoutParams params = panel.getLayoutParams();
    params.width = minimized ? dp(42) : dp(216);
    panel.setLayoutParams(params);
    // Posted so that position uses the panel's new size after layout.
    panel.post(this::position);
  }

  private void position() {
    // With a panel wider than the host, the free space is 0 and the panel is pinned to the left
    // edge.
    int maxX = Math.max(0, host.getWidth() - panel.getWidth());
    int maxY = Math.max(0, host.getHeight() - panel.getHeight());
    panel.setX(Math.max(0f, Math.min(1f, positionX)) * maxX);
    panel.setY(Math.max(0f, Math.min(1f, positionY)) * maxY);
  }

  private static long now() {
    return SystemClock.elapsedRealtime();
  }

  private static String count(long value) {
    // For example, 1234567 with "en" gives "1,234,567"; the separator follows the current
    // language.
    return String.format(Locale.forLanguageTag(languageCode), "%,d", value);
  }

  /**
   * Rebuilds first on a language change, then reads and renders the session under its lock.
   */
  private void update() {
    if (!displayedLanguage.equals(languageCode)) {
      // Rebuild so every label follows a language change.
      displayedLanguage = languageCode;
      rebuild();
    }
    synchronized (SESSION) {
      if (closed || !SESSION.active || now() - frameAt > 2500) {
        host.setVisibility(View.GONE);
        return;
      }
      host.setVisibility(View.VISIBLE);
      long now = now();
      long seconds = SESSION.time(now) / 1000;
      // Hourly rates pass through RateDisplay, so a drop shows only after its hold time; the
      // per-minute values below are hourly / 60 with integer division, so 119 per hour shows 1.
      long xpPerHour = SESSION.xpDisplay.update(SESSION.rate(SESSION.xp, now), now);
      long goldPerHour = SESSION.goldDisplay.update(SESSION.rate(SESSION.gold, now), now);
      // An ETA needs next above lastXp, a positive rate and at least 60 s of hunt time. For
      // example, a gap of 30,000 at 120,000 per hour gives 30000 × 60 / 120000 = "15 min".
      String eta =
          SESSION.next > SESSION.lastXp && xpPerHour > 0 && seconds >= 60
              ? String.format(Locale.ROOT, "%.0f min", (SESSION.next - SESSION.lastXp) * 60.0 / xpPerHour)
              : "\u2014";
      values.setText(
          String.format(
              Locale.ROOT,
              "%s    %02d:%02d:%02d\n%s    %s\n%s    %s\n%s    %s\n%s    %s\n%s    %s\n%s    %s\n%s    %s",
              tr("time"),
              seconds / 3600,
              (seconds / 60) % 60,
              seconds % 60,
              tr("xp"),
              count(SESSION.xp),
              tr("xpm"),
              count(xpPerHour / 60),
              tr("xph"),
              count(xpPerHour),
              tr("gold"),
              count(SESSION.gold),
              tr("gpm"),
              count(goldPerHour / 60),
              tr("gph"),
              count(goldPerHour),
              tr("eta"),
              eta));
    }
  }

  public static void attach(final Activity activity) {
    // Posted so that views are only touched on the main thread. The old host is removed before the
    // new overlay exists, and its ticker stops once current changes. A failure is logged and
    // leaves current unassigned.
    MAIN.post(
        () -> {
          try {
            if (current != null) {
              current.host.setVisibility(View.GONE);
              ((ViewGroup) current.host.getParent()).removeView(current.host);
            }
            current = new HuntOverlay(activity);
          } catch (Exception e) {
            Log.e("HuntAnalyzer", "Overlay unavailable", e);
          }
        });
  }

  /**
   * Always starts a fresh session and leaves screenToken unchanged.
   */
  public static void begin(long xp, long next, long gold) {
    synchronized (SESSION) {
      SESSION.begin(xp, next, gold, now());
    }
  }

  /**
   * Continues the running hunt while the same screen token is still active;
   * any other token starts a new hunt.
   */
  public static void begin(Object token, long xp, long next, long gold) {
    synchronized (SESSION) {
      // Tokens are compared by identity, so an equal but different object starts a new hunt.
      if (screenToken == token && SESSION.active) {
        SESSION.experience(xp, next);
        SESSION.balance(gold);
      } else {
        screenToken = token;
        SESSION.begin(xp, next, gold, now());
      }
    }
  }

  public static void experience(long xp, long next) {
    synchronized (SESSION) {
      SESSION.experience(xp, next);
    }
  }

  public static void gold(int amount) {
    synchronized (SESSION) {
      // Treats the int as unsigned 32-bit, so -1 becomes 4,294,967,295.
      SESSION.balance(amount & 0xffffffffL);
    }
  }

  public static void frame() {
    HuntOverlay local = current;
    // Reads current once, so a concurrent attach or destroyed cannot null it between the check and
    // the write.
    if (local != null) local.frameAt = now();
  }

  public static void leave() {
    synchronized (SESSION) {
      SESSION.active = false;
      // Forget the token so the next begin starts a fresh hunt.
      screenToken = null;
    }
  }

  /** Resets the panel state when the activity finishes and stops the ticker of its overlay. */
  public static void destroyed(Activity target) {
    // Only a finishing activity clears the static panel state and ends the session; otherwise the
    // state carries over to the next attach.
    if (target.isFinishing()) {
      closed = false;
      minimized = false;
      leave();
    }
    // Another activity's destroy leaves the current overlay running.
    if (current != null && current.activity == target) {
      MAIN.removeCallbacks(current.ticker);
      current = null;
    }
  }

  /**
   * Moves the panel by comparing raw screen coordinates with where the touch began, because the
   * panel moves under the finger. It stores the result as fractions and saves them when the finger
   * lifts.
   */
  private final class Drag implements View.OnTouchListener {
    final boolean restore;
    float rawX;
    float rawY;
    float startX;
    float startY;
    boolean dragged;

    Drag(boolean restore) {
      this.restore = restore;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          rawX = event.getRawX();
          rawY = event.getRawY();
          startX = panel.getX();
          startY = panel.getY();
          dragged = false;
          return true;
        case MotionEvent.ACTION_MOVE:
          float dx = event.getRawX() - rawX;
          float dy = event.getRawY() - rawY;
          // The move counts as a drag once the sum of horizontal and vertical movement passes 6
          // dp; smaller movement still moves the panel but can restore on release.
          if (Math.abs(dx) + Math.abs(dy) > dp(6)) dragged = true;
          int maxX = Math.max(0, host.getWidth() - panel.getWidth());
          int maxY = Math.max(0, host.getHeight() - panel.getHeight());
          float x = Math.max(0, Math.min(maxX, startX + dx));
          float y = Math.max(0, Math.min(maxY, startY + dy));
          // When the free space is 0, the fraction is set to 0 to avoid dividing by zero.
          positionX = maxX == 0 ? 0 : x / maxX;
          positionY = maxY == 0 ? 0 : y / maxY;
          position();
          return true;
        case MotionEvent.ACTION_UP:
          // Saved on every release, taps included.
          prefs.edit().putFloat("x", positionX).putFloat("y", positionY).apply();
          if (restore && !dragged) {
            minimized = false;
            resize();
          }
          return true;
        default:
          return true;
      }
    }
  }
}
