package com.belsatec.agent

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.nio.charset.Charset
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until [done] holds, for work that other threads post to it. */
fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(10)
    }
}

/** The text of ESC/POS bytes, as the printer's code page reads it. */
fun printedText(bytes: ByteArray): String = String(bytes, Charset.forName("windows-1252"))

/** The first row of [list], once the list has laid it out. */
fun firstRow(list: RecyclerView): View {
    waitUntil { list.findViewHolderForAdapterPosition(0) != null }
    return list.findViewHolderForAdapterPosition(0)!!.itemView
}
