/*
 * Produces a Bundle; implementations are registered by key in StateRegistry.
 */
package app.state

import android.os.Bundle

interface StateSaver {
    fun saveState(): Bundle
}
