// Stand-in backend (not the real server): the sumo side, computed from the one data file
// sumo-data.json (made-up rikishi, three basho, their banzuke and bout results) and a "today".
package app.baseline.stub

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.time.LocalDate
import java.time.temporal.ChronoUnit

data class Rikishi(
    val id: Int, val shikonaEn: String, val shikonaJp: String, val heya: String, val shusshin: String,
    val heightCm: Int, val weightKg: Int, val birthDate: String, val debut: String, val favedKimarite: String,
    val hasPhoto: Boolean,
)
data class Slot(val id: Int, val rank: String, val rankValue: Int, val side: String)
data class Playoff(val east: Int, val west: Int, val winner: Int, val kimarite: String)
data class Prize(val award: String, val id: Int)
data class Basho(
    val id: String, val name: String, val venue: String, val startDate: String, val endDate: String,
    val banzuke: Map<String, List<Slot>>, val bouts: List<List<Any?>>, val absent: Map<String, Int>? = null,
    val playoff: Map<String, Playoff>? = null, val prizes: List<Prize>? = null,
)
data class SumoFile(val rikishi: List<Rikishi>, val basho: List<Basho>)
data class Bout(val day: Int, val division: String, val east: Int, val west: Int, val winner: Int, val kimarite: String?, val fusen: Boolean)

/** One rikishi's day in a basho: the result word the app tallies ("win", "fusen_loss", "absent"…). */
data class Day(val day: Int, val result: String, val opponent: Int?, val kimarite: String?) {
    val win get() = "win" in result
    val loss get() = "loss" in result
}

typealias Json = Map<String, Any?>

fun obj(vararg pairs: Pair<String, Any?>): Json = linkedMapOf(*pairs)

private val PRIZE_NAMES = mapOf("F" to "Fighting Spirit", "O" to "Outstanding Performance", "T" to "Technique")

class SumoData(json: String, private val today: LocalDate) {
    private val file = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        .adapter(SumoFile::class.java).fromJson(json)!!
    private val rikishi = file.rikishi.associateBy { it.id }
    private val bashoList = file.basho
    private val bouts: Map<String, List<Bout>> = bashoList.associate { b ->
        b.id to b.bouts.map {
            Bout((it[0] as Double).toInt(), it[1] as String, (it[2] as Double).toInt(), (it[3] as Double).toInt(),
                (it[4] as Double).toInt(), it[5] as String?, (it[6] as Double) > 0)
        }
    }

    fun rikishi(id: Int): Rikishi? = rikishi[id]
    fun basho(id: String): Basho? = bashoList.find { it.id == id }

    private fun start(b: Basho) = LocalDate.parse(b.startDate)
    private fun iso(date: String) = "${date}T00:00:00Z"

    /** The basho on now: the latest whose banzuke is out (13 days before day 1), else the first. */
    fun current(): Basho = bashoList.lastOrNull { !today.isBefore(start(it).minusDays(13)) } ?: bashoList.first()
    fun isLive(b: Basho) = !today.isBefore(start(b)) && !today.isAfter(LocalDate.parse(b.endDate))
    /** The last day whose results are in: day N is fought on the start date plus N − 1. */
    fun latestDay(b: Basho): Int = (ChronoUnit.DAYS.between(start(b), today) + 1).toInt().coerceIn(0, 15)
        .let { if ((bouts[b.id] ?: emptyList()).isEmpty()) 0 else it }
    fun finished(b: Basho) = latestDay(b) == 15 && !isLive(b)

    fun slot(b: Basho, id: Int): Pair<String, Slot>? =
        b.banzuke.firstNotNullOfOrNull { (div, slots) -> slots.find { it.id == id }?.let { div to it } }

    private fun fought(b: Basho): List<Bout> = bouts[b.id].orEmpty().filter { it.day <= latestDay(b) }

