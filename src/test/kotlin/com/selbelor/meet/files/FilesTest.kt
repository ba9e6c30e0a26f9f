/*
 * Checks two parts of the files package under Robolectric. The first test wires two WebRTC peer
 * connections in one process. The far connection sends two files as a JSON start frame, 64 KiB
 * binary chunks and a JSON end frame. The test then waits until FileTransfer, attached to the
 * shared CallEngine, lists both files as finished, each with its sender's name and exact bytes.
 * The second test serves GIF search from StandInGiphy, points GiphyClient at it through a Defaults
 * key, and checks the results, a fetched file's header and the host check.
 */
package com.selbelor.meet.files

import android.app.Application
import com.selbelor.meet.call.CallEngine
import com.selbelor.meet.call.CallPeer
import com.selbelor.meet.call.Peers
import com.selbelor.meet.call.Peers.bytes
import com.selbelor.meet.call.Peers.sdp
import com.selbelor.meet.core.Defaults
import com.selbelor.meet.core.JSONSerialization
import com.selbelor.meet.core.StandInPhone
import com.selbelor.meet.core.StandInPhone.until
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.giphy.StandInGiphy

/** Files over a call's data channel, and GIF search against the GIPHY stand-in (stubs/giphy). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FilesTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * CallEngine is one per process, so the far phone is the WebRTC stand-in driven directly: it
     * speaks the file frames FileTransfer sends (file-start, 64 KiB binary chunks, file-end) on
     * the negotiated "lucid-files" channel, and this phone's channel hands them to the engine
     * as CallEngine.makePeer's observer does.
     */
    @Test
    fun aFileAndAPhotoFromACallPeerArriveWhole() = runBlocking {
        // WebRTC's factory has to be initialised in the process before Peers.connection can build
        // any peer connection.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions())
        fun pc(o: Peers.Observer) = Peers.connection(ctx, o)
        // Both ends create the channel with negotiated = true and the same id 7, so no in-band
        // open message is exchanged; a different id on either end would leave the two channels
        // unpaired.
        fun channel(pc: PeerConnection) = pc.createDataChannel("lucid-files", DataChannel.Init().apply { negotiated = true; id = 7; ordered = true })!!
        val nearObserver = Peers.Observer()
        val far = pc(Peers.Observer())
        val farDc = channel(far)
        // Only the near connection's observer is kept, because its ICE candidates are the ones
        // handed to the far side after the answer.
        val peer = CallPeer("p1", "Ben Best", "ben@example.org", true, pc(nearObserver))
        val engine = CallEngine.shared
        peer.dc = channel(peer.pc).also {
            it.registerObserver(object : DataChannel.Observer {
                override fun onBufferedAmountChange(previousAmount: Long) {}
                override fun onStateChange() {}
                override fun onMessage(buffer: DataChannel.Buffer) {
                    // Each frame reaches the engine together with the sending peer, which is how
                    // every received item later carries a peerName.
                    engine.received(buffer.bytes(), buffer.binary, peer)
                }
            })
        }
        // The offer and answer run in this order because each side's local description must be set
        // before the other side takes it as remote, and the far side can only answer once it holds
        // the offer.
        val offer = sdp { peer.pc.createOffer(it, MediaConstraints()) }!!
        sdp { peer.pc.setLocalDescription(it, offer) }
        sdp { far.setRemoteDescription(it, offer) }
        val answer = sdp { far.createAnswer(it, MediaConstraints()) }!!
        sdp { far.setLocalDescription(it, answer) }
        sdp { peer.pc.setRemoteDescription(it, answer) }
        // single() expects exactly one gathered candidate by this point; none or several would
        // fail the test here.
        far.addIceCandidate(nearObserver.candidates.single())

        val files = FileTransfer()
        files.attach(engine)
        // 150,000 bytes cut at 65,536 give chunks of 65,536, 65,536 and 18,928 bytes, so the last
        // chunk is a short one.
        val file = ByteArray(150_000) { (it * 7).toByte() }
        // Four leading bytes plus 70,000 make 70,004 bytes, sent as one 65,536-byte chunk and one
        // of 4,468.
        val photo = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte()) + ByteArray(70_000) { it.toByte() }
        for ((id, sent) in listOf("f1" to Triple("notes.pdf", "application/pdf", file), "f2" to Triple("Photo 1.jpg", "image/jpeg", photo))) {
            val (name, mime, data) = sent
            farDc.send(DataChannel.Buffer(ByteBuffer.wrap(JSONSerialization.string(mapOf("t" to "file-start", "id" to id,
                "name" to name, "size" to data.size, "mime" to mime, "kind" to "file", "title" to "")).encodeToByteArray()), false))
            // minOf caps each chunk's end at data.size, so the final short chunk is never read
            // past the array.
            for (at in data.indices step 65_536) farDc.send(DataChannel.Buffer(ByteBuffer.wrap(data.copyOfRange(at, minOf(at + 65_536, data.size))), true))
            farDc.send(DataChannel.Buffer(ByteBuffer.wrap(JSONSerialization.string(mapOf("t" to "file-end", "id" to id)).encodeToByteArray()), false))
        }
        // The channel is ordered, so every file-end arrives after its chunks; until polls until
        // both items report finished.
        until { files.items.value.count { it.finished } == 2 }
        val got = files.items.value
        assertEquals(listOf("notes.pdf Ben Best", "Photo 1.jpg Ben Best"), got.map { "${it.name} ${it.peerName}" })
        assertTrue(got.none { it.failed })
        assertTrue(got[0].data!!.contentEquals(file) && got[1].data!!.contentEquals(photo))

        // Out of a call this phone sends nothing.
        val refused = runCatching { files.send(file, "notes.pdf", "application/pdf") }.exceptionOrNull()
        assertTrue("$refused", refused is FileTransfer.SendError.notInCall)
    }

    @Test
    fun aGifSearchFindsTheStandInsItemsAndRefusesOtherHosts() = runBlocking {
        val giphy = StandInGiphy()
        try {
            StandInPhone.install(ctx)
            // The StandInGiphy server's URL is stored under GiphyClient.standInKey before the
            // client is built, so the client's searches go to that server.
            Defaults.standard[GiphyClient.standInKey] = giphy.url
            val client = GiphyClient()
            client.setKey(giphy.key)
            // "Cat from elsewhere" names media.example.com, which the host check drops.
            val cats = client.search("cat")
            assertEquals(listOf("cat-wave Cat waving hello"), cats.map { "${it.id} ${it.title}" })
            // fetch returns a pair whose first part is the file's bytes; the first six bytes must
            // read GIF89a.
            assertEquals("GIF89a", client.fetch(cats.single()).first.copyOfRange(0, 6).decodeToString())
            // An empty query has to come back as an empty list, not as an error.
            assertTrue(client.search("").isEmpty())
            val refused = runCatching { client.fetch("https://media.example.com/media/elsewhere.gif") }.exceptionOrNull()
            // The thrown error is compared for equality with GiphyError.badHost itself, not only
            // by its type.
            assertEquals(GiphyClient.GiphyError.badHost, refused)
        } finally {
            // Closing in finally stops the server even when an assertion above fails.
            giphy.close()
        }
    }
}
