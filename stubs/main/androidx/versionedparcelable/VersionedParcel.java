// Stand-in for androidx.versionedparcelable.VersionedParcel (androidx.versionedparcelable), which the build does not
// take from its AAR. Only the members that app.ui.ParcelDataWriter uses or overrides.
package androidx.versionedparcelable;

import android.os.Parcelable;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/**
 * Holds three reflection caches and declares abstract read and write primitives; unlike androidx,
 * whose field-numbered wrappers such as writeInt(val, fieldId) call setOutputField first, this
 * stub has no concrete methods.
 */
public abstract class VersionedParcel {
    protected final ArrayMap<String, Method> mReadCache;
    protected final ArrayMap<String, Method> mWriteCache;
    protected final ArrayMap<String, Class> mParcelizerCache;

    public VersionedParcel(ArrayMap<String, Method> readCache, ArrayMap<String, Method> writeCache, ArrayMap<String, Class> parcelizerCache) {
        mReadCache = readCache;
        mWriteCache = writeCache;
        mParcelizerCache = parcelizerCache;
    }

    protected abstract void closeField();

    protected abstract VersionedParcel createSubParcel();

    protected abstract void writeByteArray(byte[] b);

    protected abstract void writeInt(int val);

    protected abstract void writeString(String val);

    protected abstract void writeParcelable(Parcelable p);

    protected abstract void writeBoolean(boolean val);

    protected abstract void writeCharSequence(CharSequence charSequence);

    protected abstract int readInt();

    protected abstract String readString();

    protected abstract byte[] readByteArray();

    protected abstract <T extends Parcelable> T readParcelable();

    protected abstract CharSequence readCharSequence();

    protected abstract boolean readBoolean();

    protected abstract boolean readField(int field);

    protected abstract void setOutputField(int field);
}
