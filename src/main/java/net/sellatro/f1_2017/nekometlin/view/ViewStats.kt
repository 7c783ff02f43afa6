package net.sellatro.f1_2017.nekometlin.view

// Класс хранения состояния диалогов
class ViewStats {
    // видимость диалогов
    var timingVisible = false
    var tposVisible = false
    var multiInfoVisible = false
    var fuelVisible = false
    var fastestsVisible = false
    var lapTimesVisible = false
    var driverDataVisible = false
    var compareCsvVisible = false

}
