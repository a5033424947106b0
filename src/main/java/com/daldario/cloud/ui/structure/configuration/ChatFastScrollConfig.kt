/*
 * Fast scroll settings with nullable fields, where null means unset. applyOther merges in only set
 * values, and the Parcelable methods write and read each field with a presence flag.
 */
package com.daldario.cloud.ui.structure.configuration

import android.os.Parcel
import android.os.Parcelable

import com.daldario.cloud.integration.core.configuration.Applyable
import com.daldario.cloud.integration.core.configuration.Enableable

@Deprecated(message = "Will be removed in future release")
class ChatFastScrollConfig(
    override var enabled: Boolean? = null,
    var delta: Int? = null
) : Parcelable, Applyable, Enableable {

    /**
     * Only the non-null fields of other are copied. A null or non-ChatFastScrollConfig argument is
     * ignored. Example: (true, 5) merged with (null, 10) becomes (true, 10).
     */
    override fun applyOther(other: Any?) {
        if (other is ChatFastScrollConfig) {
            other.enabled?.let { enabled = it }
            other.delta?.let { delta = it }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Each nullable value is preceded by a presence flag
        val enabled = enabled
        if (enabled == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // Example: enabled=false, delta=null writes 1, 0, 0.
            dest.writeInt(if (enabled) 1 else 0)
        }
        val delta = delta
        if (delta == null) {
            dest.writeInt(0)
            // The early return means no value int follows a zero flag.
            return
        }
        dest.writeInt(1)
        dest.writeInt(delta)
    }

    companion object CREATOR : Parcelable.Creator<ChatFastScrollConfig> {

        override fun createFromParcel(parcel: Parcel): ChatFastScrollConfig {
            // Reads must follow the write order exactly: the flag, then the value only when the
            // flag is nonzero. Otherwise later fields shift.
            return ChatFastScrollConfig(
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                if (parcel.readInt() != 0) parcel.readInt() else null
            )
        }

        override fun newArray(size: Int): Array<ChatFastScrollConfig?> {
            return arrayOfNulls(size)
        }
    }
}
