/*
 * Builds the app's main screen: a top bar, a bottom tab bar and a NavHost that switches between
 * the Rikishi, Basho and Favourites tabs, a rikishi profile and a rank chart. Favourite ids,
 * revealed days and nicknames are kept here as Compose state and passed down with callbacks, so
 * every destination reads and changes the same copy. Favourites come from the repository, while
 * revealed days and nicknames come from local prefs. Each change is written to its store and to
 * the local state, which recomposes whatever shows it. An optional update banner sits above the
 * navigation content.
 */
package app.baseline.ui

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import app.baseline.data.ServiceLocator
import app.baseline.ui.sumo.BashoTab
import app.baseline.ui.sumo.FavouritesTab
import app.baseline.ui.sumo.ProfileScreen
import app.baseline.ui.sumo.RankChartScreen
import app.baseline.ui.sumo.RikishiTab
import app.baseline.update.UpdateInfo
import app.baseline.util.ApiResult

import kotlinx.coroutines.launch

/** A bottom-bar tab: its NavHost route, its label and its icon. */
private data class Tab(val route: String, val label: String, val icon: ImageVector)

/**
 * The order of this list is the order of the bottom-bar items, and each route must match a
 * composable route below and an entry in tabRoutes.
 */
private val TABS = listOf(
    Tab("rikishi", "Rikishi", Icons.Filled.Groups),
    Tab("basho", "Basho", Icons.Filled.EmojiEvents),
    Tab("favourites", "Favourites", Icons.Filled.Star),
)

/**
 * Maps a route pattern to the bar title; any other route, including null before the first entry
 * exists, falls through to "Torikumi", while "profile/{id}" yields "Profile" through the prefix
 * check.
 */
private fun titleFor(route: String?): String = when (route) {
    "rikishi" -> "Rikishi"
    "basho" -> "Current Basho"
    "favourites" -> "Favourites"
    else -> when {
        route?.startsWith("profile") == true -> "Profile"
        else -> "Torikumi"
    }
}

