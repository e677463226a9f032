/*
 * Models one preferences edit as a sortable record and reads and writes the byte format of the
 * pending and preferences files. Each record is a marker, time, id and clear flag, then a byte
 * length and a Java-serialized map of changes. fetchTransactions reads records back until the
 * stream ends or a marker does not match. create hands out times that only rise within a process,
 * and compareTo sorts by time then id, so replaying a sorted list through applyTo gives the same
 * map in every process.
 */
package app.prefs.transactions

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import kotlin.random.Random

/** One edit: a clear (clearsAll), then its changes, null removing. Ordered by time, then id, in every process. */
class Transaction(
        val time: Long,
        val id: Long,
        val clearsAll: Boolean,
        val changes: Map<String, Any?>
): Comparable<Transaction>
{

    override fun compareTo(other: Transaction): Int = compareValuesBy(this, other, { it.time }, { it.id })

    /**
     * Two transactions with the same time and id are equal whatever their changes, so a record
     * read twice collapses into one in a set.
     */
    override fun equals(other: Any?): Boolean = other is Transaction && time == other.time && id == other.id

    override fun hashCode(): Int = (time xor id).hashCode()

    fun applyTo(values: MutableMap<String, Any?>, changedKeys: MutableList<String>?)
    {
        // The clear runs first, so a transaction that clears and puts leaves only its own puts.
        if (clearsAll) values.clear()
        for ((key, value) in changes)
        {
            if (value == null) values.remove(key) else values[key] = value
            // Every key in changes is reported, removals included, even when the stored value was
            // already the same.
            changedKeys?.add(key)
        }
    }

    /** The transaction as one block of bytes, so an append writes it whole. */
    fun toBytes(): ByteArray
    {
        // Copied into a LinkedHashMap so the serialized map keeps the change order whatever map
        // type changes is.
        val changeBytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(LinkedHashMap(changes)) } }
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).run {
            writeInt(MAGIC)
            writeLong(time)
            writeLong(id)
            writeBoolean(clearsAll)
            // The byte count before the map lets the reader take exactly this record's map bytes
            // with readFully before deserializing them.
            writeInt(changeBytes.size())
            write(changeBytes.toByteArray())
        }
        return bytes.toByteArray()
    }

    companion object
    {
        private const val MAGIC = 0x54584E31
        private var lastTime = 0L

        /** A new transaction, later than every other one this process made. */
        @Synchronized
        fun create(clearsAll: Boolean, changes: Map<String, Any?>): Transaction
        {
            // Times are milliseconds times 1000 and rise by at least one per call: two calls
            // within millisecond 5 give 5000 and then 5001, and a clock that moves back still
            // yields lastTime + 1.
            lastTime = maxOf(System.currentTimeMillis() * 1000, lastTime + 1)
            // The random id orders transactions from different processes that got the same time.
            return Transaction(lastTime, Random.nextLong(), clearsAll, changes)
        }

        /** Every whole transaction in the stream, and true when it does not start at one. */
        fun fetchTransactions(stream: InputStream): Pair<List<Transaction>, Boolean>
        {
            val input = DataInputStream(stream)
            val result = ArrayList<Transaction>()
            try
            {
                while (true)
                {
                    // A wrong marker stops reading; when no record came before it, the flag
                    // reports that the stream does not start at a transaction.
                    if (input.readInt() != MAGIC) return Pair(result, result.isEmpty())
                    val time = input.readLong()
                    val id = input.readLong()
                    val clearsAll = input.readBoolean()
                    val changeBytes = ByteArray(input.readInt()).also { input.readFully(it) }
                    @Suppress("UNCHECKED_CAST")
                    val changes = ObjectInputStream(changeBytes.inputStream()).use { it.readObject() } as Map<String, Any?>
                    result.add(Transaction(time, id, clearsAll, changes))
                }
            } catch (e: EOFException)
            {
                // The end of the stream, or a transaction still being written.
            }
            // Reached when the stream ends mid-record; the partial record is dropped and the flag
            // is false.
            return Pair(result, false)
        }
    }
}
