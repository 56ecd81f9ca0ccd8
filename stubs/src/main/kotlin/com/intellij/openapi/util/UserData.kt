// Stand-in for the host IDE's API of package com.intellij.openapi.util, written from this project's calls.
package com.intellij.openapi.util

import java.util.concurrent.ConcurrentHashMap

class Key<T> private constructor(val name: String) {
  override fun toString() = name

  companion object {
    @JvmStatic fun <T> create(name: String): Key<T> = Key(name)
  }
}

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

interface UserDataHolderEx : UserDataHolder {
  fun <T : Any> putUserDataIfAbsent(key: Key<T>, value: T): T
  fun <T> replace(key: Key<T>, oldValue: T?, newValue: T?): Boolean
}

/** Holds values by key. */
open class UserDataHolderBase : UserDataHolderEx {
  private val data = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = data[key] as T?
  override fun <T> putUserData(key: Key<T>, value: T?) { if (value == null) data.remove(key) else data[key] = value }
  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> putUserDataIfAbsent(key: Key<T>, value: T): T = data.putIfAbsent(key, value) as T? ?: value
  @Synchronized override fun <T> replace(key: Key<T>, oldValue: T?, newValue: T?): Boolean {
    if (getUserData(key) != oldValue) return false
    putUserData(key, newValue)
    return true
  }
}

fun <T : Any> UserDataHolderEx.getOrCreateUserData(key: Key<T>, create: () -> T): T = getUserData(key) ?: putUserDataIfAbsent(key, create())