    /** Each fought day of [id] in [b]: a withdrawn rikishi is absent after the day he withdrew. */
    fun record(b: Basho, id: Int): List<Day> {
        val out = b.absent?.get(id.toString())
        return fought(b).filter { it.east == id || it.west == id }.sortedBy { it.day }.map { bt ->
            val opp = if (bt.east == id) bt.west else bt.east
            val won = bt.winner == id
            when {
                out != null && bt.day > out -> Day(bt.day, "absent", null, null)
                bt.fusen -> Day(bt.day, if (won) "fusen_win" else "fusen_loss", opp, null)
                else -> Day(bt.day, if (won) "win" else "loss", opp, bt.kimarite)
            }
        }
    }

    private fun wins(b: Basho, id: Int) = record(b, id).count { it.win }

    /** The division's final order by wins, then rank; the playoff winner first when there is one. */
    private fun standings(b: Basho, division: String): List<Slot> {
        val byWins = b.banzuke[division].orEmpty().sortedWith(compareByDescending<Slot> { wins(b, it.id) }.thenBy { it.rankValue })
        val p = playoff(b, division) ?: return byWins
        val loser = if (p.winner == p.east) p.west else p.east
        return byWins.sortedBy { if (it.id == p.winner) 0 else if (it.id == loser) 1 else 2 }
    }

    /** A playoff is fought when a finished basho's top record is shared. */
    fun playoff(b: Basho, division: String): Playoff? {
        if (!finished(b)) return null
        val top = b.banzuke[division].orEmpty().map { wins(b, it.id) }.sortedDescending()
        return if (top.size > 1 && top[0] == top[1]) b.playoff?.get(division) else null
    }

    fun champion(b: Basho, division: String): Int? = if (finished(b)) standings(b, division).firstOrNull()?.id else null

    private fun storylines(b: Basho, division: String, id: Int): List<Json> {
        val rec = record(b, id)
        val w = rec.count { it.win }
        val out = mutableListOf<Json>()
        if (isLive(b) && rec.isNotEmpty()) {
            val leader = b.banzuke[division].orEmpty().maxOf { wins(b, it.id) }
            if (w >= leader - 1 && w > 0) out += obj("kind" to "yusho_race", "label" to "Yūshō race")
        }
        if (w >= 8) out += obj("kind" to "secured", "label" to "Kachi-koshi")
        return out
    }

    private fun photoUrl(id: Int) = "api/sumo/rikishi/$id/photo"

    private fun recordJson(days: List<Day>) = days.map {
        obj("day" to it.day, "result" to it.result, "opponentShikonaEn" to it.opponent?.let { o -> rikishi[o]?.shikonaEn },
            "opponentID" to it.opponent, "kimarite" to it.kimarite)
    }

    fun roster(b: Basho, division: String): Json = obj(
        "bashoId" to b.id, "division" to division, "isLive" to isLive(b), "latestDay" to latestDay(b),
        "startDate" to iso(b.startDate), "endDate" to iso(b.endDate),
        "summary" to if (finished(b)) summary(b, division) else null,
        "hasPlayoff" to (playoff(b, division) != null),
        "rikishi" to b.banzuke[division].orEmpty().map { s ->
            val r = rikishi.getValue(s.id)
            obj("id" to r.id, "shikonaEn" to r.shikonaEn, "shikonaJp" to r.shikonaJp, "side" to s.side,
                "rank" to s.rank, "rankValue" to s.rankValue, "division" to division, "favedKimarite" to r.favedKimarite,
                "hasPhoto" to r.hasPhoto, "photoUrl" to photoUrl(r.id), "heya" to r.heya, "shusshin" to r.shusshin,
                "heightCm" to r.heightCm, "weightKg" to r.weightKg, "record" to recordJson(record(b, r.id)),
                "storylines" to storylines(b, division, r.id))
        },
    )

    private fun line(b: Basho, id: Int): Json {
        val rec = record(b, id)
        return obj("id" to id, "shikonaEn" to rikishi.getValue(id).shikonaEn, "rank" to slot(b, id)?.second?.rank,
            "wins" to rec.count { it.win }, "losses" to rec.count { it.loss })
    }

