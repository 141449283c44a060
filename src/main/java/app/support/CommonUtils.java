package app.support;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.calvato.hifi_forum.MainActivity;
import com.calvato.hifi_forum.audio.UsbIso;
import com.calvato.hifi_forum.audio.UsbPermissionReceiver;

import io.flutter.plugin.common.MethodChannel;

import h4.q;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.MappedByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.audio.IsoStreamWriter;
import app.audio.MainPostCallback;
import app.audio.UsbAltSetting;
import app.audio.UsbClockTopology;
import app.audio.UsbTransferCheck;

import app.media.MediaIo;

import plugins.DefaultCodec;

import webview.SslCertificateDNameHandler;
import webview.WebSettingsHandler;
import n3.h0_2;
import webview.PigeonRegistrar;
import webview.FlutterAssetManagerHandler;

import o.k_2;

import t3.e_2;
import t3.f_2;
import t3.g;

import x0.i_2;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;
import androidx.core.content.ContextCompat;
import kotlin.ranges.IntRange;

public abstract class CommonUtils {

    public static Boolean hasFlagCache;
    public static Boolean hasFlagCacheTwo;
    public static Boolean hasFlagCacheThree;
    /**
     * Filled on the first isWatchOrCnDevice call and never refreshed, so null means "not yet
     * queried" and every later call reuses that first answer for the process lifetime.
     */
    public static Boolean isWatchCache;
    /**
     * Lazily cached like isWatchCache; this is the flag that actually decides the
     * isWatchOrCnDevice result.
     */
    public static Boolean hasCnFeatureCache;
    public static Context appContext;
    public static long traceTag;

    /**
     * Parks the caller's callback while the system USB permission dialog is open.
     * requestUsbPermission stores it just before requestPermission and resets it to null if that
     * call throws; a second request made while one is pending overwrites it, so only the newest
     * callback is kept.
     */
    public static MainPostCallback pendingUsbCallback;

    public static Method reflectedMethodOne;
    public static Method reflectedMethodTwo;
    public static Method reflectedMethodThree;

    /**
     * Forwards to buildClient after casting both listener arguments to t1.m_2; an argument of
     * another type fails here with ClassCastException before buildClient runs.
     */
    public s1.c_2 createClient(Context context, Looper looper, h.c_2 settings, Object options, s1.h_2 connectionCallbacks, s1.i_2 failedListener) {
        return this.buildClient(context, looper, settings, options, ((t1.m_2) connectionCallbacks), ((t1.m_2) failedListener));
    }

    /**
     * The base version always throws UnsupportedOperationException, so any path reaching
     * createClient needs a subclass that overrides this method.
     */
    public s1.c_2 buildClient(Context context, Looper looper, h.c_2 settings, Object options, t1.m_2 connectionCallbacks, t1.m_2 failedListener) {
        throw new UnsupportedOperationException("buildClient must be implemented");
    }

    /**
     * The result depends only on the cached cn.google feature and the SDK level: true when the
     * feature is present and the SDK is below 26 or at least 30. For example, SDK 28 with the
     * feature gives false and SDK 33 with it gives true. Because both lookups are cached in static
     * fields, a feature change after the first call is not seen.
     */
    public static boolean isWatchOrCnDevice(Context context) {
        PackageManager pm = context.getPackageManager();
        if (isWatchCache == null) isWatchCache = Boolean.valueOf(pm.hasSystemFeature("android.hardware.type.watch"));
        isWatchCache.booleanValue();

        if (hasCnFeatureCache == null) hasCnFeatureCache = Boolean.valueOf(context.getPackageManager().hasSystemFeature("cn.google"));
        if (hasCnFeatureCache.booleanValue() && (Build.VERSION.SDK_INT < 26 || Build.VERSION.SDK_INT >= 30)) return true;
        return false;
    }

    /**
     * Programs the device clock to targetSpeed Hz and returns the rate the device confirmed, a
     * negative transfer error, or -1. UAC1 devices take the rate as a 3-byte endpoint request with
     * no readback. For UAC2 the method optionally pokes the clock multiplier, builds an ordered
     * list of candidate clock entities, and hands them to tryClockSelectors. It tries the
     * topology's control interface first, then the alt setting's own interface if the rate was not
     * confirmed.
     */
    public static int applyClockSetting(UsbDeviceConnection conn, UsbClockTopology topology, UsbAltSetting altSetting, int targetSpeed) {
        int multiplierEntity = topology.multiplierId;
        int[] sourceEntities = topology.clockSourceIds;

        if (!altSetting.isUac2) {
            // Little-endian 24-bit rate: 44100 is 0x00AC44, so the bytes go out as 0x44, 0xAC,
            // 0x00.
            byte[] emptyData = {(byte) targetSpeed, (byte) (targetSpeed >> 8), (byte) (targetSpeed >> 16)};
            int samplingRateValue = 256;
            int endpointAddress = altSetting.endpointAddress;
            int requestType = 34;
            int requestCode = 1;
            // In this UAC1 branch the index is the endpoint address, not the entity<<8|interface
            // form the UAC2 helpers build; the value 256 puts control selector 1 in the high byte,
            // and the timeout is 100 ms.
            int bytesWritten = conn.controlTransfer(requestType, requestCode, samplingRateValue, endpointAddress, emptyData, 3, 100);
            StringBuilder asyncLog = new StringBuilder().append(bytesWritten).append("").append(altSetting.endpointAddress);
            Log.i("UsbExclusive", asyncLog.toString());
            // A negative transfer result is passed through as the error; otherwise the requested
            // rate is reported as set, since nothing is read back on this path.
            return bytesWritten < 0 ? bytesWritten : targetSpeed;
        }

        // The alt setting's own interface is kept for the second tryClockSelectors pass at the end
        // of the method.
        int originalInterface = altSetting.interfaceNumber;
        int usedInterface = 0;
        int topologyInterface = topology.controlInterface;
        // A topology without an audio-control interface reports -1, in which case requests go to
        // interface 0.
        if (topologyInterface >= 0) usedInterface = topologyInterface;

        // The playback clock entity (not an interface number, despite the variable name) is where
        // resolveClockSources starts walking below.
        int streamingInterface = topology.playbackClockId;

        StringBuilder topologyLog = new StringBuilder("clocks sources=")
                .append(Arrays.toString(sourceEntities))
                .append(" playback=").append(streamingInterface)
                .append(" selector=").append(topology.selectorId)
                .append(" pins=").append(Arrays.toString(topology.selectorPins))
                .append(" multiplier=").append(multiplierEntity);
        Log.i("UsbExclusive", topologyLog.toString());

        int multiplierControls = topology.multiplierControls;

        // Multiplier entity configuration
        if (multiplierEntity >= 0) {
            // Both reads ask the multiplier for control selectors 1 and 2 only to log them; a
            // failed read shows as -1 in the log and changes nothing else.
            StringBuilder multiplierLog = new StringBuilder()
                    .append("multiplier ").append(multiplierEntity)
                    .append(" ")
                    .append(readControlWord(conn, usedInterface, multiplierEntity, 256))
                    .append("/")
                    .append(readControlWord(conn, usedInterface, multiplierEntity, 512))
                    .append(" controls=")
                    .append(multiplierControls);
            Log.i("UsbExclusive", multiplierLog.toString());

            // Write control selector 1 if control bits 0-1 are set
            if ((multiplierControls & 3) == 3) {
                int samplingRateValue = 256;
                // Both multiplier writes carry an empty payload, so only the request itself
                // reaches the device; the selector-2 write is gated the same way by bits 2-3.
                sendControlWrite(conn, usedInterface, multiplierEntity, samplingRateValue, new byte[0]);
            }

            // Write control selector 2 if control bits 2-3 are set
            if ((multiplierControls & 12) == 12) {
                int powerStateValue = 512;
                sendControlWrite(conn, usedInterface, multiplierEntity, powerStateValue, new byte[0]);
            }
        }

        // Gather all relevant clock source entities
        LinkedHashSet clockEntities = new LinkedHashSet();
        // The playback clock's resolved sources go in first and then every declared source; the
        // LinkedHashSet keeps that order and drops repeats. Example: playback resolves to [10] and
        // declared sources are [12, 10], so the try order is 10, 12.
        List streamingInterfaceSources = resolveClockSources(topology, streamingInterface, new HashSet());
        clockEntities.addAll(streamingInterfaceSources);
        // ArraysKt.asList boxes the int[] into a List of Integer so the set can mix it with the
        // resolved list.
        clockEntities.addAll(ArraysKt.asList(sourceEntities));

        // Try each clock entity with current and alternate interfaces
        int result = tryClockSelectors(conn, usedInterface, clockEntities, targetSpeed, topology);
        // The second pass runs only when the first did not read back exactly targetSpeed and the
        // alt setting names a different interface, so a confirmed rate is never written twice.
        if (result != targetSpeed && originalInterface != usedInterface) {
            result = tryClockSelectors(conn, originalInterface, clockEntities, targetSpeed, topology);
        }
        return result;
    }

    /**
     * Walks from a clock entity back to its clock sources: a multiplier resolves to its source, a
     * selector to the union of its pins, and anything else to itself. The visited set stops cycles
     * and makes an entity reachable twice count only once. Example: selector 11 has pins [10, 12]
     * and multiplier 12 is fed by 10. Pin 10 gives [10], pin 12 leads to 10, which is already
     * visited and gives nothing, so the result is [10].
     */
    public static List resolveClockSources(UsbClockTopology topology, int entityId, HashSet visited) {
        // HashSet.add returns false for an id seen before, which ends the walk there with an empty
        // list; negative ids (unset topology fields) end it the same way.
        if (entityId < 0 || !visited.add(entityId)) {
            return CollectionsKt.emptyList();
        }

        // If entity matches the multiplier and the multiplier has a valid source, recurse
        if (entityId == topology.multiplierId && topology.multiplierSourceId >= 0) {
            // A multiplier whose source is unknown (-1) skips this branch and is returned as a
            // clock entity itself.
            return resolveClockSources(topology, topology.multiplierSourceId, visited);
        }

        // If entity matches selector and has pins, recurse on each pin
        if (entityId == topology.selectorId && topology.selectorPins.length != 0) {
            ArrayList pinSources = new ArrayList();
            for (int pin : topology.selectorPins) {
                List resolved = resolveClockSources(topology, pin, visited);
                pinSources.addAll(resolved);
            }
            return pinSources;
        }

        // Otherwise return entity itself
        return MediaIo.listOf(entityId);
    }

