package com.amazon.android.apay.commonlibrary.interfaces.model

/**
 * This object provides the various attributes of the mshop version
 */
internal data class MshopVersionInfo(
    val isMshop : Boolean,
    val majorVersion: Int?,
    val releaseNumber: Int?,
    val patchNumber: Int?,
    val flavorNumber: Int?
    )
