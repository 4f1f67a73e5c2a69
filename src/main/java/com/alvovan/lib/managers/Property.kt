/*
 * Room entity that persists only the key, as primary key; value is @Ignore, so a stored row keeps
 * the property name but never its value.
 */
package com.alvovan.lib.managers

import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.PrimaryKey
import android.support.annotation.NonNull

import com.alvovan.lib.application.AlvoVanApplication

@Entity open class Property {
    @PrimaryKey val key: String
    @Ignore val value: Any?
    constructor(key: String) : this(key, null)
    constructor(@NonNull key: String,
                value: Any?) {
        this.key = key
        this.value = value
    }
    @Ignore constructor(keyId: Int, value: Any?) : this(AlvoVanApplication.getStr(keyId), value)
}