    /**
     * Reads the 4-byte current rate of a clock entity with control selector 1. The index packs
     * entity and interface, so entity 10 on interface 0 gives 0x0A00, which is 2560. The reply
     * 0x44 0xAC 0x00 0x00 decodes little-endian to 44100. Fewer than 4 bytes (or a negative
     * transfer result) yields -1.
     */
    public static int readClockRate(UsbDeviceConnection conn, int controlInterface, int clockEntity) {
        byte[] buffer = new byte[4];
        int bytesRead = conn.controlTransfer(161, 1, 256, clockEntity << 8 | controlInterface, buffer, 4, 100);
        if (bytesRead < 4) {
            return -1;
        }
        return ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Like readClockRate but for any control selector and a 2-byte reply. The result is unsigned,
     * 0 to 65535, so -1 cleanly signals a short or failed read; bytes 0x34 0x12 give 0x1234, which
     * is 4660.
     */
    public static int readControlWord(UsbDeviceConnection conn, int controlInterface, int clockEntity, int controlSelector) {
        byte[] buffer = new byte[2];
        int bytesRead = conn.controlTransfer(161, 1, controlSelector, clockEntity << 8 | controlInterface, buffer, 2, 100);
        if (bytesRead < 2) {
            return -1;
        }
        return buffer[0] & 255 | (buffer[1] & 255) << 8;
    }

    /**
     * Class write to an entity on an interface; the return is whatever controlTransfer reports
     * (bytes sent, or negative on failure). A zero-length array is allowed and sends just the
     * request.
     */
    public static int sendControlWrite(UsbDeviceConnection conn, int controlInterface, int clockEntity, int controlSelector, byte[] data) {
        int requestType = 33;
        int requestCode = 1;
        int length = data.length;
        return conn.controlTransfer(requestType, requestCode, controlSelector, clockEntity << 8 | controlInterface, data, length, 100);
    }

    /**
     * Returns the same element only when its key equals the given key (areEqual also accepts
     * nulls), otherwise null.
     */
    public static e_2 getElement(e_2 element, f_2 key) {
        return Intrinsics.areEqual(element.getKey(), key) ? element : null;
    }

    /**
     * Removing the element's own key leaves EmptyContext.INSTANCE; any other key leaves the
     * element unchanged.
     */
    public static g minusKey(e_2 element, f_2 key) {
        return Intrinsics.areEqual(element.getKey(), key) ? coroutine.EmptyContext.INSTANCE : element;
    }

    /**
     * Adding onto EmptyContext.INSTANCE yields the element itself; any other context is combined
     * through context.p with the element and a new q(8).
     */
    public static g plusContext(e_2 element, g context) {
        if (context == coroutine.EmptyContext.INSTANCE) {
            return element;
        }
        return (g) context.p(element, new q(8));
    }

    /**
     * Maps a permission-group code to the permission names this app both needs for that group and
     * declares. A name is added only when checkPermissionInList finds it in the manifest, or
     * already in the list being built. Codes 6, 11 and 20 return null, as do 18 and 19 below SDK
     * 29, while unknown codes return an empty list. Callers therefore must tell "not applicable"
     * (null) apart from "nothing declared" (empty).
     */
    public static ArrayList getPermissionsForGroup(Context context, int group) {
        ArrayList permissions = new ArrayList();

        switch (group) {
            case 0: {
                if (checkPermissionInList(context, "android.permission.WRITE_CALENDAR", permissions)) {
                    permissions.add("android.permission.WRITE_CALENDAR");
                }

                if (checkPermissionInList(context, "android.permission.READ_CALENDAR", permissions)) {
                    permissions.add("android.permission.READ_CALENDAR");
                }

                return permissions;
            }

            case 1: {
                if (checkPermissionInList(context, "android.permission.CAMERA", permissions)) {
                    permissions.add("android.permission.CAMERA");
                }

                return permissions;
            }

            case 2: {
                if (checkPermissionInList(context, "android.permission.READ_CONTACTS", permissions)) {
                    permissions.add("android.permission.READ_CONTACTS");
                }

                if (checkPermissionInList(context, "android.permission.WRITE_CONTACTS", permissions)) {
                    permissions.add("android.permission.WRITE_CONTACTS");
                }

                if (checkPermissionInList(context, "android.permission.GET_ACCOUNTS", permissions)) {
                    permissions.add("android.permission.GET_ACCOUNTS");
                }

                return permissions;
            }

            case 3:
            case 4:
            case 5: {
                // Group 4 on SDK 29+ yields only background location. Groups 3 and 5, and group 4
                // below SDK 29, yield coarse then fine location, each only if declared.
                if (group == 4 && Build.VERSION.SDK_INT >= 29) {
                    if (checkPermissionInList(context, "android.permission.ACCESS_BACKGROUND_LOCATION", permissions)) {
                        permissions.add("android.permission.ACCESS_BACKGROUND_LOCATION");
                    }

                    return permissions;
                } else {
                    if (checkPermissionInList(context, "android.permission.ACCESS_COARSE_LOCATION", permissions)) {
                        permissions.add("android.permission.ACCESS_COARSE_LOCATION");
                    }

                    if (checkPermissionInList(context, "android.permission.ACCESS_FINE_LOCATION", permissions)) {
                        permissions.add("android.permission.ACCESS_FINE_LOCATION");
                    }

                    return permissions;
                }
            }

            case 6:
            case 11:
            case 20: {
                return null;
            }

            case 7: {
                if (checkPermissionInList(context, "android.permission.RECORD_AUDIO", permissions)) {
                    permissions.add("android.permission.RECORD_AUDIO");
                }

                return permissions;
            }

            case 8: {
                    if (checkPermissionInList(context, "android.permission.READ_PHONE_STATE", permissions)) {
                        permissions.add("android.permission.READ_PHONE_STATE");
                    }

                    // READ_PHONE_NUMBERS is added only from SDK 30 on (the test is strictly above
                    // 29), and ANSWER_PHONE_CALLS only from SDK 26 on; the other phone permissions
                    // have no SDK gate.
                    if (Build.VERSION.SDK_INT > 29 && checkPermissionInList(context, "android.permission.READ_PHONE_NUMBERS", permissions)) {
                        permissions.add("android.permission.READ_PHONE_NUMBERS");
                    }

                    if (checkPermissionInList(context, "android.permission.CALL_PHONE", permissions)) {
                        permissions.add("android.permission.CALL_PHONE");
                    }

                    if (checkPermissionInList(context, "android.permission.READ_CALL_LOG", permissions)) {
                        permissions.add("android.permission.READ_CALL_LOG");
                    }

                    if (checkPermissionInList(context, "android.permission.WRITE_CALL_LOG", permissions)) {
                        permissions.add("android.permission.WRITE_CALL_LOG");
                    }

                    if (checkPermissionInList(context, "com.android.voicemail.permission.ADD_VOICEMAIL", permissions)) {
                        permissions.add("com.android.voicemail.permission.ADD_VOICEMAIL");
                    }

                    if (checkPermissionInList(context, "android.permission.USE_SIP", permissions)) {
                        permissions.add("android.permission.USE_SIP");
                    }

                    if (Build.VERSION.SDK_INT >= 26 && checkPermissionInList(context, "android.permission.ANSWER_PHONE_CALLS", permissions)) {
                        permissions.add("android.permission.ANSWER_PHONE_CALLS");
                    }

                return permissions;
            }

            case 9: {
                // Below SDK 33 this group, like the other READ_MEDIA_* groups, comes back as an
                // empty list rather than null.
                if (Build.VERSION.SDK_INT >= 33 && checkPermissionInList(context, "android.permission.READ_MEDIA_IMAGES", permissions)) {
                    permissions.add("android.permission.READ_MEDIA_IMAGES");
                }

                return permissions;
            }

            case 12: {
                if (checkPermissionInList(context, "android.permission.BODY_SENSORS", permissions)) {
                    permissions.add("android.permission.BODY_SENSORS");
                }

                return permissions;
            }

            case 13: {
                if (checkPermissionInList(context, "android.permission.SEND_SMS", permissions)) {
                    permissions.add("android.permission.SEND_SMS");
                }

                if (checkPermissionInList(context, "android.permission.RECEIVE_SMS", permissions)) {
                    permissions.add("android.permission.RECEIVE_SMS");
                }

                if (checkPermissionInList(context, "android.permission.READ_SMS", permissions)) {
                    permissions.add("android.permission.READ_SMS");
                }

                if (checkPermissionInList(context, "android.permission.RECEIVE_WAP_PUSH", permissions)) {
                    permissions.add("android.permission.RECEIVE_WAP_PUSH");
                }

                if (checkPermissionInList(context, "android.permission.RECEIVE_MMS", permissions)) {
                    permissions.add("android.permission.RECEIVE_MMS");
                }

                return permissions;
            }

            case 14: {
                if (checkPermissionInList(context, "android.permission.RECORD_AUDIO", permissions)) {
                    permissions.add("android.permission.RECORD_AUDIO");
                }

                return permissions;
            }

            case 15: {
                if (checkPermissionInList(context, "android.permission.READ_EXTERNAL_STORAGE", permissions)) {
                    permissions.add("android.permission.READ_EXTERNAL_STORAGE");
                }

                // WRITE_EXTERNAL_STORAGE is offered only below SDK 29, or on exactly SDK 29 when
                // the app still runs with legacy external storage.
                if ((Build.VERSION.SDK_INT < 29 || (Build.VERSION.SDK_INT == 29 && Environment.isExternalStorageLegacy())) && checkPermissionInList(context, "android.permission.WRITE_EXTERNAL_STORAGE", permissions)) {
                    permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
                }

                return permissions;
            }

            case 16: {
                if (checkPermissionInList(context, "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", permissions)) {
                    permissions.add("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                }

                return permissions;
            }

            case 17: {
                if (Build.VERSION.SDK_INT >= 33 && checkPermissionInList(context, "android.permission.POST_NOTIFICATIONS", permissions)) {
                    permissions.add("android.permission.POST_NOTIFICATIONS");
                }

                return permissions;
            }

            case 18: {
                // Below SDK 29 this group returns null rather than an empty list, signalling it
                // does not apply at all.
                if (Build.VERSION.SDK_INT < 29) {
                    return null;
                }

                if (checkPermissionInList(context, "android.permission.ACCESS_MEDIA_LOCATION", permissions)) {
                    permissions.add("android.permission.ACCESS_MEDIA_LOCATION");
                }

                return permissions;
            }

            case 19: {
                if (Build.VERSION.SDK_INT < 29) {
                    return null;
                }

                if (checkPermissionInList(context, "android.permission.ACTIVITY_RECOGNITION", permissions)) {
                    permissions.add("android.permission.ACTIVITY_RECOGNITION");
                }

                return permissions;
            }

            case 21: {
                if (checkPermissionInList(context, "android.permission.BLUETOOTH", permissions)) {
                    permissions.add("android.permission.BLUETOOTH");
                }

                return permissions;
            }

            case 22: {
                if (Build.VERSION.SDK_INT >= 30 && checkPermissionInList(context, "android.permission.MANAGE_EXTERNAL_STORAGE", permissions)) {
                    permissions.add("android.permission.MANAGE_EXTERNAL_STORAGE");
                }

                return permissions;
            }

            case 23: {
                if (checkPermissionInList(context, "android.permission.SYSTEM_ALERT_WINDOW", permissions)) {
                    permissions.add("android.permission.SYSTEM_ALERT_WINDOW");
                }

                return permissions;
            }

            case 24: {
                if (checkPermissionInList(context, "android.permission.REQUEST_INSTALL_PACKAGES", permissions)) {
                    permissions.add("android.permission.REQUEST_INSTALL_PACKAGES");
                }

                return permissions;
            }

            case 27: {
                if (checkPermissionInList(context, "android.permission.ACCESS_NOTIFICATION_POLICY", permissions)) {
                    permissions.add("android.permission.ACCESS_NOTIFICATION_POLICY");
                }

                return permissions;
            }

            case 28: {
                if (Build.VERSION.SDK_INT >= 31) {
                    // On SDK 31+ getLocationPermission returns the Bluetooth permission if
                    // declared, otherwise fine location if declared, otherwise null. A manifest
                    // with only ACCESS_FINE_LOCATION thus puts fine location in this list, and
                    // below SDK 31 the list stays empty.
                    String locationPermission = getLocationPermission(context, "android.permission.BLUETOOTH_SCAN");
                    if (locationPermission != null) {
                        permissions.add(locationPermission);
                    }
                }

                return permissions;
            }

            case 29: {
                if (Build.VERSION.SDK_INT >= 31) {
                    String locationPermission = getLocationPermission(context, "android.permission.BLUETOOTH_ADVERTISE");
                    if (locationPermission != null) {
                        permissions.add(locationPermission);
                    }
                }

                return permissions;
            }

            case 30: {
                if (Build.VERSION.SDK_INT >= 31) {
                    String locationPermission = getLocationPermission(context, "android.permission.BLUETOOTH_CONNECT");
                    if (locationPermission != null) {
                        permissions.add(locationPermission);
                    }
                }

                return permissions;
            }

            case 31: {
                if (Build.VERSION.SDK_INT >= 33 && checkPermissionInList(context, "android.permission.NEARBY_WIFI_DEVICES", permissions)) {
                    permissions.add("android.permission.NEARBY_WIFI_DEVICES");
                }

                return permissions;
            }

            case 32: {
                    if (Build.VERSION.SDK_INT >= 33 && checkPermissionInList(context, "android.permission.READ_MEDIA_VIDEO", permissions)) {
                        permissions.add("android.permission.READ_MEDIA_VIDEO");
                    }

                    return permissions;
            }

            case 33: {
                if (Build.VERSION.SDK_INT >= 33 && checkPermissionInList(context, "android.permission.READ_MEDIA_AUDIO", permissions)) {
                    permissions.add("android.permission.READ_MEDIA_AUDIO");
                }

                return permissions;
            }

            case 34: {
                if (checkPermissionInList(context, "android.permission.SCHEDULE_EXACT_ALARM", permissions)) {
                    permissions.add("android.permission.SCHEDULE_EXACT_ALARM");
                }

                return permissions;
            }

            case 35: {
                if (Build.VERSION.SDK_INT >= 33 && checkPermissionInList(context, "android.permission.BODY_SENSORS_BACKGROUND", permissions)) {
                    permissions.add("android.permission.BODY_SENSORS_BACKGROUND");
                }

                return permissions;
            }

            case 36: {
                // Group 36 yields only write calendar, while group 37 repeats group 0's
                // write-then-read calendar pair.
                if (checkPermissionInList(context, "android.permission.WRITE_CALENDAR", permissions)) {
                    permissions.add("android.permission.WRITE_CALENDAR");
                }

                return permissions;
            }

            case 37: {
                if (checkPermissionInList(context, "android.permission.WRITE_CALENDAR", permissions)) {
                    permissions.add("android.permission.WRITE_CALENDAR");
                }

                if (checkPermissionInList(context, "android.permission.READ_CALENDAR", permissions)) {
                    permissions.add("android.permission.READ_CALENDAR");
                }

                return permissions;
            }

            default:
                return permissions;
        }
    }

    /**
     * Chooses between a newer permission and location permissions. On SDK 31+ the given permission
     * wins if declared. On SDK 29+ only fine location is considered after that. Below 29 it tries
     * fine then coarse. A null list is passed to checkPermissionInList, so only the manifest is
     * consulted, and null comes back when nothing matches.
     */
    public static String getLocationPermission(Context context, String permission) {
        int sdkInt = Build.VERSION.SDK_INT;
        String permissionToCheck = null;

        if (sdkInt >= 31 && checkPermissionInList(context, permission, null)) {
            return permission;
        } else {
            if (sdkInt >= 29) {
                if (checkPermissionInList(context, "android.permission.ACCESS_FINE_LOCATION", null)) {
                    permissionToCheck = "android.permission.ACCESS_FINE_LOCATION";
                }
            } else if (checkPermissionInList(context, "android.permission.ACCESS_FINE_LOCATION", null)) {
                permissionToCheck = "android.permission.ACCESS_FINE_LOCATION";
            } else if (checkPermissionInList(context, "android.permission.ACCESS_COARSE_LOCATION", null)) {
                permissionToCheck = "android.permission.ACCESS_COARSE_LOCATION";
            }

            return permissionToCheck;
        }
    }

    /**
     * True when the permission is already in the supplied list or is declared among the app's
     * requested permissions. The list check runs first and needs no context, so a hit there
     * succeeds even with a null context. Any exception during the manifest lookup is logged at
     * debug level and reported as false.
     */
    public static boolean checkPermissionInList(Context context, String permission, ArrayList permissionList) {
        try {
            // Check if permission exists in provided list
            if (permissionList != null) {
                int index = 0;
                for (int totalItems = permissionList.size(); index < totalItems;) {
                    String item = (String) permissionList.get(index);
                    index++;

                    if (item.equals(permission)) {
                        return true;
                    }
                }
            }

            // Context is required to query system permissions
            if (context == null) {
                Log.d("permissions_handler", "Unable to detect current Activity or App Context.");
                return false;
            }

            PackageManager packageManager = context.getPackageManager();

            // Get requested permissions with flags based on SDK version
            PackageInfo packageInfo;
            // The package-info flags differ by SDK level; on 33+ they come from e.a_2.e() instead
            // of the plain int value.
            if (Build.VERSION.SDK_INT >= 33) {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), e.a_2.e());
            } else {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), 4096);
            }

            if (packageInfo == null) {
                Log.d("permissions_handler", "Unable to get Package info, will not be able to determine permissions to request.");
                return false;
            }

            // Get requested permissions from package info
            String[] requestedPermissions = packageInfo.requestedPermissions;
            // The match below is a case-sensitive exact comparison of each declared name.
            ArrayList<String> permissions = new ArrayList<>(Arrays.asList(requestedPermissions));

            // Check if requested permission exists in the manifest
            for (String perm : permissions) {
                if (perm.equals(permission)) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            Log.d("permissions_handler", "Unable to check manifest for permission: ", e);
            return false;
        }
    }

