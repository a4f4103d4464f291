// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which no registry serves:
// an ad, as handed to the listener's callbacks.
package com.facebook.ads;

public interface Ad {
}
