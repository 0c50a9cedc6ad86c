/*
 * Holds a parsed sound configuration as a tree of plain objects: a setting owns clients, a client
 * owns channel entries, and each channel lists SoundItem nodes. SoundList and RandomSelection nest
 * further items, so a channel's content is a tree whose leaves are SoundFile and SoundBreak. The
 * objects only carry data, and their lists are mutable and filled after construction.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * One sound setting of the sound configuration XML, as SoundConfigParser builds it: clients, each
 * with its channels, each channel a sequence of sound items.
 */
public final class SoundConfig {
    public final int id;
    public final List<ClientConfig> clients = new ArrayList<>();

    public SoundConfig(int id) {
        this.id = id;
    }

    /** A client element; channelCount keeps its channels attribute. */
    public static final class ClientConfig {
        /**
         * The declared count is kept apart from the channels list, and nothing here checks that
         * the two agree.
         */
        public final int channelCount;
        public final List<ChannelEntry> channels = new ArrayList<>();

        public ClientConfig(int channels) {
            this.channelCount = channels;
        }
    }

    /** A channel element: its priority and the items SoundSequencer plays. */
    public static final class ChannelEntry {
        public final int priority;
        /**
         * Stored as passed, not copied, so later edits to the caller's list show up here.
         */
        public final List<SoundItem> items;

        public ChannelEntry(int priority, List<SoundItem> items) {
            this.priority = priority;
            this.items = items;
        }
    }

    /** Base of the items a channel holds. */
    public abstract static class SoundItem {
    }

    /** A sound element: file name without extension, volume, fade-in seconds and looping. */
    public static final class SoundFile extends SoundItem {
        public final String path;
        public final PercentValue volume;
        public final float fadeIn;
        public final boolean loop;

        public SoundFile(String path, PercentValue volume, float fadeIn, boolean loop) {
            this.path = path;
            this.volume = volume;
            this.fadeIn = fadeIn;
            this.loop = loop;
        }
    }

    /** A break element: a wait in seconds, or the end of the sequence when terminate is set. */
    public static final class SoundBreak extends SoundItem {
        public final PercentValue delay;
        public final boolean terminate;

        public SoundBreak(PercentValue delay, boolean terminate) {
            this.delay = delay;
            this.terminate = terminate;
        }
    }

    /** A list element: items played in order, once or forever. */
    public static final class SoundList extends SoundItem {
        public final List<SoundItem> items;
        public final boolean loop;

        public SoundList(List<SoundItem> items, boolean loop) {
            this.items = items;
            this.loop = loop;
        }
    }

    /** A randomize element: one of its items is picked by weight each time it is reached. */
    public static final class RandomSelection extends SoundItem {
        /**
         * items and weights are parallel lists that add keeps in step, so index i of one matches
         * index i of the other.
         */
        public final List<SoundItem> items = new ArrayList<>();
        public final List<Integer> weights = new ArrayList<>();
        /**
         * Running sum of every weight passed to add, so a weighted pick needs no second pass over
         * the list; adding weights 3 and 1 gives 4. Zero or negative weights are summed as given.
         */
        public int totalWeight;

        public void add(SoundItem item, int weight) {
            items.add(item);
            weights.add(weight);
            totalWeight += weight;
        }
    }
}
