/*
 * Walks nested protobuf wire-format messages with a small reader that reports each field to a
 * callback. latestKhz descends by field number to each event, pairs the event's timestamp with its
 * GPU frequency entry, and keeps the value from the highest timestamp. Malformed input makes the
 * reader throw, and latestKhz does not catch it.
 */
package io.github.caldalin.nextep.monitoring

/**
 * Reads a serialized Perfetto trace and returns the most recent frequency reported
 * for GPU 0, or null if the trace contains none.
 */
internal object GpuClockTraceParser {
    private const val GPU_FREQUENCY_EVENT = 332

    fun latestKhz(trace: ByteArray): Long? {
        val wire = Wire(trace)
        var latest = -1L
        var frequency: Long? = null
        wire.fields(0, trace.size) { packetField, _, packetStart, packetEnd ->
            if (packetField != 1 || packetStart == packetEnd) return@fields
            wire.fields(packetStart, packetEnd) { bundleField, _, bundleStart, bundleEnd ->
                if (bundleField != 1 || bundleStart == bundleEnd) return@fields
                wire.fields(bundleStart, bundleEnd) { field, _, start, end ->
                    if (field != 2 || start == end) return@fields
                    // An event without a varint field 1 keeps timestamp -1, which never beats
                    // latest, so it is ignored; equal timestamps keep the earlier event.
                    var timestamp = -1L
                    var candidate: Long? = null
                    wire.fields(start, end) { innerField, value, valueStart, valueEnd ->
                        if (innerField == 1 && valueStart == valueEnd) timestamp = value
                        if (innerField == GPU_FREQUENCY_EVENT && valueStart != valueEnd) {
                            var clock = 0L
                            var frequencyMhz: Long? = null
                            wire.fields(valueStart, valueEnd) { clockField, clockValue, _, _ ->
                                when (clockField) {
                                    1 -> clock = clockValue
                                    2 -> frequencyMhz = clockValue
                                }
                            }
                            // A missing field 1 leaves clock at 0, so only entries for clock 0
                            // count, and values outside 0..3_000_000 are discarded.
                            if (clock == 0L) candidate = frequencyMhz?.takeIf { it in 0..3_000_000 }
                        }
                    }
                    if (candidate != null && timestamp > latest) {
                        latest = timestamp
                        frequency = candidate
                    }
                }
            }
        }
        return frequency
    }

    private class Wire(private val bytes: ByteArray) {
        fun fields(start: Int, end: Int, visit: (Int, Long, Int, Int) -> Unit) {
            var position = start
            // Reads 7 bits per byte, least significant group first, until a byte without the high
            // bit: bytes 0xAC 0x02 give 44 + (2 shl 7) = 300; a tenth byte with the high bit set
            // fails the check.
            fun varint(): Long {
                var shift = 0
                var value = 0L
                while (true) {
                    require(position < end)
                    val byte = bytes[position++].toInt()
                    value = value or ((byte and 0x7f).toLong() shl shift)
                    if ((byte and 0x80) == 0) return value
                    check(shift != 63) { "Invalid Perfetto varint" }
                    shift += 7
                }
            }
            while (position < end) {
                val tag = varint().toInt()
                // The low three bits are the wire type: varints are visited with an empty range,
                // length-delimited fields with value 0 and their byte range, and fixed 64- and
                // 32-bit fields are skipped without a visit.
                val field = tag ushr 3
                when (tag and 0x7) {
                    0 -> visit(field, varint(), position, position)
                    1 -> position += 8
                    2 -> {
                        val length = varint()
                        require(length in 0..(end - position).toLong())
                        val next = position + length.toInt()
                        visit(field, 0, position, next)
                        position = next
                    }
                    5 -> position += 4
                    else -> error("Invalid Perfetto field")
                }
                require(position <= end)
            }
        }
    }
}
