/*
 * Lets the user drag a JavaFX pane with the secondary mouse button and, with Shift held, resize
 * it, while keeping a default position, scale, opacity and visibility to restore. set records the
 * grab point on press, move turns later drag events into layout or scale changes, and reset(me,
 * keys) refreshes the button state afterwards, restoring all defaults if Alt is held after a
 * secondary press. Each method that sets the pane's scale applies the user scale multiplied by
 * rootScale.
 */
package net.sellatro.f1_2017.nekometlin.view

import javafx.scene.input.MouseEvent
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.Pane

class WindowProperties (
      val pane:Pane
    , val dX:Double
    , val dY:Double
    , val dScale:Double
    , val dOpacity:Double
    , val dVisible:Boolean
    , var rootScale:Double) {

    /**
     * Computed once from the pane's size at construction, so later resizing of the pane is not
     * reflected here.
     */
    val centerX:Double = pane.width/ 2
    val centerY:Double = pane.height/ 2

    var selfX:Double = 0.0
    var sceneX:Double = 0.0
    var screenX:Double = 0.0
    var selfY:Double = 0.0
    var sceneY:Double = 0.0
    var screenY:Double = 0.0
    var x1:Double = 0.0
    var x2:Double = 0.0
    var y1:Double = 0.0
    var y2:Double = 0.0
    var x:Double = 0.0
    var y:Double = 0.0
    var scaleTmp:Double = 1.0
    var scale:Double = 1.0
    var primary:Boolean = false
    var secondary:Boolean = false
    companion object {
        val sensitivity:Double = 400.0
        val scaleMin:Double = 0.5
        val scaleMax:Double = 2.0
        val opacityMin:Double = 0.1
        val opacityMax:Double = 1.0
    }

    /**
     * With the secondary button down, stores the offset x1,y1 between the pointer and the pane's
     * layout origin, correcting for JavaFX scaling a node about its center, and snapshots the
     * scene pointer and current scale as the drag baseline.
     */
    fun set(me:MouseEvent) {
        primary = me.isPrimaryButtonDown
        secondary = me.isSecondaryButtonDown
        if (secondary) {
            if (scale<1) {
                x1 =  centerX +(me.x-centerX)*pane.scaleX + pane.width * (1-scale) * 0.5
                y1 =  centerY +(me.y-centerY)*pane.scaleY + pane.height * (1-scale) * 0.5
            } else {
                x1 =  centerX +(me.x-centerX)*pane.scaleX - (pane.width * pane.scaleX - pane.width) * 0.5
                y1 =  centerY +(me.y-centerY)*pane.scaleY - (pane.height * pane.scaleY - pane.height) * 0.5
            }
            selfX = me.x
            sceneX = me.sceneX
            screenX = me.screenX
            x2 = me.sceneX
            y2 = me.sceneY
            scaleTmp = scale
        }
    }

    fun move(me:MouseEvent,canvas:AnchorPane,keys: Keys) {
        if (me.isSecondaryButtonDown) {
            if (keys.keyShift) {
                x = me.sceneX - x2
                // x2 moves to the pointer after each event, so only movement since the last event
                // is added; 400 pixels right adds 1.0, so 100 pixels from scale 1.0 gives 1.25,
                // kept within 0.5 to 2.0.
                scaleTmp+= x / sensitivity
                if (scaleTmp < scaleMin) scaleTmp = scaleMin
                if (scaleTmp > scaleMax) scaleTmp = scaleMax
                x2 = me.sceneX
                scale = scaleTmp
                pane.scaleX = scale*rootScale
                pane.scaleY = scale*rootScale
            } else {
                var xAdjust = 0.0
                var yAdjust = 0.0
                if (scale < 1) {
                    xAdjust = pane.width *(1-pane.scaleX)*0.5
                    yAdjust = pane.height* (1-pane.scaleY) *0.5
                } else {
                    xAdjust = (pane.width * pane.scaleX - pane.width) * 0.5 * -1.0
                    yAdjust = (pane.height * pane.scaleY - pane.height) * 0.5 * -1.0
                }
                // Bounds are shifted by the scaling offset so the visible, scaled pane stays
                // inside the canvas.
                val xMax:Double = canvas.width - pane.width +xAdjust
                val yMax:Double = canvas.height - pane.height +yAdjust
                val xMin:Double = 0 + pane.width *(pane.scaleX-1)*0.5
                val yMin:Double = 0 + pane.height*(pane.scaleY-1)*0.5

                // Simplifies to me.sceneX - x1: with x1 = 30 and the pointer at scene x 230,
                // layoutX becomes 200.
                x = x2 - x1 - (x2 - me.sceneX)
                y = y2 - y1 - (y2 - me.sceneY)

                // The minimum is applied before the maximum, so if the canvas is too small for the
                // pane the maximum wins.
                if (x < xMin) x = xMin
                if (x >= xMax) x = xMax
                if (y < yMin) y = yMin
                if (y >= yMax) y = yMax

                pane.layoutX = x
                pane.layoutY = y
            }
        }
    }

    /**
     * Only stores rootScale; the pane keeps its current scale until a later scale change applies
     * it.
     */
    fun _setScale(s:Double) {
        rootScale = s
    }

    fun _setScale(s: Double,r:Double) {
        rootScale = r
        scale = s
        pane.scaleX = scale * rootScale
        pane.scaleY = pane.scaleX
    }

    fun reset(me:MouseEvent,keys: Keys) {
        // secondary still holds the value from the earlier event, so this tests whether the
        // secondary button was down before this event.
        if (secondary&&keys.keyAlt) {
            reset()
        }
        primary = me.isPrimaryButtonDown
        secondary = me.isSecondaryButtonDown
    }

    fun reset() {
        // rootScale goes back to 1.0 before resetScale so the pane returns to exactly dScale.
        rootScale = 1.0
        resetPosition()
        resetScale()
        resetVisible()
        resetOpacity()
    }

    fun resetPosition() {
        pane.layoutX = dX
        pane.layoutY = dY
    }

    fun resetScale() {
        scale = dScale
        pane.scaleX = dScale *rootScale
        pane.scaleY = dScale *rootScale
    }

    fun resetOpacity() {
        pane.opacity = dOpacity
    }

    fun resetVisible() {
        pane.isVisible = dVisible
    }
}