    /**
     * Binds the four certificate-name getter channels, each to an SslCertificateDNameHandler whose
     * index 0 to 3 selects which name it returns. The codec is the registrar's when one exists,
     * else a new DefaultCodec(3). A null instanceManager registers null handlers instead, which
     * detaches all four channels.
     */
    public static void registerSslCertificateHandlers(BinaryMessenger binaryMessenger, webview.ProxyApi instanceManager) {
        MessageCodec safeStandardMessageCodec;

        if (instanceManager == null || instanceManager.registrar == null) {
            safeStandardMessageCodec = new DefaultCodec(3);
        } else {
            PigeonRegistrar registrar = instanceManager.registrar;
            safeStandardMessageCodec = registrar.getCodec();
        }

        // Register handlers for the different certificate name types
        MethodChannel firstChannel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getCName", safeStandardMessageCodec, null);
        // One variable is reused for the last three channels; the first one keeps its own.
        MethodChannel channel = null;
        if (instanceManager != null) {
            firstChannel.setMessageHandler(new SslCertificateDNameHandler(instanceManager, 0));
        } else {
            firstChannel.setMessageHandler(null);
        }

        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getDName", safeStandardMessageCodec, null);
        if (instanceManager != null) {
            channel.setMessageHandler(new SslCertificateDNameHandler(instanceManager, 1));
        } else {
            channel.setMessageHandler(null);
        }

        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getOName", safeStandardMessageCodec, null);
        if (instanceManager != null) {
            channel.setMessageHandler(new SslCertificateDNameHandler(instanceManager, 2));
        } else {
            channel.setMessageHandler(null);
        }

        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getUName", safeStandardMessageCodec, null);
        if (instanceManager != null) {
            channel.setMessageHandler(new SslCertificateDNameHandler(instanceManager, 3));
        } else {
            channel.setMessageHandler(null);
        }
    }

    /**
     * Binds every WebSettings setter and getter channel to a WebSettingsHandler, or detaches them
     * all when instanceManager is null. The handler index picks the operation and does not follow
     * registration order: the two window-related channels use 15 and 16 while the rest use 0 to
     * 14. Changing an index therefore rebinds a channel to a different operation.
     */
    public static void registerWebSettingsHandlers(BinaryMessenger binaryMessenger, webview.ProxyApi instanceManager) {
        MessageCodec safeStandardMessageCodec;

        if (instanceManager == null || instanceManager.registrar == null) {
            safeStandardMessageCodec = new DefaultCodec(3);
        } else {
            PigeonRegistrar registrar = instanceManager.registrar;
            safeStandardMessageCodec = registrar.getCodec();
        }

        // Register setDomStorageEnabled handler
        MethodChannel channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setDomStorageEnabled", safeStandardMessageCodec, null);
        if (instanceManager != null) {
            channel.setMessageHandler(new WebSettingsHandler(instanceManager, 0));
        } else {
            channel.setMessageHandler(null);
        }

        // Register setJavaScriptCanOpenWindowsAutomatically handler
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setJavaScriptCanOpenWindowsAutomatically", safeStandardMessageCodec, null);
        if (instanceManager != null) {
            channel.setMessageHandler(new WebSettingsHandler(instanceManager, 15));
        } else {
            channel.setMessageHandler(null);
        }

        // Register setSupportMultipleWindows handler
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setSupportMultipleWindows", safeStandardMessageCodec, null);
        if (instanceManager != null) {
            channel.setMessageHandler(new WebSettingsHandler(instanceManager, 16));
        } else {
            channel.setMessageHandler(null);
        }

        // Register setJavaScriptEnabled handler
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setJavaScriptEnabled", safeStandardMessageCodec, null);
        if (instanceManager != null) {
            channel.setMessageHandler(new WebSettingsHandler(instanceManager, 1));
        } else {
            channel.setMessageHandler(null);
        }

        // Register setUserAgentString handler
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setUserAgentString", safeStandardMessageCodec, null);
        if (instanceManager != null) {
            channel.setMessageHandler(new WebSettingsHandler(instanceManager, 2));
        } else {
            channel.setMessageHandler(null);
        }

        // Register setMediaPlaybackRequiresUserGesture handler
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setMediaPlaybackRequiresUserGesture", safeStandardMessageCodec, null);
        if (instanceManager != null) {
            channel.setMessageHandler(new WebSettingsHandler(instanceManager, 3));
        } else {
            channel.setMessageHandler(null);
        }

        // Register setSupportZoom handler
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setSupportZoom", safeStandardMessageCodec, null);
        if (instanceManager != null) {
            channel.setMessageHandler(new WebSettingsHandler(instanceManager, 4));
        } else {
            channel.setMessageHandler(null);
        }

        // Register setLoadWithOverviewMode handler
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setLoadWithOverviewMode", safeStandardMessageCodec, null);
        if (instanceManager != null) {
            channel.setMessageHandler(new WebSettingsHandler(instanceManager, 5));
        } else {
            channel.setMessageHandler(null);
        }

        // Register setUseWideViewPort handler
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setUseWideViewPort", safeStandardMessageCodec, null);
        if (instanceManager != null) {
            channel.setMessageHandler(new WebSettingsHandler(instanceManager, 6));
        } else {
            channel.setMessageHandler(null);
        }

        // Register setDisplayZoomControls handler
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setDisplayZoomControls", safeStandardMessageCodec, null);
        if (instanceManager != null) {
            channel.setMessageHandler(new WebSettingsHandler(instanceManager, 7));
        } else {
            channel.setMessageHandler(null);
        }

        // Register setBuiltInZoomControls handler
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setBuiltInZoomControls", safeStandardMessageCodec, null);
        if (instanceManager != null) {
            channel.setMessageHandler(new WebSettingsHandler(instanceManager, 8));
        } else {
            channel.setMessageHandler(null);
        }

        // Register setAllowFileAccess handler
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setAllowFileAccess", safeStandardMessageCodec, null);
        if (instanceManager != null) {
            channel.setMessageHandler(new WebSettingsHandler(instanceManager, 9));
        } else {
            channel.setMessageHandler(null);
        }

        // Register setAllowContentAccess handler
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setAllowContentAccess", safeStandardMessageCodec, null);
        if (instanceManager != null) {
            channel.setMessageHandler(new WebSettingsHandler(instanceManager, 10));
        } else {
            channel.setMessageHandler(null);
        }

        // Register setGeolocationEnabled handler
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setGeolocationEnabled", safeStandardMessageCodec, null);
        if (instanceManager != null) {
            channel.setMessageHandler(new WebSettingsHandler(instanceManager, 11));
        } else {
            channel.setMessageHandler(null);
        }

        // Register setTextZoom handler
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setTextZoom", safeStandardMessageCodec, null);
        if (instanceManager != null) {
            channel.setMessageHandler(new WebSettingsHandler(instanceManager, 12));
        } else {
            channel.setMessageHandler(null);
        }

        // Register getUserAgentString handler
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.getUserAgentString", safeStandardMessageCodec, null);
        if (instanceManager != null) {
            channel.setMessageHandler(new WebSettingsHandler(instanceManager, 13));
        } else {
            channel.setMessageHandler(null);
        }

        // Register setMixedContentMode handler
        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setMixedContentMode", safeStandardMessageCodec, null);
        if (instanceManager != null) {
            channel.setMessageHandler(new WebSettingsHandler(instanceManager, 14));
        } else {
            channel.setMessageHandler(null);
        }
    }

    /**
     * Same pattern for the three asset-manager channels, with handler indices 0, 1 and 2 in
     * registration order.
     */
    public static void registerAssetManagerHandlers(BinaryMessenger binaryMessenger, webview.ProxyApi instanceManager) {
        MessageCodec safeStandardMessageCodec;

        if (instanceManager == null || instanceManager.registrar == null) {
            safeStandardMessageCodec = new DefaultCodec(3);
        } else {
            PigeonRegistrar registrar = instanceManager.registrar;
            safeStandardMessageCodec = registrar.getCodec();
        }

        MethodChannel channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.instance", safeStandardMessageCodec, null);
        if (instanceManager != null) {
            channel.setMessageHandler(new FlutterAssetManagerHandler(instanceManager, 0));
        } else {
            channel.setMessageHandler(null);
        }

        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.list", safeStandardMessageCodec, null);
        if (instanceManager != null) {
            channel.setMessageHandler(new FlutterAssetManagerHandler(instanceManager, 1));
        } else {
            channel.setMessageHandler(null);
        }

        channel = new MethodChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.getAssetFilePathByName", safeStandardMessageCodec, null);
        if (instanceManager != null) {
            channel.setMessageHandler(new FlutterAssetManagerHandler(instanceManager, 2));
        } else {
            channel.setMessageHandler(null);
        }
    }

    /**
     * Returns the display listeners WebView registered with DisplayManager, read through hidden
     * fields. On SDK 28+ it returns an empty list without touching reflection. Below that it
     * follows mGlobal, then mDisplayListeners, then each entry's public mListener field,
     * collecting the results into a new list rather than the internal one. Missing fields or
     * access failures give an empty list and a warning; other exceptions propagate.
     */
    public static ArrayList getDisplayListeners(DisplayManager displayManager) {
        if (Build.VERSION.SDK_INT >= 28) {
            // From API 28 on, return an empty list
            return new ArrayList();
        }

        try {
            // Step 1: Access DisplayManager's mGlobal field
            Field mGlobalField = DisplayManager.class.getDeclaredField("mGlobal");
            mGlobalField.setAccessible(true);
            Object mGlobalInstance = mGlobalField.get(displayManager);

            // Step 2: Access the mDisplayListeners field of mGlobal
            Field mDisplayListenersField = mGlobalInstance.getClass().getDeclaredField("mDisplayListeners");
            mDisplayListenersField.setAccessible(true);
            ArrayList mDisplayListenersList = (ArrayList) mDisplayListenersField.get(mGlobalInstance);

            // Prepare the result list
            ArrayList result = new ArrayList();

            Field listenerDelegate = null;
            int index = 0;
            for (int n = mDisplayListenersList.size(); index < n;) {
                // Step 3: Retrieve the 'mListener' field from each entry
                Object delegate = mDisplayListenersList.get(index++);
                if (listenerDelegate == null) {
                    // The mListener field is looked up once from the first entry and reused, which
                    // relies on every entry sharing that class.
                    listenerDelegate = delegate.getClass().getField("mListener");
                    listenerDelegate.setAccessible(true);
                }
                // Add the extracted DisplayListener to the result list
                result.add((DisplayManager.DisplayListener) listenerDelegate.get(delegate));
            }

            return result;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Log a warning if extraction fails
            String warningMessage = "Could not extract WebView's display listeners. " + e;
            Log.w("DisplayListenerProxy", warningMessage);
            return new ArrayList();
        }
    }

