package com.telvilix.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telvilix.app.R
import com.telvilix.app.model.Album
import com.telvilix.app.util.AlbumIcons
import com.telvilix.app.util.GradientUtil

/** Album cards: gradient cover with the album's icon and song count, then name and subtitle. */
class AlbumCardAdapter(
    private val albums: List<Album>,
    private val onClick: (Album) -> Unit
) : RecyclerView.Adapter<AlbumCardAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: View = view.findViewById(R.id.cardCover)
        val icon: ImageView = view.findViewById(R.id.cardIcon)
        val badge: TextView = view.findViewById(R.id.cardCoverBadge)
        val title: TextView = view.findViewById(R.id.cardTitle)
        val subtitle: TextView = view.findViewById(R.id.cardSubtitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_album_card, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val album = albums[position]
        val res = holder.itemView.resources
        holder.cover.background =
            GradientUtil.albumGradient(album.gradient, res.getDimension(R.dimen.card_radius_large))
        holder.icon.setImageResource(AlbumIcons.iconRes(album.icon))
        holder.badge.text = res.getString(R.string.album_song_count, album.count)
        holder.title.text = album.name
        holder.subtitle.text = album.subtitle
        holder.itemView.setOnClickListener { onClick(album) }
    }

    override fun getItemCount(): Int = albums.size
}
