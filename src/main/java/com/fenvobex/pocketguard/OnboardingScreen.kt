/*
 * Steps through a fixed list of four pages, showing each page's icon, title and body over a
 * background tinted by its phase colour, with a dot indicator and one primary button. The page
 * index is the only state; it survives configuration changes and only moves forward. Leaving the
 * walkthrough, by skip or by start on the last page, is left entirely to onFinish.
 */
package com.fenvobex.pocketguard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The four walkthrough pages, each tinted by its phase's colour. */
private val pages = listOf(
    Page(R.drawable.ic_pocket, Phase.WAITING_FOR_POCKET, R.string.onboarding_1_title, R.string.onboarding_1_body),
    Page(R.drawable.ic_shield, Phase.IN_POCKET, R.string.onboarding_2_title, R.string.onboarding_2_body),
    Page(R.drawable.ic_sos, Phase.WARNING, R.string.onboarding_3_title, R.string.onboarding_3_body),
    Page(R.drawable.ic_check, Phase.SIREN, R.string.onboarding_4_title, R.string.onboarding_4_body),
)

/** First-launch walkthrough: next through the pages; skip or start calls [onFinish]. */
@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    // rememberSaveable keeps the current page across rotation and activity recreation, so the
    // walkthrough doesn't restart.
    var index by rememberSaveable { mutableIntStateOf(0) }
    val page = pages[index]
    // index only grows through the button, and only while not on the last page, so it stays within
    // 0..3 and pages[index] can't go out of range.
    val last = index == pages.lastIndex
    GlowBackground(page.look.color) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Skip is offered on every page but the last, where start does the same.
            Row(Modifier.fillMaxWidth().height(48.dp), horizontalArrangement = Arrangement.End) {
                // The row keeps its 48 dp height even when empty, so the content doesn't jump
                // upward on the last page.
                if (!last) TextButton(onClick = onFinish) { OnboardingSkipText() }
            }
            // The two weighted spacers share the free height equally, centring the icon and texts
            // between the skip row and the dots.
            Spacer(Modifier.weight(1f))
            IconBadge(page.icon, page.look.color, 120.dp)
            Spacer(Modifier.height(32.dp))
            Text(
                stringResource(page.title),
                color = TextPrimary,
                fontSize = 28.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(14.dp))
            Text(
                stringResource(page.body),
                color = Muted,
                fontSize = 16.sp,
                lineHeight = 23.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.weight(1f))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One dot per page; the current one stretches to 22 × 8 dp in the page colour
                // while the others stay 8 × 8 dp on the track colour, so the circle clip turns the
                // current dot into a pill.
                pages.indices.forEach { i ->
                    Box(
                        Modifier
                            .size(if (i == index) 22.dp else 8.dp, 8.dp)
                            .clip(CircleShape)
                            .background(if (i == index) page.look.color else Track),
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
            // On pages 0 to 2 the button reads next and advances; on page 3 it reads start and
            // calls onFinish.
            PrimaryButton(
                stringResource(if (last) R.string.onboarding_start else R.string.onboarding_next),
                onClick = { if (last) onFinish() else index++ },
            )
        }
    }
}
