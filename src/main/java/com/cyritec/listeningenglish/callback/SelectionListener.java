package com.cyritec.listeningenglish.callback;

/**
 * Receives list-position events: a swiped row and a row moved from one position to another.
 */
public interface SelectionListener
{
    public void onItemSwiped(int position);
    public void onItemMoved(final int fromPosition, final int toPosition);
}
