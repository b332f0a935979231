/*
 * Adapts a legacy Message's file record into a FileModel, copying its fields once at construction.
 * The creation date comes from the delegated LegacyHasDateModel. Path entries become PathItem
 * values, and equals and hashCode compare the copied fields so models built from identical records
 * match.
 */
package com.vallelix.model.domain

import com.vallelix.extensions.emptyToNull
import com.vallelix.model.Message

@Suppress("ComplexMethod")
internal class LegacyFileModel(
    message: Message
) : FileModel,
    HasDateModel by LegacyHasDateModel(message) {

    private val file = message.file

    override val extension = file.extension

    override val filename = file.filename

    override val hasSubfolders = file.isHasSubfolders

    override val mimeType = file.mimeType

    /**
     * name and filename both hold the file's filename.
     */
    override val name = file.filename

    override val numChildren = file.numChildren

    override val size = file.size

    override val trashed = file.isTrashed

    /**
     * Passed through emptyToNull and declared nullable, so hashCode treats a null URL as 0.
     */
    override val fileUrl: String? = file.fileUrl.emptyToNull()

    /**
     * A null path becomes an empty list; otherwise each entry keeps its eid and name, in the same
     * order.
     */
    override val path = file.path?.map { FileModel.PathItem(it.eid, it.name) } ?: emptyList()

    @Suppress("CyclomaticComplexMethod")
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LegacyFileModel

        // createdDate counts for equality but not for hashCode; equal objects still share a hash,
        // because the hash uses a subset of these fields.
        if (createdDate != other.createdDate) return false
        if (extension != other.extension) return false
        if (filename != other.filename) return false
        if (hasSubfolders != other.hasSubfolders) return false
        if (mimeType != other.mimeType) return false
        if (name != other.name) return false
        if (numChildren != other.numChildren) return false
        if (size != other.size) return false
        if (trashed != other.trashed) return false
        if (fileUrl != other.fileUrl) return false
        if (path != other.path) return false

        return true
    }

    override fun hashCode(): Int {
        var result = extension.hashCode()
        result = 31 * result + filename.hashCode()
        result = 31 * result + hasSubfolders.hashCode()
        result = 31 * result + mimeType.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + numChildren
        result = 31 * result + size.hashCode()
        result = 31 * result + trashed.hashCode()
        result = 31 * result + (fileUrl?.hashCode() ?: 0)
        result = 31 * result + path.hashCode()
        return result
    }
}
