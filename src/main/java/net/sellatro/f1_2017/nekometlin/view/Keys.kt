package net.sellatro.f1_2017.nekometlin.view

// Modifier keys held down, set by the key handlers and read by the mouse handlers
class Keys {
    /**
     * All stay false until a key handler sets them.
     */
    var keyShift = false
    var keyCtrl = false
    var keyAlt = false
}
