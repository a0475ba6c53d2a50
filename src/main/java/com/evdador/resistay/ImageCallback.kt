/*
 * Callback interface with two no-argument hooks, onCamera and onImage.
 */
package com.evdador.resistay

interface ImageCallback {
    fun onCamera()
    fun onImage()
}
