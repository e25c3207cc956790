/*
 * Renders one lazy-list row by taking the favourite at index in ordered and showing it in
 * FavouriteCard, with the bashoId of dto as the reveal key.
 */
package app.baseline.ui.sumo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.baseline.data.dto.FavouriteStatusDto
import app.baseline.data.dto.FavouritesStatusDto

@Composable
internal fun LazyItemScope.FavouritesTabItemContent(
  index: Int,
  ordered: List<FavouriteStatusDto>,
  nicknames: Map<Int, String>,
  nicknamesPrimary: Boolean,
  hideDay: Int?,
  dto: FavouritesStatusDto,
  onReveal: (String, Int) -> Unit,
  onOpenProfile: (Int) -> Unit,
) {
  val fav: FavouriteStatusDto = ordered[index]
  // The nickname is looked up by id; only the primary form is shown.
  val name = rikishiName(fav.shikonaEn, nicknames[fav.id], nicknamesPrimary)
  FavouriteCard(
    dto = fav,
    displayName = name.primary,
    hideDay = hideDay,
    revealKey = dto.bashoId,
    onReveal = onReveal,
    onOpenProfile = onOpenProfile,
  )
}
