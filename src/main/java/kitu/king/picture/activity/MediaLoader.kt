/*
 * Runs AppState.sendFiles as a Runnable, meant for a background thread.
 */
package kitu.king.picture.activity

import kitu.king.picture.transfer.AppState

internal object MediaLoader : Runnable {
    override fun run() {
        AppState.sendFiles()
    }
}
