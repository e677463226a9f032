package app.prefs.transactions

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.InputStream
import kotlin.random.Random

/**
 * One edit of a store: a clear first (clearsAll), then its changes in order, a null value removing
 * the key. Ordered by time, then id, so every process sorts transactions alike.
 */
class Transaction(
        val time: Long,
        val id: Long,
        val clearsAll: Boolean,
        val changes: Map<String, Any?>
): Comparable<Transaction>
{

    override fun compareTo(other: Transaction): Int = compareValuesBy(this, other, { it.time }, { it.id })

    override fun equals(other: Any?): Boolean = other is Transaction && time == other.time && id == other.id

    override fun hashCode(): Int = (time xor id).hashCode()

    fun applyTo(values: MutableMap<String, Any?>, changedKeys: MutableList<String>?)
    {
        if (clearsAll) values.clear()
        for ((key, value) in changes)
        {
            if (value == null) values.remove(key) else values[key] = value
            changedKeys?.add(key)
        }
    }

    /** The transaction as one block of bytes, so an append writes it whole. */
    fun toBytes(): ByteArray
    {
        val bytes = ByteArrayOutputStream()
        val out = DataOutputStream(bytes)
        out.writeInt(MAGIC)
        out.writeLong(time)
        out.writeLong(id)
        out.writeBoolean(clearsAll)
        out.writeInt(changes.size)
        for ((key, value) in changes)
        {
            out.writeUTF(key)
            when (value)
            {
                null -> out.writeByte(0)
                is String -> { out.writeByte(1); out.writeUTF(value) }
                is Int -> { out.writeByte(2); out.writeInt(value) }
                is Long -> { out.writeByte(3); out.writeLong(value) }
                is Float -> { out.writeByte(4); out.writeFloat(value) }
                is Boolean -> { out.writeByte(5); out.writeBoolean(value) }
                is Set<*> ->
                {
                    out.writeByte(6)
                    out.writeInt(value.size)
                    value.forEach { out.writeUTF(it as String) }
                }
                else -> throw IllegalArgumentException("Unsupported value for $key")
            }
        }
        out.flush()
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
            lastTime = maxOf(System.currentTimeMillis() * 1000, lastTime + 1)
            return Transaction(lastTime, Random.nextLong(), clearsAll, changes)
        }

        /**
         * Every whole transaction in the stream, and true when the stream does not start at a
         * transaction.
         */
        fun fetchTransactions(stream: InputStream): Pair<List<Transaction>, Boolean>
        {
            val input = DataInputStream(stream)
            val result = ArrayList<Transaction>()
            try
            {
                while (true)
                {
                    if (input.readInt() != MAGIC) return Pair(result, result.isEmpty())
                    val time = input.readLong()
                    val id = input.readLong()
                    val clearsAll = input.readBoolean()
                    val changes = LinkedHashMap<String, Any?>()
                    repeat(input.readInt()) {
                        val key = input.readUTF()
                        changes[key] = when (input.readByte().toInt())
                        {
                            0 -> null
                            1 -> input.readUTF()
                            2 -> input.readInt()
                            3 -> input.readLong()
                            4 -> input.readFloat()
                            5 -> input.readBoolean()
                            6 -> (0 until input.readInt()).mapTo(HashSet()) { input.readUTF() }
                            else -> return Pair(result, result.isEmpty())
                        }
                    }
                    result.add(Transaction(time, id, clearsAll, changes))
                }
            } catch (e: EOFException)
            {
                // The end of the stream, or a transaction still being written.
            }
            return Pair(result, false)
        }
    }
}
