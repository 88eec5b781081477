/*
 * Clears the controller's volatile isProcessing flag when run; the kind argument does not change
 * what it does.
 */
package runnables

import scanner.ScannerController

/** Delayed step of a scanner session; kind 17 ends the NORMAL-speed pause so the next frame is scanned. */
class ScannerRunnable(private val controller: ScannerController, kind: Int) : Runnable {
    override fun run() {
        controller.isProcessing = false
    }
}
