/*
 * Turns a file path into a display string with arrow icons between items, and formats byte counts
 * as readable file sizes. formatPath shortens and normalises the list of path items, then
 * formatNormalisedPath appends each name and places an image span between neighbours.
 */
package com.vallelix.usecase

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.format.Formatter

import com.vallelix.extensions.getColorCompat
import com.vallelix.extensions.getDrawableCompat
import com.vallelix.extensions.setTintCompat
import com.vallelix.model.domain.FileModel
import com.vallelix.ui.view.customView.CenteredImageSpan

import nl.vallelix.socrates.R
import javax.inject.Inject

class FilesStringProvider @Inject constructor(private val context: Context) {
    fun formatPath(path: List<FileModel.PathItem>): CharSequence {
        if (path.isEmpty()) {
            return ""
        }

        // paths longer than three items are shortened to the root, "..." and the last item
        val finalPathList = mutableListOf<FileModel.PathItem>()
       // An unnamed root gets the network title string but keeps its eid.
       if (path[0].name.isEmpty()) {
           finalPathList.add(FileModel.PathItem(path[0].eid, context.getString(R.string.FILE_VIEWER_NETWORK_TITLE)))
        } else {
            finalPathList.add(path[0])
        }
        // For example, five items show as root, "...", last; two or three items are shown in full,
        // and a single item shows only the root.
        if (path.size > 3) {
            finalPathList.add(FileModel.PathItem("", "..."))
            finalPathList.add(path[path.size - 1])
        } else {
            finalPathList.addAll(path.subList(1, path.size))
        }
        return formatNormalisedPath(finalPathList)
    }

    private fun formatNormalisedPath(path: List<FileModel.PathItem>): SpannableStringBuilder {
        val builder = SpannableStringBuilder()

        for (index in path.indices) {
            builder.append(path[index].name)
            if (index != path.size - 1) {
                builder.append("     ")
                context.getDrawableCompat(R.drawable.arrow_right)?.let {
                    it.setTintCompat(context.getColorCompat(colorRes = R.color.silver_chalice))
                }
                // After five spaces the span covers length-3 to length-2: for name "A" the builder
                // is 6 long, so the arrow sits at index 3 with two spaces on each side.
                builder.setSpan(
                        CenteredImageSpan(context, R.drawable.arrow_right),
                        builder.length - 2 - 1,
                        builder.length - 2,
                        0
                )
            }
        }

        return builder
    }

    fun getFileSize(size: Long) = Formatter.formatFileSize(context, size)
}
