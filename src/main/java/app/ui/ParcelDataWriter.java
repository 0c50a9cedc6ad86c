/*
 * Stores and reads fields in an Android Parcel for the versioned-parcelable framework. Each field
 * gets a header holding its total byte length and its integer key. Writing goes through
 * setOutputField, which closes the previous field and opens a new header, and the typed write
 * methods then append the payload. A field's length is patched in when the next field starts or
 * closeField is called. Reading goes through readField, which hops from header to header by the
 * stored lengths, and the typed read methods then consume the payload at the parcel's position.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;
import androidx.versionedparcelable.VersionedParcel;

import java.lang.reflect.Method;

public class ParcelDataWriter extends VersionedParcel {
	/**
	 * Shared with every sub-parcel; all offsets below are positions in this one Parcel.
	 */
	public final Parcel parcel;
	public final int startOffset;
	/**
	 * Exclusive bound for readField's header scan.
	 */
	public final int endOffset;
	/**
	 * Start of the next header readField will examine; it advances by each field's stored size.
	 */
	public int currentOffset;
	/**
	 * Maps each key to the position of its header, so closeField can seek back to that field's
	 * size slot.
	 */
	public final SparseIntArray offsets = new SparseIntArray();
	/**
	 * -1 means no field is open, and closeField then does nothing.
	 */
	public int markIndex = -1;
	public final String prefix;
	/**
	 * Key from the most recently read header; -1 before any header has been read.
	 */
	public int lastKey = -1;

	public ParcelDataWriter(Parcel parcel) {
		// Scans from the parcel's current position up to its data size, with an empty prefix and
		// fresh caches.
		this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<String, Method>(), new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
	}

	public ParcelDataWriter(Parcel parcel, int startOffset, int endOffset, String prefix, ArrayMap<String, Method> readCache, ArrayMap<String, Method> writeCache, ArrayMap<String, Class> parcelizerCache) {
		super(readCache, writeCache, parcelizerCache);
		this.parcel = parcel;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.currentOffset = startOffset;
		this.prefix = prefix;
	}

	// Writes the size of the currently open field back into its header
	@Override
	public void closeField() {
		if (markIndex >= 0) {
			int from = offsets.get(markIndex);
			int to = parcel.dataPosition();
			parcel.setDataPosition(from);
			// The size counts from the header start, so it includes the 8 header bytes: a field at
			// 100 whose payload is one int ends at 112 and stores 12.
			parcel.writeInt(to - from);
			parcel.setDataPosition(to);
		}
	}

	@Override
	public void writeBoolean(boolean value) {
		parcel.writeInt(value ? 1 : 0);
	}

	@Override
	public void writeByteArray(byte[] value) {
		if (value != null) {
			// The explicit length, -1 for null, lets readByteArray size the array before the
			// Parcel reads the bytes into it.
			parcel.writeInt(value.length);
			parcel.writeByteArray(value);
		} else
			parcel.writeInt(-1);
	}

	@Override
	public void writeCharSequence(CharSequence value) {
		TextUtils.writeToParcel(value, parcel, 0);
	}

	@Override
	public void writeInt(int value) {
		parcel.writeInt(value);
	}

	@Override
	public void writeParcelable(Parcelable value) {
		parcel.writeParcelable(value, 0);
	}

	@Override
	public void writeString(String value) {
		parcel.writeString(value);
	}

	@Override
	public boolean readBoolean() {
		// Any nonzero int reads as true, matching writeBoolean's 1 or 0.
		return parcel.readInt() != 0;
	}

	@Override
	public byte[] readByteArray() {
		int size = parcel.readInt();
		if (size < 0)
			return null;
		byte[] result = new byte[size];
		parcel.readByteArray(result);
		return result;
	}

	@Override
	public CharSequence readCharSequence() {
		return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
	}

	@Override
	public int readInt() {
		return parcel.readInt();
	}

	@Override
	public <T extends Parcelable> T readParcelable() {
		return parcel.readParcelable(getClass().getClassLoader());
	}

	@Override
	public String readString() {
		return parcel.readString();
	}

	// Each field starts with a (size, key) header; the size is filled in by closeField
	@Override
	public void setOutputField(int key) {
		closeField();
		markIndex = key;
		offsets.put(key, parcel.dataPosition());
		// A placeholder that closeField overwrites.
		writeInt(0);
		writeInt(key);
	}

	@Override
	public VersionedParcel createSubParcel() {
		// After readField finds a field, currentOffset already points at the following header, so
		// the child's scan stops at this field's end. Before any read, the child inherits the
		// parent's end. The prefix grows by two spaces per nesting level, and the caches are
		// shared.
		return new ParcelDataWriter(parcel, parcel.dataPosition(), currentOffset == startOffset ? endOffset : currentOffset, prefix + "  ", mReadCache, mWriteCache, mParcelizerCache);
	}

	// Walks the field headers until the key is found or a key past it (by string order) is reached
	@Override
	public boolean readField(int key) {
		while (currentOffset < endOffset) {
			if (lastKey == key)
				break;
			// Keys compare as decimal strings, so 10 sorts before 9. Looking for 9 after reading
			// 10 keeps scanning, while looking for 10 after reading 9 stops.
			if (Integer.toString(lastKey).compareTo(Integer.toString(key)) > 0)
				break;
			parcel.setDataPosition(currentOffset);
			int size = parcel.readInt();
			lastKey = parcel.readInt();
			// Leaves the parcel positioned at the payload just past the key, ready for the typed
			// reads.
			currentOffset += size;
		}
		// False when the scan passes the key or reaches endOffset without a match.
		return lastKey == key;
	}
}
