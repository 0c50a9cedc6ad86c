/*
 * Plays one configured sound channel, either as a one-shot Sound when the entry is a single simple
 * item, or by walking a stack of cursors over nested lists, weighted random selections, breaks and
 * streamed music files. start begins playback, and update is then called each frame with the
 * elapsed time. It advances when the completion callback has set rewind or a break delay runs out,
 * and it ramps fade-in volume meanwhile. Music loads asynchronously, and each request or reset
 * bumps a generation counter, so a load that finishes after a newer request or a stop is released
 * instead of adopted.
 */
package app.ui;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public final class SoundSequencer {
   public final AudioFileLoader bank;
   public final Random random;
   /**
    * Stack of positions in nested lists; the head is the innermost list being walked.
    */
   public final ArrayDeque<Cursor> cursors = new ArrayDeque<>();
   public final SoundConfig.SoundItem root;
   public final boolean simple;
   public Sound handle;
   public long playHandle = -1L;
   public Music player;
   public boolean started;
   /**
    * Volatile so a value written by the completion callback is visible to update.
    */
   public volatile boolean rewind;
   public float delayRemaining;
   public float duration;
   public float elapsed;
   public float baseVolume;
   /**
    * Multiplied with the sampled base volume and fade fraction in applyVolume.
    */
   public float fadeLevel = 1.0F;
   public float volume = 1.0F;
   public boolean finished;
   public boolean stopped;
   /**
    * Bumped by each music request and each reset; a load callback carrying an older value is
    * stale.
    */
   public long generation;

   public SoundSequencer(SoundConfig.ChannelEntry entry, AudioFileLoader bank, Random random) {
      this.bank = bank;
      this.random = random;
      SoundConfig.SoundItem simpleItem = findSimpleItem(entry.items);
      boolean isSimple = simpleItem != null;
      this.simple = isSimple;
      this.root = simpleItem;
      // A non-simple entry gets one cursor with a repeat of 1, so its top list plays once.
      if (!isSimple) {
         this.cursors.push(new Cursor(entry.items, 1));
      }

   }

   public static void setRewind(SoundSequencer sequencer, boolean rewind) {
      sequencer.rewind = rewind;
   }

   // Returns the single item when it is a plain file (or a random pick among plain files)
   // that neither loops nor fades, so it can be played as a one-shot sound.
   public static SoundConfig.SoundItem findSimpleItem(List<SoundConfig.SoundItem> items) {
      if (items.size() != 1) {
         return null;
      } else {
         SoundConfig.SoundItem only = items.get(0);
         if (only instanceof SoundConfig.SoundFile) {
            SoundConfig.SoundFile file = (SoundConfig.SoundFile)only;
            return !file.loop && file.fadeIn <= 0.0F ? only : null;
         } else if (only instanceof SoundConfig.RandomSelection) {
            Iterator<SoundConfig.SoundItem> iterator = ((SoundConfig.RandomSelection)only).items.iterator();

            // Any nested entry that is not a plain file, or that loops or fades in, disqualifies
            // the selection; an empty selection passes.
            while(iterator.hasNext()) {
               SoundConfig.SoundItem nested = iterator.next();
               if (!(nested instanceof SoundConfig.SoundFile)) {
                  return null;
               }

               SoundConfig.SoundFile file = (SoundConfig.SoundFile)nested;
               if (!file.loop && !(file.fadeIn > 0.0F)) {
                  continue;
               }

               return null;
            }

            return only;
         } else {
            return null;
         }
      }
   }

   public void start() {
      this.started = true;
      // The one-shot path plays at once and marks the sequencer finished, so update does nothing
      // further for it.
      if (this.simple) {
         this.prepareHandle();
         this.finished = true;
      } else {
         this.advance();
      }

   }

   public void update(float delta) {
      if (!this.finished && !this.stopped) {
         if (this.started) {
            // Rewind takes priority over fading or delay handling for that frame.
            if (this.rewind) {
               this.rewind = false;
               this.advance();
            } else if (this.player != null) {
               // Fade-in progress only advances while music plays with a positive fade duration.
               if (this.duration > 0.0F && this.elapsed < this.duration) {
                  this.elapsed = Math.min(this.duration, this.elapsed + delta);
                  this.applyVolume();
               }

            } else {
               // No player and no pending delay means an async load is still outstanding, so
               // nothing happens until it finishes.
               if (this.delayRemaining > 0.0F) {
                  this.delayRemaining = this.delayRemaining - delta;
                  if (this.delayRemaining <= 0.0F) {
                     this.delayRemaining = 0.0F;
                     this.advance();
                  }
               }

            }
         }
      }
   }

   public void setFadeLevel(float fadeLevel) {
      this.fadeLevel = fadeLevel;
      this.applyVolume();
   }

   public void setVolume(float volume) {
      this.volume = volume;
      this.applyVolume();
   }

   public boolean isFinished() {
      return this.finished;
   }

   public void stop() {
      this.reset();
      this.cursors.clear();
      this.finished = true;
   }

   public void advance() {
      // Releases whatever is playing before the next item is chosen.
      this.reset();

      while(true) {
         Cursor cursor = this.cursors.peek();
         if (cursor == null) {
            this.finished = true;
            return;
         }

         if (cursor.index >= cursor.items.size()) {
            int repeat = cursor.repeat;
            // A repeat of -1 loops the list forever.
            if (repeat == -1) {
               cursor.index = 0;
            } else {
               // repeat counts total passes: a cursor made with 3 drops to 2 and then 1 as it
               // restarts, and it is popped when it reaches 0 after the third pass.
               --repeat;
               cursor.repeat = repeat;
               if (repeat <= 0) {
                  this.cursors.pop();
                  continue;
               }

               cursor.index = 0;
            }
            continue;
         }

         SoundConfig.SoundItem item = cursor.items.get(cursor.index);
         // The index moves before processing, so a list pushed by this item resumes the parent
         // after it.
         ++cursor.index;
         if (this.processItem(item)) {
            return;
         }
      }
   }

   // Returns true when the item leaves the sequencer waiting (playing, delaying or stopped).
   public boolean processItem(SoundConfig.SoundItem item) {
      if (item instanceof SoundConfig.SoundList) {
         SoundConfig.SoundList list = (SoundConfig.SoundList)item;
         // Skipping empty lists stops a looping empty list from making advance spin forever.
         if (list.items.isEmpty()) {
            return false;
         }

         // Returning false makes advance go straight into the new list's first item.
         this.cursors.push(new Cursor(list.items, list.loop ? -1 : 1));
         return false;
      } else {
         if (item instanceof SoundConfig.RandomSelection) {
            SoundConfig.SoundItem picked = this.pickWeighted((SoundConfig.RandomSelection)item);
            if (picked != null) {
               // The picked item is processed in place, so a picked list is pushed and a picked
               // file plays.
               return this.processItem(picked);
            }
         } else {
            if (item instanceof SoundConfig.SoundBreak) {
               SoundConfig.SoundBreak pause = (SoundConfig.SoundBreak)item;
               if (pause.terminate) {
                  // stopped blocks all later updates, ending the channel without marking it
                  // finished.
                  this.stopped = true;
                  return true;
               }

               // The 0.01 floor matters because update only counts down a positive delay; a zero
               // sample would stall the sequence.
               this.delayRemaining = Math.max(0.01F, pause.delay.sample(this.random));
               return true;
            }

            if (item instanceof SoundConfig.SoundFile) {
               this.playSound((SoundConfig.SoundFile)item);
               return true;
            }
         }

         return false;
      }
   }

   public SoundConfig.SoundItem pickWeighted(SoundConfig.RandomSelection selection) {
      if (selection.items.isEmpty()) {
         return null;
      } else if (selection.totalWeight <= 0) {
         return selection.items.get(this.random.nextInt(selection.items.size()));
      } else {
         // roll is in 1..totalWeight and is matched against running sums, for example weights 2,
         // 1, 3 with roll 3 give sums 2, then 3, so the second item is chosen.
         int roll = this.random.nextInt(selection.totalWeight) + 1;
         int accumulator = 0;

         for(int index = 0; index < selection.items.size(); ++index) {
            accumulator += selection.weights.get(index);
            if (roll <= accumulator) {
               return selection.items.get(index);
            }
         }

         // Reached only when the weights sum to less than totalWeight.
         return selection.items.get(selection.items.size() - 1);
      }
   }

   public void configurePlayer(SoundConfig.SoundFile file, Music music) {
      // The player starts muted; its real level is set by applyVolume once the sequencer adopts
      // it.
      music.setLooping(file.loop);
      music.setVolume(0.0F);
      music.setOnCompletionListener(new CompletionListener(this));
      music.play();
   }

   public void onPlayerLoaded(long id, SoundConfig.SoundFile file, Music music) {
      this.applyLoaded(id, file, music);
   }

   // Adopts the loaded player unless a newer request or a stop happened meanwhile.
   public void applyLoaded(long id, SoundConfig.SoundFile file, Music music) {
      if (id == this.generation && !this.finished) {
         // A failed load schedules a 0.01-second delay so the next update advances past this file.
         if (music == null) {
            this.delayRemaining = 0.01F;
            return;
         }

         this.player = music;
         // Base volume is sampled once per playback and reused on every fade step.
         this.baseVolume = file.volume.sample(this.random);
         this.duration = Math.max(0.0F, file.fadeIn);
         this.elapsed = 0.0F;
         this.applyVolume();
      } else {
         // Stale or post-stop players are handed back to the bank instead of being kept.
         this.bank.releaseMusic(music);
      }

   }

   public void playSound(SoundConfig.SoundFile file) {
      // The generation is captured here so the load callback can tell whether this request is
      // still current.
      long id = ++this.generation;
      this.bank.loadMusicAsync(file.path, music -> this.configurePlayer(file, music), music -> this.onPlayerLoaded(id, file, music));
   }

   public void applyVolume() {
      if (this.player != null) {
         // Fade ramps linearly. For example, with fadeIn 2 and elapsed 0.5 the fraction is 0.25,
         // and with baseVolume 0.8, volume 1 and fadeLevel 1 the result is 0.2.
         float fraction = this.duration > 0.0F ? this.elapsed / this.duration : 1.0F;
         float clampedFinal = PercentValue.clamp(this.baseVolume * this.volume * this.fadeLevel * fraction);
         this.player.setVolume(clampedFinal);
      }
   }

   public void prepareHandle() {
      SoundConfig.SoundFile chosen;
      if (this.root instanceof SoundConfig.SoundFile) {
         chosen = (SoundConfig.SoundFile)this.root;
      } else {
         // root is either a plain file or a random selection of plain files; the pick is null when
         // the selection is empty.
         chosen = (SoundConfig.SoundFile)this.pickWeighted((SoundConfig.RandomSelection)this.root);
      }

      if (chosen != null) {
         Sound sound = this.bank.getSound(chosen.path);
         if (sound != null) {
            // Volume is fixed when play is called; later setVolume or setFadeLevel calls reach
            // only a music player, not this one-shot sound.
            float finalVolume = PercentValue.clamp(chosen.volume.sample(this.random) * this.volume * this.fadeLevel);
            this.handle = sound;
            this.playHandle = sound.play(finalVolume);
         }
      }
   }

   public void reset() {
      // Bumping the generation invalidates any load still in flight.
      ++this.generation;
      if (this.player != null) {
         Music music = this.player;
         this.player = null;

         try {
            // Detaching the listener keeps a late completion from setting rewind for the next
            // item; errors are ignored so the release below still runs.
            music.setOnCompletionListener(null);
         } catch (Exception ignored) {
         }

         this.bank.releaseMusic(music);
      }

      if (this.handle != null && this.playHandle >= 0L) {
         try {
            this.handle.stop(this.playHandle);
         } catch (Exception ignored) {
         }

         this.handle = null;
         this.playHandle = -1L;
      }

      // Clearing the timers stops a stale delay or fade from carrying into the next item.
      this.delayRemaining = 0.0F;
      this.duration = 0.0F;
      this.elapsed = 0.0F;
   }

   /**
    * Tracks a walk over one list: index is the next item, and repeat is the number of passes left,
    * or -1 for endless looping.
    */
   public static final class Cursor {
      public final List<SoundConfig.SoundItem> items;
      public int index;
      public int repeat;

      public Cursor(List<SoundConfig.SoundItem> items, int repeat) {
         this.items = items;
         this.repeat = repeat;
      }
   }
}
