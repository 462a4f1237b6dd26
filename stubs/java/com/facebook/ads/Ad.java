// Stand-in for Facebook Audience Network: Ad interface.
package com.facebook.ads;

public interface Ad {
}
