package com.obtano.harishverma;

/**
 * Stands for a wait on the cache service connection; Audio314038 holds one in a field and drops
 * it when the service disconnects.
 */
final class CacheWaiter {
}