/** Owns the router and bottom-nav shell. Favourites are managed here and passed
 *  into the tabs so stars stay in sync app-wide. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(info: UpdateInfo?, onUpdate: () -> Unit, onOpenSettings: () -> Unit) {
    val nav = rememberNavController()
    // Read as state so this composable recomposes on every navigation, which keeps the title, back
    // arrow, selected tab and hidden bars current.
    val current by nav.currentBackStackEntryAsState()
    // This is the route pattern, such as "profile/{id}", not the filled-in "profile/42", which is
    // why profile and rankchart are matched by prefix.
    val route = current?.destination?.route
    val scope = rememberCoroutineScope()
    val repo = ServiceLocator.sumoRepository

    // Bumped when the Rikishi tab is tapped from the Rikishi list or from a profile;
    // passed to RikishiTab as a reload token.
    var rikishiReload by remember { mutableIntStateOf(0) }

    // Favourites are loaded once from the repository and mutated as a set.
    var favIds by remember { mutableStateOf<Set<Int>>(emptySet()) }
    // Keyed on Unit, so it runs once when MainScreen enters composition; if the call does not
    // return Success, favIds stays empty.
    LaunchedEffect(Unit) {
        val result = repo.favourites()
        if (result is ApiResult.Success) {
            favIds = result.data.map { it.id }.toSet()
        }
    }

    // The local set changes before the repository call, so stars flip at once; the call's return
    // value is not read.
    val onToggleFav: (Int) -> Unit = { rid ->
        scope.launch {
            // Membership picks the action: with favIds {3, 7}, rid 7 gives {3} and
            // removeFavourite(7), while rid 5 gives {3, 5, 7} and addFavourite(5).
            if (rid !in favIds) {
                favIds = favIds + rid
                repo.addFavourite(rid)
            } else {
                favIds = favIds - rid
                repo.removeFavourite(rid)
            }
        }
    }

    // Revealed days, keyed "bashoId:day"; mirrored from prefs so the tabs recompose
    // when a day is revealed.
    val prefs = ServiceLocator.prefs
    // Read from prefs only on first composition; after that, onRevealDay keeps this set in step
    // with prefs.
    var revealedDays by remember { mutableStateOf(prefs.revealedDays()) }
    // Both the stored key and the local key are built the same way, so bashoId "2024.01" and day 5
    // give "2024.01:5" in both places.
    val onRevealDay: (String, Int) -> Unit = { bashoId, day ->
        prefs.addRevealedDay("$bashoId:$day")
        revealedDays = revealedDays + "$bashoId:$day"
    }

    // Per-rikishi nicknames stored in local prefs.
    var nicknames by remember { mutableStateOf(prefs.allNicknames()) }
    // Read once and remembered, so a change to this pref while MainScreen stays composed is not
    // seen here.
    val nicknamesPrimary = remember { prefs.nicknamesPrimary }
    // Rereads the whole map after writing instead of editing the local one, so the state matches
    // whatever prefs actually stored.
    val onSetNickname: (Int, String) -> Unit = { id, nick ->
        prefs.setNickname(id, nick)
        nicknames = prefs.allNicknames()
    }

    // The rank chart hides the app's top and bottom bars.
    val hideChrome = route?.startsWith("rankchart") == true

    Scaffold(
        topBar = {
            if (!hideChrome) {
                Column {
                    TopAppBar(
                        title = { Text(titleFor(route)) },
                        navigationIcon = {
                            if (route?.startsWith("profile") == true) {
                                // Pops one entry, returning to whichever screen opened the
                                // profile.
                                IconButton(onClick = { nav.popBackStack() }) {
                                    Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
                                }
                            }
                        },
                        actions = {
                            IconButton(onClick = onOpenSettings) {
                                Icon(Icons.Filled.Settings, contentDescription = "Settings")
                            }
                        },
                    )
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                }
            }
        },
        bottomBar = {
            if (!hideChrome) {
                NavigationBar {
                    // selected compares the exact route, so no item is highlighted while a profile
                    // is open.
                    TABS.forEach { tab ->
                        NavigationBarItem(
                            selected = route == tab.route,
                            onClick = {
                                val onProfile = route?.startsWith("profile") == true
                                when {
                                    // Back from an opened rikishi profile to the Rikishi list.
                                    tab.route == "rikishi" && onProfile -> {
                                        // Pops every entry above the Rikishi list; the reload
                                        // token bump then makes RikishiTab reload.
                                        nav.popBackStack("rikishi", inclusive = false)
                                        rikishiReload++
                                    }
                                    // Already on the Rikishi list: reload it.
                                    tab.route == "rikishi" && route == "rikishi" -> rikishiReload++
                                    // Any other tab: switch, saving and restoring its state.
                                    route != tab.route -> nav.navigate(tab.route) {
                                        // Popping up to the start destination stops the stack
                                        // growing on each switch, saveState keeps the popped tabs'
                                        // state, launchSingleTop avoids a duplicate entry and
                                        // restoreState brings the target tab's saved state back;
                                        // tapping the tab already shown (other than Rikishi)
                                        // matches no branch and does nothing.
                                        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                                        launchSingleTop = true
                                        restoreState = true
                                    }
                                }
                            },
                            icon = { Icon(tab.icon, contentDescription = tab.label) },
                            label = { Text(tab.label) },
                        )
                    }
                }
            }
        },
    ) { inner ->
        Column(Modifier.padding(inner)) {
            // Shown only when info is non-null, and it pushes the NavHost down rather than
            // overlaying it.
            info?.let { UpdateBanner(it, onUpdate) }
            val tabRoutes = setOf("rikishi", "basho", "favourites")
            // One 140 ms float tween is shared by all four fade transitions.
            val spec = tween<Float>(140)
            // Only the three tab routes count, so a move to or from profile or rankchart fades.
            fun isTab(entry: NavBackStackEntry) = entry.destination.route in tabRoutes

            // weight(1f) gives the NavHost the height left below the banner.
            NavHost(
                navController = nav,
                startDestination = "rikishi",
                modifier = Modifier.weight(1f),
                // Switches between tabs don't animate; all other navigation fades briefly.
                enterTransition = {
                    if (isTab(initialState) && isTab(targetState)) {
                        // For example, Rikishi to Basho switches instantly, while Rikishi to a
                        // profile fades in over 140 ms.
                        EnterTransition.None
                    } else {
                        fadeIn(spec)
                    }
                },
                exitTransition = {
                    if (isTab(initialState) && isTab(targetState)) {
                        // Pairs with the enter rule so an instant tab switch has no leftover
                        // fade-out.
                        ExitTransition.None
                    } else {
                        fadeOut(spec)
                    }
                },
                popEnterTransition = {
                    if (isTab(initialState) && isTab(targetState)) {
                        // Pops between two tabs, such as back from Basho to Rikishi, are also
                        // instant.
                        EnterTransition.None
                    } else {
                        fadeIn(spec)
                    }
                },
                popExitTransition = {
                    if (isTab(initialState) && isTab(targetState)) {
                        // A pop from a profile back to a tab takes the fade branch instead.
                        ExitTransition.None
                    } else {
                        fadeOut(spec)
                    }
                },
            ) {
                composable("rikishi") {
                    // Only this tab takes reloadToken; the bottom-bar handler changes it to force
                    // a reload.
                    RikishiTab(
                        favIds = favIds,
                        revealedDays = revealedDays,
                        nicknames = nicknames,
                        nicknamesPrimary = nicknamesPrimary,
                        reloadToken = rikishiReload,
                        onToggleFavourite = onToggleFav,
                        onOpenProfile = { id -> nav.navigate("profile/$id") },
                    )
                }
                composable("basho") {
                    // BashoTab and FavouritesTab can reveal days, which updates revealedDays for
                    // every destination.
                    BashoTab(
                        favIds = favIds,
                        revealedDays = revealedDays,
                        onRevealDay = onRevealDay,
                        nicknames = nicknames,
                        nicknamesPrimary = nicknamesPrimary,
                        onToggleFavourite = onToggleFav,
                        onOpenProfile = { id -> nav.navigate("profile/$id") },
                    )
                }
                composable("favourites") {
                    FavouritesTab(
                        favIds = favIds,
                        revealedDays = revealedDays,
                        onRevealDay = onRevealDay,
                        nicknames = nicknames,
                        nicknamesPrimary = nicknamesPrimary,
                        onToggleFavourite = onToggleFav,
                        onOpenProfile = { id -> nav.navigate("profile/$id") },
                    )
                }
                // The id argument is parsed as an Int; if the arguments bundle is null, the screen
                // gets 0.
                composable(
                    "profile/{id}",
                    arguments = listOf(navArgument("id") { type = NavType.IntType }),
                ) { entry ->
                    ProfileScreen(
                        rikishiId = entry.arguments?.getInt("id") ?: 0,
                        favIds = favIds,
                        revealedDays = revealedDays,
                        nicknames = nicknames,
                        nicknamesPrimary = nicknamesPrimary,
                        onSetNickname = onSetNickname,
                        onRevealDay = onRevealDay,
                        onToggleFavourite = onToggleFav,
                        onOpenProfile = { id -> nav.navigate("profile/$id") },
                        onOpenRankChart = { id -> nav.navigate("rankchart/$id") },
                    )
                }
                // The bars are hidden on this route, so RankChartScreen gets its own onBack, which
                // pops one entry.
                composable(
                    "rankchart/{id}",
                    arguments = listOf(navArgument("id") { type = NavType.IntType }),
                ) { entry ->
                    RankChartScreen(
                        rikishiId = entry.arguments?.getInt("id") ?: 0,
                        onBack = { nav.popBackStack() },
                    )
                }
            }
        }
    }
}

/**
 * Card with a title, the offered version and a button that calls onUpdate; MainScreen shows it
 * only when update info exists.
 */
@Composable
private fun UpdateBanner(info: UpdateInfo, onUpdate: () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(12.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("An update is available", style = MaterialTheme.typography.titleMedium)
            // Shows the raw versionCode number from UpdateInfo.
            Text("Version ${info.versionCode} is ready to install.")
            Button(onClick = onUpdate) { Text("Update to new version") }
        }
    }
}
