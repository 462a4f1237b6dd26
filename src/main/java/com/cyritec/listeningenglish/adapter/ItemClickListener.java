/*
 * Callback that gets the adapter index of a clicked row.
 */
package com.cyritec.listeningenglish.adapter;

public interface ItemClickListener {
    void onItemClick(int index);
}
