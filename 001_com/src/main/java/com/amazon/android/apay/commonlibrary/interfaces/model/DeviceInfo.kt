package com.amazon.android.apay.commonlibrary.interfaces.model

/**
 * This class holds the information about the device.
 */
internal data class DeviceInfo (
    val isMshopAvailable : Boolean,
    val merchantId : String,
    val os: String,
    val osReleaseVersion: String? = null,
    val osSdkVersion:Int? = null,
    val mshopMajorVersion : Int? = null,
    val mshopReleaseNumber : Int? = null,
    val mshopPatchNumber : Int? = null,
    val mshopFlavorNumber : Int? = null,
    val superSDKVersion : String? = null
    )
