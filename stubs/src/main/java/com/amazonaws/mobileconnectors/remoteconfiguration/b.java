// Stand-in for the remote configuration client library: the sync callback in the shortened shape
// 002_commonlibrary calls (a(c) modified, b(c) unmodified, a(Exception) failed, a(long) throttled).
package com.amazonaws.mobileconnectors.remoteconfiguration;

import com.amazonaws.mobileconnectors.remoteconfiguration.internal.c;

public interface b {
    void a(c configuration);

    void b(c configuration);

    void a(Exception exception);

    void a(long retryAfterMillis);
}
