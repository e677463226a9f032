/*
 * Runs one file job for a TransactionStore, chosen by taskId: it reads newly appended transactions
 * from the pending file and applies them to the in-memory values, replaces the preferences file
 * with the pending file, flushes queued writes, or reloads the store from its files. Each file job
 * first synchronizes on store.lockFile inside this process, then takes an OS file lock on that
 * same file to coordinate with other processes. Reads and reloads take a shared lock and rebuilds
 * take an exclusive one. A read that finds an invalid offset posts a REBUILD_FILE task instead of
 * notifying listeners, and changes that are applied go to store.listenerHandler as a
 * ListenerNotifier.
 */
package app.prefs.transactions

import android.util.Log
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.util.HashMap
import java.util.HashSet
import kotlin.concurrent.write
import kotlin.jvm.internal.Ref
import logging.Logger

/**
 * taskId is compared against the Type constants in run; any other value only resets the
 * transaction set and read offset.
 */
class TransactionFileTask(
        val store: TransactionStore,
        val taskId: Int
): Runnable
{

    // Job codes passed as taskId; readTransactions also uses REBUILD_FILE to post a follow-up task
    // to store.fileHandler.
    object Type
    {
        const val READ_FILE: Int = 0
        const val REBUILD_FILE: Int = 1
        const val ENQUEUE_WRITE: Int = 2
        const val COMPACT_FILE: Int = 3
    }

    /**
     * Read any new transactions from the pending file and process them.
     */
    private fun readTransactions()
    {
        // Called before any store state is read; rebuildFile does not call it.
        store.awaitInitialization()

        // The monitor on the File object serializes threads in this process, because a second
        // overlapping FileChannel.lock within one JVM throws OverlappingFileLockException instead
        // of waiting.
        synchronized (store.lockFile)
        {
            var fileLock: FileLock? = null
            var lockFile: RandomAccessFile? = null
            try
            {
                //Create a lock to prevent other processes from modifying the file until we're done
                lockFile = RandomAccessFile(store.lockFile, "r")
                try
                {
                    val fileChannel = lockFile.channel
                    // A shared lock over the whole range blocks while another process holds the
                    // exclusive lock taken in rebuildFile, but it allows other readers; shared
                    // locks need a channel opened for reading, which "r" gives.
                    fileLock = fileChannel.lock(0, Long.MAX_VALUE, true)

                    // Yields a snapshot of every known transaction plus whether the pending file
                    // must be rebuilt; an IOException while parsing yields an empty set and no
                    // rebuild.
                    val (queue, shouldRebuild) = RandomAccessFile(store.pendingFile, "r").use { dataFile ->
                        when
                        {
                            // A zero-length pending file clears the known transactions and the
                            // offset, so the queue is empty and nothing is removed from
                            // inMemoryChanges.
                            dataFile.length() == 0L ->
                            {
                                //The pending file is empty, so start reading from the beginning again
                                store.transactions = sortedSetOf()
                                store.readPosition = 0L
                                Pair(HashSet(store.transactions), false)
                            }
                            else ->
                            {
                                // Only bytes appended since the last read are parsed: if the
                                // previous read ended at 120 and the file is now 180 long, parsing
                                // starts at 120 and readPosition later becomes 180.
                                dataFile.seek(store.readPosition)

                                try
                                {
                                    // The stream shares dataFile's descriptor and position, so
                                    // reading starts at the offset set by the seek above. It is
                                    // not closed: on a JVM that would close dataFile's descriptor.
                                    var result = FileInputStream(dataFile.fd).buffered().let { stream ->
                                        Logger.debug("Generating transactions from handleTransactionUpdate. prefsName=${store.prefsName}")
                                        Transaction.fetchTransactions(stream)
                                    }
                                    // The flag is kept so that after the reread from offset 0 the
                                    // rebuild path runs instead of the notify path.
                                    val causedFileReset = result.second

                                    if (result.second)
                                    {
                                        //Indicates that the initial position provided was not valid.
                                        Logger.warn("Attempted to read from " +
                                                "position=${store.readPosition} " +
                                                "for file length=${dataFile.length()}")
                                        //Fix the current position and try to read transactions from start
                                        dataFile.seek(0)

                                        result = FileInputStream(dataFile.fd).buffered().let { stream ->
                                            Logger.debug("Generating transactions from handleTransactionUpdate. prefsName=${store.prefsName}")
                                            Transaction.fetchTransactions(stream)
                                        }
                                    }

                                    val newTransactions = result.first
                                    // The next read starts at the file's current end.
                                    store.readPosition = dataFile.length()

                                    //Raise the last transaction to the newest one read before,
                                    // then add the new transactions to the full set.
                                    val newestTransaction = store.transactions.lastOrNull()
                                    // Raising lastTransaction to the newest transaction already
                                    // known, before the new ones are added, makes the replay below
                                    // treat only later transactions as changes; the comparison
                                    // uses Transaction's ordering, which sortedSetOf and maxOf
                                    // both require.
                                    if (newestTransaction != null)
                                    {
                                        store.stateLock.write {
                                            store.lastTransaction = maxOf(
                                                    newestTransaction,
                                                    store.lastTransaction
                                            )
                                        }
                                    }
                                    // The sorted set keeps transactions in order and drops any
                                    // that compare equal to one already present.
                                    store.transactions.addAll(newTransactions)

                                    // The HashSet snapshot is what removeAll and the replay use,
                                    // separate from store.transactions.
                                    Pair(HashSet(store.transactions), causedFileReset)
                                } catch (e: IOException)
                                {
                                    Pair(emptySet<Transaction>(), false)
                                }
                            }
                        }
                    }

                    // After a reset, values and listeners are left untouched here; the posted
                    // rebuild task handles the file.
                    if (shouldRebuild)
                    {
                        store.fileHandler.post(TransactionFileTask(store, Type.REBUILD_FILE))
                    } else
                    {
                        // Transactions now read from disk leave inMemoryChanges; removeAll matches
                        // them by equals and hashCode.
                        store.stateLock.write {
                            //Remove the changes just saved from the set of in memory changes
                            store.inMemoryChanges.removeAll(queue)

                            //Check for changes to notify listeners about
                            if (queue.isNotEmpty() || store.inMemoryChanges.isNotEmpty())
                            {
                                // Disk and in-memory changes are merged in order and replayed onto
                                // a copy of baseValues, so the rebuilt map reflects every
                                // transaction.
                                val changes = sortedSetOf<Transaction>()
                                changes.addAll(queue)
                                changes.addAll(store.inMemoryChanges)
                                val changedValues = HashMap(store.baseValues)
                                // Changed keys are gathered only when listeners exist; the list
                                // handed to the notifier comes from copyListeners at this point.
                                val collectChanges = store.listeners.isNotEmpty()
                                val changedKeys: ArrayList<String>? = if (collectChanges) arrayListOf() else null
                                val appliedListeners = if (collectChanges) TransactionStore.copyListeners(store.listeners) else null

                                // A mutable holder shared with ListenerNotifier; it becomes true
                                // if any newly applied transaction clears all values.
                                val shouldClear = Ref.BooleanRef()
                                for (transaction in changes)
                                {
                                    // Only transactions newer than lastTransaction report their
                                    // keys and advance it. With lastTransaction at T5 and changes
                                    // T3, T6, T7, T3 is applied silently, T6 and T7 add keys, and
                                    // lastTransaction ends at T7.
                                    if (store.lastTransaction < transaction)
                                    {
                                        if (transaction.clearsAll)
                                        {
                                            shouldClear.element = true
                                        }
                                        transaction.applyTo(changedValues, changedKeys)
                                        store.lastTransaction = transaction
                                    } else
                                    {
                                        transaction.applyTo(changedValues, null)
                                    }
                                }
                                // The whole map is swapped while the write lock is still held, so
                                // readers taking stateLock see either the old map or the new one.
                                store.values = changedValues

                                if (collectChanges)
                                {
                                    // Its contract smart-casts changedKeys to non-null for the
                                    // call below.
                                    requireNotNull(changedKeys)

                                    //Notify listeners on the listener handler
                                    store.listenerHandler.post(
                                            ListenerNotifier(
                                                    store,
                                                    shouldClear,
                                                    appliedListeners,
                                                    changedKeys,
                                                    0
                                            )
                                    )
                                }
                            }
                        }
                    }
                } finally
                {
                    // fileLock stays null if lock() threw; a failed release is rethrown as an
                    // IOException, which the outer catch logs.
                    if (fileLock != null)
                    {
                        try
                        {
                            fileLock.release()
                        } catch (e: IOException)
                        {
                            throw IOException("Unable to release FileLock!", e)
                        }
                    }
                }
            } catch (e: IOException)
            {
                // IOExceptions are logged and swallowed, and Errors are logged and rethrown; any
                // other exception propagates without being logged, though the finally still runs.
                Logger.error(Log.getStackTraceString(e))
            } catch (e: Error)
            {
                Logger.error(Log.getStackTraceString(e))
                throw e
            } finally
            {
                try
                {
                    // Closing the RandomAccessFile also closes its channel, which releases any
                    // file lock still held on it.
                    lockFile?.close()
                } catch (e: IOException)
                {
                    Log.getStackTraceString(e)
                }
            }
        }
    }

    /**
     * Move the pending file over the preferences file and start a new pending file,
     * unless the store reports that this is not needed.
     */
    private fun rebuildFile()
    {
        // Holds the same in-process monitor as readers, so no read in this process can interleave
        // with the swap of files.
        synchronized(store.lockFile) {
            //Use a RandomAccessFile so we can obtain a write lock
            var fileLock: FileLock? = null
            var lockFile: RandomAccessFile? = null
            try
            {
                //Create a lock, so we can prevent other processes from modifying the file until we're done
                lockFile = RandomAccessFile(store.lockFile, "rw")
                try
                {
                    val fileChannel = lockFile.channel
                    // An exclusive lock needs a writable channel, hence "rw"; it waits until no
                    // other process holds a shared lock from a read or reload.
                    fileLock = fileChannel.lock(0, Long.MAX_VALUE, false)

                    // When the store reports it is already compacted, the lock is taken and
                    // released without touching any file.
                    if (!store.isCompacted())
                    {
                        //Rename the pending file to the file containing the preferences
                        store.preferencesFile.delete()
                        // The pending file takes the preferences file's name, and an empty pending
                        // file is then created under the old name.
                        store.pendingFile.renameTo(store.preferencesFile)
                        //Create a new file for pending operations
                        store.pendingFile.createNewFile()

                        //Reset the read state for the new pending file
                        store.transactions = sortedSetOf()
                        // Reset so the next read starts at offset 0 of the new, empty pending
                        // file.
                        store.readPosition = 0L

                        // Cleared under stateLock before loadFromFiles reloads the store from the
                        // files as they now stand.
                        store.stateLock.write { store.inMemoryChanges.clear() }

                        store.loadFromFiles()
                    }
                } finally
                {
                    if (fileLock != null)
                    {
                        try
                        {
                            fileLock.release()
                        } catch (e: IOException)
                        {
                            throw IOException("Unable to release FileLock!", e)
                        }
                    }
                }
            } catch (e: IOException)
            {
                Logger.error(Log.getStackTraceString(e))
            } catch (e: Error)
            {
                Logger.error(Log.getStackTraceString(e))
                throw e
            } finally
            {
                try
                {
                    lockFile?.close()
                } catch (e: IOException)
                {
                    Log.getStackTraceString(e)
                }
            }
        }
    }

    // Dispatches on taskId; every branch runs on the thread that invoked run.
    override fun run()
    {
        when (taskId)
        {
            Type.READ_FILE -> readTransactions()
            Type.REBUILD_FILE -> rebuildFile()
            Type.ENQUEUE_WRITE ->
            {
                // Flushes only when writes are queued, so an extra ENQUEUE_WRITE task does
                // nothing.
                if (store.pendingWrites.isNotEmpty()) TransactionStore.flushPendingWrites(store)
            }
            // Reloads the store under the same in-process monitor plus a shared file lock, so it
            // can run alongside reads in other processes but not during a rebuild.
            Type.COMPACT_FILE ->
            {
                store.awaitInitialization()

                synchronized(store.lockFile) {
                    //Use a RandomAccessFile so we can obtain a lock
                    var fileLock: FileLock? = null
                    var lockFile: RandomAccessFile? = null
                    try
                    {
                        //Create a lock, so we can prevent other processes from modifying the file until we're done
                        lockFile = RandomAccessFile(store.lockFile, "r")
                        try
                        {
                            val fileChannel = lockFile.channel
                            fileLock = fileChannel.lock(0, Long.MAX_VALUE, true)

                            store.loadFromFiles()
                        } finally
                        {
                            if (fileLock != null)
                            {
                                try
                                {
                                    fileLock.release()
                                } catch (e: IOException)
                                {
                                    throw IOException("Unable to release FileLock!", e)
                                }
                            }
                        }
                    } catch (e: IOException)
                    {
                        Logger.error(Log.getStackTraceString(e))
                    } catch (e: Error)
                    {
                        Logger.error(Log.getStackTraceString(e))
                        throw e
                    } finally
                    {
                        try
                        {
                            lockFile?.close()
                        } catch (e: IOException)
                        {
                            Log.getStackTraceString(e)
                        }
                    }
                }
            }
            else ->
            {
                // Any unknown taskId clears the known transactions and the offset, so the next
                // read parses the pending file from its start.
                store.transactions = sortedSetOf()
                store.readPosition = 0L
            }
        }
    }
}
