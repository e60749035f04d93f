/*
 * Picks one device identifier and caches it for the process. getDeviceId tests the manufacturer or
 * brand name, system properties read through PackageUtils.callReflective, a file's existence,
 * installed packages, the display and product strings, and the SDK level. The outcome of those
 * tests chooses one of many fetcher classes. The result is computed once under a lock and
 * published through two volatile fields, and an empty result is replaced by a default. The call
 * must come from a background thread. The private predicates below wrap the same vendor, property
 * and file tests.
 */
package com.netease.htprotect.deviceid;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

/**
 * 设备标识符辅助类，提供多场景适配的设备ID获取方法
 */
public final class DeviceIdHelper {

    // SDK版本判断常量
    private static final boolean isAndroid10Plus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    /**
     * These flags are evaluated once, when the class is initialized, and hold the running system's
     * level for the life of the process.
     */
    private static final boolean isAndroid9Plus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    private static final boolean isOreoPlus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    /**
     * The raw level covers comparisons the three flags don't, such as S, S_V2, R, M and LOLLIPOP.
     */
    private static final int sdkInt = Build.VERSION.SDK_INT;
    // 设备信息
    private static final String manufacturer = Build.MANUFACTURER;
    /**
     * matchesVendor compares a name against both this and the manufacturer, so a device matches if
     * either field equals the name, ignoring case.
     */
    private static final String brand = Build.BRAND;
    /**
     * The product is upper-cased before a prefix test, so a prefix that contains lowercase letters
     * can never match.
     */
    private static final String product = Build.PRODUCT;
    // 缓存机制
    private static volatile String cachedId = null;
    /**
     * Both fields are volatile and cachedId is written before this flag. A thread that reads true
     * on the unlocked fast path therefore also sees the stored id.
     */
    private static volatile boolean initialized = false;


