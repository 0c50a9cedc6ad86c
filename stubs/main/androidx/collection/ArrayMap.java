// Stand-in for androidx.collection.ArrayMap (androidx.collection), which the build does not take from the registry.
// Only what app.ui.ParcelDataWriter uses: the type and its no-argument constructor.
package androidx.collection;

/**
 * Holds nothing, unlike androidx's map.
 */
public class ArrayMap<K, V> {
}
