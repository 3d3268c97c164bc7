package net.bravenix.pml.offlinemp3vol1;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the screen's row layout: each row has the track's title and
 * description, and the playlist's current row is marked with its playback state. A tap on a row
 * goes to the ItemClickListener, a long press opens the row's context menu, which the
 * ItemContextMenuListener fills; the chosen entry reaches the activity's onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter< AudioListAdapter.RowHolder >
{
    public interface ItemClickListener
    {
        void onItemClick( int position );
    }

    public interface ItemContextMenuListener
    {
        void onCreateItemContextMenu( ContextMenu menu, int position );
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter( Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout )
    {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist( Playlist playlist )
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null when the playlist has none there.
     */
    public AudioItem getItem( int position )
    {
        return ( playlist != null ) ? playlist.getItem( position ) : null;
    }

    @Override
    public int getItemCount()
    {
        return ( playlist != null ) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder( ViewGroup parent, int viewType )
    {
        return new RowHolder( LayoutInflater.from( context ).inflate( rowLayout, parent, false ) );
    }

    /**
     * The current row is highlighted (activated); its indicator shows Play while the track is
     * preparing or playing and Pause while it is paused. Other rows, and a stopped current row,
     * show no indicator.
     */
    @Override
    public void onBindViewHolder( RowHolder holder, int position )
    {
        AudioItem item = playlist.getItem( position );
        holder.title.setText( item.title );
        holder.description.setText( item.description );
        holder.description.setVisibility( ( item.description != null && item.description.length() > 0 ) ? View.VISIBLE : View.GONE );

        boolean current = playlist.isCurrentItem( position );
        holder.itemView.setActivated( current );
        AudioService.PlaybackState state = playlist.playbackState;
        if ( current && ( state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing ) )
        {
            holder.state.setImageResource( R.drawable.ic_play_arrow_black_24dp );
            holder.state.setContentDescription( context.getString( R.string.audio_row_playing ) );
            holder.state.setVisibility( View.VISIBLE );
        }
        else if ( current && state == AudioService.PlaybackState.Paused )
        {
            holder.state.setImageResource( R.drawable.ic_pause_black_24dp );
            holder.state.setContentDescription( context.getString( R.string.audio_row_paused ) );
            holder.state.setVisibility( View.VISIBLE );
        }
        else
        {
            holder.state.setVisibility( View.INVISIBLE );
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder( View row )
        {
            super( row );
            title = (TextView) row.findViewById( R.id.row_title );
            description = (TextView) row.findViewById( R.id.row_description );
            state = (ImageView) row.findViewById( R.id.row_state );
            row.setOnClickListener( this );
            // Makes the row long-clickable; a long press builds its context menu.
            row.setOnCreateContextMenuListener( this );
        }

        @Override
        public void onClick( View view )
        {
            clickListener.onItemClick( getAdapterPosition() );
        }

        @Override
        public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo )
        {
            contextMenuListener.onCreateItemContextMenu( menu, getAdapterPosition() );
        }
    }
}
