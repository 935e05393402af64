package tv.vhx.api.client

import java.util.concurrent.ConcurrentHashMap

/** API clients by key: each is made on first use and shared afterwards. */
open class ApiClientCache<K : Any, T : Any> {
    private val clients = ConcurrentHashMap<K, T>()

    fun get(key: K, create: () -> T): T = clients.getOrPut(key, create)
}

class ApiClientCacheByLong<T : Any> : ApiClientCache<Long, T>()

class ApiClientCacheByString<T : Any> : ApiClientCache<String, T>()