    private fun summary(b: Basho, division: String): Json {
        val order = standings(b, division)
        val next = order.mapNotNull { s ->
            val rec = record(b, s.id)
            val w = rec.count { it.win }; val l = rec.count { it.loss }
            val (label, tone) = when {
                s.rank.startsWith("Ozeki") && l >= 8 -> "Kadoban" to "down"
                w >= 10 && s.rankValue >= 500 -> "Promotion watch" to "up"
                else -> return@mapNotNull null
            }
            obj("id" to s.id, "shikonaEn" to rikishi.getValue(s.id).shikonaEn, "label" to label, "tone" to tone,
                "note" to "$w–$l as ${s.rank}")
        }
        return obj(
            "bashoId" to b.id, "bashoName" to b.name, "venue" to b.venue, "startDate" to iso(b.startDate),
            "endDate" to iso(b.endDate), "champion" to order.getOrNull(0)?.let { line(b, it.id) },
            "runnerUp" to order.getOrNull(1)?.let { line(b, it.id) },
            "specialPrizes" to b.prizes.orEmpty().filter { slot(b, it.id)?.first == division }.map {
                obj("id" to it.id, "award" to PRIZE_NAMES[it.award], "shikonaEn" to rikishi.getValue(it.id).shikonaEn)
            },
            "storyNext" to next,
        )
    }

    /** The day's bouts: results through the latest day, the next day's pairings, the playoff (day 16). */
    fun torikumi(b: Basho, division: String, day: Int): Json {
        val latest = latestDay(b)
        val rank = { id: Int -> slot(b, id)?.second?.rank }
        val rows: List<Json> = if (day == 16) {
            listOfNotNull(playoff(b, division)).map { p ->
                bout(1, p.east, p.west, rank, p.winner, p.kimarite, null, null)
            }
        } else if (day in 1..minOf(15, latest + 1)) {
            bouts[b.id].orEmpty().filter { it.division == division && it.day == day }.mapIndexed { i, bt ->
                val stake = { id: Int ->
                    val before = record(b, id).filter { it.day < day }
                    when {
                        before.count { it.win } == 7 -> "Kachi-koshi on the line"
                        before.count { it.loss } == 7 -> "Make-koshi on the line"
                        else -> null
                    }
                }
                val done = day <= latest
                bout(i + 1, bt.east, bt.west, rank, bt.winner.takeIf { done }, if (bt.fusen) "fusen" else bt.kimarite.takeIf { done },
                    stake(bt.east), stake(bt.west))
            }
        } else emptyList()
        return obj("bashoId" to b.id, "division" to division, "day" to day, "bouts" to rows)
    }

    private fun bout(no: Int, e: Int, w: Int, rank: (Int) -> String?, winner: Int?, kimarite: String?, eStake: String?, wStake: String?) = obj(
        "matchNo" to no, "eastId" to e, "eastShikona" to rikishi.getValue(e).shikonaEn, "eastRank" to rank(e),
        "westId" to w, "westShikona" to rikishi.getValue(w).shikonaEn, "westRank" to rank(w),
        "kimarite" to if (winner == null) null else kimarite, "winnerId" to winner,
        "winnerEn" to winner?.let { rikishi.getValue(it).shikonaEn }, "eastStake" to eStake, "westStake" to wStake,
    )

    /** Every fought bout between [a] and [b], newest first. */
    private fun meetings(a: Int, b: Int): List<Pair<Basho, Bout>> = bashoList.flatMap { basho ->
        fought(basho).filter { (it.east == a && it.west == b) || (it.east == b && it.west == a) }.map { basho to it }
    }.sortedWith(compareByDescending<Pair<Basho, Bout>> { it.first.id }.thenByDescending { it.second.day })

