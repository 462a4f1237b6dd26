/*
 * An empty interface; implementing it adds only the type, no methods.
 */
package com.cyritec.listeningenglish.callback;

public interface Marker {
}
