/*
 * Stores a value of type T in an rx-preferences entry as a JSON string, using the Gson it was
 * given.
 */
package com.melrerex.media_uploader.data

import com.f2prateek.rx.preferences2.Preference
import com.google.gson.Gson
import java.lang.reflect.Type

class GsonPreferenceAdapter<T : Any> : Preference.Converter<T> {

    /**
     * The constructor used decides which one of type and clazz is set. deserialize prefers clazz
     * and falls back to type, which lets a generic type such as a list keep its element type.
     */
    private var type: Type? = null
    private var clazz: Class<T>? = null
    private val gson: Gson

    constructor(gson: Gson, type: Type) {
        this.gson = gson
        this.type = type
    }

    constructor(gson: Gson, clazz: Class<T>) {
        this.gson = gson
        this.clazz = clazz
    }

    override fun deserialize(serialized: String): T {
        val clazz = this.clazz
        return if (clazz != null) gson.fromJson(serialized, clazz) else gson.fromJson<T>(serialized, type)
    }

    override fun serialize(value: T): String = gson.toJson(value)!!
}
