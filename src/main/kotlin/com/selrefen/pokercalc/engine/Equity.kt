package com.selrefen.pokercalc.engine

/**
 * Строит ключ по всем частям запроса, не зависящий от порядка карт
 * на столе, в мёртвых и в руках.
 */
internal fun EquityRequest.stableHash(): Long {
    // FNV-1a style 64-bit hash; Long multiplication wraps on overflow, and the hash depends on
    // that.
    var h = -0x340d631b7bdddcdbL // FNV offset basis
    fun mix(v: Int) {
        h = (h xor v.toLong()) * 0x100000001b3L
    }
    mix(game.ordinal)
    board.map { it.value }.sorted().forEach { mix(it) }
    // Separators keep sections apart, so moving a card from board to dead changes the key.
    mix(-1)
    dead.map { it.value }.sorted().forEach { mix(it) }
    mix(-2)
    folded.sorted().forEach { mix(1000 + it) }
    // Players are mixed in seat order, since folded refers to seat indices.
    for (p in players) {
        when (p) {
            is PlayerHand.Cards -> {
                mix(-3)
                p.cards.map { it.value }.sorted().forEach { mix(it) }
            }
            is PlayerHand.Range -> {
                mix(-4)
                // вместе с комбинацией учитывается её вес
                p.range.combos.forEach { mix(it); mix(p.range.weight(it)) }
            }
        }
    }
    return h
}

/**
 * Усредняет результаты взаимозаменяемых активных игроков (одинаковые руки),
 * чтобы погрешность Монте-Карло не давала им разных долей.
 */
fun EquityResult.symmetrized(request: EquityRequest): EquityResult {
    // Exact results have no sampling noise, and a size mismatch means results don't line up with
    // the request's seats.
    if (this.method == EquityMethod.EXACT || players.size != request.players.size) return this
    val active = request.players.indices.filterNot { it in request.folded }
    val groups = active.groupBy { interchangeKey(request.players[it]) }
        .values.filter { it.size > 1 }
    if (groups.isEmpty()) return this
    val newPlayers = players.toMutableList()
    val newRanges = ranges.toMutableList()
    for (g in groups) {
        // если разбивки по диапазону у членов группы различаются, всем ставится их сумма
        val groupRanges = g.mapNotNull { ranges.getOrNull(it) }
        if (groupRanges.size == g.size && groupRanges.distinct().size > 1) {
            val pool = groupRanges.reduce { a, b -> a.plus(b) }
            for (i in g) newRanges[i] = pool
        }
        // если взаимозаменяемы все активные игроки, доля каждого ровно 1/n
        val eq = if (g.size == active.size) 1.0 / active.size else average(g, this) { it.equity }
        val avg = PlayerEquity(
            equity = eq,
            win = average(g, this) { it.win },
            tie = average(g, this) { it.tie },
            categories = players[g[0]].categories.indices.map { c ->
                average(g, this) { it.categories[c].toDouble() }
            },
        )
        for (i in g) newPlayers[i] = avg
    }
    return copy(players = newPlayers, ranges = newRanges)
}

/** Игрок с диапазоном ALL считается таким же, как игрок со случайной рукой. */
private fun interchangeKey(h: PlayerHand): PlayerHand =
    if (h is PlayerHand.Range && h.range == HandRange.ALL) PlayerHand.RANDOM else h

/**
 * Groups always have two or more members, so this never divides by zero.
 */
private inline fun average(
    group: List<Int>,
    result: EquityResult,
    crossinline f: (PlayerEquity) -> Double,
): Double = group.sumOf { f(result.players[it]) } / group.size
