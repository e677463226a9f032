/*
 * Implements SharedPreferences over files shared between processes: edits become Transactions
 * appended to the pending file, and a full map lives in the preferences file. File work runs on
 * one HandlerThread through fileHandler, guarded by a monitor on the per-path lockFile object plus
 * a file lock on that file for other processes. values is the replayed view readers see; apply
 * changes it in memory at once and queues the transaction, and a FileObserver posts tasks when
 * another process writes. Readers block until the first load posted from init has finished.
 */
package app.prefs.transactions

import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener as Listener
import app.prefs.transactions.TransactionFileTask.Type
import android.os.FileObserver
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.Collections
import java.util.TreeSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/** SharedPreferences that processes share: transactions in a pending file, compacted into the preferences file. */
class TransactionStore(context: Context, val prefsName: String): SharedPreferences
{

    val pendingFile = File(context.filesDir, "$prefsName.pending")
    val preferencesFile = File(context.filesDir, "$prefsName.prefs")
    /** One per path: TransactionFileTask synchronizes on it. */
    val lockFile: File = synchronized(LOCK_FILES) {
        // getOrPut returns the first File made for this path, so every store of the same name in
        // this process locks on one object; the LOCK_FILES monitor stops two stores from each
        // adding their own.
        File(context.filesDir, "$prefsName.lock").let { LOCK_FILES.getOrPut(it.path) { it } }
    }

    val stateLock = ReentrantReadWriteLock()
    // Each write here assigns a new map instead of changing the old one, so a reader holding a map
    // sees a consistent snapshot; volatile makes the new map visible to other threads.
    @Volatile var values: Map<String, Any?> = emptyMap()
    // The map built from the preferences file alone, without pending transactions.
    var baseValues: Map<String, Any?> = emptyMap()
    var transactions: TreeSet<Transaction> = sortedSetOf()
    var readPosition = 0L
    // Starts below every real transaction, so any loaded transaction with a later time or id
    // replaces it.
    var lastTransaction = Transaction(Long.MIN_VALUE, Long.MIN_VALUE, false, emptyMap())
    // Transactions applied in memory by apply; loadFromFiles replays them over the files' state,
    // so local edits survive a reload.
    val inMemoryChanges = HashSet<Transaction>()
    // Filled by apply on any thread and drained by flushPendingWrites; the drain holds the list's
    // monitor to copy and clear in one step.
    val pendingWrites: MutableList<Transaction> = Collections.synchronizedList(ArrayList())
    // Kept in registration order; copyListeners copies it under its monitor for iteration.
    val listeners: MutableSet<Listener> = Collections.synchronizedSet(LinkedHashSet())

    // One thread per store, so file tasks run one at a time in the order they were posted.
    val fileHandler = Handler(HandlerThread("TransactionStore-$prefsName").apply { start() }.looper)
    val listenerHandler = Handler(Looper.getMainLooper())
    private val initialized = CountDownLatch(1)

    /** Other processes' writes reach this one. */
    private val observer = object: FileObserver(context.filesDir, MODIFY or CREATE or MOVED_TO)
    {
        override fun onEvent(event: Int, path: String?)
        {
            when (path)
            {
                // Both events post a task to the file thread rather than doing file work on the
                // observer's thread.
                pendingFile.name -> fileHandler.post(TransactionFileTask(this@TransactionStore, Type.READ_FILE))
                preferencesFile.name -> fileHandler.post(TransactionFileTask(this@TransactionStore, Type.COMPACT_FILE))
            }
        }
    }

    init
    {
        context.filesDir.mkdirs()
        lockFile.createNewFile()
        pendingFile.createNewFile()
        // The load runs on the file thread under a shared lock, so the constructor does not block;
        // getAll waits on initialized instead.
        fileHandler.post {
            withLock(true) { loadFromFiles() }
            initialized.countDown()
        }
        // Watching starts after the load is posted, so any task the observer posts runs after the
        // load on the same thread.
        observer.startWatching()
    }

    fun awaitInitialization() = initialized.await()

    // FileChannel locks are held per process and an overlapping lock from the same process throws,
    // so the monitor makes threads here take turns before the file lock shuts out other processes.
    fun <T> withLock(shared: Boolean, block: () -> T): T = synchronized(lockFile) {
        // A shared lock needs a readable channel and an exclusive one a writable channel, hence
        // mode r or rw.
        RandomAccessFile(lockFile, if (shared) "r" else "rw").use { file ->
            val lock = file.channel.lock(0, Long.MAX_VALUE, shared)
            try
            {
                block()
            } finally
            {
                lock.release()
            }
        }
    }

    fun loadFromFiles()
    {
        val stored = read(preferencesFile)
        val pending = sortedSetOf<Transaction>().apply { addAll(read(pendingFile)) }
        val base = HashMap<String, Any?>()
        // The preferences file is replayed in stored order into the base map, outside the state
        // lock.
        stored.forEach { it.applyTo(base, null) }
        // Pending and in-memory transactions are merged and sorted by time; one that is in both
        // counts once, since equality is time and id.
        stateLock.write {
            val current = HashMap(base)
            (pending + inMemoryChanges).sorted().forEach { it.applyTo(current, null) }
            baseValues = base
            transactions = pending
            readPosition = pendingFile.length()
            values = current
            (pending.lastOrNull() ?: stored.lastOrNull())?.let { lastTransaction = maxOf(it, lastTransaction) }
        }
    }

    /** True when the pending file needs no move: empty, or not starting with a full transaction. */
    fun isCompacted() = read(pendingFile).firstOrNull()?.clearsAll != true

    override fun getAll(): MutableMap<String, Any?>
    {
        // Waits until the first load from the files has finished.
        awaitInitialization()
        // A fresh copy, so callers may change it without touching the store.
        return stateLock.read { HashMap(values) }
    }

