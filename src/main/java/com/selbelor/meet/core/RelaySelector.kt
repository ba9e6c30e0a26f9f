package com.selbelor.meet.core

import java.util.concurrent.CancellationException
import kotlin.math.min

/**
 * Выбор живого relay'я: упавший узел уходит в охлаждение, выбор
 * перепрыгивает на здорового.
 *
 * Отказ (503 standby/fenced) — НЕ отказ узла: узел жив, мы ПЕРЕХОДИМ на
 * указанную им активную голову.
 */
class RelaySelector(private val clock: () -> Long = System::currentTimeMillis) {

    /**
     * untilMs is an absolute clock() time in ms; waitS is the last backoff in seconds, and 0 marks
     * a refusal so the next real failure starts again at coolMin.
     */
    private class Down(val untilMs: Long, val waitS: Long)

    /** Узел, к которому липнет выбор: последний ответивший или подсказанный отказом. */
    var activeKey: String? = null
        @Synchronized get
        private set

    private val down = HashMap<String, Down>()
    private val rtt = HashMap<String, Double>()
    private var refusedAt: Long? = null

    /**
     * Порядок обхода: прилипле-активный → priority → смоченный RTT →
     * позиция в каталоге. RTT двигаем только через [measured].
     */
    @Synchronized
    fun order(nodes: List<RelayNode>): List<RelayNode> =
        nodes.withIndex()
            .sortedWith(
                compareBy(
                    { if (it.value.key == activeKey) 0 else 1 },
                    { it.value.priority },
                    { rtt[it.value.key] ?: Double.MAX_VALUE },
                    { it.index },
                ),
            )
            .map { it.value }

    @Synchronized
    fun isDown(node: RelayNode): Boolean = (down[node.key]?.untilMs ?: 0L) > clock()

    fun anyUp(nodes: List<RelayNode>): Boolean = nodes.any { !isDown(it) }

    /**
     * Куда ставить передачу: первый не-[isDown] по волне, а когда весь
     * каталог в охлаждении — узел с самым ранним [Down.untilMs]. Пустой
     * вход — исключение.
     */
    @Synchronized
    fun pick(nodes: List<RelayNode>): RelayNode {
        val ordered = order(nodes)
        // With every node cooling, the one whose cooldown ends first is returned; an empty list
        // makes minBy throw.
        return ordered.firstOrNull { !isDown(it) }
            ?: ordered.minBy { down[it.key]?.untilMs ?: 0L }
    }

    /**
     * Выставить узел в охлаждение. `refused` (503 standby/fenced) — мягкий
     * короткий откат: узел жив. [active] — подсказка активной головы,
     * которая сразу становится прилиплой.
     */
    @Synchronized
    fun failed(node: RelayNode, active: String? = null, refused: Boolean = false) {
        val now = clock()
        if (refused) {
            // Короткий off: узел жив, просто «открой вот эту активную голову».
            down[node.key] = Down(now + restMs, 0)
            refusedAt = now
        } else {
            // A refusal stores waitS 0, so a transport failure right after one starts at 30 s;
            // repeated failures give 30, 60, 120, 240, 480, then 600 from then on.
            val prev = down[node.key]?.waitS ?: 0L
            // Экспоненциальный откат: 30 → ×2 → потолок 600 с.
            val wait = if (prev > 0) min(prev * 2, coolMax) else coolMin
            down[node.key] = Down(now + wait * 1000, wait)
        }
        if (activeKey == node.key) activeKey = null
        // Подсказанная голова, если это не сам упавший узел, становится активной.
        val leader = active
        // The hint is applied after the clearing above, so a hinted leader replaces the failed
        // sticky node in the same call.
        if (!leader.isNullOrEmpty() && leader != node.key) activeKey = leader
    }

    /**
     * Решает по типу ошибки, признать ли узел упавшим. Отказ
     * (503 standby/fenced) уходит с указателем на активную голову, любой
     * прочий сбой — в охлаждение. Возвращает true — узел признан упавшим;
     * отмена, UpdateRequiredError и прочие HTTP-ответы к узлу НЕ относятся →
     * false, охлаждения нет.
     */
    fun failed(node: RelayNode, error: Throwable): Boolean = when (error) {
        is CancellationException, is MeetError.UpdateRequiredError -> false
        is MeetError.Http ->
            if (!refused(error)) {
                // Other HTTP answers came from a reachable node, so it gets no cooldown.
                false
            } else {
                failed(node, active = error.answer.str("active"), refused = true)
                true
            }
        else -> {
            failed(node)
            true
        }
    }

    /**
     * Ретраить ли после отказа: только когда весь каталог в охлаждении и
     * мы в окне свежего отказа. Тогда — мс до ближайшего конца охлаждения,
     * не больше [restMs]; иначе null.
     */
    @Synchronized
    fun retryIn(nodes: List<RelayNode>): Long? {
        val now = clock()
        val at = refusedAt ?: return null
        if (now - at > refusedWindowMs) return null
        if (nodes.any { !isDown(it) }) return null
        // Every node is down here, so each has an entry; an empty list passes the any check and
        // makes minOf throw.
        val nearest = nodes.minOf { down[it.key]?.untilMs ?: now }
        // Example: the nearest end 12 s away gives 5000; an end already passed gives 0.
        return (nearest - now).coerceIn(0, restMs)
    }

    @Synchronized
    fun answered(node: RelayNode) {
        // Success drops the backoff history, so this node's next failure starts again at coolMin.
        down.remove(node.key)
        activeKey = node.key
    }

    /** Смоченный RTT: вес нового замера 0.25. */
    @Synchronized
    fun measured(node: RelayNode, ms: Double) {
        val prev = rtt[node.key]
        // Example: previous 100 ms and new 200 ms give 125 ms; the first sample is taken as is.
        rtt[node.key] = if (prev != null) ms * 0.25 + prev * 0.75 else ms
    }

    // Сброс всего состояния выбора.
    @Synchronized
    fun reset() {
        down.clear()
        rtt.clear()
        activeKey = null
        refusedAt = null
    }

    companion object {
        // Охлаждение упавшего узла, с: 30 → ×2 → потолок 600.
        const val coolMin = 30L
        const val coolMax = 600L

        // Короткий off после отказа, мс.
        const val restMs = 5000L

        // Окно после отказа, в котором retryIn ещё предлагает повтор, мс.
        const val refusedWindowMs = 120_000L

        // Роли узла, отвечающего отказом (узел жив), а не транспортным сбоем.
        private val refusingRoles = setOf("standby", "fenced")

        // Классифицируем ОТКАЗ (узел жив), не узел.
        fun refused(error: Throwable): Boolean =
            error is MeetError.Http && error.code == 503 && error.answer.str("code") in refusingRoles

        /**
         * Свежий каталог — весь, иначе enrollment-запасной узел.
         */
        fun nodes(relay: RelaySettings, directory: RelayDirectory?, nowS: Long): List<RelayNode> =
            if (directory != null && directory.inDate(nowS)) directory.nodes
            else listOf(RelayNode.enrollment(relay))

        /**
         * Регион по факту выбора: не-первый по priority → его регион.
         * null — первый в каталоге/одиночка/узел без id.
         */
        fun region(node: RelayNode, nodes: List<RelayNode>): String? {
            if (node.id.isEmpty() || nodes.size < 2) return null
            // The lowest priority value wins, and ties go to the earlier catalog position.
            val primary = nodes.withIndex().minWith(compareBy({ it.value.priority }, { it.index })).value
            return if (primary.key == node.key) null else node.region
        }

        /** Общая инстанция приложения. */
        val shared = RelaySelector()
    }
}
