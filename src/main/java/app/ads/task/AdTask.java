package app.ads.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebSettings;

import com.google.android.gms.internal.ads.Aj;
import com.google.android.gms.internal.ads.Bg;
import com.google.android.gms.internal.ads.Bv;
import com.google.android.gms.internal.ads.C6;
import com.google.android.gms.internal.ads.Dz;
import com.google.android.gms.internal.ads.Eg;
import com.google.android.gms.internal.ads.I5;
import com.google.android.gms.internal.ads.IB;
import com.google.android.gms.internal.ads.J7;
import com.google.android.gms.internal.ads.L5;
import com.google.android.gms.internal.ads.LL;
import com.google.android.gms.internal.ads.Mr;
import com.google.android.gms.internal.ads.Mv;
import com.google.android.gms.internal.ads.NL;
import com.google.android.gms.internal.ads.Q6;
import com.google.android.gms.internal.ads.SD;
import com.google.android.gms.internal.ads.Ua;
import com.google.android.gms.internal.ads.V3;
import com.google.android.gms.internal.ads.WE;
import com.google.android.gms.internal.ads.XA;
import com.google.android.gms.internal.ads.Yf;
import com.google.android.gms.internal.ads.Zp;
import com.google.android.gms.internal.ads.aq;
import com.google.android.gms.internal.ads.av;
import com.google.android.gms.internal.ads.az;
import com.google.android.gms.internal.ads.bB;
import com.google.android.gms.internal.ads.bC;
import com.google.android.gms.internal.ads.bM;
import com.google.android.gms.internal.ads.bg;
import com.google.android.gms.internal.ads.bh;
import com.google.android.gms.internal.ads.cs;
import com.google.android.gms.internal.ads.eq;
import com.google.android.gms.internal.ads.ey;
import com.google.android.gms.internal.ads.fM;
import com.google.android.gms.internal.ads.g7;
import com.google.android.gms.internal.ads.hf;
import com.google.android.gms.internal.ads.iF;
import com.google.android.gms.internal.ads.kf;
import com.google.android.gms.internal.ads.le;
import com.google.android.gms.internal.ads.lf;
import com.google.android.gms.internal.ads.lq;
import com.google.android.gms.internal.ads.mA;
import com.google.android.gms.internal.ads.mF;
import com.google.android.gms.internal.ads.mf;
import com.google.android.gms.internal.ads.nA;
import com.google.android.gms.internal.ads.oA;
import com.google.android.gms.internal.ads.qA;
import com.google.android.gms.internal.ads.qq;
import com.google.android.gms.internal.ads.rq;
import com.google.android.gms.internal.ads.t0_2;
import com.google.android.gms.internal.ads.tM;
import com.google.android.gms.internal.ads.tp;
import com.google.android.gms.internal.ads.uq;
import com.google.android.gms.internal.ads.uw;
import com.google.android.gms.internal.ads.vq;
import com.google.android.gms.internal.ads.y6;
import com.google.android.gms.internal.ads.za;

import config.FlagRegistry;
import core.AdServices;
import core.InfoLoader;
import notify.AdLog;
import notify.LogSink;
import notify.LogSinks;
import request.RequestDispatcher;
import signing.PackageSignatureVerifier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Each instance runs one of several jobs chosen by taskType, with target and argument cast to the
 * types that job expects; a mismatched pair fails with a ClassCastException when call runs.
 */
public final class AdTask implements Callable
{
    public final int taskType;
    public final Object target;
    public final Object argument;

    public AdTask(int type, Object target, Object argument)
    {
        this.taskType = type;
        this.target = target;
        this.argument = argument;
    }

    /**
     * This constructor always creates the cache job (type 3), with the context as target and the
     * cache owner as argument.
     */
    public AdTask(az cacheOwner, Context context)
    {
        this.taskType = 3;
        this.target = context;
        this.argument = cacheOwner;
    }

