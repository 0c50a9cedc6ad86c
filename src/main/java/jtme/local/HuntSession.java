package jtme.local;

/** Counting state of a hunt: time, experience and gold. */
public final class HuntSession {
  public boolean active;
  public boolean paused;
  public long started;
  public long elapsed;
  public long xp;
  public long gold;
  public long lastXp;
  public long lastGold;
  public long next;
  public final RateDisplay xpDisplay = new RateDisplay();
  public final RateDisplay goldDisplay = new RateDisplay();
  private static final int RATE_DROP_DELAY = 4_000;

  /**
   * Counters start at zero, and the given totals become the baselines that later readings are
   * diffed against.
   */
  public void begin(long xp, long next, long gold, long now) {
    active = true;
    paused = false;
    elapsed = 0;
    this.gold = 0;
    this.xp = 0;
    lastXp = xp;
    lastGold = gold;
    this.next = next;
    started = now;
    xpDisplay.reset(now);
    goldDisplay.reset(now);
  }

  public void experience(long value, long nextValue) {
    // Only increases add to the count. A drop, or any reading while paused, just moves the
    // baseline, so it is never counted later.
    if (active && !paused) xp += Math.max(0, value - lastXp);
    lastXp = value;
    next = nextValue;
  }

  /** Balance updates are absolute; only increases count as gold. */
  public void balance(long value) {
    if (active && !paused) gold += Math.max(0, value - lastGold);
    lastGold = value;
  }

  public long time(long now) {
    return elapsed + (active && !paused ? Math.max(0, now - started) : 0);
  }

  /**
   * This toggles pause. Resuming restarts the clock at now, so the paused span is left out of the
   * hunt time.
   */
  public void pause(long now) {
    if (paused) {
      paused = false;
      started = now;
    } else {
      elapsed = time(now);
      paused = true;
    }
  }

  /**
   * The active flag, paused state and baselines stay as they were.
   */
  public void reset(long now) {
    elapsed = 0;
    xp = 0;
    gold = 0;
    started = now;
    xpDisplay.reset(now);
    goldDisplay.reset(now);
  }

  /** Rate per hour; elapsed time under ten seconds counts as ten seconds. */
  public long rate(long quantity, long now) {
    long measured = time(now);
    // For example, 500 XP after 4 s is rated over 10 s, giving 180,000 XP/h.
    long safeElapsed = Math.max(10_000, measured);
    return Math.round(quantity * 3_600_000.0 / safeElapsed);
  }

  /** Holds a new maximum; a lower reading is shown only once the hold time has passed. */
  public static final class RateDisplay {
    private long shown;
    private long dropAt;

    public void reset(long now) {
      shown = 0;
      dropAt = now + RATE_DROP_DELAY;
    }

    /**
     * A rise is shown at once. A fall is shown only after 4 s have passed since the last change.
     */
    public long update(long value, long now) {
      if (value > shown) {
        shown = value;
        dropAt = now + RATE_DROP_DELAY;
      } else if (value < shown && now >= dropAt) {
        shown = value;
        dropAt = now + RATE_DROP_DELAY;
      }
      return shown;
    }
  }
}
