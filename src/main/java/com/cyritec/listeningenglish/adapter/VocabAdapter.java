/*
 * Shows a song's vocabulary as rows of a word and its meaning, parsed once in the constructor from
 * the string that getVoc returns. The string is cut into entries and each entry into two parts,
 * which fill two parallel arrays that onBindViewHolder reads by position.
 */
package com.cyritec.listeningenglish.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyritec.listeningenglish.R;
import com.cyritec.listeningenglish.item.Song;

public class VocabAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private String[] originals;
    private String[] meanings;

    public VocabAdapter(Song song) {
        String voc = song.getVoc();
        // A null string or one of 6 characters or fewer gives an empty list, and the length check
        // also keeps the substring below in range.
        if (voc != null && voc.length() > 6) {
            // Drops three characters from each end, then splits the entries on "'),('" and each
            // entry on "','". For example "(('a','b'),('c','d'))" becomes "a','b'),('c','d", then
            // the entries "a','b" and "c','d", then the pairs a/b and c/d.
            voc = voc.substring(3, voc.length() - 3);
            String[] vocList = voc.split("'\\),\\('");
            originals = new String[vocList.length];
            meanings = new String[vocList.length];
            for (int i = 0; i < vocList.length; i++) {
                String[] tmp = vocList[i].split("','");
                // An entry without the separator gets empty strings, so both arrays keep the same
                // length and line up with the positions, and parts past the second are ignored.
                if (tmp.length < 2) {
                    originals[i] = "";
                    meanings[i] = "";
                } else {
                    originals[i] = tmp[0];
                    meanings[i] = tmp[1];
                }
            }
        } else {
            originals = new String[0];
            meanings = new String[0];
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        VocabViewHolder holder;
        View v;
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_vocal, parent,
                false);
        holder = new VocabViewHolder(v);
        holder.original = (TextView) v.findViewById(R.id.txt_original);
        holder.means = (TextView) v.findViewById(R.id.txt_means);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VocabViewHolder) {
            VocabViewHolder vocabHolder = (VocabViewHolder) holder;
            // An error while setting the text is printed and the row is left as it is.
            try {
                vocabHolder.original.setText(originals[position]);
                vocabHolder.means.setText(meanings[position]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        // The row count follows meanings, which the constructor makes the same length as
        // originals.
        return meanings == null ? 0 : meanings.length;
    }

    private class VocabViewHolder extends RecyclerView.ViewHolder {
        public TextView original;
        public TextView means;

        public VocabViewHolder(View itemView) {
            super(itemView);
        }
    }
}