    /**
     * Returns the first attached device with an interface of class 1 and subclass 2, or null. The
     * device map's iteration order is not defined, so with two such devices attached the choice
     * between them is arbitrary.
     */
    public static UsbDevice findUsbAudioDevice(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Iterate through all USB devices
        for (Iterator iterator = usbManager.getDeviceList().values().iterator(); iterator.hasNext();) {
            UsbDevice device = (UsbDevice) iterator.next();
            // Iterate through all interfaces of the device
            for (int i = 0, n = device.getInterfaceCount(); i < n; ++i) {
                UsbInterface usbInterface = device.getInterface(i);
                // Check if any interface has AUDIO class and AUDIOSTREAMING subclass
                if (usbInterface.getInterfaceClass() == 1 && usbInterface.getInterfaceSubclass() == 2) {
                    return device; // Found a USB audio device
                }
            }
        }
        return null; // No matching USB audio device found
    }

    /**
     * Maps a failed decode to the exception to report. It takes the text after the last '.', cuts
     * it at the first '?', and lower-cases it with Locale.ROOT, so "song.FLAC?x=1" becomes "flac".
     * A name with no '.' yields the empty string. A throwable with a null or blank message is
     * replaced by an IllegalStateException with an empty message; otherwise the same throwable is
     * returned.
     */
    public static final Exception wrapException(String exceptionName, Exception throwable) {
        // Take the text after the last '.'
        int index = exceptionName.lastIndexOf('.');
        String className = index == -1 ? "" : exceptionName.substring(index + 1, exceptionName.length());

        // Drop everything from '?' on
        String className1 = StringsKt.substringBefore(className, '?', className);

        // Convert to lowercase for comparison
        Locale locale = Locale.ROOT;
        String className2 = className1.toLowerCase(locale);

        // Check against the names the system decoder can't play
        Set expectedExceptions = setOf(new String[]{"", "", "", "", "", "", "", "", "", "", "", ""});
        if (expectedExceptions.contains(className2)) {
            String uppercaseName = className2.toUpperCase(locale);
            // The message is the fixed escaped prefix followed by the extension upper-cased with
            // the same Locale.ROOT.
            return new IllegalStateException("\u7cfb\u7edf\u89e3\u7801\u5668\u4e0d\u80fd\u64ad\u653e " + uppercaseName);
        }

        String message = throwable.getMessage();
        if (message == null || StringsKt.isBlank(message)) {
            return new IllegalStateException("");
        }

        return throwable;
    }

    /**
     * Zero elements give the shared empty set and one gives an immutable singleton. More give a
     * mutable LinkedHashSet that keeps first-seen order and drops duplicates, sized with
     * mapCapacity so no rehash happens while filling. The mutability of the result depends on the
     * count.
     */
    public static Set setOf(Object... elements) {
        switch (elements.length) {
            case 0:
                return SetsKt.emptySet();

            case 1:
                Set singleton = Collections.singleton(elements[0]);
                return singleton;

            default:
                LinkedHashSet result = new LinkedHashSet(MapsKt.mapCapacity(elements.length));
                for (Object element : elements) {
                    result.add(element);
                }
                return result;
        }
    }

    /**
     * Bytes 00 00 01 02 give 258; readFully throws EOFException when fewer than four bytes remain,
     * so a partial value is never returned.
     */
    public static final int readIntBigEndian(RandomAccessFile raf) throws IOException {
        byte[] buffer = new byte[4];
        raf.readFully(buffer);
        return ((buffer[0] & 255) << 24) | ((buffer[1] & 255) << 16) | ((buffer[2] & 255) << 8) | (buffer[3] & 255);
    }

    /**
     * Same read with the byte order reversed: 02 01 00 00 gives 258.
     */
    public static final int readIntLittleEndian(RandomAccessFile raf) throws IOException {
        byte[] buffer = new byte[4];
        raf.readFully(buffer);
        return ((buffer[0] & 255)) | ((buffer[1] & 255) << 8) | ((buffer[2] & 255) << 16) | ((buffer[3] & 255) << 24);
    }

    /**
     * Unsigned result from 0 to 65535; bytes FF FE give 65534 rather than a negative short.
     */
    public static final int readShortBigEndian(RandomAccessFile raf) throws IOException {
        byte[] buffer = new byte[2];
        raf.readFully(buffer);
        return ((buffer[0] & 255) << 8) | (buffer[1] & 255);
    }

    /**
     * Little-endian counterpart: FE FF gives 65534.
     */
    public static final int readShortLittleEndian(RandomAccessFile raf) throws IOException {
        byte[] buffer = new byte[2];
        raf.readFully(buffer);
        return ((buffer[0] & 255)) | ((buffer[1] & 255) << 8);
    }

    /**
     * Stores the low byte first, so 0x1234 at offset 0 becomes 0x34 then 0x12, the layout
     * convertToInterleavedBytes relies on.
     */
    public static final void writeShortLittleEndian(byte[] buffer, int offset, short value) {
        buffer[offset] = (byte) (value & 255);
        buffer[offset + 1] = (byte) ((value >> 8) & 255);
    }

    public static final long readLongBigEndian(RandomAccessFile raf) throws IOException {
        // Both halves are masked to 32 unsigned bits so a low half such as 0xFFFFFFFF adds
        // 4294967295 instead of sign-extending over the high half.
        long high = ((long) readIntBigEndian(raf) & 0xFFFFFFFFL) << 32;
        long low = (long) readIntBigEndian(raf) & 0xFFFFFFFFL;
        return high | low;
    }

    /**
     * Reads a 4-byte tag as US-ASCII text, e.g. for chunk identifiers; bytes above 0x7F become
     * replacement characters.
     */
    public static final String readFourCc(RandomAccessFile raf) throws IOException {
        byte[] buffer = new byte[4];
        raf.readFully(buffer);
        return new String(buffer, Charsets.US_ASCII);
    }

    /**
     * Fixed lookup: 2 maps to 2, 3 to 1, 21 to 3, and every other input, including unknown ones,
     * to 4.
     */
    public static final int mapSpeedCode(int speed) {
        switch (speed) {
            case 2:
                return 2;
            case 3:
                return 1;
            case 21:
                return 3;
            default:
                return 4;
        }
    }

    /**
     * Fixed lookup: 2 gives 16, 3 gives 8, 4 and 22 give 32, and 21 gives 24. Any other input
     * falls back to 16, the same as 2.
     */
    public static final int mapBitsToFormat(int bits) {
        switch (bits) {
            case 2:
                return 16;
            case 3:
                return 8;
            case 4:
                return 32;
            case 21:
                return 24;
            case 22:
                return 32;
            default:
                return 16;
        }
    }

    /**
     * True only when high is 1 or 2 and mode is 2 or 4, or mode is 21 or 22 on SDK 31+. For
     * example, mode 21 with high 1 is false on SDK 30 and true on SDK 31.
     */
    public static final boolean isHighSpeedMode(int mode, int high) {
        return 1 <= high && high < 3 &&
                (mode == 2 || mode == 4 || ((mode == 21 || mode == 22) && Build.VERSION.SDK_INT >= 31));
    }

    /**
     * Always produces stereo 16-bit little-endian PCM, four bytes per frame, from interleaved
     * input. With 4-byte samples the data is read as floats and scaled; any other size is read as
     * 16-bit shorts. Mono is copied into both channels and channels beyond two are read and
     * dropped. Setting the order changes the caller's buffer, and the views start at its current
     * position. Example: 2 channels with 8 floats make 4 frames and 16 output bytes.
     */
    public static final byte[] convertToInterleavedBytes(int channelCount, ByteBuffer buffer, int bytesPerSample) {
        ByteBuffer nativeBuffer = buffer.order(java.nio.ByteOrder.nativeOrder());
        if (bytesPerSample == 4) {
            FloatBuffer floatView = nativeBuffer.asFloatBuffer();
            // The float path treats a channel count below 1 as 1 when counting frames.
            int effectiveChannels = channelCount >= 1 ? channelCount : 1;
            int frames = floatView.remaining() / effectiveChannels;
            // Each output frame holds two 16-bit samples, hence frames times 4 bytes.
            byte[] output = new byte[frames * 2 * 2];
            int frameIndex = 0;
            while (frameIndex < frames) {
                short left = readShortSample(floatView);
                short right = channelCount >= 2 ? readShortSample(floatView) : left;
                if (channelCount > 2) {
                    int extra = channelCount - 2;
                    for (int skip = 0; skip < extra; skip++) {
                        readShortSample(floatView);
                    }
                }
                int base = frameIndex * 4;
                writeShortLittleEndian(output, base, left);
                writeShortLittleEndian(output, base + 2, right);
                frameIndex++;
            }
            return output;
        }
        ShortBuffer shortView = nativeBuffer.asShortBuffer();
        // In the short path a channel count below 1 gives zero frames and an empty array.
        int frames = channelCount >= 1 ? shortView.remaining() / channelCount : 0;
        byte[] output = new byte[frames * 2 * 2];
        int frameIndex = 0;
        while (frameIndex < frames) {
            // Missing samples at the end of a short buffer read as 0 instead of throwing.
            short left = shortView.hasRemaining() ? shortView.get() : 0;
            short right = channelCount >= 2 && shortView.hasRemaining() ? shortView.get() : left;
            if (channelCount > 2) {
                int extra = channelCount - 2;
                for (int skip = 0; skip < extra; skip++) {
                    if (shortView.hasRemaining()) shortView.get();
                }
            }
            int base = frameIndex * 4;
            writeShortLittleEndian(output, base, left);
            writeShortLittleEndian(output, base + 2, right);
            frameIndex++;
        }
        return output;
    }

    // True for ASCII and UTF-8 lead bytes, false for continuation bytes
    public static boolean isUtf8Continuation(byte value) {
        // Signed -65 is 0xBF, so 0x80 (-128) gives false while 0xC3 (-61) and 0x41 (65) give true.
        return value > -65;
    }

    /**
     * Scales a float sample by 32767, truncates toward zero, and clamps to the short range. For
     * example, 0.5 gives 16383, -1.0 gives -32767 and 1.5 clamps to 32767. An exhausted buffer
     * yields silence (0).
     */
    public static final short readShortSample(FloatBuffer buffer) {
        if (!buffer.hasRemaining()) return 0;
        float sample = buffer.get();
        int sampleInt = (int) (sample * 32767.0f);
        int coerced = coerceIntInRange(sampleInt, -32768, 32767);
        return (short) coerced;
    }

