/*
 * Stand-in for a door's NFC reader with the phone held to it, and for the phone's NFC controller that
 * routes the reader to a card emulation service: a SELECT by an AID in the service's AID list (its
 * host_apdu_service meta-data, as the package manager holds it from the manifest) and every later
 * APDU go to the service's processCommandApdu; a SELECT of another AID is answered 6A82 (file not
 * found) by the controller. Taking the phone away deactivates the service (link loss).
 */
package stubs.examples;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.nfc.cardemulation.HostApduService;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class NfcReader {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private final HostApduService service;
    private final List<String> aids = new ArrayList<>();
    private final List<String> aidPrefixes = new ArrayList<>();

    public NfcReader(Context context, HostApduService service) throws Exception {
        this.service = service;
        PackageManager packageManager = context.getPackageManager();
        XmlResourceParser aidList = packageManager.getServiceInfo(new ComponentName(context, service.getClass()), PackageManager.GET_META_DATA)
                .loadXmlMetaData(packageManager, HostApduService.SERVICE_META_DATA);
        for (int event = aidList.getEventType(); event != XmlPullParser.END_DOCUMENT; event = aidList.next()) {
            if (event == XmlPullParser.START_TAG && aidList.getName().equals("aid-filter")) {
                aids.add(aidList.getAttributeValue(ANDROID, "name"));
            } else if (event == XmlPullParser.START_TAG && aidList.getName().equals("aid-prefix-filter")) {
                aidPrefixes.add(aidList.getAttributeValue(ANDROID, "name"));
            }
        }
    }

    /** The reader sends one APDU and gets the response. */
    public byte[] transceive(byte[] apdu) {
        if (apdu.length > 5 && apdu[1] == (byte) 0xA4 && apdu[2] == 0x04 && !routed(hex(apdu, 5, apdu[4] & 0xFF))) {
            return new byte[]{0x6A, (byte) 0x82};
        }
        return service.processCommandApdu(apdu, null);
    }

    public void takePhoneAway() {
        service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
    }

    private boolean routed(String aid) {
        for (String prefix : aidPrefixes) {
            if (aid.startsWith(prefix)) {
                return true;
            }
        }
        return aids.contains(aid);
    }

    private static String hex(byte[] bytes, int offset, int length) {
        StringBuilder hex = new StringBuilder();
        for (int i = offset; i < offset + length && i < bytes.length; i++) {
            hex.append(String.format("%02X", bytes[i]));
        }
        return hex.toString();
    }
}
