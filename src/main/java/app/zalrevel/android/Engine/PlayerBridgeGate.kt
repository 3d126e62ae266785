/*
 * An open/closed flag held in an AtomicBoolean, so threads see each other's changes; a new gate
 * starts open.
 */
package app.zalrevel.android.Engine

import java.util.concurrent.atomic.AtomicBoolean

class PlayerBridgeGate {
  private val open = AtomicBoolean(true)

  val isOpen: Boolean get() = open.get()

  fun close() {
    open.set(false)
  }

  fun open() {
    open.set(true)
  }
}