    /**
     * 获取设备唯一标识符，按厂商与系统版本选择获取方式，结果只计算一次并缓存。
     * 不允许在主线程调用。
     *
     * @param context 应用上下文
     * @return 设备唯一标识符字符串，无法获取时返回默认值
     */
    public static String getDeviceId(Context context) {
        // 尝试从缓存获取
        if (initialized) {
            // Fast path: no locking once a value has been stored.
            return cachedId;
        }

        // The lock is the PackageUtils class object, so this block also waits on any other code
        // that synchronizes on that class. The second check stops two threads that both missed the
        // fast path from computing the id twice.
        synchronized (PackageUtils.class) {
            if (!initialized) {
                // 主线程调用直接抛出异常
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    // Thrown before initialized is set, so a main-thread call leaves nothing
                    // cached and a later background call still computes the id. An exception
                    // thrown by any fetcher below likewise leaves the cache empty.
                    throw new IllegalArgumentException(decodeString(new char[]{}, ""));
                }

                // Branches that assign nothing keep this value. Examples are a device below S at
                // 51, a property without the substring at 118, and a missing package at 138.
                String id = decodeString(new char[]{}, "");

                // The file test comes before every other test. When the file exists, only S and
                // above use the reflective fetcher, and no other source is tried.
                if (PackageUtils.fileExists(decodeString(new char[]{}, ""))) {
                    if (sdkInt >= Build.VERSION_CODES.S) {
                        id = ReflectIdFetcher.fetchReflected(context);
                    }
                } else if (!TextUtils.isEmpty(PackageUtils.callReflective(decodeString(new char[]{}, ""), ""))) {
                    // The property is read a second time for its value. If the second read comes
                    // back empty, the check at 159 substitutes the default.
                    id = PackageUtils.callReflective(decodeString(new char[]{}, ""), "");
                } else if (matchesVendor(decodeString(new char[]{}, ""))
                        && isAndroid10Plus) {
                    id = ServiceIdFetcher.fetchServiceId(context);
                } else if (!matchesVendor(decodeString(new char[]{}, ""))
                        && TextUtils.isEmpty(PackageUtils.callReflective(decodeString(new char[]{}, ""), ""))
                        || sdkInt < Build.VERSION_CODES.R
                        || hasPropertyValue()) {
                    // && binds tighter than ||, so the enclosing condition reads (no vendor match
                    // and empty property) or level below R or non-empty property. Any device below
                    // Android 11 therefore enters this block whatever its vendor. When this inner
                    // test fails, SettingsIdentityLoader at 152 is used.
                    if (!matchesVendor(decodeString(new char[]{}, ""))
                            && !matchesVendor(decodeString(new char[]{}, ""))
                            && !hasPropertyValue()
                            && TextUtils.isEmpty(PackageUtils.callReflective(decodeString(new char[]{}, ""), ""))) {
                        // With the || !isAndroid10Plus term, every device below Android 10 enters
                        // here and skips IdentityLoader at 149. That loader is reached only for
                        // the matching vendors on 10 and above.
                        if (!matchesVendor(decodeString(new char[]{}, ""))
                                && !matchesVendor(decodeString(new char[]{}, ""))
                                && !matchesVendor(decodeString(new char[]{}, ""))
                                || !isAndroid10Plus) {
                            // Build.DISPLAY is upper-cased and searched for a substring. A match
                            // on Android 10 or above sends control to the IdCache branch at 145.
                            if (!matchesVendor(decodeString(new char[]{}, ""))
                                    && !matchesVendor(decodeString(new char[]{}, ""))
                                    && !Build.DISPLAY.toUpperCase().contains(decodeString(new char[]{}, ""))
                                    || !isAndroid10Plus) {
                                if (matchesVendor(decodeString(new char[]{}, ""))
                                        && isAndroid10Plus) {
                                    // Precedence again: everything below LOLLIPOP enters the next
                                    // branch whatever its vendor or property.
                                    id = BinderIdFetcher.fetchIdentifier(context);
                                } else if (!matchesVendor(decodeString(new char[]{}, ""))
                                        && !matchesVendor(decodeString(new char[]{}, ""))
                                        && !matchesVendor(decodeString(new char[]{}, ""))
                                        && !product.toUpperCase().startsWith(decodeString(new char[]{}, ""))
                                        && TextUtils.isEmpty(PackageUtils.callReflective(decodeString(new char[]{}, ""), ""))
                                        || sdkInt < Build.VERSION_CODES.LOLLIPOP) {
                                    if (matchesVendor(decodeString(new char[]{}, ""))
                                            && isAndroid10Plus) {
                                        // Reached only when the vendor matches and the level is at
                                        // least Q.
                                        id = ClassServiceIdReader.readServiceId(context);
                                    } else if (!matchesVendor(decodeString(new char[]{}, ""))
                                            && TextUtils.isEmpty(PackageUtils.callReflective(decodeString(new char[]{}, ""), ""))
                                            || !isOreoPlus) {
                                        if (!matchesVendor(decodeString(new char[]{}, ""))
                                                && !matchesVendor(decodeString(new char[]{}, ""))
                                                && !matchesVendor(decodeString(new char[]{}, ""))
                                                && !matchesVendor(decodeString(new char[]{}, ""))
                                                && TextUtils.isEmpty(PackageUtils.callReflective(decodeString(new char[]{}, ""), ""))
                                                || sdkInt < Build.VERSION_CODES.M) {
                                            if (matchesVendor(decodeString(new char[]{}, ""))
                                                    && isAndroid10Plus) {
                                                id = ServiceIdentityLoader.getServiceIdentifier(context);
                                            } else if (!TextUtils.isEmpty(PackageUtils.callReflective(decodeString(new char[]{}, ""), ""))
                                                    && isAndroid10Plus) {
                                                // A non-empty property on Android 10 or above
                                                // selects the provider-based fetcher.
                                                id = ProviderIdFetcher.fetchFromProvider(context);
                                            } else if (!matchesVendor(decodeString(new char[]{}, ""))
                                                    && !matchesVendor(decodeString(new char[]{}, ""))
                                                    || !isAndroid10Plus) {
                                                // The decoded vendor name is the only difference
                                                // between this test and the one at 107, so the first
                                                // match wins.
                                                if (matchesVendor(decodeString(new char[]{}, "")) && isAndroid10Plus) {
                                                    id = ReflectionIdReader.readId(context);
                                                } else if (matchesVendor(decodeString(new char[]{}, "")) && isAndroid10Plus) {
                                                    id = GlobalSettingsIdFetcher.fetchGlobalSetting(context);
                                                } else {
                                                    // The property is read once and reused.
                                                    // TextUtils.isEmpty guards null before
                                                    // equalsIgnoreCase.
                                                    String value = PackageUtils.callReflective(decodeString(new char[]{}, ""), "");
                                                    if (!TextUtils.isEmpty(value)
                                                            && value.equalsIgnoreCase(decodeString(new char[]{}, ""))
                                                            && isAndroid10Plus) {
                                                        id = SecureSettingsReader.fetchSecureSetting(context);
                                                    } else if (TextUtils.isEmpty(PackageUtils.callReflective(decodeString(new char[]{}, ""), ""))
                                                            && !matchesVendor(decodeString(new char[]{}, ""))
                                                            || sdkInt < Build.VERSION_CODES.S_V2) {
                                                        // The property is read again and searched for a
                                                        // substring. ServiceIdProvider is used only from M
                                                        // up, and otherwise id keeps its initial value.
                                                        if (PackageUtils.callReflective(decodeString(new char[]{}, ""), "")
                                                                .contains(decodeString(new char[]{}, ""))
                                                                && sdkInt >= Build.VERSION_CODES.M) {
                                                            id = ServiceIdProvider.readId(context);
                                                        }
                                                    } else {
                                                        // Reached only when the property is non-empty or the
                                                        // vendor matches, and the level is at least S_V2.
                                                        id = KeyguardIdReader.getKeyguardId(context);
                                                    }
                                                }
                                            } else {
                                                // Reached when either of the two vendors at 102 to
                                                // 104 matches on Android 10 or above.
                                                id = AndroidIdReader.readAndroidId(context);
                                            }
                                        } else {
                                            // Reached when one of the four vendors matches or the
                                            // property is non-empty, and the level is at least M.
                                            id = ConstructorIdReader.readId(context);
                                        }
                                    } else {
                                        // Reached when the vendor matches or the property is
                                        // non-empty, and the level is at least Oreo.
                                        id = ProviderIdReader.readProviderId(context);
                                    }
                                } else if (!PackageUtils.isPackageInstalled(context, ServiceIdReaderAlt.decode(new char[]{}, ""))
                                        && !PackageUtils.isPackageInstalled(context, ServiceIdReaderAlt.decode(new char[]{}, ""))) {
                                    // This runs only when neither ServiceIdReaderAlt package is
                                    // installed. The package name comes from ServiceIdReader's own
                                    // decoder.
                                    if (PackageUtils.isPackageInstalled(context, ServiceIdReader.decode(new char[]{}, ""))) {
                                        id = ServiceIdReader.readServiceId(context);
                                    }
                                } else {
                                    // Installing either of the two packages checked at 136 is
                                    // enough to select this reader.
                                    id = ServiceIdReaderAlt.readServiceId(context);
                                }
                            } else {
                                IdCache cache = IdCache.getInstance();
                                // The singleton cache is read with its primaryEntry as the key.
                                id = cache.fetchId(context, cache.primaryEntry);
                            }
                        } else {
                            id = IdentityLoader.getIdentifier(context);
                        }
                    } else {
                        id = SettingsIdentityLoader.getIdentifier(context);
                    }
                } else {
                    id = SettingsIdReader.getDeviceId(context);
                }

                // 获取失败时使用默认值
                if (TextUtils.isEmpty(id)) {
                    // A null or empty result from any fetcher falls back to the default.
                    cachedId = decodeString(new char[]{}, "");
                } else {
                    cachedId = id;
                }

                // 标记为已初始化
                initialized = true;
            }
        }

