/*
 * Future subtype that declares no methods of its own and only gives the type a narrower name.
 */
package app.ui;

import java.util.concurrent.Future;

public interface ResultFuture<V> extends Future<V> {}
