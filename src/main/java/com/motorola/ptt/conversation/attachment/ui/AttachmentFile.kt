/*
 * Carries one conversation attachment (a content Uri, a text or path string, or a map location)
 * together with a type string and an optional forwarded flag, and lets it pass between Android
 * components as a Parcelable. Each secondary constructor fills exactly one of the three payload
 * fields plus the type, and the companion helpers wrap whole lists of Uris or strings the same
 * way. The parcel constructor reads fields in exactly the order writeToParcel writes them, so the
 * two must change together.
 */
package com.motorola.ptt.conversation.attachment.ui

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import com.google.android.gms.maps.model.LatLng

import java.util.Comparator

class AttachmentFile() : Parcelable, Comparator<AttachmentFile?> {

    var uri: Uri? = null
    var textOrUriPath: String? = null
    var location: LatLng? = null
    var type: String? = null
    /**
     * Nullable so the two-argument constructors can leave it unset; isForwarded and writeToParcel
     * both treat null as false.
     */
    private var forwarded: Boolean? = null

    constructor(uri: Uri?, type: String?) : this() {
        this.uri = uri
        this.type = type
    }

    constructor(uri: Uri?, type: String?, forwarded: Boolean) : this() {
        this.uri = uri
        this.type = type
        this.forwarded = forwarded
    }

    constructor(textOrUriPath: String?, type: String?, forwarded: Boolean) : this() {
        this.textOrUriPath = textOrUriPath
        this.type = type
        this.forwarded = forwarded
    }

    constructor(textOrUriPath: String?, type: String?) : this() {
        this.textOrUriPath = textOrUriPath
        this.type = type
    }

    constructor(location: LatLng?, type: String?, forwarded: Boolean) : this() {
        this.location = location
        this.type = type
        this.forwarded = forwarded
    }

    constructor(parcel: Parcel) : this() {
        uri = parcel.readParcelable(Uri::class.java.classLoader)
        textOrUriPath = parcel.readString()
        location = parcel.readParcelable(LatLng::class.java.classLoader)
        type = parcel.readString()
        // Non-zero means forwarded; a null flag was written as 0, so it comes back as false rather
        // than null, which isForwarded reports the same way.
        forwarded = parcel.readInt() != 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(uri, flags)
        parcel.writeString(textOrUriPath)
        parcel.writeParcelable(location, flags)
        parcel.writeString(type)
        parcel.writeInt(forwarded.let { if(it == true) 1 else 0 })
    }

    fun isForwarded(): Boolean {
        return forwarded ?: false
    }

    override fun describeContents(): Int {
        return 0
    }


    /*
    * A Parcelable.Creator which is required to reconstruct a Parcelable object from a Parcel.
    */
    companion object CREATOR : Parcelable.Creator<AttachmentFile> {
        override fun createFromParcel(parcel: Parcel): AttachmentFile {
            return AttachmentFile(parcel)
        }

        override fun newArray(size: Int): Array<AttachmentFile?> {
            return arrayOfNulls(size)
        }

        /**
         * Returns an empty list when uris is null, otherwise one attachment per Uri in list order,
         * all sharing urisType and none marked forwarded.
         */
        fun valuesOfUris(uris: List<Uri>?, urisType: String?): List<AttachmentFile> {
            val res = arrayListOf<AttachmentFile>()
            uris?.forEach { uri ->
                res.add(AttachmentFile(uri, urisType))
            }
            return res
        }

        /**
         * Works like valuesOfUris, but stores each string in textOrUriPath instead of uri.
         */
        fun valuesOfTexts(texts: List<String>?, textsType: String?): List<AttachmentFile> {
            val res = arrayListOf<AttachmentFile>()
            texts?.forEach { text ->
                res.add(AttachmentFile(text, textsType))
            }
            return res
        }
    }

    override fun compare(o1: AttachmentFile?, o2: AttachmentFile?): Int {
        return 0
    }

}
