package app.zalrevel.android.players.multiview

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import java.io.RandomAccessFile

/**
 * "Performance inteligente" del Multiview: un watchdog ligero que mide el estado
 * real del dispositivo (frames caídos, buffering, errores, RAM, CPU y térmica) y
 * avisa al [Listener] cuando detecta presión o cuando el sistema vuelve a estar estable.
 *
 * Los slots reportan sus métricas mediante [SlotPerformanceSink]; las del sistema
 * salen de `ActivityManager`/`PowerManager`. Todo se evalúa en una pasada barata
 * cada [TICK_MS] sobre ventanas deslizantes de [WINDOW_MS].
 *
 * Política anti-oscilación:
 *  - **Histéresis**: un evento "saludable" exige varios ticks consecutivos sin
 *    problemas ([HEALTHY_TICKS]).
 *  - **Cooldown de degradación** ([DEGRADE_COOLDOWN_MS]): tras una degradación
 *    no se notifica otra hasta que pasa el cooldown.
 *  - **Gracia de arranque** ([STARTUP_GRACE_MS]): ignora degradación por
 *    dropped-frames/buffering/CPU justo después de arrancar.
 *
 * Las métricas muestreadas se registran en [logger].
 */
class MultiviewPerformanceMonitor(
    private val context: Context,
    private val logger: MultiviewAnalyticsLogger,
) : SlotPerformanceSink {

    enum class DegradeSignal { DROPPED_FRAMES, BUFFERING, MEMORY, CPU, THERMAL }

    data class Snapshot(
        val droppedFramesWindow: Int,
        val bufferingEventsWindow: Int,
        val errorsWindow: Int,
        val usedMemoryMb: Long,
        val availMemoryMb: Long,
        val lowMemory: Boolean,
        val cpuPercent: Int,
        val thermalStatus: Int,
    )

    interface Listener {
        /** El dispositivo está bajo presión. */
        fun onDegraded(signal: DegradeSignal, snapshot: Snapshot)
        /** Sistema estable durante un rato. */
        fun onHealthy(snapshot: Snapshot)
        /** La presión de RAM cambió. */
        fun onMemoryPressureChanged(underPressure: Boolean)
    }

    /**
     * The ticker and all window state run on the main thread, and none of the fields are
     * synchronized.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var listener: Listener? = null
    private var running = false
    private var startedAtMs = 0L

    // Ventanas deslizantes de eventos recientes (timestamps en elapsedRealtime).
    private val droppedFrames = ArrayDeque<Pair<Long, Int>>()  // (ts, dropped)
    private val bufferingEvents = ArrayDeque<Long>()
    private val errorEvents = ArrayDeque<Long>()

    // CPU de proceso (jiffies de /proc/self/stat) para calcular % entre ticks.
    private var lastCpuJiffies = -1L
    private var lastCpuWallMs = -1L
    /**
     * Falls back to 100 ticks per second if sysconf fails.
     */
    private val clockTicks = runCatching { Os.sysconf(OsConstants._SC_CLK_TCK) }.getOrDefault(100L)
    /**
     * Clamped to at least 1 so the per-core division never divides by zero.
     */
    private val cores = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)

    // Histéresis / cooldown.
    private var healthyTicks = 0
    private var highCpuTicks = 0
    private var lastDegradeAtMs = 0L
    private var memoryPressure = false

    // Térmica (Android 10+).
    private var thermalStatus = 0
    private var thermalListener: PowerManager.OnThermalStatusChangedListener? = null

    private val ticker = object : Runnable {
        override fun run() {
            // Guards against a tick that was already dequeued when stop ran.
            if (!running) return
            evaluate()
            handler.postDelayed(this, TICK_MS)
        }
    }

    fun start(listener: Listener) {
        // A second start while running is ignored, including its listener.
        if (running) return
        this.listener = listener
        running = true
        startedAtMs = SystemClock.elapsedRealtime()
        clearWindows()
        registerThermal()
        handler.postDelayed(ticker, TICK_MS)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(ticker)
        unregisterThermal()
        listener = null
        clearWindows()
        // Clearing the baseline keeps the next start from measuring a delta across the time the
        // monitor was stopped.
        lastCpuJiffies = -1L
        lastCpuWallMs = -1L
        highCpuTicks = 0
        healthyTicks = 0
        memoryPressure = false
    }

    /** True mientras el sistema esté bajo presión de RAM. */
    val isUnderMemoryPressure: Boolean get() = memoryPressure

    // ---- SlotPerformanceSink ----

    override fun onDroppedFrames(slot: Int, dropped: Int) {
        // Zero or negative reports are dropped so they cannot lower the window sum.
        if (!running || dropped <= 0) return
        val now = SystemClock.elapsedRealtime()
        droppedFrames.addLast(now to dropped)
        prune(now)
        logger.droppedFrames(slot, dropped, windowDropped(), WINDOW_MS)
    }

    override fun onBuffering(slot: Int) {
        if (!running) return
        val now = SystemClock.elapsedRealtime()
        bufferingEvents.addLast(now)
        // Buffering is not pruned here, so the logged count may include events older than
        // WINDOW_MS until the next prune.
        logger.buffering(slot, bufferingEvents.size)
    }

    override fun onPlayerError(slot: Int) {
        if (!running) return
        // Errors only appear in the snapshot. They never produce a degrade signal.
        errorEvents.addLast(SystemClock.elapsedRealtime())
    }

    override fun onFirstFrame(slot: Int) {
        if (!running) return
        logger.firstFrame(slot)
    }

    // ---- evaluación periódica ----

    private fun evaluate() {
        val now = SystemClock.elapsedRealtime()
        prune(now)

        val (usedMb, availMb, lowMemory) = sampleMemory()
        val cpu = sampleCpuPercent()
        val snapshot = Snapshot(
            droppedFramesWindow = windowDropped(),
            bufferingEventsWindow = bufferingEvents.size,
            errorsWindow = errorEvents.size,
            usedMemoryMb = usedMb,
            availMemoryMb = availMb,
            lowMemory = lowMemory,
            cpuPercent = cpu,
            thermalStatus = thermalStatus,
        )
        logger.memory(usedMb, availMb, lowMemory)
        logger.cpu(cpu, cores)

        // Presión de RAM: lowMemory del sistema o poca memoria disponible.
        val underPressure = lowMemory || availMb in 1 until LOW_MEM_AVAIL_MB
        if (underPressure != memoryPressure) {
            memoryPressure = underPressure
            listener?.onMemoryPressureChanged(underPressure)
        }

        // CPU sostenido.
        if (cpu >= HIGH_CPU_PERCENT) highCpuTicks++ else highCpuTicks = 0

        // Determinar si hay problemas activos en esta ventana.
        val signal: DegradeSignal? = when {
            snapshot.thermalStatus >= PowerManager.THERMAL_STATUS_SEVERE -> DegradeSignal.THERMAL
            underPressure -> DegradeSignal.MEMORY
            // Dropped frames use a strict > while buffering uses >=. With the current constants,
            // 21 frames or 3 buffering events trigger.
            snapshot.droppedFramesWindow > DROPPED_FRAMES_LIMIT -> DegradeSignal.DROPPED_FRAMES
            snapshot.bufferingEventsWindow >= BUFFERING_LIMIT -> DegradeSignal.BUFFERING
            // With a 2 s tick, this means about 4 s of CPU at or above HIGH_CPU_PERCENT.
            highCpuTicks >= HIGH_CPU_TICKS -> DegradeSignal.CPU
            else -> null
        }

        if (signal != null) {
            val inStartupGrace = (now - startedAtMs) < STARTUP_GRACE_MS
            // Durante la gracia de arranque se ignoran dropped frames, buffering y CPU;
            // la presión térmica/de memoria sí cuenta siempre.
            val ignorableAtStartup = signal == DegradeSignal.DROPPED_FRAMES ||
                signal == DegradeSignal.BUFFERING || signal == DegradeSignal.CPU
            if (!(inStartupGrace && ignorableAtStartup)) {
                // A 6 s cooldown means at most one onDegraded every 3 ticks. A suppressed signal
                // leaves healthyTicks unchanged.
                if (now - lastDegradeAtMs >= DEGRADE_COOLDOWN_MS) {
                    lastDegradeAtMs = now
                    healthyTicks = 0
                    listener?.onDegraded(signal, snapshot)
                }
            }
        } else {
            // Saludable solo si además no hay frames caídos residuales, buffering, presión ni carga alta.
            val mostlyClean = snapshot.droppedFramesWindow < HEALTHY_DROPPED_FRAMES &&
                snapshot.bufferingEventsWindow == 0 && !underPressure &&
                snapshot.thermalStatus < PowerManager.THERMAL_STATUS_SEVERE && cpu < HEALTHY_CPU_PERCENT
            if (mostlyClean) {
                healthyTicks++
                if (healthyTicks >= HEALTHY_TICKS) {
                    // The counter restarts after notifying, so onHealthy repeats every
                    // HEALTHY_TICKS clean ticks (about 10 s) while the system stays stable.
                    healthyTicks = 0
                    listener?.onHealthy(snapshot)
                }
            } else {
                healthyTicks = 0
            }
        }
    }

    // ---- muestreo de métricas del sistema ----

    /** Devuelve (heapUsadoMb, memDisponibleMb, lowMemory). */
    private fun sampleMemory(): Triple<Long, Long, Boolean> = try {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        val rt = Runtime.getRuntime()
        // This is Java heap in use (total minus free), not the whole process footprint.
        val usedMb = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)
        val availMb = info.availMem / (1024 * 1024)
        Triple(usedMb, availMb, info.lowMemory)
    } catch (e: Exception) {
        // On failure, availMb is Long.MAX_VALUE and lowMemory is false, so a sampling error never
        // raises memory pressure.
        Triple(0L, Long.MAX_VALUE, false)
    }

    /** % de CPU de este proceso consumido desde el último muestreo (sobre todos los núcleos). */
    private fun sampleCpuPercent(): Int {
        return try {
            val stat = RandomAccessFile("/proc/self/stat", "r").use { it.readLine() } ?: ""
            // Campos 14 (utime) y 15 (stime) en jiffies, después del paréntesis del comm.
            val after = stat.substring(stat.lastIndexOf(')') + 1).trim().split(Regex("\\s+"))
            // After the last ')', the first token is field 3 (state), so index 11 is field 14
            // (utime) and index 12 is field 15 (stime). Searching for the last ')' keeps a comm
            // containing spaces or parentheses from shifting the fields.
            val utime = after.getOrNull(11)?.toLongOrNull() ?: return 0
            val stime = after.getOrNull(12)?.toLongOrNull() ?: return 0
            val jiffies = utime + stime
            val wall = SystemClock.elapsedRealtime()
            // The first sample only stores a baseline and reports 0, so high CPU can only be
            // counted from the second tick on.
            if (lastCpuJiffies < 0) {
                lastCpuJiffies = jiffies; lastCpuWallMs = wall; 0
            } else {
                val dJiffies = jiffies - lastCpuJiffies
                // Clamped to 1 ms so two samples taken in the same millisecond cannot divide by
                // zero.
                val dWallMs = (wall - lastCpuWallMs).coerceAtLeast(1)
                lastCpuJiffies = jiffies; lastCpuWallMs = wall
                val cpuSec = dJiffies.toDouble() / clockTicks
                // Example: 40 jiffies at 100 ticks/s is 0.4 s of CPU over 2000 ms, which is 20% of
                // one core. Divided by 4 cores, that is 5%.
                val oneCorePercent = 100.0 * cpuSec / (dWallMs / 1000.0)
                (oneCorePercent / cores).toInt().coerceIn(0, 100)
            }
        } catch (e: Exception) { 0 }
    }

    private fun registerThermal() {
        // Thermal status APIs exist from API 29 (Q). On older devices thermalStatus stays 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            thermalStatus = pm.getCurrentThermalStatus()
            val l = PowerManager.OnThermalStatusChangedListener { status ->
                thermalStatus = status
                logger.thermal(thermalName(status))
            }
            // The listener is stored only after registration succeeds, so unregister never removes
            // one that was never added.
            pm.addThermalStatusListener(l); thermalListener = l
        } catch (e: Exception) { /* sin térmica: no bloquea */ }
    }

    private fun unregisterThermal() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            thermalListener?.let { pm.removeThermalStatusListener(it) }
        } catch (e: Exception) { }
        // Resetting to 0 keeps a stale severe status from carrying into the next start.
        thermalListener = null; thermalStatus = 0
    }

    private fun thermalName(status: Int): String = when (status) {
        PowerManager.THERMAL_STATUS_NONE -> "NONE"
        PowerManager.THERMAL_STATUS_LIGHT -> "LIGHT"
        PowerManager.THERMAL_STATUS_MODERATE -> "MODERATE"
        PowerManager.THERMAL_STATUS_SEVERE -> "SEVERE"
        PowerManager.THERMAL_STATUS_CRITICAL -> "CRITICAL"
        PowerManager.THERMAL_STATUS_EMERGENCY -> "EMERGENCY"
        PowerManager.THERMAL_STATUS_SHUTDOWN -> "SHUTDOWN"
        else -> "UNKNOWN($status)"
    }

    // ---- ventanas ----

    private fun prune(now: Long) {
        // The comparison is strict, so an entry exactly WINDOW_MS old is still counted.
        while (droppedFrames.isNotEmpty() && now - droppedFrames.first().first > WINDOW_MS) droppedFrames.removeFirst()
        while (bufferingEvents.isNotEmpty() && now - bufferingEvents.first() > WINDOW_MS) bufferingEvents.removeFirst()
        while (errorEvents.isNotEmpty() && now - errorEvents.first() > WINDOW_MS) errorEvents.removeFirst()
    }

    /**
     * This sums the reported counts, not the number of callbacks.
     */
    private fun windowDropped(): Int = droppedFrames.sumOf { it.second }

    private fun clearWindows() {
        droppedFrames.clear(); bufferingEvents.clear(); errorEvents.clear()
    }

    companion object {
        private const val TICK_MS = 2_000L
        private const val WINDOW_MS = 10_000L

        // Umbrales de degradación.
        private const val DROPPED_FRAMES_LIMIT = 20     // frames caídos por ventana
        private const val BUFFERING_LIMIT = 3           // eventos de buffering por ventana
        private const val HIGH_CPU_TICKS = 2            // ticks seguidos sobre el umbral de CPU
        private const val HIGH_CPU_PERCENT = 85

        // Umbrales de "saludable" (deben ser más holgados que degradación: histéresis).
        private const val HEALTHY_TICKS = 5             // ~10 s estables antes de avisar onHealthy
        private const val HEALTHY_DROPPED_FRAMES = 5
        private const val HEALTHY_CPU_PERCENT = 60

        // Anti-oscilación.
        private const val DEGRADE_COOLDOWN_MS = 6_000L
        /**
         * With a 2 s tick, the ticks at 2 to 14 s fall inside the grace period, which is 7
         * evaluations.
         */
        private const val STARTUP_GRACE_MS = 15_000L    // ignora dropped frames, buffering y CPU al arrancar

        // Memoria.
        private const val LOW_MEM_AVAIL_MB = 150L
        private const val THERMAL_SEVERE = PowerManager.THERMAL_STATUS_SEVERE
    }
}
