package com.Selsalio.lagubersinarmahesalenar;

/**
 * Watcher of the offline copies; the screens only hold a field of this type and clear it when the
 * cache service disconnects.
 */
public class CacheObserver {
}