    /**
     * Clamps into [minimumValue, maximumValue]; coerceIntInRange(40000, -32768, 32767) gives
     * 32767. An inverted range throws IllegalArgumentException even when value would fit.
     */
    public static int coerceIntInRange(int value, int minimumValue, int maximumValue) {
        if (minimumValue <= maximumValue) {
            if (value < minimumValue) return minimumValue;
            else return value > maximumValue ? maximumValue : value;
        } else {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + ".");
        }
    }

    /**
     * Long version with the same rule; the range is validated first, so (5, 10, 1) throws rather
     * than returning 5.
     */
    public static long coerceLongInRange(long value, long minimumValue, long maximumValue) {
        if (minimumValue > maximumValue) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + ".");
        }
        if (value < minimumValue) {
            return minimumValue;
        }
        if (value > maximumValue) {
            return maximumValue;
        }
        return value;
    }

    /**
     * A null prefix or a prefix longer than source gives false, while an empty prefix matches any
     * source. Source {1,2,3} with prefix {1,2} gives true; source itself must not be null.
     */
    public static boolean startsWithBytes(byte[] source, byte[] prefix) {
        if (prefix == null || source.length < prefix.length) {
            return false;
        }

        for (int i = 0; i < prefix.length; i++) {
            if (source[i] != prefix[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * toIndex is an exclusive end, so toIndex equal to size passes. Only a larger value hands the
     * message parts and both numbers to h0_2.h.
     */
    public static final void checkToIndex(int toIndex, int size) {
        if (toIndex <= size) {
            return;
        }
        h0_2.h("toIndex (", toIndex, ") is greater than size (", size, ").");
    }

    /**
     * Walks a table directory in a memory-mapped file to a nested record and wraps it as i0.b_2.
     * The work happens on a duplicate, so the mapped buffer's own position and byte order are
     * untouched. Header: skip 4 bytes, read an unsigned 16-bit table count (above 100 is
     * rejected), skip 6. Each directory record is 16 bytes: tag, 4 skipped, offset, 4 skipped. The
     * scan stops at the first record whose tag equals the constant below.
     */
    public static i0.b_2 parseAudioChunk(MappedByteBuffer mappedByteBuffer) {
        try {
            ByteBuffer byteBuffer = mappedByteBuffer.duplicate();
            byteBuffer.order(ByteOrder.BIG_ENDIAN);
            ((Buffer) byteBuffer).position(byteBuffer.position() + 4);
            int tableCount = byteBuffer.getShort() & 0xFFFF;
            if (tableCount > 100) {
                throw new IOException("Cannot read metadata.");
            }
            ((Buffer) byteBuffer).position(byteBuffer.position() + 6);
            // -1 marks "table not found"; real offsets are unsigned 32-bit values, so they can
            // never be -1.
            long metaOffset = -1L;
            // Find the table with the 'meta' tag
            for (int tableIndex = 0; tableIndex < tableCount; ++tableIndex) {
                int tag = byteBuffer.getInt();
                ((Buffer) byteBuffer).position(byteBuffer.position() + 4);
                long tableOffset = (long) byteBuffer.getInt() & 0xFFFFFFFFL;
                ((Buffer) byteBuffer).position(byteBuffer.position() + 4);
                if (1835365473 == tag) {
                    metaOffset = tableOffset;
                    break;
                }
            }
            // The position jump adds the difference to the current position, which lands exactly
            // on metaOffset. Twelve bytes after that comes a 32-bit group count, followed by
            // 12-byte group records of tag, offset and one ignored int.
            if (metaOffset != -1L) {
                ((Buffer) byteBuffer).position(byteBuffer.position() + (int) (metaOffset - (long) byteBuffer.position()));
                ((Buffer) byteBuffer).position(byteBuffer.position() + 12);
                long groupCount = (long) byteBuffer.getInt() & 0xFFFFFFFFL;
                for (int groupIndex = 0; groupIndex < groupCount; ++groupIndex) {
                    int tag = byteBuffer.getInt();
                    long groupOffset = (long) byteBuffer.getInt() & 0xFFFFFFFFL;
                    byteBuffer.getInt();
                    // Only two group tags are accepted; the first accepted group is used, and its
                    // offset counts from metaOffset, not from the file start.
                    if (1164798569 != tag && 1701669481 != tag) continue;
                    ((Buffer) byteBuffer).position((int) (groupOffset + metaOffset));
                    i0.b_2 metadata = new i0.b_2();
                    // From here the nested data is little-endian. The int at the current position
                    // is a root offset relative to that position, and the int stored at the table
                    // is subtracted to find the vtable. Example: position 200 with root offset 12
                    // gives table 212, and an int of 8 at 212 gives vtable 204.
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    int rootOffset = byteBuffer.getInt(byteBuffer.position());
                    int tablePosition = byteBuffer.position() + rootOffset;
                    metadata.i = byteBuffer;
                    metadata.f = tablePosition;
                    int vtablePosition = metadata.g_2 = tablePosition - byteBuffer.getInt(tablePosition);
                    metadata.h = ((ByteBuffer) metadata.i).getShort(vtablePosition);
                    return metadata;
                }
            }
            // Reached when the table or an accepted group is missing; like every other throwable
            // here it leaves through rethrowUnchecked without wrapping.
            throw new IOException("Cannot read metadata.");
        } catch (Throwable undeclared) {
            throw rethrowUnchecked(undeclared);
        }
    }

    /**
     * From SDK 26 on the service is started as a foreground service, so it is then expected to
     * call startForeground promptly; earlier versions use a plain startService.
     */
    public static void startServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Any result other than PERMISSION_DENIED maps straight to 1. A denial defers to
     * getPermissionStatus, which yields 4 when the denial looks permanent and 0 otherwise.
     */
    public static int checkPermissionResult(Activity activity, String permission, int requestResult) {
        if (requestResult == PackageManager.PERMISSION_DENIED) {
            return getPermissionStatus(activity, permission);
        }
        return 1;
    }

    /**
     * Below SDK 33 the notification permission is not a runtime permission, so no rationale is
     * ever shown for it. SDK 32+ asks the activity directly. SDK 31 first tries PackageManager's
     * shouldShowRequestPermissionRationale through reflection and falls back to the activity if
     * the method is missing or the call fails.
     */
    public static boolean shouldShowRationale(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT < 33 && TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 32) {
            return activity.shouldShowRequestPermissionRationale(permission);
        }
        if (Build.VERSION.SDK_INT == 31) {
            try {
                PackageManager packageManager = activity.getApplication().getPackageManager();
                Method shouldShowRequestPermissionRationale = PackageManager.class.getMethod("shouldShowRequestPermissionRationale", new Class[]{String.class});
                boolean shouldShowRequestPermissionRationaleInvoked = (Boolean) shouldShowRequestPermissionRationale.invoke(packageManager, permission);
                return shouldShowRequestPermissionRationaleInvoked;
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException noSuchMethodException) {
                return activity.shouldShowRequestPermissionRationale(permission);
            }
        }
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Validates every entry first, so a null or empty name throws IllegalArgumentException before
     * any request. Below SDK 33 it removes POST_NOTIFICATIONS entries and keeps the rest in order.
     * ["CAMERA", "POST_NOTIFICATIONS"] on SDK 32 becomes ["CAMERA"]. If every entry is removed, no
     * request is made at all, so no result callback will follow.
     */
    public static void requestPermissionsSafely(Activity activity, String[] permissions, int code) {
        HashSet indices = new HashSet();
        int index = 0;
        for (int permissionCount = permissions.length; index < permissionCount; ++index) {
            if (TextUtils.isEmpty((CharSequence) permissions[index]))
                throw new IllegalArgumentException("Permission request for permissions " + Arrays.toString((Object[]) permissions) + " must not contain null or empty values");
            if (Build.VERSION.SDK_INT < 33 && TextUtils.equals((CharSequence) "android.permission.POST_NOTIFICATIONS", (CharSequence) permissions[index])) {
                indices.add(index);
            }
        }
        int size = indices.size();
        // When nothing was removed the caller's array is passed through as is; otherwise a smaller
        // array is filled below.
        String[] results = size > 0 ? new String[permissions.length - size] : permissions;
        if (size > 0) {
            if (size == permissions.length) {
                return;
            }
            int resultIndex = 0;
            for (int i = 0; i < permissions.length; ++i) {
                if (indices.contains(i)) continue;
                results[resultIndex] = (String) permissions[i];
                ++resultIndex;
            }
        }
        activity.requestPermissions(results, code);
    }

    /**
     * Uses a per-permission SharedPreferences file, named after the permission, to remember that a
     * rationale was once due. The first denial (rationale true, flag false) writes the flag and
     * returns 0. A later call with the flag set and no rationale, meaning the user chose not to be
     * asked again, returns 4. The flag is read before it is written, so the call that sets it
     * still returns 0; a null activity always gives 0.
     */
    public static int getPermissionStatus(Activity activity, String permission) {
        if (activity != null) {
            boolean permissionDeniedBefore = activity.getSharedPreferences(permission, 0).getBoolean("sp_permission_handler_permission_was_denied_before", false);
            boolean isNotGrantedAndShouldShowRationale = shouldShowRationale(activity, permission);
            boolean permissionExplicitlyDeniedByUser = permissionDeniedBefore && !isNotGrantedAndShouldShowRationale;
            if (!permissionDeniedBefore && isNotGrantedAndShouldShowRationale) {
                activity.getSharedPreferences(permission, 0).edit().putBoolean("sp_permission_handler_permission_was_denied_before", true).apply();
            }

            if (permissionExplicitlyDeniedByUser) {
                return 4;
            }
        }
        return 0;
    }

    /**
     * Suppressing a throwable into itself is skipped, since addSuppressed rejects that. When
     * x3.a_2.a holds a value below 19, the Method in w3.a_2.a is invoked reflectively, or nothing
     * happens if it is null; otherwise addSuppressed is called directly. Any failure is rethrown
     * unchecked.
     */
    public static void addSuppressedCompat(Throwable fromVariable, Throwable toVariable) {
        try {
            if (fromVariable != toVariable) {
                Integer integerVersion = x3.a_2.a;
                if (integerVersion != null && (int) integerVersion < 19) {
                    Method method = w3.a_2.a;
                    if (method != null) {
                        method.invoke(fromVariable, toVariable);
                    }
                } else {
                    fromVariable.addSuppressed(toVariable);
                }
            }
        } catch (java.lang.Throwable originalThrowable) {
            throw rethrowUnchecked(originalThrowable);
        }
    }

    /**
     * Like the manifest half of checkPermissionInList, but a package with no requested permissions
     * returns false explicitly, and errors are printed with their stack trace before returning
     * false.
     */
    public static boolean hasRequestedPermission(Context context, String permission) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();

            PackageInfo packageInfo = (android.os.Build.VERSION.SDK_INT < 33
                    ? packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
                    : packageManager.getPackageInfo(packageName, e.a_2.e())
            );

            String[] requestedPermissions = packageInfo.requestedPermissions;
            if (requestedPermissions != null) {
                for (String requestedPermission : requestedPermissions) {
                    if (requestedPermission.equals(permission)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Collects every entry of the x0.c_2.c set whose name field a equals featureName. It returns
     * true as soon as one of them reports true from a() or b(), and false if all report false. A
     * name with no entries is passed to h0_2.k as "Unknown feature " plus the name, after which
     * false is returned.
     */
    public static boolean isFeatureSupported(String featureName) {
        x0.b_2 availabilityHelper = i_2.a;
        Collection featureAvailabilityEntries = Collections.unmodifiableSet(x0.c_2.c);
        HashSet matchingEntries = new HashSet();
        Iterator feature = featureAvailabilityEntries.iterator();
        while (feature.hasNext()) {
            x0.c_2 featureAvailability = (x0.c_2) feature.next();
            if (featureAvailability.a.equals(featureName)) {
                matchingEntries.add(featureAvailability);
            }
        }

        if (!matchingEntries.isEmpty()) {
            feature = matchingEntries.iterator();
            while (feature.hasNext()) {
                x0.c_2 featureAvailability = (x0.c_2) feature.next();
                boolean supported = featureAvailability.a() || featureAvailability.b();
                if (supported) {
                    return true;
                }
            }
            return false;
        }
        h0_2.k("Unknown feature ".concat(featureName));
        return false;
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Writes the wanted rate to each clock in order and reads it back. On the first exact match it
     * also points the clock selector at that clock's pin, rewrites the rate and reads again, but
     * those later results are only logged. The first confirmed readback is returned. Example:
     * clocks [10, 11] and want 96000. Clock 10 reads 48000; clock 11 reads 96000 and is pin index
     * 1 of selector 9, so 2 is written to the selector and 96000 is returned.
     */
    public static int tryClockSelectors(UsbDeviceConnection conn, int iface, LinkedHashSet clks, int want, UsbClockTopology topology) {
        int best = -1;
        for (Object clk : clks) {
            int id = ((Number) clk).intValue();
            byte[] rateData = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(want).array();
            int w = sendControlWrite(conn, iface, id, 256, rateData);
            int r = readClockRate(conn, iface, id);
            Log.i("UsbExclusive", new StringBuilder("clock ").append(id).append(" iface=").append(iface).append(" write=").append(w).append(" read=").append(r).append(" want=").append(want).toString());

            if (r == want) {
                int sel = topology.selectorId;
                // Without a selector in the topology the match is returned at once with no
                // selection step.
                if (sel < 0) return r;

                // Point the clock selector at the pin that carries this clock, then write the rate again
                int[] pins = topology.selectorPins;
                int pinIdx = -1;
                int pinArrayIdx = 0;
                for (int count = pins.length; pinArrayIdx < count; pinArrayIdx++) {
                    if (id == pins[pinArrayIdx]) {
                        pinIdx = pinArrayIdx;
                        break;
                    }
                }
                // A matching clock that is not one of the selector's pins is also returned without
                // selecting anything.
                if (pinIdx < 0) return r;

                int acIface = topology.controlInterface;
                if (acIface < 0) acIface = 0;

                // Selector pins are numbered from 1 on the wire, so array index 0 is sent as 1.
                byte pinVal = (byte) (pinIdx + 1);
                int sw = sendControlWrite(conn, acIface, sel, 256, new byte[]{pinVal});

                // The selector write goes to the control interface first and is repeated on the
                // streaming interface only when that failed and the two differ.
                if (sw < 0 && iface != acIface) {
                    sw = sendControlWrite(conn, iface, sel, 256, new byte[]{pinVal});
                }

                byte[] rateData2 = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(want).array();
                int w2 = sendControlWrite(conn, iface, id, 256, rateData2);
                int rb = readClockRate(conn, iface, id);
                Log.i("UsbExclusive", new StringBuilder("clock selector=").append(sel).append(" pin=").append(pinIdx + 1).append(" entity=").append(id).append(" iface=").append(iface).append(" select=").append(sw).append(" rewrite=").append(w2).append(" read=").append(rb).append(" want=").append(want).toString());
                return r;
            }

            // A non-matching positive readback replaces best each time, so the last one wins
            // rather than the closest; no positive readback at all leaves -1.
            if (r > 0) best = r;
        }
        return best;
    }

    /**
     * Equality that treats 0.0 and -0.0 as equal and any two NaNs as equal, unlike ==, which fails
     * for NaN. Example: (NaN, NaN) gives true and (1.0, 1.0000001) gives false.
     */
    public static boolean doubleEquals(double first, double second) {
        if (first == 0.0) {
            first = 0.0;
        }

        if (second == 0.0) {
            second = 0.0;
        }

        if (first == second) {
            return true;
        } else {
            return Double.isNaN(first) && Double.isNaN(second);
        }
    }

    /**
     * Structural equality used alongside deepHashCode. byte, int and long arrays use
     * Arrays.equals, and double and float arrays use the NaN- and zero-aware helpers. Object
     * arrays and Lists compare element by element recursively, and Maps are matched entry by entry
     * through deep key equality. Boxed Double and Float use the helpers; everything else,
     * including other array types, reaches equals. Containers of different length or size end at
     * the final false.
     */
    public static boolean deepEquals(Object aObj, Object bObj) {
        if (aObj == bObj) return true;
        if (aObj == null || bObj == null) return false;

        int index;

        if (aObj instanceof byte[] && bObj instanceof byte[])
            return Arrays.equals((byte[]) aObj, (byte[]) bObj);
        if (aObj instanceof int[] && bObj instanceof int[])
            return Arrays.equals((int[]) aObj, (int[]) bObj);

        if (aObj instanceof long[] && bObj instanceof long[]) {
            return Arrays.equals((long[]) aObj, (long[]) bObj);
        }

        if (aObj instanceof double[] && bObj instanceof double[]) {
            double[] a = (double[]) aObj;
            double[] b = (double[]) bObj;
            if (a.length == b.length) {
                for (index = 0; index < a.length; index++) {
                    if (!doubleEquals(a[index], b[index])) return false;
                }
                return true;
            }
        } else if (aObj instanceof float[] && bObj instanceof float[]) {
            float[] a = (float[]) aObj;
            float[] b = (float[]) bObj;
            if (a.length == b.length) {
                for (index = 0; index < a.length; index++) {
                    if (!floatEquals(a[index], b[index])) return false;
                }
                return true;
            }
        } else if (aObj instanceof Object[] && bObj instanceof Object[]) {
            Object[] a = (Object[]) aObj;
            Object[] b = (Object[]) bObj;
            if (a.length == b.length) {
                for (index = 0; index < a.length; index++) {
                    if (!deepEquals(a[index], b[index])) return false;
                }
                return true;
            }
        } else if (aObj instanceof List && bObj instanceof List) {
            List a = (List) aObj;
            List b = (List) bObj;
            if (a.size() == b.size()) {
                Iterator firstIterator = a.iterator();
                Iterator secondIterator = b.iterator();
                // Sizes were checked equal, so the parallel walk covers both Lists completely.
                while (firstIterator.hasNext() && secondIterator.hasNext()) {
                    if (!deepEquals(firstIterator.next(), secondIterator.next())) return false;
                }
                return true;
            }
        } else if (aObj instanceof Map && bObj instanceof Map) {
            Map a = (Map) aObj;
            Map b = (Map) bObj;
            if (a.size() == b.size()) {
                Set aSet = a.entrySet();
                Set bSet = b.entrySet();
                // For each entry of a, b's entries are scanned for a deep-equal key, so the cost
                // grows with the square of the map size; the equal-size check plus a match for
                // every key of a gives equality.
                Iterator entryIterator = aSet.iterator();
                while (entryIterator.hasNext()) {
                    Map.Entry that = (Map.Entry) entryIterator.next();
                    Object thisKey = that.getKey();
                    Iterator otherIterator = bSet.iterator();

                    Map.Entry other;
                    do {
                        if (!otherIterator.hasNext())
                            return false;
                        other = (Map.Entry) otherIterator.next();
                    } while (!deepEquals(thisKey, other.getKey()));

                    if (!deepEquals(that.getValue(), other.getValue())) {
                        return false;
                    }
                }
                return true;
            }
        } else if (aObj instanceof Double && bObj instanceof Double) {
            return doubleEquals(((Number) aObj).doubleValue(), ((Number) bObj).doubleValue());
        } else if (aObj instanceof Float && bObj instanceof Float) {
            return floatEquals(((Number) aObj).floatValue(), ((Number) bObj).floatValue());
        } else {
            return aObj.equals(bObj);
        }

        // Reached only for two double[], float[], Object[], List or Map values whose lengths or
        // sizes differ.
        return false;
    }

    /**
     * Hash consistent with deepEquals: -0.0 is normalised to 0.0, and Double.doubleToLongBits maps
     * every NaN to one pattern, so values deepEquals calls equal hash alike. Arrays and Lists use
     * the 31-multiplier fold starting from 1, while Maps sum per-entry hashes, so entry order does
     * not matter.
     */
    public static int deepHashCode(Object obj) {
        int mapHash = 0;

        if (obj == null) return 0;

        if (obj instanceof byte[]) return Arrays.hashCode((byte[]) obj);
        if (obj instanceof int[]) return Arrays.hashCode((int[]) obj);
        if (obj instanceof long[]) return Arrays.hashCode((long[]) obj);

        int result = 1;

        if (obj instanceof double[]) {
            double[] values = (double[]) obj;
            for (int index = 0; index < values.length; index++) {
                double value = values[index];
                int scaled = result * 31;
                // Treat -0.0 like 0.0
                if (value == 0.0) {
                    value = 0.0;
                }
                long bits = Double.doubleToLongBits(value);
                // Example for [1.0]: the bits are 0x3FF0000000000000, folding gives 0x3FF00000,
                // which is 1072693248, and the result is 31 + 1072693248 = 1072693279.
                result = scaled + (int) (bits ^ bits >>> 32);
            }
            return result;
        }

        if (obj instanceof float[]) {
            float[] values = (float[]) obj;
            for (int index = 0; index < values.length; index++) {
                float value = values[index];
                int scaled = result * 31;
                if (value == 0.0F) {
                    value = 0.0F;
                }
                result = scaled + Float.floatToIntBits(value);
            }
            return result;
        }

        if (obj instanceof Object[]) {
            Object[] values = (Object[]) obj;
            for (int index = 0; index < values.length; index++) {
                result = result * 31 + deepHashCode(values[index]);
            }
            return result;
        }

        if (obj instanceof List) {
            Iterator iterator = ((List) obj).iterator();
            while (iterator.hasNext()) {
                result = result * 31 + deepHashCode(iterator.next());
            }
            return result;
        }

        if (obj instanceof Map) {
            for (Object item : ((Map) obj).entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                int keyHash = deepHashCode(entry.getKey()) * 31;
                // Each entry contributes valueHash XOR (keyHash times 31); addition is
                // order-independent, matching the key-lookup comparison in deepEquals.
                mapHash += deepHashCode(entry.getValue()) ^ keyHash;
            }
            return mapHash;
        }

        if (obj instanceof Double) {
            double value = ((Number) obj).doubleValue();
            long bits = Double.doubleToLongBits(value != 0.0 ? value : 0.0);
            return (int) (bits ^ bits >>> 32);
        }

        if (obj instanceof Float) {
            float value = ((Number) obj).floatValue();
            return Float.floatToIntBits(value != 0.0F ? value : 0.0F);
        }

        return obj.hashCode();
    }

    /**
     * Float counterpart of doubleEquals: 0.0f equals -0.0f and NaN equals NaN.
     */
    public static boolean floatEquals(float v1, float v2) {
        if (v1 == 0.0f) {
            v1 = 0.0f;
        }

        if (v2 == 0.0f) {
            v2 = 0.0f;
        }

        if (v1 == v2) {
            return true;
        } else {
            return Float.isNaN(v1) && Float.isNaN(v2);
        }
    }

    /**
     * Despite only logging in one branch, an InvocationTargetException is rethrown. A
     * RuntimeException cause is thrown as it is, and any other cause, including an Error, is
     * wrapped in a new RuntimeException. Every other exception is only logged at verbose level
     * under the "Trace" tag.
     */
    public static void logReflectionError(String s, Exception exception) {
        if (exception instanceof InvocationTargetException) {
            Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else {
                throw new RuntimeException(cause);
            }
        } else {
            Log.v("Trace", "Unable to call " + s + " via reflection", exception);
        }
    }

    /**
     * Accepts 0 to size-1. The checks run in a fixed order: a negative index is reported first,
     * then a negative size (as IllegalArgumentException), then an index at or past size. Example:
     * index 5 with size 5 gives "index (5) must be less than size (5)".
     */
    public static void checkElementIndex(int index, int size) {
        if (index < 0 || index >= size) {
            String message;
            if (index < 0) {
                message = MediaIo.format("%s (%s) must not be negative", "index", index);
            } else if (size < 0) {
                int sizeLength = String.valueOf(size).length();
                // The capacity adds 15, the length of "negative size: ", to the digit count so the
                // builder never grows.
                StringBuilder builder = new StringBuilder(sizeLength + 15);
                builder.append("negative size: ");
                builder.append(size);
                throw new IllegalArgumentException(builder.toString());
            } else {
                message = MediaIo.format("%s (%s) must be less than size (%s)", "index", index, size);
            }

            throw new IndexOutOfBoundsException(message);
        }
    }

    /**
     * Valid when 0 <= start <= end <= size. The message chosen checks start first, then end, then
     * their order. Example: start 3, end 2, size 5 gives "end index (2) must not be less than
     * start index (3)".
     */
    public static void checkPositionIndexes(int start, int end, int size) {
        if (start < 0 || end < start || end > size) {
            throw new IndexOutOfBoundsException(start >= 0 && start <= size
                    ? end >= 0 && end <= size
                    ? MediaIo.format("end index (%s) must not be less than start index (%s)", Integer.valueOf(end),
                    Integer.valueOf(start)) : badPositionIndex(end, "end index", size) : badPositionIndex(start, "start index", size));
        }
    }

    /**
     * Builds the message for one out-of-range position: negative index first, then a negative size
     * (thrown as IllegalArgumentException), else "must not be greater than size".
     */
    public static String badPositionIndex(int index, String description, int size) {
        if (index < 0) {
            return MediaIo.format("%s (%s) must not be negative", description, index);
        }
        if (size < 0) {
            int sizeLength = String.valueOf(size).length() + 15;
            String message = new StringBuilder(sizeLength).append("negative size: ").append(size).toString();
            throw new IllegalArgumentException(message);
        }
        return MediaIo.format("%s (%s) must not be greater than size (%s)", description, index, size);
    }

    /**
     * Answers false at once when no audio device is attached, and true at once when permission is
     * already held. Otherwise it parks the callback in pendingUsbCallback and asks the system,
     * pointing the reply at UsbPermissionReceiver. In that case the callback is not invoked here.
     * If the request throws, the parked callback is cleared and the caller gets false.
     */
    public static void requestUsbPermission(final MainActivity activity, MainPostCallback result) {
        UsbDevice device = findUsbAudioDevice(activity);
        if (device == null) {
            result.invoke(Boolean.FALSE);
            return;
        }

        UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        if (manager.hasPermission(device)) {
            result.invoke(Boolean.TRUE);
            return;
        }

        pendingUsbCallback = result;
        try {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for repeated
            // requests; SDK 31+ also sets one extra flag bit.
            manager.requestPermission(device, PendingIntent.getBroadcast(activity, 0, new Intent(activity, UsbPermissionReceiver.class),
                    (Build.VERSION.SDK_INT >= 31 ? 33554432 : 0) | PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception exception) {
            Log.w("UsbExclusive", "usb permission intent failed " + exception.getMessage());
            pendingUsbCallback = null;
            result.invoke(Boolean.FALSE);
        }
    }

    /**
     * One attempt with the requested bus reset. If that fails and a reset was requested, it waits
     * 800 ms and makes exactly one more attempt without reset. A caller passing false gets a
     * single attempt; null means every attempt failed.
     */
    public static IsoStreamWriter openExclusiveWithRetry(Context context, int sampleRate, int channels, int bytesPerSample, boolean resetBus) {
        IsoStreamWriter writer = openExclusive(context, sampleRate, channels, bytesPerSample, resetBus);
        if (writer == null && resetBus) {
            Log.w("UsbExclusive", "retry exclusive without reset");
            try {
                // The pause gives the device time after the failed attempt; an interrupt is
                // swallowed and the retry proceeds.
                Thread.sleep(800L);
            } catch (InterruptedException ignored) {
            }
            return openExclusive(context, sampleRate, channels, bytesPerSample, false);
        }
        return writer;
    }

    /**
     * Needs the native library loaded (UsbIso.LOADED) and positive rate, channel count and sample
     * size, otherwise it logs and returns null. It then requires an audio device, USB permission
     * and an open connection. An exception from the connection stage closes the connection and
     * returns null. On success the connection belongs to the returned writer.
     */
    public static IsoStreamWriter openExclusive(Context context, int sampleRate, int channels, int bytesPerSample, boolean resetBus) {
        boolean ready = UsbIso.LOADED;
        if (ready && sampleRate > 0 && channels > 0 && bytesPerSample > 0) {
            UsbDevice device = findUsbAudioDevice(context);
            if (device == null) {
                Log.w("UsbExclusive", "exclusive skipped no audio interface");
                return null;
            }
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (!manager.hasPermission(device)) {
                Log.w("UsbExclusive", "exclusive skipped no permission");
                return null;
            }
            UsbDeviceConnection connection = manager.openDevice(device);
            if (connection == null) {
                Log.w("UsbExclusive", "exclusive skipped openDevice failed");
                return null;
            }
            try {
                return openExclusiveOnConnection(connection, device, sampleRate, channels, bytesPerSample, resetBus);
            } catch (Exception exception) {
                Log.w("UsbExclusive", "exclusive open failed " + exception.getMessage());
                try {
                    connection.close();
                } catch (Exception ignored) {
                }
                return null;
            }
        }
        Log.w("UsbExclusive", "exclusive skipped ready=" + ready + " rate=" + sampleRate + "" + channels + " bytes=" + bytesPerSample);
        return null;
    }

    /**
     * Sets a device up for direct isochronous playback. It optionally resets the bus, then
     * measures the speed and parses the raw configuration descriptors into alt settings and clock
     * topology. Next it chooses the best alt setting for the format, claims interfaces, programs
     * the clock and sets feature-unit volume, and returns a writer that owns the connection.
     * Failures after the parse close the connection and return null.
     */
    public static IsoStreamWriter openExclusiveOnConnection(UsbDeviceConnection connection, UsbDevice device, int sampleRate, int channels, int bytesPerSample, boolean resetBus) {
        if (resetBus) {
            Log.i("UsbExclusive", "bus reset rc=" + UsbIso.reset(connection.getFileDescriptor()));
            try {
                // A 250 ms pause after the reset lets the device settle before its speed is
                // queried.
                Thread.sleep(250L);
            } catch (InterruptedException ignored) {
            }
        }
        int measuredSpeed = UsbIso.speed(connection.getFileDescriptor());
        byte[] raw = connection.getRawDescriptors();

        ArrayList alts = new ArrayList();
        ArrayList clockSources = new ArrayList();
        int[] selectorPins = new int[0];
        ArrayList featureUnits = new ArrayList();
        int[] discreteRates = new int[0];
        // Everything from here down to currentInterface is parser state. The format fields are
        // reset at every interface descriptor, while clock, selector, multiplier, feature-unit and
        // UAC version data accumulate across the whole configuration.
        int lastClockSource = -1;
        int offset = 0;
        boolean isUac2 = false;
        int channelCount = 0;
        int subslotSize = 0;
        int bitResolution = 0;
        int minRate = 0;
        int maxRate = 0;
        boolean rawData = false;
        int multiplierControls = 0;
        boolean streaming = false;
        boolean formatUsable = false;
        int multiplierSource = -1;
        int terminalClock = -1;
        int controlInterface = -1;
        int selectorId = -1;
        int featureUnitId = -1;
        int multiplierId = -1;
        int currentAlt = 0;
        int currentInterface = -1;

        // Walk the raw configuration descriptors
        while (offset + 2 <= raw.length) {
            // Every descriptor starts with its length and type bytes. A length below 2 or a
            // descriptor running past the buffer ends the walk, which guards against looping
            // forever or reading out of bounds. A 9-byte descriptor at offset 18 moves the walk to
            // offset 27.
            int length = raw[offset] & 0xff;
            if (length < 2) {
                break;
            }
            int end = offset + length;
            if (end > raw.length) {
                break;
            }
            int type = raw[offset + 1] & 0xff;
            if (type == 4) {
                // Interface descriptor
                currentInterface = raw[offset + 2] & 0xff;
                currentAlt = raw[offset + 3] & 0xff;
                int interfaceClass = raw[offset + 5] & 0xff;
                int interfaceSubclass = raw[offset + 6] & 0xff;
                streaming = interfaceClass == 1 && interfaceSubclass == 2;
                if (interfaceClass == 1 && interfaceSubclass == 1) {
                    controlInterface = currentInterface;
                }
                // Resetting the format fields here stops one alt setting's format from leaking
                // into the next one's endpoints.
                discreteRates = new int[0];
                channelCount = 0;
                subslotSize = 0;
                bitResolution = 0;
                minRate = 0;
                maxRate = 0;
                rawData = false;
                formatUsable = false;
            } else if (type == 5) {
                // Endpoint descriptor of a usable streaming alt setting
                if (streaming && formatUsable && channelCount > 0 && subslotSize > 0 && length >= 7) {
                    byte addressByte = raw[offset + 2];
                    int address = addressByte & 0xff;
                    byte attributes = raw[offset + 3];
                    int maxPacket = MediaIo.readUInt16(raw, offset + 4);
                    // Bits 11-12 of the max-packet field add extra transactions per interval.
                    // 0x0B00 (2816) gives 2 transactions of 768 bytes, 1536 in all, while 200
                    // gives plain 200.
                    int packetBytes = ((maxPacket >> 11 & 3) + 1) * (maxPacket & 0x7ff);
                    int interval = raw[offset + 6] & 0xff;
                    // Bit 7 of the address set means IN; the low two attribute bits equal to 1
                    // mean isochronous.
                    boolean isOut = (addressByte & 0x80) == 0;
                    boolean isIso = (attributes & 3) == 1;
                    if (!isOut && isIso) {
                        // Input endpoint: feedback for the last alt setting of this interface
                        UsbAltSetting owner = null;
                        // An isochronous IN endpoint is taken as feedback for the most recently
                        // recorded alt setting with the same interface and alt numbers.
                        ListIterator iterator = alts.listIterator(alts.size());
                        while (iterator.hasPrevious()) {
                            UsbAltSetting previous = (UsbAltSetting) iterator.previous();
                            if (previous.interfaceNumber == currentInterface && previous.altSetting == currentAlt) {
                                owner = previous;
                                break;
                            }
                        }
                        // Only the first feedback endpoint is kept for an alt setting, and an IN
                        // endpoint with no matching OUT alt before it is ignored.
                        if (owner != null && owner.feedbackEndpoint < 0) {
                            owner.feedbackEndpoint = address;
                            owner.feedbackPacketSize = packetBytes;
                        }
                    }
                    if (isOut && isIso) {
                        // Each isochronous OUT endpoint becomes one UsbAltSetting, flagged async
                        // when attribute bits 2-3 equal 1. The control interface falls back to 0
                        // if none has been seen yet, and the feature unit is the last one seen so
                        // far.
                        alts.add(new UsbAltSetting(currentInterface, currentAlt, isUac2, channelCount, subslotSize, bitResolution,
                                discreteRates, minRate, maxRate, controlInterface >= 0 ? controlInterface : 0, featureUnitId,
                                address, (attributes & 0xc) == 4, packetBytes, interval, rawData));
                    }
                }
            } else if (type == 36 && length >= 3) {
                // Class-specific audio descriptor
                int subtype = raw[offset + 2] & 0xff;
                // Only non-streaming descriptors feed the topology here: subtype 10 records a
                // clock source and subtype 11 a selector with its pins.
                if (!streaming && subtype == 10 && length >= 4) {
                    lastClockSource = raw[offset + 3] & 0xff;
                    clockSources.add(Integer.valueOf(lastClockSource));
                }
                if (!streaming && subtype == 11 && length >= 5) {
                    selectorId = raw[offset + 3] & 0xff;
                    int pinCount = raw[offset + 4] & 0xff;
                    // Pins are clamped to the bytes actually present: a 7-byte descriptor claiming
                    // 4 pins keeps only 2.
                    int maxPins = length - 5;
                    if (pinCount > maxPins) {
                        pinCount = maxPins;
                    }
                    selectorPins = new int[pinCount];
                    for (int pin = 0; pin < pinCount; pin++) {
                        selectorPins[pin] = raw[offset + 5 + pin] & 0xff;
                    }
                }
                // Subtype 12 records the multiplier's id, source and control bits used by
                // applyClockSetting.
                if (!streaming && subtype == 12 && length >= 6) {
                    multiplierId = raw[offset + 3] & 0xff;
                    multiplierSource = raw[offset + 4] & 0xff;
                    multiplierControls = raw[offset + 5] & 0xff;
                }
                // A subtype 2 terminal whose 16-bit type is 257 provides the clock at +7, which
                // later becomes the playback clock.
                if (!streaming && subtype == 2 && length >= 8 && MediaIo.readUInt16(raw, offset + 4) == 257) {
                    terminalClock = raw[offset + 7] & 0xff;
                }
                // Feature units are gathered once each for the volume step near the end.
                if (!streaming && subtype == 6 && length >= 4) {
                    featureUnitId = raw[offset + 3] & 0xff;
                    if (!featureUnits.contains(featureUnitId)) {
                        featureUnits.add(Integer.valueOf(featureUnitId));
                    }
                }
                // The header's version field decides UAC2 when it is 512 or more. Headers come
                // before the streaming descriptors, so the later format branches already see the
                // right version.
                if (!streaming && subtype == 1 && length >= 5) {
                    isUac2 = MediaIo.readUInt16(raw, offset + 3) >= 512;
                }
                if (streaming && subtype == 1 && isUac2 && length >= 11) {
                    // UAC2 general descriptor: a 32-bit format bitmap from two 16-bit halves,
                    // whose high bit marks raw data, plus the channel count at +10.
                    int formats = MediaIo.readUInt16(raw, offset + 6) | MediaIo.readUInt16(raw, offset + 8) << 16;
                    channelCount = raw[offset + 10] & 0xff;
                    rawData = (formats & 0x80000000) != 0;
                    formatUsable = channelCount > 0;
                }
                if (streaming && subtype == 1 && !isUac2 && length >= 7) {
                    int formatTagOffset = offset + 5;
                    // UAC1 general descriptor: only format tags 1 and 0 count as usable, and
                    // channels come later from the format-type descriptor.
                    formatUsable = MediaIo.readUInt16(raw, formatTagOffset) == 1 || MediaIo.readUInt16(raw, formatTagOffset) == 0;
                }
                // UAC2 format type I (value 1 at +3) supplies subslot size and bit resolution;
                // rates for UAC2 come from the clock instead.
                if (streaming && subtype == 2 && length >= 6 && isUac2 && (raw[offset + 3] & 0xff) == 1) {
                    subslotSize = raw[offset + 4] & 0xff;
                    bitResolution = raw[offset + 5] & 0xff;
                }
                if (streaming && subtype == 2 && length >= 8 && !isUac2 && (raw[offset + 3] & 0xff) == 1) {
                    channelCount = raw[offset + 4] & 0xff;
                    subslotSize = raw[offset + 5] & 0xff;
                    bitResolution = raw[offset + 6] & 0xff;
                    int rateType = raw[offset + 7] & 0xff;
                    // A continuous type in a descriptor shorter than 14 bytes falls to the
                    // discrete branch with a count of 0 and ends with no rates.
                    if (rateType == 0 && length >= 14) {
                        // Continuous rate range
                        minRate = MediaIo.readUInt24(raw, offset + 8);
                        maxRate = MediaIo.readUInt24(raw, offset + 11);
                    } else {
                        // List of discrete rates
                        ArrayList rates = new ArrayList();
                        int ratePos = offset + 8;
                        int rateIndex = 0;
                        // Only rates whose 3 bytes fit inside the descriptor are kept. Rate type 2
                        // at offset 0 in a 14-byte descriptor reads positions 8 and 11, ending at
                        // 11 and 14, so both are kept.
                        while (rateIndex < rateType) {
                            int next = ratePos + 3;
                            if (next <= end) {
                                rates.add(Integer.valueOf(MediaIo.readUInt24(raw, ratePos)));
                            }
                            rateIndex++;
                            ratePos = next;
                        }
                        discreteRates = CollectionsKt.toIntArray(rates);
                    }
                    formatUsable = channelCount > 0 && subslotSize > 0;
                }
            }
            offset = end;
        }

        // The terminal's clock wins; without such a terminal the last clock source seen is used.
        int playbackClock = terminalClock < 0 ? lastClockSource : terminalClock;
        UsbClockTopology topology = new UsbClockTopology(alts, controlInterface, CollectionsKt.toIntArray(clockSources), selectorId, selectorPins,
                multiplierId, multiplierSource, multiplierControls, playbackClock, CollectionsKt.toIntArray(featureUnits));

        // A 4-byte feedback packet means high speed even if the measured speed says otherwise
        int speed = measuredSpeed;
        // A 4-byte feedback packet means high speed even when a lower speed was measured. A
        // measured 2 with such an alt therefore becomes 3, while measured values of 3, or 5 and
        // above, are kept.
        if (measuredSpeed != 3 && measuredSpeed < 5 && !alts.isEmpty()) {
            for (Object item : alts) {
                if (((UsbAltSetting) item).feedbackPacketSize >= 4) {
                    speed = 3;
                    break;
                }
            }
        }

        for (Object item : alts) {
            UsbAltSetting alt = (UsbAltSetting) item;
            Log.i("UsbExclusive",
                    "" + alt.altSetting + "" + alt.channels + " slot=" + alt.subslotSize + " bits=" + alt.bitResolution
                    + " packet=" + alt.maxPacketSize + " bInterval=" + alt.interval + " async=" + alt.async + "" + alt.rawData);
        }

        // Keep the alt settings that can carry the requested format
        ArrayList candidates = new ArrayList();
        // An alt setting qualifies when it is not raw, has exactly the requested channel count,
        // and has a subslot between bytesPerSample and 4. The frames one interval needs must also
        // fit its max packet. The rate must be in its discrete list or its continuous range; with
        // neither, only UAC2 alts pass, since their rate is set through the clock.
        for (Object item : alts) {
            UsbAltSetting alt = (UsbAltSetting) item;
            int everyMicros = MediaIo.intervalMicros(alt.interval, speed);
            boolean usable = false;
            if (!alt.rawData && alt.channels == channels && alt.subslotSize >= bytesPerSample && alt.subslotSize <= 4) {
                int frameBytes = alt.channels * alt.subslotSize;
                if (frameBytes > 0 && everyMicros > 0 && alt.maxPacketSize > 0) {
                    // Frames per interval round up: 125 µs at 48000 Hz gives 6, and at 44100 Hz
                    // ceil(5.5125) also gives 6. With 2 channels of 3 bytes that is 36 bytes,
                    // which must not exceed the max packet.
                    int framesPerPacket = (int) Math.ceil((double) everyMicros * sampleRate / 1E06);
                    if (framesPerPacket < 1) {
                        framesPerPacket = 1;
                    }
                    if (framesPerPacket * frameBytes <= alt.maxPacketSize) {
                        int[] rates = alt.discreteRates;
                        int altMinRate = alt.minRate;
                        if (rates.length != 0 || altMinRate > 0) {
                            for (int rate : rates) {
                                if (rate == sampleRate) {
                                    usable = true;
                                    break;
                                }
                            }
                            if (!usable) {
                                usable = 1 <= altMinRate && altMinRate <= sampleRate && sampleRate <= alt.maxRate;
                            }
                        } else {
                            usable = alt.isUac2;
                        }
                    }
                }
            }
            if (usable) {
                candidates.add(item);
            }
        }

        // Prefer the smallest subslot, then the lowest alt setting
        UsbAltSetting chosen = null;
        int bestScore = 0;
        for (Object item : candidates) {
            UsbAltSetting candidate = (UsbAltSetting) item;
            // The lowest score wins, so a tighter subslot beats a lower alt number. With
            // bytesPerSample 2, subslot 2 at alt 3 scores 3 and subslot 3 at alt 1 scores 11. Ties
            // keep the earlier candidate.
            int score = (candidate.subslotSize - bytesPerSample) * 10 + candidate.altSetting;
            if (chosen == null || bestScore > score) {
                chosen = candidate;
                bestScore = score;
            }
        }
        if (chosen == null) {
            Log.w("UsbExclusive", "no alt for rate=" + sampleRate + "" + channels + " bytes=" + bytesPerSample + " speed=" + speed);
            connection.close();
            return null;
        }

        boolean async = chosen.async;
        boolean uac2 = chosen.isUac2;
        int altControlInterface = chosen.controlInterface;
        int altSetting = chosen.altSetting;
        int interfaceNumber = chosen.interfaceNumber;
        UsbInterface streamInterface = findUsbInterface(device, interfaceNumber, altSetting);
        // Alt 0 of the streaming interface is claimed when present, so the alt can later be
        // switched with setInterface.
        UsbInterface baseInterface = findUsbInterface(device, interfaceNumber, 0);
        if (streamInterface == null) {
            connection.close();
            return null;
        }
        UsbInterface controlUsbInterface;
        // A separate control interface is claimed only when it differs from the streaming one.
        // Failure to claim it is logged but not fatal, and it is not handed to the writer.
        if (altControlInterface >= 0 && altControlInterface != interfaceNumber) {
            controlUsbInterface = findUsbInterface(device, altControlInterface, 0);
        } else {
            controlUsbInterface = null;
        }
        boolean controlClaimed = controlUsbInterface != null && connection.claimInterface(controlUsbInterface, true);
        if (controlUsbInterface != null && !controlClaimed) {
            Log.w("UsbExclusive", "claim control failed iface=" + altControlInterface);
        }
        boolean baseClaimed = baseInterface != null && connection.claimInterface(baseInterface, true);
        // Without alt 0, the chosen alt interface is claimed directly; if that also fails the
        // connection is closed.
        if (!baseClaimed && !connection.claimInterface(streamInterface, true)) {
            Log.w("UsbExclusive", "claim failed iface=" + interfaceNumber);
            connection.close();
            return null;
        }
        if (uac2 && baseClaimed) {
            // For UAC2 with alt 0 claimed, the clock is programmed once before switching alt and
            // again after; other devices are programmed only after.
            applyClockSetting(connection, topology, chosen, sampleRate);
        }
        // If switching to the chosen alt fails, claiming that alt interface is the last attempt
        // before giving up.
        if (baseClaimed && !connection.setInterface(streamInterface) && !connection.claimInterface(streamInterface, true)) {
            Log.w("UsbExclusive", "setInterface alt=" + altSetting + " failed");
            connection.close();
            return null;
        }
        if (baseClaimed || uac2) {
            try {
                // A 50 ms settle delay after claiming or switching, before the rate is programmed.
                Thread.sleep(50L);
            } catch (InterruptedException ignored) {
            }
        }
        // A rate that does not read back as requested gets one more attempt after 50 ms. A
        // remaining mismatch is only logged, so the writer can start with setRate at -1 or another
        // rate.
        int setRate = applyClockSetting(connection, topology, chosen, sampleRate);
        if (setRate != sampleRate) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ignored) {
            }
            setRate = applyClockSetting(connection, topology, chosen, sampleRate);
            Log.w("UsbExclusive", "clock readback want=" + sampleRate + " got=" + setRate);
        }

        // Clear mute and write the volume of channels 0-2 on every known feature unit
        ArrayList unitIds = new ArrayList();
        // The chosen alt's own feature unit comes first, then every topology unit not already
        // listed.
        int altUnit = chosen.featureUnitId;
        if (altUnit >= 0) {
            unitIds.add(Integer.valueOf(altUnit));
        }
        for (int unitId : topology.featureUnitIds) {
            if (unitId >= 0 && !unitIds.contains(unitId)) {
                unitIds.add(Integer.valueOf(unitId));
            }
        }
        boolean volumeSet;
        if (unitIds.isEmpty()) {
            volumeSet = false;
        } else {
            ArrayList interfaces = new ArrayList();
            // Requests go to the control interface first and also to the streaming interface when
            // it differs.
            interfaces.add(Integer.valueOf(altControlInterface));
            if (interfaceNumber != altControlInterface) {
                interfaces.add(Integer.valueOf(interfaceNumber));
            }
            volumeSet = false;
            for (Object unitItem : unitIds) {
                int unitId = ((Number) unitItem).intValue();
                for (Object interfaceItem : interfaces) {
                    int interfaceId = ((Number) interfaceItem).intValue();
                    byte[] muteData = {0};
                    int requestIndex = unitId << 8 | interfaceId;
                    // The request index packs unit and interface, so unit 5 on interface 0 gives
                    // 1280. The value 256 writes control selector 1 with a zero byte.
                    int muteResult = connection.controlTransfer(33, 1, 256, requestIndex, muteData, 1, 100);
                    int[] volumeChannels = {0, 1, 2};
                    for (int channelIndex = 0; channelIndex < 3; channelIndex++) {
                        int channel = volumeChannels[channelIndex];
                        // Selector 2 sits in the high byte and the channel in the low byte, so
                        // channel 1 gives 0x201, which is 513.
                        int controlValue = channel | 0x200;
                        byte[] volume = new byte[2];
                        // The current value is read first and the same two bytes are written back.
                        // A read shorter than 2 bytes writes zero instead.
                        if (connection.controlTransfer(161, 131, controlValue, requestIndex, volume, 2, 100) < 2) {
                            volume = new byte[]{0, 0};
                        }
                        int writeResult = connection.controlTransfer(33, 1, controlValue, requestIndex, volume, 2, 100);
                        if (writeResult >= 0) {
                            Log.i("UsbExclusive",
                                    "volume id=" + unitId + " iface=" + interfaceId + "" + channel + " write="
                                    + writeResult + " mute=" + muteResult + " bytes=" + (volume[0] & 0xff) + ","
                                    + (volume[1] & 0xff));
                            // One successful write on any unit, interface or channel is enough to
                            // report the volume as set.
                            volumeSet = true;
                        }
                    }
                }
            }
            if (!volumeSet) {
                Log.w("UsbExclusive",
                        "volume unchanged ids=" + CollectionsKt.joinToString(unitIds, ", ", "", "", -1, "...", null) + " ifaces="
                        + CollectionsKt.joinToString(interfaces, ", ", "", "", -1, "...", null));
            }
        }

        // The feedback endpoint is registered only for an async alt that actually has one.
        if (async && chosen.feedbackEndpoint >= 0) {
            UsbIso.feedback(connection.getFileDescriptor(), chosen.feedbackEndpoint);
        }
        int everyMicros = MediaIo.intervalMicros(chosen.interval, speed);
        Log.i("UsbExclusive",
                "direct " + device.getProductName() + " speed=" + speed + " measured=" + measuredSpeed + " rate=" + sampleRate
                + " setRate=" + setRate + "" + channels + " slot=" + chosen.subslotSize + "" + altSetting + " every="
                + everyMicros + "us async=" + async + " volume=" + volumeSet);
        String productName = device.getProductName();
        if (productName == null) {
            productName = "";
        }
        String name = StringsKt.isBlank(productName) ? "" : productName;
        // The control interface is handed on only if its claim succeeded; otherwise the writer
        // receives null.
        UsbInterface claimedControlInterface = controlClaimed ? controlUsbInterface : null;
        // From here the connection belongs to the writer; none of the failure paths above reach
        // this point with it still open.
        return new IsoStreamWriter(name, connection, claimedControlInterface, streamInterface, chosen.endpointAddress,
                chosen.feedbackEndpoint, chosen.async, sampleRate, new UsbTransferCheck(connection, topology, chosen), channels,
                bytesPerSample, chosen.subslotSize, everyMicros, chosen.maxPacketSize);
    }

    /**
     * Fixed preference order 4, 2, 0, 3, falling back to 1 when none is present, including for an
     * empty set. Example: {0, 3} gives 0.
     */
    public static Integer pickPreferredPriority(HashSet priorities) {
        if (priorities.contains(4)) return 4;
        if (priorities.contains(2)) return 2;
        if (priorities.contains(0)) return 0;
        if (priorities.contains(3)) return 3;
        return 1;
    }

    /**
     * Matches both interface id and alternate setting, since one id appears once per alt. Returns
     * null when no interface has that pair.
     */
    public static UsbInterface findUsbInterface(UsbDevice device, int id, int alt) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            if (candidate.getId() == id && candidate.getAlternateSetting() == alt) {
                return candidate;
            }
        }
        return null;
    }

    public static void copyStream(InputStream src, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1; neither stream is flushed or closed here.
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = src.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Copies exactly bytesToCopy bytes in chunks of at most 8 KB. Each read must return the full
     * chunk, so even a short read with data still to come throws IOException. 10000 bytes go as
     * 8192 then 1808; zero or a negative count copies nothing.
     */
    public static void copyBytes(k0.b_2 inputStream, k0.c_2 outputSink, int bytesToCopy) throws IOException {
        byte[] buffer = new byte[8192];
        int totalRead = 0;
        while (totalRead < bytesToCopy) {
            int remaining = bytesToCopy - totalRead;
            int chunkSize = remaining >= 8192 ? 8192 : remaining;

            int bytesRead = inputStream.read(buffer, 0, chunkSize);
            if (bytesRead != chunkSize) {
                throw new IOException("Failed to copy the given amount of bytes from the inputstream to the output stream.");
            }
            totalRead += bytesRead;
            outputSink.write(buffer, 0, bytesRead);
        }
    }

    /**
     * An int[] is widened into a new long[] and a long[] is returned as the same instance; any
     * other value, including null, gives null.
     */
    public static long[] toLongArray(Serializable obj) {
        if (obj instanceof int[]) {
            int[] intArr = (int[]) obj;
            long[] longArr = new long[intArr.length];
            for (int i = 0; i < intArr.length; i++) {
                longArr[i] = intArr[i];
            }
            return longArr;
        }
        if (obj instanceof long[]) {
            return (long[]) obj;
        }
        return null;
    }

    /**
     * Nulls the slots from fromIndex inclusive to toIndex exclusive, so an empty or inverted range
     * changes nothing.
     */
    public static final void clearRange(Object[] array, int fromIndex, int toIndex) {
        for (; fromIndex < toIndex; fromIndex++) {
            array[fromIndex] = null;
        }
    }

    /**
     * SDK 35+ and SDK 30+ delegate to t.a_2.c and t.a_2.b respectively. Older versions clear the
     * three 0x700 system-UI bits when decorFits is true and set them when it is false.
     */
    public static void setDecorFitsSystemWindows(Window window, boolean decorFits) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 35) {
            t.a_2.c(window, decorFits);
            return;
        }
        if (sdkInt >= 30) {
            t.a_2.b(window, decorFits);
            return;
        }
        View decorView = window.getDecorView();
        int systemUiVisibility = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(decorFits ? systemUiVisibility & ~0x700 : systemUiVisibility | 0x700);
    }

    /**
     * Caps text at 127 UTF-16 units: a 200-character string comes back as its first 127.
     */
    public static String limitLength(String text) {
        if (text.length() <= 127) {
            return text;
        }
        return text.substring(0, 127);
    }

    /**
     * Converts a half-open range to a closed IntRange: until(0, 5) is 0..4 and until(5, 5) is the
     * empty 5..4. An end of Integer.MIN_VALUE returns the empty range directly, since end - 1
     * would overflow.
     */
    public static IntRange until(int start, int end) {
        if (end <= Integer.MIN_VALUE) {
            return IntRange.Companion.getEMPTY();
        }
        return new IntRange(start, end - 1);
    }

    /**
     * Below SDK 33 the notification permission is answered from areNotificationsEnabled() on the a
     * field of a new k_2: 0 when enabled, -1 otherwise. All other cases ask checkPermission for
     * this process's pid and uid. A null permission throws NullPointerException.
     */
    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null) {
            throw new NullPointerException("permission must be non-null");
        }
        if (Build.VERSION.SDK_INT < 33 && TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) {
            if (new k_2(context).a.areNotificationsEnabled()) {
                return 0;
            }
            return -1;
        }
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }

    /**
     * Null is ignored and checked exceptions from close are swallowed, but a RuntimeException is
     * rethrown to the caller.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException exception) {
                throw exception;
            } catch (Exception ignored) {
            }
        }
    }

}
