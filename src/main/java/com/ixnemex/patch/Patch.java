/*
 * Contract for one versioned upgrade step: doPatch applies it asynchronously, and getVersion names
 * it.
 */
package com.ixnemex.patch;

import io.vertx.core.Future;

public interface Patch {
    Future<Void> doPatch();

    String getVersion();

}
