package com.cyritec.listeningenglish.callback;

/**
 * Receives list-position events: a footer position and changes of the visible range.
 */
public interface SelectionListener
{
    public void isFooterPosition(int currentPosition);
    public void onRangeChanged(final int startPosition, final int endPosition);
}