        return cachedId;
    }

    /**
     * 使用密钥就地解码字符数组并返回解码后的字符串
     */
    private static String decodeString(char[] chars, String key) {
        // The array is decoded in place and the key is reused cyclically. For example, with a key
        // of length 3, index 5 uses key character 2.
        int length = key.length();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // & binds tighter than ^, so wide characters are XORed with the low 8 bits of the key
            // character, and their upper bits are kept.
            if (c > 255) {
                chars[i] = (char) ((c ^ 0xff & key.charAt(i % length)) & 0xffff);
            } else {
                // Within one byte, a left shift by 7 or'd with a right shift by 1 rotates the byte
                // right by 1. Then i is added, the result is XORed with i, and 97 is added, all
                // modulo 256.
                int step = ((((c << 7 | c >> 1) & 0xff) + i & 0xff ^ i) & 0xff) + 97 & 0xff;
                // The same one-bit rotation is applied again, then 159 is subtracted modulo 256.
                int mixed = ((step << 7 & 0xff ^ step >> 1 & 0xff) & 0xff) - 159 & 0xff;
                // The byte is rotated left by 3 and XORed with the key character. The final mask
                // keeps the result below 256.
                chars[i] = (char) (((mixed << 5 & 0xff | mixed >> 3 & 0xff) & 0xff ^ key.charAt(i % length)) & 0xff);
            }
        }
        return new String(chars);
    }


    // ========== 厂商判断辅助方法 ==========

    private static boolean isVendorDevice() {
        return matchesVendor(decodeString(new char[]{}, ""));
    }

    // 与制造商或品牌名进行不区分大小写的比较
    private static boolean matchesVendor(String vendorName) {
        // A null or empty name never matches, so a failed decode cannot match an empty
        // manufacturer or brand.
        if (vendorName == null || vendorName.isEmpty()) {
            return false;
        }
        // The manufacturer and brand are both compared, so either one can produce a match.
        return vendorName.equalsIgnoreCase(manufacturer) ||
                vendorName.equalsIgnoreCase(brand);
    }

    private static boolean hasVendorMatch() {
        return matchesVendor(decodeString(new char[]{}, ""));
    }

    private static boolean isDisplayVendor() {
        // This is true for either vendor name or for a substring of the upper-cased display
        // string.
        return matchesVendor(decodeString(new char[]{}, "")) || matchesVendor(decodeString(new char[]{}, "")) ||
                Build.DISPLAY.toUpperCase().contains(decodeString(new char[]{}, ""));
    }

    private static boolean isVendorOreo() {
        return matchesVendor(decodeString(new char[]{}, ""));
    }

    private static boolean isVendorBrand() {
        return matchesVendor(decodeString(new char[]{}, ""));
    }

    private static boolean isVendorEither() {
        return matchesVendor(decodeString(new char[]{}, "")) || matchesVendor(decodeString(new char[]{}, ""));
    }

    private static boolean isVendorOrProduct() {
        return matchesVendor(decodeString(new char[]{}, "")) || matchesVendor(decodeString(new char[]{}, ""));
    }

    private static boolean hasProviderValue() {
        // Short-circuit: the property is read only when the vendor doesn't match.
        return matchesVendor(decodeString(new char[]{}, "")) || !TextUtils.isEmpty(PackageUtils.callReflective(decodeString(new char[]{}, ""), ""));
    }

    private static boolean hasProviderNonEmpty() {
        return !TextUtils.isEmpty(PackageUtils.callReflective(decodeString(new char[]{}, ""), ""));
    }

    private static boolean hasPropertyValue() {
        return !TextUtils.isEmpty(PackageUtils.callReflective(decodeString(new char[]{}, ""), ""));
    }

    private static boolean isAnyVendor() {
        return matchesVendor(decodeString(new char[]{}, "")) ||
                matchesVendor(decodeString(new char[]{}, "")) || matchesVendor(decodeString(new char[]{}, ""));
    }

    private static boolean isAnyVendorOrProduct() {
        // Any of the three vendors, an upper-cased product prefix or a non-empty property gives
        // true. The property read, being last, happens only if every earlier test fails.
        return matchesVendor(decodeString(new char[]{}, "")) ||
                matchesVendor(decodeString(new char[]{}, "")) ||
                matchesVendor(decodeString(new char[]{}, "")) ||
                product.toUpperCase().startsWith(decodeString(new char[]{}, "")) ||
                !TextUtils.isEmpty(PackageUtils.callReflective(decodeString(new char[]{}, ""), ""));
    }

    private static boolean hasVendorOrProp() {
        return matchesVendor(decodeString(new char[]{}, "")) || !TextUtils.isEmpty(PackageUtils.callReflective(decodeString(new char[]{}, ""), ""));
    }

    private static boolean hasNonEmptyProp() {
        return !TextUtils.isEmpty(PackageUtils.callReflective(decodeString(new char[]{}, ""), ""));
    }

    private static boolean isAnyVendorOrProp() {
        return matchesVendor(decodeString(new char[]{}, "")) || matchesVendor(decodeString(new char[]{}, ""))
                || matchesVendor(decodeString(new char[]{}, ""))
                || matchesVendor(decodeString(new char[]{}, ""))
                || !TextUtils.isEmpty(PackageUtils.callReflective(decodeString(new char[]{}, ""), ""));
    }

    private static boolean isVendorBrandOnly() {
        return matchesVendor(decodeString(new char[]{}, ""));
    }

    private static boolean hasNonEmptyProvider() {
        return !TextUtils.isEmpty(PackageUtils.callReflective(decodeString(new char[]{}, ""), ""));
    }

    private static boolean propertyContainsKey() {
        // The substring test is applied directly to the result of callReflective.
        return PackageUtils.callReflective(decodeString(new char[]{}, ""), "").contains(decodeString(new char[]{}, ""));
    }

    private static boolean hasPropOrVendor() {
        return !TextUtils.isEmpty(PackageUtils.callReflective(decodeString(new char[]{}, ""), "")) || matchesVendor(decodeString(new char[]{}, ""));
    }

    private static boolean isVendorOnly() {
        return matchesVendor(decodeString(new char[]{}, ""));
    }

    private static boolean propertyEqualsKey() {
        // The value is read once. An empty value returns false before the case-insensitive
        // comparison.
        String value = PackageUtils.callReflective(decodeString(new char[]{}, ""), "");
        return !TextUtils.isEmpty(value) && value.equalsIgnoreCase(decodeString(new char[]{}, ""));
    }

    private static boolean hasNonEmptyValue() {
        return !TextUtils.isEmpty(PackageUtils.callReflective(decodeString(new char[]{}, ""), ""));
    }

    private static boolean hasPropertyContent() {
        // This wraps the same file test that gives the first branch of getDeviceId its priority.
        return PackageUtils.fileExists(decodeString(new char[]{}, ""));
    }
}
