/*
 * Holds a fixed lookup table from client id strings to Base64 RSA public keys. DataEncryptor picks
 * the entry for its own clientId to wrap each per-call AES session key.
 */
package com.amazon.android.apay.commonlibrary.instrumentationlib.constants

/**
 * The map is built once, on first access to the object, and is read-only. An id that is not a key
 * yields null, which DataEncryptor turns into an exception through its non-null assertion, so a
 * new client needs an entry here.
 */
object PublicKeyRegistry {
    // RSA public keys (X.509, Base64) keyed by client id
    val publicKeys = mapOf(
        "99541bef-5031-48f9-be9e-1c461ea7f7a9"
                to
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4QaFxFp+SJiA0qGASeFb/GiHyhi4+MTq4IhBakzxUpt1HwSjodsP6OvhsVyrt0dhYY/SDT0agdY8kvnmdE5tRb8A4sJsuq8qqudE2rNmvVHZYA2KiS0syE73/BcXqhUppQbmgarG7YxvVeJXfDWwA8jmTNzORfzyURoFl4tW3zMsLJtgly7RNnoP3ZDeuZj51i/pRlqetD7dXlXZmNH45ixdX4pHv7yp5Q2iUaMBKAhPNJwYrifwQOZrnRjoCAXF/ypE+mHiMF3OwE+k9+zLpTpid1+dp3cPujzPv+wnxWLerhuSA1KJYl40WFhYhzEzbdOzXFr4RTn3jgQLGD9kdQIDAQAB",
        "f6feefbb-ec15-40fc-a95d-920d767d36f0"
                to
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA8CDwZQKMbA3uzofCmrRU/y0A1NMu9s8CK1dxccSDMBWzhtyK32kgTC5OiGwlxXDbCb8OrA4BNOL+1+OT2ZDa9LH9te+UqSpfD8d2ZGCnEEFrzhZSwGU+RJ+XdN+4KAfJkKAzxftXTeK4QYMGZhanntQCCqFyYJMt415uU8CsM93cyME+slzg3I/c9Esx7TAKVv2leTvk5/A9WV0NdijFpLwvYzdzg2Vo+bSFZ4rj7LtJcsQCEvZFlTZYulKa/i9eeHSDlVJD32eZ2vnB+iZWDkNtKGx6xN4i4XKQJtg/Cb2YQmEdUR0I6yuVDfFxGO81R013ZcbiUCE9rIqMPTpVQQIDAQAB",
        "66342e6a-221b-4be7-acdf-953a00dabf02"
                to
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmHqeYAAErDJ4U2srkiFOiQ9quTW6dJPJLUUpYA6YmcxRn0dMlKfDHfSUcKiCrLdqlENEJ7uT8x3ph/qLNdKGUVBT2zwLRNHdV/KLD0ZocspoD9gyfXI8SWXANmcQySeCEioSkISwzXOzgV6ILfHp7rIXDIQjuPpGfiZxRkWYXa3OFBigr0TDFQOSZAhlXrV3o7dHP/e2V+Po0UVNXYIF7iRJ78T3fNweX1vgWs7f5mnj21YIY7KoyneOXbuV+cmIrD6/NQP/oZWhL6qaDdqBftrCc0GN2WGQ6cB1jLV2uS4Xs25Xfirj0FHZOcFyCRY4BgKDnn/d0VIK7MiGd7gsUwIDAQAB"
    )
}
