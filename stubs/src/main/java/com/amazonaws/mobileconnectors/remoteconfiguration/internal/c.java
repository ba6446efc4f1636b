// Stand-in for the remote configuration client library: a stored configuration, its JSON text in a.
package com.amazonaws.mobileconnectors.remoteconfiguration.internal;

public class c {
    public final String a;

    public c(String a) {
        this.a = a;
    }
}
