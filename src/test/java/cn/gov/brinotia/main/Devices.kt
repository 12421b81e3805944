/*
 * Robolectric shadows that give tests a scriptable Bluetooth peer. FreshSocketDevice hands out a
 * new BluetoothSocket for each connect request, and DeviceSocket, on every such socket, serves
 * input from shared companion state and records all writes. Tests call pair() to bond a device and
 * reset that state, then set stream or reply. Writing readCommand switches the input to reply
 * shortly afterwards.
 */
package cn.gov.brinotia.main

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.os.Looper
import android.os.ParcelUuid
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/** Paired devices get a new socket on each connect, as real ones do. */
@Implements(BluetoothDevice::class)
class FreshSocketDevice : ShadowBluetoothDevice() {
    /**
     * A new socket per call gives each connection its own input, taken from stream when the shadow
     * is created.
     */
    @Implementation
    public override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket = Shadow.newInstanceOf(BluetoothSocket::class.java)

    @Implementation
    fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket = Shadow.newInstanceOf(BluetoothSocket::class.java)
}

/** The far end of a socket: a scale that streams [stream] or answers its read command with [reply] a moment later; all that is sent is kept in [sent]. */
@Implements(BluetoothSocket::class)
class DeviceSocket : ShadowBluetoothSocket() {
    companion object {
        /**
         * A single write must equal these bytes exactly to trigger the reply.
         */
        val readCommand = byteArrayOf(5, 0, 0, 2, 1, 8, 6)
        /**
         * Read only when a socket shadow is created, so changing it affects later connections.
         */
        var stream = ByteArray(0)
        var reply = ByteArray(0)
        val sent = ByteArrayOutputStream()
        var mainThreadConnects = 0

        /**
         * Resets all shared state, so a test calls this before the app connects.
         */
        fun pair(address: String, name: String): BluetoothDevice {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            shadowOf(adapter).setEnabled(true)
            val device = adapter.getRemoteDevice(address)
            shadowOf(device).setName(name)
            // A single UUID, which myprinter takes as uuids[0].
            shadowOf(device).setUuids(arrayOf(ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")))
            shadowOf(adapter).setBondedDevices(setOf(device))
            stream = ByteArray(0)
            reply = ByteArray(0)
            sent.reset()
            mainThreadConnects = 0
            return device
        }

        /** A binary scale's answer: status byte (its low two bits give the decimals), raw value in bytes 13 (low) and 14 (high). */
        fun binary(raw: Int, status: Int = 2): ByteArray = ByteArray(16).also { it[0] = status.toByte(); it[13] = (raw and 0xFF).toByte(); it[14] = (raw shr 8).toByte() }
    }

    /**
     * Volatile because the reply thread swaps it while another thread may be reading.
     */
    @Volatile private var incoming = ByteArrayInputStream(stream)

    @Implementation
    public override fun connect() {
        if (Looper.myLooper() == Looper.getMainLooper()) mainThreadConnects++
        super.connect()
    }

    @Implementation
    public override fun getInputStream(): InputStream = object : InputStream() {
        // Each call goes to the current incoming stream, so a swap reaches a stream that was
        // already handed out.
        override fun read() = incoming.read()
        override fun read(b: ByteArray, off: Int, len: Int) = incoming.read(b, off, len)
        override fun available() = incoming.available()
    }

    @Implementation
    public override fun getOutputStream(): OutputStream = object : OutputStream() {
        override fun write(b: Int) = sent.write(b)
        override fun write(b: ByteArray, off: Int, len: Int) {
            sent.write(b, off, len)
            // After 20 ms the input becomes a new stream over reply, for example binary(1250).
            // Single-byte writes never trigger this.
            if (b.copyOfRange(off, off + len).contentEquals(readCommand)) Thread { Thread.sleep(20); incoming = ByteArrayInputStream(reply) }.start()
        }
    }
}
