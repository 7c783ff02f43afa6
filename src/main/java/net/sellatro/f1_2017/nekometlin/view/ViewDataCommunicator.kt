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
 * Класс для передачи объекта ViewData между сервером и клиентом через TCP Socket
 *
 */
class ViewDataCommunicator {

    // константы комманд и статусов
    val comNew = 0   // наладить соединение
    val comContinue = 1 // продолжить соединение
    val comExit = 9  // закрыть соединение
    val statFault = -1 // авария
    val statInit = 0  // инициализирован
    val statActive = 1 // соединение активно
    val statWait = 2  // ожидание запроса/ответа
    val statClose = 9 // соединение разорвано

    // адрес локального хоста
    val localhost = InetAddress.getLocalHost()
    var serverAddress = InetAddress.getLocalHost()

    // статус соединения
    @Volatile var stat = statInit

    // серверный сокет
    lateinit var serverSocket: ServerSocket
    // сокет
    lateinit var socket: Socket
    // потоки вывода и ввода
    lateinit var oos: ObjectOutputStream
    lateinit var ois: ObjectInputStream

    // инициализировать серверное соединение на порту
    fun server( port: Int ) {
        var res = 0

        serverSocket = ServerSocket( port)

        thread() {
            try {
                stat = statWait
                socket = serverSocket.accept()

                oos = ObjectOutputStream(socket.getOutputStream())
                // заголовок потока должен уйти до создания входного потока на другой стороне
                oos.flush()
                ois = ObjectInputStream(socket.getInputStream())
                // от клиента приходят только команды (Int): другие классы не читаются
                ois.objectInputFilter = ObjectInputFilter.Config.createFilter("java.lang.Integer;java.lang.Number;!*")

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

    // отправить объект ViewData клиенту
    fun send( vd: ViewData) {

        if ( stat == statActive)
            stat = statWait
        else
            return

        thread() {
            try {
                var res = ois.readObject() as Int

                if ( res != comContinue)
                    close( statClose)
                else {
                    oos.writeObject(vd)
                    oos.flush()
                    // сбросить таблицу ссылок: объект, посланный снова, уходит целиком
                    oos.reset()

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


    // подключиться к серверу
    // code = comNew
    fun client( address: String, port: Int) {


        serverAddress = InetAddress.getByName(address)
        try {

            socket = Socket( serverAddress, port)

            oos = ObjectOutputStream(socket.getOutputStream())
            // заголовок потока должен уйти до создания входного потока на другой стороне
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

    // получить объект ViewData с сервера
    // code = comContinue
    fun get(): ViewData {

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

        // соединение не активно или произошла ошибка
        return ViewData()
    }

    // закрыть соединение
    fun close( s: Int) {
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
