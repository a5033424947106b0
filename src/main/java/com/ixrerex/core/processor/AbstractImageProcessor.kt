package com.ixrerex.core.processor

import android.os.SystemClock
import com.ixrerex.commons.camera.CameraSettings

/**
 * abstract class bundling a fews methods and variable modifications often used
 *
 * @param config configuration for the processor
 */
internal abstract class AbstractImageProcessor(val config: ImageProcessorConfig<*>) :
    ImageProcessorInterface {

    /**
     * A value of -1 marks a timer as not started. The uptime clock is never negative, so a
     * recorded time can never look like that marker.
     */
    private var startTime = -1L
    private var holdStillTime = -1L
    private var coolDownTime = -1L

    var currentState: ProcessorState = ProcessorState.Ready
    override val state: ProcessorState
        get() = currentState

    var imageStarted = true

    override val uhdImageRequired: Boolean
        get() = false

    override fun checkRequirements(cameraSettings: CameraSettings) = true

    override fun reset() {
        // Clears all three timers, so the next image counts from scratch.
        currentState = ProcessorState.Ready
        imageStarted = true

        resetStart()
        resetHoldStillTimestamp()
        resetCoolDownTimestamp()
    }

    /**
     * check whether the cool down time for the image was reached
     *
     * @param coolDownTime time to wait after image acquired
     * @return true if cool down time has not passed yet
     */
    fun shouldCoolDown(coolDownTime: Long): Boolean {
        // Zero turns cool down off and never starts its timer.
        if (coolDownTime == 0L) {
            return false
        }

        // Only the first check starts the timer, and later checks keep it. The window runs from
        // that first check until resetCoolDownTimestamp or reset.
        startCoolDown()

        // check time difference
        return this.coolDownTime > 0 && SystemClock.uptimeMillis() - this.coolDownTime < coolDownTime
    }

    /**
     * check whether the image can be already taken
     *
     * @param holdStillTime time to wait until image can be taken
     * @return true if hold still time has not passed yet
     */
    fun shouldHoldStill(holdStillTime: Long): Boolean {
        if (holdStillTime == 0L) {
            return false
        }

        startHoldStill()

        // check time difference
        return this.holdStillTime > 0 && SystemClock.uptimeMillis() - this.holdStillTime < holdStillTime
    }

    /**
     * start time tracking if not started yet
     *
     * @return true if the start time was set by this call
     */
    fun shouldStart(): Boolean {
        // Only the first call after a reset records the time. Later calls return false until
        // resetStart.
        if (startTime < 0) {
            startTime = SystemClock.uptimeMillis()
            return true
        }
        return false
    }

    /**
     * check whether run time has passed and the image can be taken
     *
     * @return true if the image can be taken
     */
    fun shouldTakePicture(): Boolean {
        // Stays false until shouldStart has run. With startUpTime 0 it turns true right after
        // starting.
        return startTime > 0 && SystemClock.uptimeMillis() - startTime >= config.startUpTime
    }

    /**
     * start time tracking for cool down
     */
    fun startCoolDown() {
        if (coolDownTime < 0) {
            coolDownTime = SystemClock.uptimeMillis()
        }
    }

    /**
     * start time tracking for hold still
     */
    fun startHoldStill() {
        if (holdStillTime < 0) {
            holdStillTime = SystemClock.uptimeMillis()
        }
    }

    /**
     * reset start time
     */
    fun resetStart() {
        startTime = -1
    }

    /**
     * reset hold still start time
     */
    fun resetHoldStillTimestamp() {
        holdStillTime = -1
    }

    /**
     * reset cool down start time
     */
    fun resetCoolDownTimestamp() {
        coolDownTime = -1
    }
}
