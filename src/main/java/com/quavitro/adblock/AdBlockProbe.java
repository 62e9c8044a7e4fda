package com.quavitro.adblock;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.util.List;

/**
 * Runs its checks in a fixed order and reports only the first that fires. The context is held
 * weakly, so the app-name check finds nothing once it has been collected.
 */
public class AdBlockProbe {

    public enum DetectionMethod {
        NONE, // Not detected
        BY_HOSTS_FILE, // Hosts file tinkering. NOT REQUIRES INTERNET PERMISSION
        BY_APP_NAME, // AdBlocker app is installed. NOT REQUIRES INTERNET PERMISSION
        BY_HOST_RESOLUTION, // Ad hosts resolve to a local address. REQUIRES INTERNET PERMISSION
        BY_LOCAL_PROXY // AdBlocker is running proxy server. REQUIRES INTERNET PERMISSION
    }

    // Detection result. All fields are set in case of detection. Use it to reveal evidence.
    public static class DetectionResult {
        public DetectionMethod method;
        public String evidence;
        public String detail;
    }

    // Package names of known ad-blocker apps
    private static final String[] blockerPackages = {"de.ub0r.android.adBlock",
            "org.adblockplus.android",
            "com.bigtincan.android.adfree",
            "org.adaway",
            "org.czzsunset.adblock",
            "com.pasvante.adblocker",
            "com.perlapps.MyInternetSecurity",
            "net.xdevelop.adblocker_t",
            "net.xdevelop.adblocker",
            "com.jrummy.apps.ad.blocker",
            "com.atejapps.advanishlite",
            "com.atejapps.advanish",
            "pl.adblocker.free",
            "de.resolution.blockit",
            };


    // Known ad-servers host names
    private static final String[] adHostNames = {"a.admob.com",
            "mm.admob.com",
            "p.admob.com",
            "r.admob.com",
            "mmv.admob.com",
            "aax-fe-sin.amazon-adsystem.com",
            "rcm-na.amazon-adsystem.com",
            "aax-us-east.amazon-adsystem.com",
            "ir-na.amazon-adsystem.com",
            "aax-eu.amazon-adsystem.com"
            };


    /**
     * Tried in order; only the first readable file is scanned.
     */
    private static final String[] hostsFilePaths = {"/etc/hosts",
            "/system/etc/hosts",
            "/data/data/hosts"
            };


    /**
     * Matched as substrings anywhere in a non-comment hosts line.
     */
    private static final String[] adKeywords = {"admob",
            "amazon-adsystem"
            };


    /**
     * Only the first URL is used to select a proxy; every URL is probed once a local proxy is
     * found.
     */
    private static final String[] proxyCheckUrls = {"http://media.admob.com/sdk-core-v40.js"
            };

    private WeakReference<Context> contextRef;

    // This option requires INTERNET permission
    private boolean hostCheckEnabled = false;
    // This option requires hostCheckEnabled=true and INTERNET permission
    private boolean proxyEnabled = false;

