/*
 * Delivers one batch of change callbacks for a TransactionStore as a Runnable to be posted.
 * shouldClear is a shared Ref that is read only when run executes, so whatever its holder sets
 * before then decides whether the null callback is sent.
 */
package app.prefs.transactions

import android.content.SharedPreferences
import kotlin.jvm.internal.Ref

/**
 * Tells each listener about the changed keys from startIndex on, a null key first when the
 * transactions cleared all values.
 */
class ListenerNotifier(
        val store: TransactionStore,
        val shouldClear: Ref.BooleanRef,
        val listeners: List<SharedPreferences.OnSharedPreferenceChangeListener>?,
        val changedKeys: List<String>,
        val startIndex: Int
): Runnable
{

    override fun run()
    {
        // A null listener list ends the run with no callbacks; otherwise n listeners and k keys
        // make n·k calls.
        for (listener in listeners ?: return)
        {
            if (shouldClear.element) listener.onSharedPreferenceChanged(store, null)
            for (i in startIndex until changedKeys.size) listener.onSharedPreferenceChanged(store, changedKeys[i])
        }
    }
}
