package com.amazon.android.apay.commonlibrary

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.util.Log
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil
import com.amazon.android.apay.commonlibrary.instrumentationlib.logger.CrashEventsLogger
import com.amazon.android.apay.commonlibrary.instrumentationlib.logger.KuberMetricEventsLogger
import com.amazon.android.apay.commonlibrary.instrumentationlib.utils.SecurityProviderInitializer
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V1TBSCertificateGenerator
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import stubs.StandInServer
import java.security.KeyPairGenerator
import java.security.Security
import java.util.Date

/** Host setup shared by the tests: WorkManager, the library's loggers, the stand-in server. */
object TestSupport {
    fun app(): Application = RuntimeEnvironment.getApplication()

    /**
     * Initialises WorkManager as a merged manifest would, then the loggers as the library's caller
     * does. Each test is a new app: the configuration client made for an earlier one is dropped.
     */
    fun initHost(): Application {
        val app = app()
        (RemoteConfigurationManager::class.java.getDeclaredField("INSTANCES").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setMinimumLoggingLevel(Log.DEBUG).setExecutor(SynchronousExecutor()).build()
        )
        KuberMetricEventsLogger.clear()
        CrashEventsLogger.clear()
        SecurityProviderInitializer.clear()
        InstrumentUtil.init(app, "MERCHANT_1")
        return app
    }

    /** Starts the stand-in server and points both endpoint settings at it. */
    fun startServer(): StandInServer {
        val server = StandInServer.start(0)
        System.setProperty("remoteconfiguration.endpoint", server.configurationUrl())
        System.setProperty("instrumentation.endpoint", server.url())
        return server
    }

    fun stopServer(server: StandInServer) {
        server.stop()
        System.clearProperty("remoteconfiguration.endpoint")
        System.clearProperty("instrumentation.endpoint")
    }

    /** The JVM's Cipher stays with Conscrypt, which refuses a 16-byte GCM nonce: BC first. */
    fun preferBouncyCastle() {
        val bc = Security.getProvider("BC") ?: return
        Security.removeProvider("BC")
        Security.insertProviderAt(bc, 1)
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    fun uniqueWork(name: String): List<WorkInfo> = WorkManager.getInstance(app()).getWorkInfosForUniqueWork(name).get()

    /** A self-signed certificate that is not the shopping app's. */
    fun otherCertificate(): Signature {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        val algorithm = AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
        val tbs = V1TBSCertificateGenerator().apply {
            setSerialNumber(ASN1Integer(1))
            setSignature(algorithm)
            setIssuer(X500Name("CN=Other"))
            setSubject(X500Name("CN=Other"))
            setStartDate(Time(Date()))
            setEndDate(Time(Date(System.currentTimeMillis() + 86_400_000L)))
            setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.public.encoded))
        }.generateTBSCertificate()
        val signed = java.security.Signature.getInstance("SHA256withRSA").run {
            initSign(keys.private)
            update(tbs.encoded)
            sign()
        }
        return Signature(DERSequence(arrayOf(tbs, algorithm, DERBitString(signed))).encoded)
    }

    /** Installs a package signed with the given certificate. */
    fun installPackage(packageName: String, certificate: Signature, versionName: String = "1.2.3.4") {
        shadowOf(app().packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            this.versionName = versionName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
            signatures = arrayOf(certificate)
            signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(certificate)) }
        })
    }

    fun addService(component: ComponentName, action: String) {
        shadowOf(app().packageManager).addServiceIfNotPresent(component)
        shadowOf(app().packageManager).addIntentFilterForService(component, IntentFilter(action))
    }

    fun addActivity(component: ComponentName, filter: IntentFilter) {
        shadowOf(app().packageManager).addActivityIfNotPresent(component)
        shadowOf(app().packageManager).addIntentFilterForActivity(component, filter)
    }
}