    public AdBlockProbe(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    /**
     * A 2xx or 3xx response whose first read yields fewer than 4 bytes (length / 2) counts as
     * blocked. An empty body reads -1 and also counts, while any IOException counts as not
     * blocked.
     */
    private boolean probeUrl(String urlStr) {
        try {
            URL url = new URL(urlStr);

            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            int responseCode = con.getResponseCode();
            if (HttpURLConnection.HTTP_OK <= responseCode &&
                    responseCode <= 399) {

                InputStream in = con.getInputStream();
                int length = 8;

                byte[] buffer = new byte[length];
                int bytesRead = in.read(buffer);
                in.close();

                return bytesRead < length / 2;
            }
        } catch (IOException e) {
        }

        return false;
    }

    private boolean detectByAppName(DetectionResult result) {
        if (contextRef != null) {
            for (String pkg : blockerPackages) {
                if (isAppInstalled(pkg)) {
                    if (result != null) {
                        result.method = DetectionMethod.BY_APP_NAME;
                        result.evidence = pkg;
                    }

                    return true;
                }
            }
        }

        return false;
    }

    private boolean isAppInstalled(String packageName) {
        try {
            Context ctx = contextRef.get();
            if (ctx != null) {
                // A missing package throws, and the catch below turns that into false.
                PackageInfo info = ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

                return info != null;
            }
        } catch (Exception e) {
            // probably package not found
        }
        return false;
    }

    private String resolveHost(String hostname) {
        try {
            InetAddress addr = InetAddress.getByName(hostname);
            if (addr != null) {
                boolean isBlocked = addr.isAnyLocalAddress() || addr.isLinkLocalAddress() || addr.isLoopbackAddress();

                if (isBlocked) {
                    return addr.getHostAddress();
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    private boolean detectByHostResolution(DetectionResult result) {
        for (String hostName : adHostNames) {
            String hostAddr = resolveHost(hostName);
            if (hostAddr != null) {
                if (result != null) {
                    result.method = DetectionMethod.BY_HOST_RESOLUTION;
                    result.evidence = hostName;
                    result.detail = hostAddr;
                }

                return true;
            }
        }

        return false;
    }

    private boolean detectByHostsFile(DetectionResult result) {
        File file = null;

        // If no path is readable, file ends as the last path and the check below returns false.
        for (String path : hostsFilePaths) {
            file = new File(path);

            if (file.canRead()) {
                break;
            }
        }

        if (file == null || !file.canRead()) {
            return false;
        }

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));

            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();

                // Blank lines and lines starting with # after trimming are skipped, but a keyword
                // inside a trailing comment still matches.
                if (line.length() > 0 && line.charAt(0) != '#') {
                    for (String key : adKeywords) {
                        if (line.contains(key)) {
                            if (result != null) {
                                result.method = DetectionMethod.BY_HOSTS_FILE;
                                result.evidence = file.getAbsolutePath();
                                result.detail = line;
                            }

                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
            }
        }

        return false;
    }

    /**
     * Only an HTTP proxy on a loopback or wildcard address counts; a remote proxy is ignored.
     */
    private boolean detectByLocalProxy(DetectionResult result) {
        String host = "";
        boolean hasProxy = false;

        ProxySelector def = ProxySelector.getDefault();

        if (def != null) {
            List<Proxy> proxies = def.select(URI.create(proxyCheckUrls[0]));

            if (proxies != null) {
                for (Proxy proxy : proxies) {
                    if (proxy != Proxy.NO_PROXY) {
                        if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
                            InetAddress addr = ((InetSocketAddress) proxy.address()).getAddress();
                            if (addr.isLoopbackAddress() || addr.isAnyLocalAddress()) {
                                host = addr.toString();
                                hasProxy = true;

                                break;
                            }
                        }
                    }
                }
            }
        }

        // A local proxy alone is not enough; a probe must also come back nearly empty.
        if (hasProxy) {
            for (String url : proxyCheckUrls) {
                if (probeUrl(url)) {
                    result.method = DetectionMethod.BY_LOCAL_PROXY;
                    result.evidence = url;
                    result.detail = host;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Perform available check and returns if ad-blocker is active or not
     *
     *
     * @return is ad-blocker active
     */
    public boolean isAdBlockerActive() {
        return detect(null);
    }

    /**
     * Perform available check and returns if ad-blocker is active or not.
     * In case of positive detection fills result object with information about first found blocker.
     *
     * Notice, result object is updated only if it is not null, it's safe set this parameter to null.
     *
     * @param result object to receive positive detection result
     * @return is ad-blocker active
     */
    public boolean detect(DetectionResult result) {

        // Reset first so a negative result leaves NONE and empty strings rather than values from
        // an earlier call.
        if (result != null) {
            result.method = DetectionMethod.NONE;
            result.evidence = "";
            result.detail = "";
        }

        // Check if a known AdBlocker app is installed
        if (detectByAppName(result)) {
            return true;
        }

        // check if any ad-host is resolved
        if (hostCheckEnabled && detectByHostResolution(result)) {
            return true;
        }

        // Check for presence of AdBlocker keys in hosts file
        if (detectByHostsFile(result)) {
            return true;
        }

        // Check for a local proxy that filters ad content
        if (hostCheckEnabled && proxyEnabled) {
            if (detectByLocalProxy(result)) {
                return true;
            }
        }

        return false;
    }
}