    // Every typed getter goes through getAll, so each waits for initialization and copies the
    // whole map.
    private fun get(key: String?) = all[key]

    // A missing key gives defValue; a value of another type throws ClassCastException rather than
    // returning the default.
    override fun getString(key: String?, defValue: String?) = get(key) as String? ?: defValue

    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String?, defValues: MutableSet<String>?) =
            (get(key) as Set<String>?)?.toMutableSet() ?: defValues

    override fun getInt(key: String?, defValue: Int) = get(key) as Int? ?: defValue
    override fun getLong(key: String?, defValue: Long) = get(key) as Long? ?: defValue
    override fun getFloat(key: String?, defValue: Float) = get(key) as Float? ?: defValue
    override fun getBoolean(key: String?, defValue: Boolean) = get(key) as Boolean? ?: defValue
    // Removals delete the key, so the map holds no null values and this is a plain presence test.
    override fun contains(key: String?) = get(key) != null
    override fun edit(): SharedPreferences.Editor = Editor()

    override fun registerOnSharedPreferenceChangeListener(listener: Listener) { listeners.add(listener) }

    override fun unregisterOnSharedPreferenceChangeListener(listener: Listener) { listeners.remove(listener) }

    /** One transaction: a clear, then puts and removes (null values). */
    inner class Editor: SharedPreferences.Editor
    {
        // Keeps insertion order; a second put to the same key replaces the first.
        private val changes = LinkedHashMap<String, Any?>()
        private var clear = false

        private fun put(key: String, value: Any?): Editor
        {
            changes[key] = value
            return this
        }

        override fun putString(key: String, value: String?) = put(key, value)
        // Copied, so later changes to the caller's set do not reach the transaction.
        override fun putStringSet(key: String, values: MutableSet<String>?) = put(key, values?.let { HashSet(it) })
        override fun putInt(key: String, value: Int) = put(key, value)
        override fun putLong(key: String, value: Long) = put(key, value)
        override fun putFloat(key: String, value: Float) = put(key, value)
        override fun putBoolean(key: String, value: Boolean) = put(key, value)
        // null marks a removal, which applyTo turns into values.remove.
        override fun remove(key: String) = put(key, null)

        override fun clear(): Editor
        {
            // The clear is applied before this editor's changes, in whatever order the calls came.
            clear = true
            return this
        }

        /** In memory at once, then queued for the pending file. */
        override fun apply()
        {
            // changes is copied, so this editor can be used again without altering the
            // transaction.
            val transaction = Transaction.create(clear, LinkedHashMap(changes))
            stateLock.write {
                inMemoryChanges.add(transaction)
                // A new map is built and swapped in under the write lock, so getAll never sees a
                // half-applied edit.
                values = HashMap(values).also { transaction.applyTo(it, null) }
            }
            pendingWrites.add(transaction)
            fileHandler.post(TransactionFileTask(this@TransactionStore, Type.ENQUEUE_WRITE))
        }

        /** Like apply, but returns once the transaction is written. */
        override fun commit(): Boolean
        {
            apply()
            val written = CountDownLatch(1)
            // fileHandler runs tasks in order, so this latch opens only after the task apply
            // posted has run.
            fileHandler.post { written.countDown() }
            written.await()
            return true
        }
    }

    companion object
    {
        /** Past this size the pending file is rewritten as one transaction. */
        const val COMPACT_SIZE = 4096L
        // Maps a lock file path to the one File object used as its monitor.
        private val LOCK_FILES = HashMap<String, File>()

        // Copied under the set's own monitor, as iterating a synchronizedSet requires.
        fun copyListeners(listeners: Set<Listener>) =
                synchronized(listeners) { ArrayList(listeners) }

        // A missing file reads as no transactions, and a cut-off last record is dropped.
        fun read(file: File): List<Transaction> =
                if (file.exists()) FileInputStream(file).buffered().use { Transaction.fetchTransactions(it).first } else emptyList()

        /** Appends the queued transactions to the pending file, then reads it. */
        fun flushPendingWrites(store: TransactionStore)
        {
            // Copying and clearing under one monitor puts an apply from another thread either in
            // this batch or in the next.
            val writes = synchronized(store.pendingWrites) { ArrayList(store.pendingWrites).also { store.pendingWrites.clear() } }
            store.withLock(false) {
                // Appends every queued record under the exclusive lock, each as one write of its
                // full bytes.
                FileOutputStream(store.pendingFile, true).use { out -> writes.forEach { out.write(it.toBytes()) } }
            }
            // The read is queued after this task, so it sees the new bytes.
            store.fileHandler.post(TransactionFileTask(store, Type.READ_FILE))
            // After that read, a pending file past the limit is written anew as one transaction
            if (store.pendingFile.length() > COMPACT_SIZE) store.fileHandler.post {
                // Example: a flush that leaves 5000 bytes, above 4096, reads both files under the
                // exclusive lock and replaces the pending file with one record.
                store.withLock(false) {
                    // Sorted by time and id, so the replay matches what loadFromFiles would build.
                    val held = (read(store.preferencesFile) + read(store.pendingFile)).sorted()
                    // The clearing record carries every value, so it stands in for all records
                    // before it.
                    val all = HashMap<String, Any?>().also { values -> held.forEach { it.applyTo(values, null) } }
                    // Ordered right after the newest transaction it holds, before any written later
                    store.pendingFile.writeBytes(Transaction(held.last().time, Long.MAX_VALUE, true, all).toBytes())
                }
                // Posted after the rewrite, so the rebuild sees the compacted file.
                store.fileHandler.post(TransactionFileTask(store, Type.REBUILD_FILE))
            }
        }
    }
}
