package app.dratelor;

/**
 * Cached entry with a key, priority, etag and expiry time (millis since epoch).
 */
class CacheEntry {

  /**
   * Key for the cache entry.
   */
  String key;
  int priority;

  String etag;

  long expiresAt;

  CacheEntry(final String key) {
    this.key = key;
  }

  void setPriority(final int priority) {
    this.priority = priority;
  }

  void setExpiresAt(final long expiresAt) {
    this.expiresAt = expiresAt;
  }

  void setEtag(final String etag) {
    this.etag = etag;
  }

  /**
   * True if the entry has not expired.
   */
  boolean isFresh() {
    // Strict: an entry expiring exactly now is stale. After invalidate, expiresAt 0 is stale for
    // any current clock.
    return expiresAt > System.currentTimeMillis();
  }

  void invalidate() {
    this.expiresAt=0;
  }
}
