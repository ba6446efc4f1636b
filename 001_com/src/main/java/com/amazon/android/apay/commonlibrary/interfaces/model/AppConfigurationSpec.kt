package com.amazon.android.apay.commonlibrary.interfaces.model

/**
 * @param appConfigurationId Application Configuration Id
 * @param defaultConfigurationFileName default payload file for the provided Application Configuration Id
 * @param encoding charset to be used while parsing the payload file.
 */
internal data class AppConfigurationSpec(
    val appConfigurationId: String,
    val defaultConfigurationFileName: String,
    val encoding: String
)