    @Override
    public final Object call() throws IOException, InterruptedException, ExecutionException, TimeoutException, Mr, I5, L5
    {
        switch (this.taskType)
        {
            case 0:
                ClickSignalSource task = (ClickSignalSource) this.target;
                return task.getClickSignals((String) this.argument);
            case 1:
                av task2 = (av) this.target;
                Context context = (Context) this.argument;
                y6 settings = (y6) task2.k;
                mF signalFuture = (mF) ((cs) task2.j).i;
                String result;

                // The future is only read when the settings check passes and, on API 31 and above,
                // only if it has already completed, so no wait happens there; below API 31 the
                // call waits at most settings.A() milliseconds.
                if (!settings.B() && signalFuture != null && (Build.VERSION.SDK_INT < 31 || signalFuture.isDone())) {
                    try {
                        Q6 q6 = (Q6) signalFuture.get(settings.A(), TimeUnit.MILLISECONDS);
                        if (q6 != null && q6.z0()) {
                            result = q6.A0();
                        } else {
                            result = "E";
                        }
                    } catch (InterruptedException | ExecutionException | TimeoutException e) {
                        result = "E";
                    }
                } else {
                    result = "E";
                }
                // On API 31+, fall back to a signal obtained after checking the package against known certificates
                if (result.equals("E")) {
                    if (Build.VERSION.SDK_INT >= 31) {
                        Future signatureFuture;
                        if (Build.VERSION.SDK_INT < 31) {
                            signatureFuture = bC.g("");
                        } else {
                            try {
                                String packageName = context.getPackageName();
                                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                                SD encoding = SD.f;
                                byte[] primaryCert = encoding.f()
                                        .h("308204433082032ba003020102020900c2e08746644a308d300d06092a864886f70d01010405003074310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e205669657731143012060355040a130b476f6f676c6520496e632e3110300e060355040b1307416e64726f69643110300e06035504031307416e64726f6964301e170d3038303832313233313333345a170d3336303130373233313333345a3074310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e205669657731143012060355040a130b476f6f676c6520496e632e3110300e060355040b1307416e64726f69643110300e06035504031307416e64726f696430820120300d06092a864886f70d01010105000382010d00308201080282010100ab562e00d83ba208ae0a966f124e29da11f2ab56d08f58e2cca91303e9b754d372f640a71b1dcb130967624e4656a7776a92193db2e5bfb724a91e77188b0e6a47a43b33d9609b77183145ccdf7b2e586674c9e1565b1f4c6a5955bff251a63dabf9c55c27222252e875e4f8154a645f897168c0b1bfc612eabf785769bb34aa7984dc7e2ea2764cae8307d8c17154d7ee5f64a51a44a602c249054157dc02cd5f5c0e55fbef8519fbe327f0b1511692c5a06f19d18385f5c4dbc2d6b93f68cc2979c70e18ab93866b3bd5db8999552a0e3b4c99df58fb918bedc182ba35e003c1b4b10dd244a8ee24fffd333872ab5221985edab0fc0d0b145b6aa192858e79020103a381d93081d6301d0603551d0e04160414c77d8cc2211756259a7fd382df6be398e4d786a53081a60603551d2304819e30819b8014c77d8cc2211756259a7fd382df6be398e4d786a5a178a4763074310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e205669657731143012060355040a130b476f6f676c6520496e632e3110300e060355040b1307416e64726f69643110300e06035504031307416e64726f6964820900c2e08746644a308d300c0603551d13040530030101ff300d06092a864886f70d010104050003820101006dd252ceef85302c360aaace939bcff2cca904bb5d7a1661f8ae46b2994204d0ff4a68c7ed1a531ec4595a623ce60763b167297a7ae35712c407f208f0cb109429124d7b106219c084ca3eb3f9ad5fb871ef92269a8be28bf16d44c8d9a08e6cb2f005bb3fe2cb96447e868e731076ad45b33f6009ea19c161e62641aa99271dfd5228c5c587875ddb7f452758d661f6cc0cccb7352e424cc4365c523532f7325137593c4ae341f4db41edda0d0b1071a7c440f0fe9ea01cb627ca674369d084bd2fd911ff06cdbf2cfa10dc0f893ae35762919048c7efc64c7144178342f70581c9de573af55b390dd7fdb9418631895d5f759f30112687ff621410c069308a");
                                ArrayList certificates = new ArrayList<>();
                                certificates.add(certificateFactory.generateCertificate(new ByteArrayInputStream(primaryCert)));
                                // On any build type other than "user", a second certificate is
                                // also accepted, so the package check passes against either one.
                                if (!Build.TYPE.equals("user")) {
                                    byte[] nonUserBuildCert = encoding.f()
                                            .h("308204a830820390a003020102020900d585b86c7dd34ef5300d06092a864886f70d0101040500308194310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e20566965773110300e060355040a1307416e64726f69643110300e060355040b1307416e64726f69643110300e06035504031307416e64726f69643122302006092a864886f70d0109011613616e64726f696440616e64726f69642e636f6d301e170d3038303431353233333635365a170d3335303930313233333635365a308194310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e20566965773110300e060355040a1307416e64726f69643110300e060355040b1307416e64726f69643110300e06035504031307416e64726f69643122302006092a864886f70d0109011613616e64726f696440616e64726f69642e636f6d30820120300d06092a864886f70d01010105000382010d00308201080282010100d6ce2e080abfe2314dd18db3cfd3185cb43d33fa0c74e1bdb6d1db8913f62c5c39df56f846813d65bec0f3ca426b07c5a8ed5a3990c167e76bc999b927894b8f0b22001994a92915e572c56d2a301ba36fc5fc113ad6cb9e7435a16d23ab7dfaeee165e4df1f0a8dbda70a869d516c4e9d051196ca7c0c557f175bc375f948c56aae86089ba44f8aa6a4dd9a7dbf2c0a352282ad06b8cc185eb15579eef86d080b1d6189c0f9af98b1c2ebd107ea45abdb68a3c7838a5e5488c76c53d40b121de7bbd30e620c188ae1aa61dbbc87dd3c645f2f55f3d4c375ec4070a93f7151d83670c16a971abe5ef2d11890e1b8aef3298cf066bf9e6ce144ac9ae86d1c1b0f020103a381fc3081f9301d0603551d0e041604148d1cc5be954c433c61863a15b04cbc03f24fe0b23081c90603551d230481c13081be80148d1cc5be954c433c61863a15b04cbc03f24fe0b2a1819aa48197308194310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e20566965773110300e060355040a1307416e64726f69643110300e060355040b1307416e64726f69643110300e06035504031307416e64726f69643122302006092a864886f70d0109011613616e64726f696440616e64726f69642e636f6d820900d585b86c7dd34ef5300c0603551d13040530030101ff300d06092a864886f70d0101040500038201010019d30cf105fb78923f4c0d7dd223233d40967acfce00081d5bd7c6e9d6ed206b0e11209506416ca244939913d26b4aa0e0f524cad2bb5c6e4ca1016a15916ea1ec5dc95a5e3a010036f49248d5109bbf2e1e618186673a3be56daf0b77b1c229e3c255e3e84c905d2387efba09cbf13b202b4e5a22c93263484a23d2fc29fa9f1939759733afd8aa160f4296c2d0163e8182859c6643e9c1962fa0c18333335bc090ff9a6b22ded1ad444229a539a94eefadabd065ced24b3e51e5dd7b66787bef12fe97fba484c423fb4ff8cc494c02f0f5051612ff6529393e8e46eac5bb21f277c151aa5f2aa627d1e89da70ab6033569de3b9897bfff7ca9da3e1243f60b");
                                    certificates.add(certificateFactory.generateCertificate(new ByteArrayInputStream(nonUserBuildCert)));
                                }
                                g7 callback = new g7();
                                PackageSignatureVerifier.verify(context.getPackageManager(), packageName, certificates, callback);
                                signatureFuture = (iF) callback.b;
                            } catch (Throwable t) {
                                signatureFuture = bC.g("");
                            }
                        }
                        try {
                            // This get has no timeout, so this thread waits until the signature
                            // check completes its future.
                            String verified = (String) signatureFuture.get();
                            if (!le.o(verified)) {
                                result = verified;
                            }
                        } catch (InterruptedException | ExecutionException e) {
                            // the result stays "E"
                        }
                    }
                }
                // The last fallback runs only when settings.z() is false; a ClassCastException
                // from it is swallowed and "E" is returned.
                if (result.equals("E") && !settings.z()) {
                    try {
                        result = av.u(context);
                    } catch (ClassCastException e) {
                    }
                }
                return result;
            case 2:
                J7 task3 = (J7) this.target;

                cs holder = task3.j;
                if (holder != null) {
                    mF pendingSignals = (mF) holder.i;
                    if (pendingSignals != null) {
                        pendingSignals.get();
                    }
                } else {
                    Future future = task3.i;
                    if (future != null) {
                        future.get();
                    }
                }
                LL ll = task3.b();
                if (ll != null) {
                    try {
                        fM fm = (C6) this.argument;
                        synchronized (fm) {
                            int i = NL.a;
                            fm.a(ll.b(), bM.b);
                        }
                    } catch (tM | NullPointerException e) {
                    }
                }
                return null;
            case 3:
                az task4 = (az) this.argument;
                WeakHashMap cache = (WeakHashMap) task4.i;
                Context context_2 = (Context) this.target;
                mf res = (mf) cache.get(context_2);
                lf info;

                // A cached entry is reused only while its timestamp plus the flag value
                // (milliseconds) is not older than now. For example, a stored time of 1000 with a
                // flag of 500 is reused until the clock passes 1500.
                if (res != null && ((Long) Ua.d.r()) + res.a >= System.currentTimeMillis()) {
                    info = res.b;
                    info = new kf(context_2, info).a();
                } else {
                    info = new kf(context_2).a();
                }
                // The entry is always replaced, even on a cache hit, so its timestamp restarts on
                // every call. The map holds the context weakly, so entries go away along with
                // their contexts.
                mf res2 = new mf(task4, info);
                ((WeakHashMap) task4.i).put(context_2, res2);
                return info;
            case 4:
                bg task5 = (bg) this.target;
                return (String) task5.k((Context) this.argument, "getAppInstanceId");
            case 5:
                tp task6 = (tp) this.target;
                Mv mv = (Mv) this.argument;
                task6.e.a(Boolean.TRUE);
                mv.b(true);
                task6.p.b(mv.n());
                return null;
            case 6:
                Yf task7 = (Yf) this.target;
                hf adRequest = (hf) this.argument;
                aq loaderState = (aq) task7.k;
                Eg pending;
                // Only the first caller, under the lock, stores the request and starts the load;
                // later callers wait on the same pending future, so a second request is ignored.
                synchronized (loaderState.i) {
                    if (loaderState.j) {
                        pending = loaderState.h;
                    } else {
                        loaderState.j = true;
                        loaderState.l = adRequest;
                        loaderState.m.c();
                        pending = loaderState.h;
                        pending.h.c(new Aj(14, loaderState), Bg.h);
                        eq.b(loaderState.o, pending, loaderState.p);
                    }
                }
                // Waits at most the flagged number of seconds; a slower load ends in a
                // TimeoutException for the caller.
                return (lq) pending.h.get(((Integer) FlagRegistry.instance.values.a(za.H6)).intValue(), TimeUnit.SECONDS);
            case 7:
                V3 task8 = (V3) this.target;
                hf loadRequest = (hf) this.argument;
                aq loader = (aq) task8.l;
                Eg pendingLoad = (Eg) loader.c(loadRequest);
                return (lq) pendingLoad.h.get(((Integer) FlagRegistry.instance.values.a(za.H6)).intValue(), TimeUnit.SECONDS);
            case 8:
                Zp fetcher = (Zp) this.target;
                uq fetchRequest = (uq) this.argument;
                fetcher.b(35);
                try {
                    int responseCode = -1;
                    // The attempt count comes from a flag; if it is zero or less, no request is
                    // sent and the error below reports code -1.
                    for (int attempt = 0; attempt < ((Integer) FlagRegistry.instance.values.a(za.k8)).intValue(); attempt++) {
                        Binder.getCallingUid();
                        vq response = new av(18, fetcher.b, fetcher.c.h, null).p(fetchRequest);
                        int statusCode = response.a;
                        if (((Boolean) FlagRegistry.instance.values.a(za.l8)).booleanValue()) {
                            fetcher.i.b("fr", String.valueOf(attempt));
                        }
                        // Only status 200 counts as success; any other code triggers another
                        // attempt, and only the last code is kept for the error message.
                        if (statusCode == 200) {
                            fetcher.b(36);
                            return response.c;
                        }
                        responseCode = statusCode;
                    }
                    int length = String.valueOf(responseCode).length();
                    // The capacity is the digit count of the code plus room for the fixed
                    // 40-character prefix.
                    StringBuilder sb = new StringBuilder(length + 40);
                    sb.append("Received HTTP error code from ad server:");
                    sb.append(responseCode);
                    throw new Mr(sb.toString(), 1);
                } catch (Exception e) {
                    if (e.getMessage() == null) {
                        // The original exception is kept as the cause in both branches.
                        throw new Mr("Fetch failed.", e);
                    } else {
                        throw new Mr(e.getMessage(), e);
                    }
                }
            case 9:
                Future future2 = ((Bv) this.target).j;
                WE we = (WE) this.argument;
                vq fetched = (vq) future2.get();
                Object obj = we.h;
                return new rq(fetched, ((qq) obj).b, ((qq) obj).a);
            case 10:
                uw uwTask = (uw) this.target;
                String string = (String) this.argument;
                RequestDispatcher dispatcher = uwTask.d;

                // Extra signals are attached only when the flag is on and the URL passes either
                // utility check; otherwise the request is sent with no extra parameters.
                if (((Boolean) FlagRegistry.instance.values.a(za.ka)).booleanValue()) {
                    AdServices services = AdServices.instance;
                    if (services.utils.F(string) || services.utils.G(string)) {
                        LL ll2 = uwTask.g.c;
                        // Flag 10 is NO_WRAP|URL_SAFE, so the result has no line breaks and is
                        // safe to use as a URL parameter value.
                        String encodedSignals = (ll2 != null) ? Base64.encodeToString(ll2.b(), 10) : null;
                        HashMap hashMap = new HashMap();
                        // When there are no signals, the map stays empty rather than being null,
                        // and it is still dispatched.
                        if (encodedSignals != null) {
                            hashMap.put((String) FlagRegistry.instance.values.a(za.la), encodedSignals);
                        }
                        return dispatcher.dispatch(string, hashMap);
                    }
                }
                return dispatcher.dispatch(string, null);
            case 11:
                Dz store = (Dz) this.target;
                Object argument = this.argument;
                // Locking the store serialises writers so two callers never share the same temp
                // file.
                synchronized (store) {
                    File file = store.a;
                    bh.t(file);
                    String parent = file.getParent();
                    String name = file.getName();
                    // The temp file sits in the same directory as the target, so the rename stays
                    // on one file system.
                    String tempName = name + ".temp";
                    StringBuilder sb2 = new StringBuilder(tempName.length() + 1 + name.length());
                    sb2.append(name);
                    sb2.append(".temp");
                    // Write to a temporary file first, then move it over the target
                    File file2 = new File(parent, sb2.toString());
                    try {
                        try (FileOutputStream fileOutputStream = new FileOutputStream(file2)) {
                            store.c.l(argument, fileOutputStream);
                        }
                        // A failed rename is reported as an IOException, so the catch below
                        // deletes the temp file and leaves the target untouched.
                        if (!file2.renameTo(store.a)) {
                            throw new IOException("Failed to rename file.");
                        }
                    } catch (IOException e) {
                        // The temp file is removed on any write or rename failure before the
                        // exception is rethrown.
                        file2.delete();
                        throw e;
                    }
                }
                return null;
            case 12:
                oA resolver = (oA) this.target;
                qA methodRef = (qA) this.argument;
                ClassLoader classLoader = resolver.l;
                try {
                    // Class and method names are stored encoded and decoded with the key
                    nA decoder = resolver.d;
                    byte[] key = resolver.k;
                    decoder.getClass();
                    // The class name is decoded with the key before loading; any decoding, lookup
                    // or null failure is rethrown as an IllegalStateException.
                    Class<?> loadedClass = classLoader.loadClass(new String(nA.a(methodRef.a, key), nA.a));
                    byte[] key2 = resolver.k;
                    return loadedClass.getMethod(new String(nA.a(methodRef.b, key2), nA.a), methodRef.c);
                } catch (mA | ClassNotFoundException | NoSuchMethodException | NullPointerException e) {
                    throw new IllegalStateException(e);
                }
            case 13:
                XA collector = (XA) this.target;
                Context context2 = (Context) this.argument;
                IB reporter = collector.d;
                // An empty string is returned when no generator exists (code 15004) or when it
                // yields null (code 15006).
                String signal = "";
                ey generator = collector.a.b();
                if (generator == null) {
                    reporter.b(15004);
                } else {
                    String value = generator.b(context2);
                    if (value != null) {
                        signal = value;
                    } else {
                        reporter.b(15006);
                    }
                }
                return signal;
            case 14:
                bB signalSource = (bB) this.target;
                Context context3 = (Context) this.argument;
                HashMap hashMap2 = new HashMap();
                t0_2 collectTask = new t0_2(11, signalSource, hashMap2, context3);
                // The collect task fills hashMap2 through the call registered under 20106; the map
                // is read right after and then cleared.
                signalSource.g.f(20106, collectTask);
                String signalString = signalSource.k(hashMap2);
                hashMap2.clear();
                return signalString;
            case 15:
                return ((InfoLoader) this.target).load((Context) this.argument);
            case 16:
                Context context4 = (Context) this.target;
                Context context5 = (Context) this.argument;
                SharedPreferences sharedPreferences;
                // Only a user agent read from this app's own context is written back; one read
                // through the first context is never persisted.
                boolean persist = false;
                if (context4 != null) {
                    AdLog.debug("Attempting to read user agent from Google Play Services.");
                    sharedPreferences = context4.getSharedPreferences("admob_user_agent", 0);
                } else {
                    AdLog.debug("Attempting to read user agent from local cache.");
                    sharedPreferences = context5.getSharedPreferences("admob_user_agent", 0);
                    persist = true;
                }
                String string2 = sharedPreferences.getString("user_agent", "");
                // An empty or missing value falls back to the WebView default user agent, which
                // needs context5 even when context4 was used for reading.
                if (TextUtils.isEmpty(string2)) {
                    AdLog.debug("Reading user agent from WebSettings");
                    string2 = WebSettings.getDefaultUserAgent(context5);
                    if (persist) {
                        sharedPreferences.edit().putString("user_agent", string2).apply();
                        AdLog.debug("Persisting user agent.");
                    }
                }
                return string2;
            // Any type not listed above, including negative ones, applies the WebView settings and
            // returns TRUE.
            default:
                LogSink logSink = LogSinks.defaultSink;
                // The database path is taken from the argument context, so the WebView storage
                // sits beside that app's own databases.
                final String databasePath = ((Context) this.argument).getDatabasePath("com.google.android.gms.ads.db").getAbsolutePath();
                final WebSettings webSettings = (WebSettings) this.target;
                webSettings.setDatabasePath(databasePath);
                webSettings.setDatabaseEnabled(true);
                webSettings.setDomStorageEnabled(true);
                // Built-in zoom is enabled while the on-screen controls stay hidden, so zooming
                // works by gesture only.
                webSettings.setDisplayZoomControls(false);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setSupportZoom(true);
                // When the flag is on, text zoom is fixed at 100 percent, which overrides the
                // system font scale.
                if (((Boolean) FlagRegistry.instance.values.a(za.v1)).booleanValue()) {
                    webSettings.setTextZoom(100);
                }
                webSettings.setAllowContentAccess(false);
                return Boolean.TRUE;
        }
    }
}
