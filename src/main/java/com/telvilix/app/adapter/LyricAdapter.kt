package com.telvilix.app.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telvilix.app.R
import com.telvilix.app.util.LyricLine

/** Lyric lines; the current one, set by highlight, stands out in the primary colour and bold. */
class LyricAdapter(private val lines: List<LyricLine>) : RecyclerView.Adapter<LyricAdapter.Holder>() {

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    /** -1 when no line is current. */
    var currentIndex = -1
        private set

    /** Marks line index as current and unmarks the one before; -1 marks none. */
    fun highlight(index: Int) {
        if (index == currentIndex) return
        val old = currentIndex
        currentIndex = index
        if (old in lines.indices) notifyItemChanged(old)
        if (index in lines.indices) notifyItemChanged(index)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_lyric, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val current = position == currentIndex
        holder.text.text = lines[position].text
        holder.text.setTextColor(
            holder.text.context.getColor(if (current) R.color.primary else R.color.text_secondary)
        )
        holder.text.typeface = if (current) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    override fun getItemCount(): Int = lines.size
}
