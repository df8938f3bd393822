package kitu.king.picture.transfer

import com.quexin.pickmedialib.MediaModel
import com.quexin.pickmedialib.MediaUtil
import kitu.king.picture.App
import kitu.king.picture.entity.TransmissionStatusModel
import kitu.king.picture.entity.event.ReceiveFileEvent
import kitu.king.picture.entity.event.SendFileEvent
import kitu.king.picture.entity.event.TransmissionType
import org.greenrobot.eventbus.EventBus
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

/**
 * The file transfer between two devices, kept for the process so that its pages can close and
 * reopen. The receiver listens on PORT; the sender writes the number of files, then each file's
 * name, size and bytes, and the receiver answers one byte once all are saved.
 */
object AppState {
    const val PORT = 18792

    /** The files being sent, their kind (1 pictures, 2 videos, 3 audio) and each one's state by position. */
    @JvmField
    val transmissionMedia = ArrayList<MediaModel>()
    @JvmField
    var transmissionType = 1
    @JvmField
    val transmissionStatuses = ConcurrentHashMap<Int, TransmissionStatusModel>()

    /** Where the files go; empty when no send is running. */
    @Volatile
    var sendAddress = ""

    /** Whether the transmission page is closed; the send goes on without it. */
    @Volatile
    var stopped = true

    /** 1 while a sender is connected. */
    @Volatile
    var receiveState = 0

    /** The lines logged for the files received so far. */
    @Volatile
    var receivedLog = ""
    var receiverStarted = false

    /** Whether the receiving page is closed; receiving goes on without it. */
    @Volatile
    var receivePageClosed = true

    /** Sends transmissionMedia to sendAddress, posting a SendFileEvent for each step. */
    fun sendFiles() {
        transmissionStatuses.clear()
        val files = ArrayList(transmissionMedia)
        var position = -1
        var result = TransmissionType.SUCCESS
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(sendAddress, PORT), 5000)
                val output = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
                output.writeInt(files.size)
                val buffer = ByteArray(64 * 1024)
                for (media in files) {
                    position++
                    val file = File(media.path)
                    var sent = 0
                    post(position, TransmissionType.SENDING, sent)
                    output.writeUTF(file.name)
                    output.writeLong(file.length())
                    FileInputStream(file).use { input ->
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                            sent += read
                            post(position, TransmissionType.PROGRESS, sent)
                        }
                    }
                    output.flush()
                    post(position, TransmissionType.SUCCESS, sent)
                }
                if (socket.getInputStream().read() != 1) throw IOException("not received")
            }
        } catch (e: IOException) {
            e.printStackTrace()
            if (position >= 0) {
                post(position, TransmissionType.FAILURE, transmissionStatuses[position]?.progress ?: 0)
            }
            result = TransmissionType.FAILURE
        }
        sendAddress = ""
        EventBus.getDefault().post(SendFileEvent(result, -1))
    }

    private fun post(position: Int, type: TransmissionType, progress: Int) {
        transmissionStatuses[position] = TransmissionStatusModel(type, progress)
        EventBus.getDefault().post(SendFileEvent(type, position))
    }

    /** Waits for one sender on PORT and saves what it sends; the receiving thread calls it again and again. */
    fun runReceiveLoop() {
        try {
            ServerSocket().use { server ->
                server.reuseAddress = true
                server.bind(InetSocketAddress(PORT))
                server.accept().use { socket ->
                    receiveState = 1
                    val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
                    val buffer = ByteArray(64 * 1024)
                    repeat(input.readInt()) {
                        val file = File(App.getContext().savePath, input.readUTF())
                        var left = input.readLong()
                        FileOutputStream(file).use { output ->
                            while (left > 0) {
                                val read = input.read(buffer, 0, minOf(left, buffer.size.toLong()).toInt())
                                if (read == -1) throw IOException("connection closed")
                                output.write(buffer, 0, read)
                                left -= read
                            }
                        }
                        MediaUtil.scanFile(App.getContext(), file.path)
                        val line = "已接收：${file.name}\n"
                        receivedLog += line
                        EventBus.getDefault().post(ReceiveFileEvent(line))
                    }
                    socket.getOutputStream().write(1)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Thread.sleep(1000)
        } finally {
            receiveState = 0
        }
    }
}