    fun headToHead(a: Int, b: Int): Json {
        val m = meetings(a, b)
        return obj("aId" to a, "aName" to rikishi[a]?.shikonaEn, "bId" to b, "bName" to rikishi[b]?.shikonaEn,
            "aWins" to m.count { it.second.winner == a }, "bWins" to m.count { it.second.winner == b }, "total" to m.size,
            "recent" to m.map { (basho, bt) -> obj("bashoId" to basho.id, "day" to bt.day, "winnerId" to bt.winner, "kimarite" to bt.kimarite) })
    }

    private fun started(b: Basho) = latestDay(b) > 0

    fun profile(id: Int): Json? {
        val r = rikishi[id] ?: return null
        val cur = current()
        val now = slot(cur, id)
        val played = bashoList.filter { started(it) && slot(it, id) != null }
        val days = played.flatMap { b -> record(b, id).map { b to it } }
        val winsByKimarite = days.filter { it.second.result == "win" }.groupingBy { it.second.kimarite!! }.eachCount()
        val kinboshi = days.count { (b, d) ->
            d.result == "win" && slot(b, id)!!.second.rank.startsWith("Maegashira") &&
                slot(b, d.opponent!!)?.second?.rank?.startsWith("Yokozuna") == true
        }
        val totalKimarite = winsByKimarite.values.sum()
        val oshi = winsByKimarite.filterKeys { it.startsWith("oshi") || it.startsWith("tsuki") }.values.sum()
        val yusho = played.filter { champion(it, slot(it, id)!!.first) == id }
        val prizes = { b: Basho -> b.prizes.orEmpty().filter { it.id == id && finished(b) }.map { it.award } }
        return obj(
            "id" to id, "shikonaEn" to r.shikonaEn, "shikonaJp" to r.shikonaJp, "currentRank" to now?.second?.rank,
            "rankValue" to now?.second?.rankValue, "division" to now?.first, "heya" to r.heya, "shusshin" to r.shusshin,
            "heightCm" to r.heightCm, "weightKg" to r.weightKg, "birthDate" to r.birthDate, "debut" to r.debut,
            "intai" to null, "favedKimarite" to r.favedKimarite, "kinboshi" to kinboshi,
            "kimariteBreakdown" to obj(
                "top" to winsByKimarite.entries.sortedByDescending { it.value }.take(5).map { obj("kimarite" to it.key, "count" to it.value) },
                "total" to totalKimarite,
                "oshiShare" to if (totalKimarite == 0) 0.0 else oshi.toDouble() / totalKimarite,
                "style" to if (totalKimarite == 0) null else if (oshi * 2 >= totalKimarite) "oshi-zumo" else "yotsu-zumo",
            ),
            "hasPhoto" to r.hasPhoto, "photoUrl" to photoUrl(id),
            "stats" to obj(
                "basho" to played.size, "totalMatches" to days.count { it.second.win || it.second.loss },
                "totalWins" to days.count { it.second.win }, "totalLosses" to days.count { it.second.loss },
                "totalAbsences" to days.count { it.second.result == "absent" }, "yusho" to yusho.size,
                "sansho" to played.flatMap(prizes).groupingBy { PRIZE_NAMES.getValue(it) }.eachCount(),
            ),
            "rankHistory" to bashoList.mapNotNull { b -> slot(b, id)?.let { obj("bashoId" to b.id, "rank" to it.second.rank, "rankValue" to it.second.rankValue) } },
            "previousBasho" to played.filter { finished(it) && it != cur }.reversed().map { b ->
                val (div, s) = slot(b, id)!!
                val rec = record(b, id)
                val p = playoff(b, div)?.takeIf { it.east == id || it.west == id }
                obj("bashoId" to b.id, "rank" to s.rank, "rankValue" to s.rankValue, "wins" to rec.count { it.win },
                    "losses" to rec.count { it.loss }, "withdrawals" to rec.count { it.result == "absent" }, "total" to rec.size,
                    "yusho" to (b in yusho), "prizes" to prizes(b),
                    "days" to rec.map { dayJson(it.day, it.win, it.result != "win" && it.result != "loss", it.opponent) },
                    "playoff" to p?.let { listOf(dayJson(16, it.winner == id, false, if (it.east == id) it.west else it.east)) })
            },
            "currentBasho" to now?.let { (div, s) ->
                obj("bashoId" to cur.id, "isLive" to isLive(cur), "latestDay" to latestDay(cur), "rank" to s.rank,
                    "side" to s.side, "record" to recordJson(record(cur, id)), "storylines" to storylines(cur, div, id))
            },
        )
    }

