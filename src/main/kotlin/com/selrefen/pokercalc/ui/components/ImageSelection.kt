/*
 * Wraps one AWT Image for data transfer, offering only the image flavor and returning the image
 * for it.
 */
package com.selrefen.pokercalc.ui.components

import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

/** A [Transferable] carrying a single [Image] as the image data flavor. */
internal class ImageSelection(private val image: Image) : Transferable {
    /**
     * Builds a new array on each call, so callers cannot alter the advertised list.
     */
    override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.imageFlavor)
    override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor == DataFlavor.imageFlavor
    override fun getTransferData(flavor: DataFlavor): Any {
        if (flavor == DataFlavor.imageFlavor) return image
        // Any other flavor throws, as Transferable requires.
        throw UnsupportedFlavorException(flavor)
    }
}
