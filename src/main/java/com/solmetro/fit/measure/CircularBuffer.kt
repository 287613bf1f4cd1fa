/*
 * Keeps the latest items up to a fixed capacity in a null-filled list whose start and end indices
 * wrap modulo capacity, dropping the oldest item once full.
 */
package com.solmetro.fit.measure

import java.util.ArrayList

// A fixed-capacity circular buffer that overwrites the oldest item when full
class CircularBuffer<T>(private val capacity: Int) {
    private val buffer: MutableList<T?> = ArrayList(capacity)
    private var start = 0
    private var end = 0
    var size = 0
        private set

    init {
        for (i in 0 until capacity) {
            buffer.add(null)
        }
    }

    fun add(value: T) {
        if (size == capacity) {
            // When full, the slot at end holds the oldest item, so start skips past it before it
            // is overwritten.
            start = (start + 1) % capacity
        } else {
            size++
        }
        buffer[end] = value
        end = (end + 1) % capacity
    }

    operator fun get(index: Int): T? {
        if (index >= size) throw IndexOutOfBoundsException("Index out of bounds")
        return buffer[(start + index) % capacity]
    }

    fun isEmpty(): Boolean {
        return size == 0
    }

    fun isFull(): Boolean {
        return size == capacity
    }

    fun first(): T? {
        return if (size > 0) buffer[start] else null
    }

    fun last(): T? {
        // Adding capacity keeps the index nonnegative: with capacity 5 and end 0, last reads slot
        // 4.
        return if (size > 0) buffer[(end - 1 + capacity) % capacity] else null
    }
}