    private fun dayJson(day: Int, win: Boolean, fusen: Boolean, opp: Int?) =
        obj("day" to day, "win" to win, "fusen" to fusen, "opponentShikonaEn" to opp?.let { rikishi[it]?.shikonaEn }, "opponentId" to opp)

    fun favourite(id: Int): Json? {
        val r = rikishi[id] ?: return null
        val s = slot(current(), id)
        return obj("id" to id, "shikonaEn" to r.shikonaEn, "shikonaJp" to r.shikonaJp, "currentRank" to s?.second?.rank,
            "rankValue" to s?.second?.rankValue, "division" to s?.first, "favedKimarite" to r.favedKimarite,
            "hasPhoto" to r.hasPhoto, "photoUrl" to photoUrl(id))
    }

    fun favouritesStatus(ids: List<Int>): Json {
        val cur = current()
        val latest = latestDay(cur)
        val before = bashoList.getOrNull(bashoList.indexOf(cur) - 1)
        return obj("bashoId" to cur.id, "startDate" to iso(cur.startDate), "endDate" to iso(cur.endDate),
            "isLive" to isLive(cur), "latestDay" to latest,
            "favourites" to ids.mapNotNull { rikishi[it] }.map { r ->
                val s = slot(cur, r.id)
                val next = bouts[cur.id].orEmpty().find { it.day == latest + 1 && (it.east == r.id || it.west == r.id) }
                    ?.let { if (it.east == r.id) it.west else it.east }
                val last = bashoList.filter { it != cur && finished(it) && slot(it, r.id) != null }.lastOrNull()
                val prevValue = before?.let { slot(it, r.id)?.second?.rankValue }
                obj("id" to r.id, "shikonaEn" to r.shikonaEn, "rank" to s?.second?.rank, "rankValue" to s?.second?.rankValue,
                    "division" to (s?.first ?: ""), "hasPhoto" to r.hasPhoto, "photoUrl" to photoUrl(r.id),
                    "side" to s?.second?.side, "record" to recordJson(record(cur, r.id)),
                    "storylines" to (s?.let { storylines(cur, it.first, r.id) } ?: emptyList<Json>()),
                    "nextOpponent" to next?.let { o ->
                        val m = meetings(r.id, o)
                        obj("id" to o, "shikonaEn" to rikishi.getValue(o).shikonaEn,
                            "seriesFavWins" to m.count { it.second.winner == r.id }, "seriesOppWins" to m.count { it.second.winner == o })
                    },
                    "lastBasho" to last?.let { b ->
                        val rec = record(b, r.id)
                        obj("bashoId" to b.id, "bashoName" to b.name, "wins" to rec.count { it.win }, "losses" to rec.count { it.loss },
                            "yusho" to (champion(b, slot(b, r.id)!!.first) == r.id),
                            "prizes" to b.prizes.orEmpty().filter { it.id == r.id }.map { it.award })
                    },
                    "rankMove" to if (prevValue == null || s == null || prevValue == s.second.rankValue) null
                        else if (s.second.rankValue < prevValue) "up" else "down")
            })
    }

    fun bashoCurrent(): Json {
        val b = current()
        return obj("bashoId" to b.id, "startDate" to iso(b.startDate), "endDate" to iso(b.endDate),
            "isLive" to isLive(b), "day" to latestDay(b), "latestDay" to latestDay(b))
    }
}
