/*
 * Static helpers for the Robolectric tests. They reset WorkManager and the configuration client
 * registry, start and stop the StandInServer together with the endpoint system properties, drive
 * WorkManager requests and activity lifecycles, and fake installed apps with their signing
 * certificates. Host keeps no state of its own. What it changes lives in Robolectric's application
 * and package manager shadow, in JVM system properties, in the security provider list or in
 * RemoteConfigurationManager's static map. startServer and stopServer go in pairs, because the
 * properties stay set for the whole JVM until they are cleared.
 */
package testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.util.Log;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V1TBSCertificateGenerator;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import stubs.StandInServer;

/** Host setup shared by the library parts' tests: WorkManager, packages, the stand-in server. */
public final class Host {
    private Host() {
    }

    /**
     * Robolectric's application for the current test; every helper here goes through it, so all of
     * them see the same package manager.
     */
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Initialises WorkManager as a merged manifest would. Each test is a new app: the
     * configuration client made for an earlier one is dropped.
     */
    public static Application initWorkManager() throws ReflectiveOperationException {
        // Empties RemoteConfigurationManager's private INSTANCES map through reflection; without
        // this, createOrGet would hand a later test the manager built with an earlier test's
        // context and default configuration.
        Field instances = RemoteConfigurationManager.class.getDeclaredField("INSTANCES");
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
        // The synchronous executor runs each worker on the thread that releases it, which
        // runOnceConnected relies on to read the final state right away.
        WorkManagerTestInitHelper.initializeTestWorkManager(app(),
                new Configuration.Builder().setMinimumLoggingLevel(Log.DEBUG).setExecutor(new SynchronousExecutor()).build());
        return app();
    }

    /** Starts the stand-in server and points both endpoint settings at it. */
    public static StandInServer startServer() throws Exception {
        // Port 0 takes any free port; the port chosen is read back into both URLs.
        StandInServer server = StandInServer.start(0);
        System.setProperty("remoteconfiguration.endpoint", server.configurationUrl());
        // The events endpoint is the bare base URL, so every upload goes to a path other than
        // /configuration and the server records it.
        System.setProperty("instrumentation.endpoint", server.url());
        return server;
    }

    public static void stopServer(StandInServer server) {
        server.stop();
        // With the property cleared, RemoteConfigurationManager.sync reports onFailure instead of
        // reaching a server left from this test.
        System.clearProperty("remoteconfiguration.endpoint");
        System.clearProperty("instrumentation.endpoint");
    }

    /** The JVM's Cipher stays with Conscrypt, which refuses a 16-byte GCM nonce: BC first. */
    public static void preferBouncyCastle() {
        Provider bc = Security.getProvider("BC");
        if (bc != null) {
            // The removal must come first, since insertProviderAt leaves a provider that is
            // already installed where it is; without BC registered, nothing changes.
            Security.removeProvider("BC");
            Security.insertProviderAt(bc, 1);
        }
    }

    /**
     * Polls about every 20 ms for up to 10 000 ms. Each pass first runs the tasks queued on the
     * main looper, so callbacks posted there can make the condition true. A timeout fails the test
     * with the given name.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    public static List<WorkInfo> uniqueWork(String name) throws Exception {
        // Blocks until WorkManager answers; the list is empty when no work was ever enqueued under
        // the name.
        return WorkManager.getInstance(app()).getWorkInfosForUniqueWork(name).get();
    }

    /** Enqueues work that waits for a network, checks that it waits, then lets it run to success. */
    public static void runOnceConnected(WorkRequest request) throws Exception {
        WorkManager workManager = WorkManager.getInstance(app());
        // Waits for the enqueue to be recorded before the state is read.
        workManager.enqueue(request).getResult().get();
        // ENQUEUED shows that the unmet network constraint held the work back.
        assertEquals("waits for a network", WorkInfo.State.ENQUEUED, workManager.getWorkInfoById(request.getId()).get().getState());
        // Marking the constraints met runs the worker on this thread, so the next line already
        // sees the final state.
        WorkManagerTestInitHelper.getTestDriver(app()).setAllConstraintsMet(request.getId());
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(request.getId()).get().getState());
    }

    /** The browser comes to the front, then the user comes back, with or without a redirect. */
    public static void comeBack(ActivityController<? extends Activity> screen, Intent redirect) {
        // The screen leaves the foreground first; a redirect is then delivered while it is
        // stopped, before restart and resume bring it back.
        screen.pause().stop();
        if (redirect != null) {
            screen.newIntent(redirect);
        }
        screen.restart().resume();
    }

    /** A self-signed certificate that is not the shopping app's. */
    public static Signature otherCertificate() throws Exception {
        // Each call makes a new 1024-bit key pair, so two calls give different certificates.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        // The same algorithm identifier goes inside the signed part and into the outer
        // certificate, as X.509 requires the two to agree.
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V1TBSCertificateGenerator tbs = new V1TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(1));
        tbs.setSignature(algorithm);
        tbs.setIssuer(new X500Name("CN=Other"));
        tbs.setSubject(new X500Name("CN=Other"));
        tbs.setStartDate(new Time(new Date()));
        // Valid from now for one day: 86 400 000 ms is 24 hours.
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 86_400_000L)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
        TBSCertificate certificate = tbs.generateTBSCertificate();
        java.security.Signature signer = java.security.Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(certificate.getEncoded());
        // The sequence of signed part, algorithm and signature bits is the DER certificate; the
        // Signature holds these bytes, which toByteArray returns for hashing.
        return new Signature(new DERSequence(new ASN1Encodable[] {certificate, algorithm, new DERBitString(signer.sign())}).getEncoded());
    }

    /** Installs a package signed with the given certificate. */
    public static void installPackage(String packageName, Signature certificate, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The legacy signatures field and signingInfo both carry the same single certificate, so
        // code that reads either one finds it.
        info.signatures = new Signature[] {certificate};
        // The SigningInfo is made and filled through Robolectric's shadow rather than through a
        // constructor.
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info.signingInfo).setSignatures(new Signature[] {certificate});
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    public static void installPackage(String packageName, Signature certificate) {
        installPackage(packageName, certificate, "1.2.3.4");
    }

    public static void addService(ComponentName component, String action) {
        // An existing service entry is kept; the added filter lets intents with this action
        // resolve to the component.
        shadowOf(app().getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app().getPackageManager()).addIntentFilterForService(component, new IntentFilter(action));
    }

    public static void addActivity(ComponentName component, IntentFilter filter) throws Exception {
        // Same as addService but for activities, with a full IntentFilter such as the upi one in
        // PaymentMetadataTest.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
    }
}
