/*
 * Writes messages to Android's log at debug, warn or error level, all under one tag.
 */
package logging

import android.util.Log

/** Log output of the preferences store. */
object Logger
{
    private const val TAG = "TransactionStore"

    fun debug(message: String)
    {
        Log.d(TAG, message)
    }

    fun warn(message: String)
    {
        Log.w(TAG, message)
    }

    fun error(message: String)
    {
        Log.e(TAG, message)
    }
}
