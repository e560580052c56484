// Stand-in for the device's VPN interface (VpnService.Builder, which Robolectric cannot run): a plain
// device stand-in for the engine stand-in (ShadowFalcon). establish() opens a file as the tun
// device; the address is only kept.
package shadows.engine;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject private VpnService.Builder real;
    private String address;

    /**
     * Keeps the address unchecked, while Android's builder throws IllegalArgumentException on an
     * invalid address or prefix length.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        this.address = address + "/" + prefixLength;
        return real;
    }

    /**
     * This method and addRoute ignore their arguments, while Android's builder validates and
     * records them.
     */
    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws FileNotFoundException {
        if (address == null) return null;
        File tun = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun");
        return new ParcelFileDescriptor(ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE)) {
            // Robolectric cannot detach a descriptor: hand out its number and keep it open.
            @Override
            public int detachFd() {
                return getFd();
            }
        };
    }
}
