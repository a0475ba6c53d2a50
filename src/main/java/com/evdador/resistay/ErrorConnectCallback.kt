/*
 * Callback interface whose implementers handle onTapped, which has no arguments.
 */
package com.evdador.resistay

interface ErrorConnectCallback {
    fun onTapped()
}
