package net.sellatro.f1_2017.nekometlin.view

import java.io.IOException
import java.io.ObjectInputFilter
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import kotlin.concurrent.thread

/**
 * Passes ViewData objects between a server and a client over a TCP socket
 *
 */
class ViewDataCommunicator {

    // commands and states
    val comNew = 0   // open the connection
    val comContinue = 1 // go on with the connection
    val comExit = 9  // close the connection
    val statFault = -1 // failed
    val statInit = 0  // initialised
    val statActive = 1 // connection active
    val statWait = 2  // waiting for a request or an answer
    val statClose = 9 // connection closed

    // address of the local host
    val localhost = InetAddress.getLocalHost()
    var serverAddress = InetAddress.getLocalHost()

    // connection state
    @Volatile var stat = statInit

    // server socket
    lateinit var serverSocket: ServerSocket
    // socket
    lateinit var socket: Socket
    // output and input streams
    lateinit var oos: ObjectOutputStream
    lateinit var ois: ObjectInputStream

    // start a server connection on the port
    fun server( port: Int ) {
        var res = 0

        serverSocket = ServerSocket( port)

        thread() {
            try {
                // Set before accept blocks, so send returns at once until a client has said
                // comNew.
                stat = statWait
                socket = serverSocket.accept()

                oos = ObjectOutputStream(socket.getOutputStream())
                // the stream header must go out before the other side makes its input stream
                oos.flush()
                ois = ObjectInputStream(socket.getInputStream())
                // only commands (Int) come from the client: other classes are not read
                ois.objectInputFilter = ObjectInputFilter.Config.createFilter("java.lang.Integer;java.lang.Number;!*")

                // The first object must be comNew; anything else closes with statClose.
                res = ois.readObject() as Int
                if (res == comNew)
                    stat = statActive
                else
                    close( statClose)

            } catch (e: IOException) {
                close(statFault)
            } catch (e: SocketTimeoutException) {
                close(statFault)
            }
        }

    }

    // send a ViewData object to the client
    fun send( vd: ViewData) {

        // Switched before the thread starts. A send made while the last one still waits for the
        // client returns at once, and its frame is not sent.
        if ( stat == statActive)
            stat = statWait
        else
            return

        thread() {
            try {
                // Blocks until the client asks with comContinue.
                var res = ois.readObject() as Int

                if ( res != comContinue)
                    close( statClose)
                else {
                    oos.writeObject(vd)
                    oos.flush()
                    // reset the reference table: an object sent again goes out whole
                    oos.reset()

                    // The caller's object is emptied after sending, so a copy should be passed if
                    // it is still needed.
                    vd.clear()

                    stat = statActive

                }

            } catch (e: IOException) {
                close(statFault)
            } catch (e: SocketException) {
                close(statFault)
            } catch (e: SocketTimeoutException) {
                close(statFault)
            }
        }

    }


    // connect to the server
    // code = comNew
    fun client( address: String, port: Int) {


        serverAddress = InetAddress.getByName(address)
        try {

            // A failed connect leaves statFault, and get then returns empty objects.
            socket = Socket( serverAddress, port)

            oos = ObjectOutputStream(socket.getOutputStream())
            // the stream header must go out before the other side makes its input stream
            oos.flush()
            ois = ObjectInputStream(socket.getInputStream())

            oos.writeObject(comNew)
            oos.flush()

            stat = statActive

        } catch (e: IOException) {
            close(statFault)
        } catch (e: SocketException) {
            close(statFault)
        } catch (e: SocketTimeoutException) {
            close(statFault)
        }
    }

    // get a ViewData object from the server
    // code = comContinue
    fun get(): ViewData {

        // Never returns null. When inactive or on error, an empty ViewData is returned.
        if ( stat == statActive) {

            try {
                oos.writeObject(comContinue)
                oos.flush()
                val vd = ois.readObject() as ViewData

                return vd

            } catch (e: IOException) {
                close(statFault)
            } catch (e: SocketException) {
                close(statFault)
            } catch (e: SocketTimeoutException) {
                close(statFault)
            }

        }

        // the connection is not active or an error occurred
        return ViewData()
    }

    // close the connection
    fun close( s: Int) {
        // The state is set first. Each close is tried on its own and its failure is ignored, so
        // the rest still close; uninitialised lateinit fields are skipped.
        stat = s
        try {
            if ( ::ois.isInitialized)
                ois.close()
        } catch (e: Exception) {  }
        try {
            if ( ::oos.isInitialized)
                oos.close()
        } catch (e: Exception) {  }
        try {
            if ( ::socket.isInitialized)
                socket.close()
        } catch (e: Exception) {  }
        try {
            if ( ::serverSocket.isInitialized)
                serverSocket.close()
        } catch (e: Exception) {  }
    }

}
