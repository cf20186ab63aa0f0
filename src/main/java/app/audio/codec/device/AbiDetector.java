/*
 * Reports the device's primary ABI as one of five known names, or null when it is not one of them.
 */
package app.audio.codec.device;

import android.os.Build;

public class AbiDetector {
    public AbiDetector() {
    }

    public String detectAbi() {
        byte abiIndex = -1;
        // Lollipop and later list ABIs in preference order, so element zero is the primary one;
        // older releases expose only CPU_ABI.
        String abi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
        switch(abi) {
            case "armeabi-v7a":
                abiIndex = 3;
                break;
            case "armeabi":
                abiIndex = 4;
                break;
            case "x86":
                abiIndex = 0;
                break;
            case "arm64-v8a":
                abiIndex = 2;
                break;
            case "x86_64":
                abiIndex = 1;
        }

        String result;
        switch(abiIndex) {
            case 0:
                result = "x86";
                break;
            case 1:
                result = "x86_64";
                break;
            case 2:
                result = "arm64-v8a";
                break;
            case 3:
                result = "armeabi-v7a";
                break;
            case 4:
                result = "armeabi";
                break;
            // Any other ABI, for example "mips", leaves abiIndex at -1 and falls through to here,
            // so callers must handle null.
            default:
                result = null;
        }

        return result;
    }
}
