// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which no registry serves:
// the error a failed ad load reports; b() gives its message.
package com.facebook.ads;

public class AdError {

    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String b() {
        return message;
    }
}
