/*
 * Shows a list of strings, each row with its first character, the full string and a background
 * color cycled by position; tapping a row reports its position to the hosting MusicMainActivity
 * through onSearchModeSelected. The RecyclerView used for click lookups is captured in
 * onCreateViewHolder, so clicks rely on a view having been created first, and the inflater's
 * context must be that activity.
 */
package app.player.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selnemex.forel.skumbria.MusicMainActivity;
import com.selnemex.forel.skumbria.R;

public final class LetterAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    public int[] colors;
    public int layoutId;
    public String[] letters;
    public LayoutInflater inflater;
    public RecyclerView recyclerView;

    public LetterAdapter(int layoutId, LayoutInflater inflater, String[] letters) {
        this.layoutId = layoutId;
        this.inflater = inflater;
        this.letters = letters;
        // Five color resources, indexed by adapter position modulo five in onBindViewHolder.
        this.colors = new int[]{R.color.colorBrown,
                R.color.colorGreen,
                R.color.colorOrange,
                R.color.coolorDeepPurple,
                R.color.colorDarkGrey};
    }

    public int getItemCount() {
        return this.letters.length;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Returning the position makes every row its own view type, so a view is only reused for the
     * same position.
     */
    public int getItemViewType(int position) {
        return position;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        LetterHolder holder = (LetterHolder) viewHolder;
        String letter = this.letters[position];
        // An empty string leaves the row's text and color unset.
        if (letter.length() > 0) {
            holder.symbolView.setText(letter.substring(0, 1));
            holder.decriptionView.setText(letter);
            int i = holder.getAdapterPosition();
            // colors repeat when there are more items than colors
            if (i >= this.colors.length) {
                // For example, position 7 gives 7 % 5 = 2, which is colorOrange.
                i %= this.colors.length;
            }
            ((View) holder.symbolView.getParent()).setBackgroundColor(this.inflater.getContext().getResources().getColor(this.colors[i]));
        }
    }

    @Override
    public void onClick(View view) {
        int pos = this.recyclerView.getChildAdapterPosition(view);
        ((MusicMainActivity) this.inflater.getContext()).onSearchModeSelected(pos);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(this.layoutId, parent, false);
        // The parent is the RecyclerView itself, kept for onClick lookups.
        recyclerView = (RecyclerView) parent;
        view.setOnClickListener(this);
        return new LetterHolder(view);
    }

    public class LetterHolder extends RecyclerView.ViewHolder {
        public TextView symbolView;

        public TextView decriptionView;

        public LetterHolder(View view) {
            super(view);
            this.symbolView = view.findViewById(R.id.symbol);
            this.decriptionView = view.findViewById(R.id.decription);
        }
    }
}
