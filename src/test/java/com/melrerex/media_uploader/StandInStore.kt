/*
 * Reflection helpers that let tests read and change the server-side state held in standin.Store
 * and standin.Storage. Reads of Store's collections go through locked, which holds the monitor of
 * Store's LOCK object for the whole block. The get and set extensions reach private fields on any
 * object returned, so tests can inspect users, listings, notifications and stored objects
 * directly.
 */
package com.melrerex.media_uploader

/** The stand-ins' state (standin.Store and standin.Storage, outside Robolectric's class loader), read and changed by reflection. */
object StandInStore {
    /**
     * Loaded through the system class loader, so the tests see the same classes, and therefore the
     * same static state, as the running servers.
     */
    private val store = ClassLoader.getSystemClassLoader().loadClass("standin.Store")
    private val storage = ClassLoader.getSystemClassLoader().loadClass("standin.Storage")

    /**
     * Reads a static field of Store, even a private one; the null receiver of get is ignored for
     * statics.
     */
    fun static(name: String): Any = store.getDeclaredField(name).apply { isAccessible = true }.get(null)

    /**
     * getDeclaredField searches only the object's own class, so a field declared in a superclass
     * is not found and throws NoSuchFieldException.
     */
    fun Any.get(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    fun Any.set(name: String, value: Any?) = javaClass.getDeclaredField(name).apply { isAccessible = true }.set(this, value)

    /**
     * Other code that synchronises on the same LOCK object waits until the block returns, so a
     * read cannot see a collection halfway through a change made under that lock.
     */
    fun <T> locked(block: () -> T): T = synchronized(static("LOCK")) { block() }

    @Suppress("UNCHECKED_CAST")
    val notifications get() = static("NOTIFICATIONS") as MutableList<Any>

    /**
     * Kotlin's == calls equals, so a boxed Integer id field matches the Int argument.
     */
    fun notification(id: Int) = locked { notifications.firstOrNull { it.get("id") == id } }

    fun notificationsOf(user: String) = locked { notifications.filter { it.get("user") == user } }

    /** A notification as the server makes it (Store.notify) for the user's listing. */
    fun notify(mls: String, title: String) = locked {
        // The !! throws if the key is not in the map, so callers must pass a seeded listing key.
        val listing = (static("LISTINGS") as Map<*, *>)[mls]!!
        // The parameter types select the overload taking the listing's runtime class and three
        // Strings. The arguments are the listing, a type, the title and a message built from the
        // key.
        store.getDeclaredMethod("notify", listing.javaClass, String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(null, listing, "photo_status", title, "Your photo changes for $mls are live.")
    }

    /** The user as the server keeps it (its push tokens, ...). */
    fun user(username: String): Any = locked { (static("USERS") as Map<*, *>)[username]!! }

    fun listing(mls: String): Any = locked { (static("LISTINGS") as Map<*, *>)[mls]!! }

    /** Ends every session on the server, as when the user key is revoked. */
    fun endSessions() = locked { (static("SESSIONS") as MutableMap<*, *>).clear() }

    /** The objects of one bucket of the storage stand-in, by key. */
    fun bucket(name: String) = (storage.getDeclaredField("BUCKETS").apply { isAccessible = true }.get(null) as Map<*, *>)[name] as Map<*, *>

    /** The bytes the storage stand-in holds under [key] of [bucket], or null. */
    fun stored(bucket: String, key: String): ByteArray? {
        // A key that is absent returns null. A bucket name that is absent makes bucket() throw,
        // because its map entry is cast to a non-null Map.
        val obj = bucket(bucket)[key] ?: return null
        // Stored objects are read through a data() method, so their class must declare one
        // returning the bytes.
        return obj.javaClass.getDeclaredMethod("data").apply { isAccessible = true }.invoke(obj) as ByteArray
    }

    /** Removes an object, as another client of the storage would. */
    fun delete(bucket: String, key: String) {
        storage.getDeclaredMethod("delete", String::class.java, String::class.java).apply { isAccessible = true }.invoke(null, bucket, key)
    }
}
