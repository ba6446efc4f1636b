/*
 * Values a BrowsingLauncher uses for each launch.
 */
package com.amazon.android.apay.commonlibrary.browsinglib.browsing

/**
 * The launchers send stitchingId as both the stitching and request id headers.
 */
class BrowsingRequest(val stitchingId: String, val clientId: String,
                      val customTabToolbarColor: String?)
