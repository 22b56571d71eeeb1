// Stand-in for the RFCOMM link: a Robolectric shadow of BluetoothSocket whose streams run over a
// loopback TCP connection to the TXC stand-in (Txc), so that they work from any thread, unlike the
// pipes of Robolectric's own shadow. Registered in src/test/resources/robolectric.properties.
package de.lorberio.robotxkey.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

@Implements(BluetoothSocket.class)
public class ShadowTxcSocket extends ShadowBluetoothSocket {
    @RealObject
    private BluetoothSocket realSocket;
    private volatile Socket link = null;

    /** Only the TXC is in range; it refuses while switched off. */
    @Implementation
    @Override
    protected void connect() throws IOException {
        if (!Txc.MAC.equals(realSocket.getRemoteDevice().getAddress())) {
            throw new IOException("no such device in range");
        }
        link = Txc.open();
    }

    private Socket link() throws IOException {
        if (link == null) {
            throw new IOException("not connected");
        }
        return link;
    }

    /** The streams may be taken before connect(); they reach the link made then. */
    @Implementation
    @Override
    protected InputStream getInputStream() {
        // Closing the returned stream leaves the link open in this stub, unlike Android, where
        // closing a BluetoothSocket's stream closes the socket.
        return new InputStream() {
            @Override
            public int read() throws IOException {
                return link().getInputStream().read();
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return link().getInputStream().read(buffer, offset, length);
            }

            @Override
            public int available() throws IOException {
                return link().getInputStream().available();
            }
        };
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int value) throws IOException {
                link().getOutputStream().write(value);
            }

            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                link().getOutputStream().write(buffer, offset, length);
            }
        };
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        if (link != null) {
            link.close();
        }
    }
}
