package net.sellatro.f1_2017.nekometlin.view

// Holds the state of the panels
class ViewStats {
    // which panels are visible
    var timingVisible = false
    /**
     * Like timingVisible above, every flag starts false, so each panel begins hidden.
     */
    var tposVisible = false
    var multiInfoVisible = false
    var fuelVisible = false
    var fastestsVisible = false
    var lapTimesVisible = false
    var driverDataVisible = false
    var compareCsvVisible = false

}
