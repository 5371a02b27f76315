/*
 * Shared Compose building blocks for the app's screens. GlowBackground paints a flat fill plus a
 * radial glow whose colour eases toward each new value, and TabPage and HomePage give scrolling
 * columns that pad past the system bars and NavClearance so the floating BottomNav does not cover
 * the last item. GlassCard, IconBadge and the pill widgets share the card colours and circular or
 * rounded clipping, and SettingRow and ToggleRow compose them into list rows. StatusChip and
 * ParticleRing take a Phase and derive colour and motion from it. ParticleRing runs a frame-clock
 * loop that advances an angle state, and its Canvas reads that state on every draw.
 */
package com.fenvobex.pocketguard

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Shared UI building blocks: the soft glowing background,
 * glass cards, buttons, switches and the animated status chip.
 */

@Composable
fun GlowBackground(
    glow: Color,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // The colour eases over 700 ms whenever `glow` changes. It is read only inside drawBehind, so
    // each animation step redraws the box without recomposing `content`.
    val glowColor by animateColorAsState(glow, tween(700), label = "glow")
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Background)
            .drawBehind {
                // The glow is centred horizontally, 20% of the way down, with a radius of 1.15
                // times the width. For a 400 by 800 box, that puts the centre at (200, 160) with a
                // radius of 460. Alpha falls from 0.32 at the centre to 0.10 about 207 px out,
                // then to transparent at the edge.
                drawRect(
                    Brush.radialGradient(
                        colorStops = arrayOf(
                            0.0f to glowColor.copy(alpha = 0.32f),
                            0.45f to glowColor.copy(alpha = 0.10f),
                            1.0f to Color.Transparent,
                        ),
                        center = Offset(size.width / 2f, size.height * 0.20f),
                        radius = size.width * 1.15f,
                    ),
                )
            },
        content = content,
    )
}

/** Reserve this much bottom space so content never hides behind the bottom bar. */
private val NavClearance = 104.dp

/** A scrollable page with a title. */
@Composable
fun TabPage(
    title: String,
    subtitle: String? = null,
    actions: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters here. The status-bar inset comes before verticalScroll, so the
    // scrolling area starts below the status bar. The navigation inset and NavClearance come after
    // it, so they are part of the scrolled content, and the last child can be scrolled clear of
    // the bottom bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = NavClearance),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The title column takes all leftover width, so `actions` stays pinned to the trailing
        // edge and a long title wraps instead of pushing it off screen.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = TextPrimary, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
                subtitle?.let { Text(it, color = Muted, fontSize = 14.sp) }
            }
            actions?.invoke()
        }
        // Children share the column with the header row, so spacedBy(14.dp) also separates the
        // header from the first child.
        content()
    }
}

/** Scrollable, horizontally centred home page. */
@Composable
fun HomePage(
    content: @Composable ColumnScope.() -> Unit,
) {
    // This uses the same inset and scroll order as TabPage, but with a smaller top padding, no
    // header, and every child centred horizontally.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = NavClearance),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        content()
    }
}

/**
 * A small uppercase caption. Callers may pass text in any case, because `uppercase()` converts it
 * with locale-invariant rules before display.
 */
@Composable
fun SectionLabel(text: String) {
    Text(
        text.uppercase(),
        modifier = Modifier.padding(start = 4.dp, top = 8.dp),
        color = Muted,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.2.sp,
    )
}

/** The app's core surface: a translucent, softly bordered panel. */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clip comes before background and clickable, so both the fill and the press ripple follow the
    // 26 dp corners. Padding comes after clickable, so the whole card, padding included, reacts to
    // taps. With a null onClick no click handling is attached.
    val shape = RoundedCornerShape(26.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(CardColor)
            .border(1.dp, CardBorder, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        content = content,
    )
}

/** A tinted circular backdrop for an icon. */
@Composable
fun IconBadge(icon: Int, tint: Color, size: Dp = 42.dp) {
    // The icon is drawn at half the badge size (21 dp for the default 42 dp) over a 16% alpha
    // tint. It has no content description, so accessibility services treat it as decorative.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(tint.copy(alpha = 0.16f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(size * 0.5f),
            tint = tint,
        )
    }
}

/** A small round icon-only button. */
@Composable
fun CircleIconButton(
    icon: Int,
    contentDescription: String,
    onClick: () -> Unit,
) {
    // The 48 dp box is both the visible circle and the tap target. Clip comes before clickable, so
    // the ripple stays round.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(CardColor)
            .border(1.dp, CardBorder, CircleShape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painterResource(icon),
            contentDescription = contentDescription,
            modifier = Modifier.size(22.dp),
            tint = TextPrimary,
        )
    }
}

/** A rounded tag/chip with a tinted background. */
@Composable
fun TagPill(text: String, tint: Color) {
    // Display only: no click handling. The tint colours both the text and, at 15% alpha, the
    // background.
    Text(
        text,
        modifier = Modifier
            .clip(CircleShape)
            .background(tint.copy(alpha = 0.15f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = tint,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * minimumInteractiveComponentSize is applied first, so the touch area grows to the minimum
 * interactive size while the visible pill, clipped afterwards, can stay smaller.
 */
@Composable
fun PillAction(text: String, onClick: () -> Unit, tint: Color = Lavender) {
    Text(
        text,
        modifier = Modifier
            .minimumInteractiveComponentSize()
            .clip(CircleShape)
            .background(tint.copy(alpha = 0.16f))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = tint,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Fills the parent's width at a fixed 58 dp height. Container and content colours are set here, so
 * callers pass only text and an action.
 */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(58.dp),
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(containerColor = Purple, contentColor = Color.White),
    ) {
        Text(text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * A null onCheckedChange turns the Switch into a passive indicator. ToggleRow relies on this so
 * the row, not the switch, handles taps.
 */
@Composable
fun PillSwitch(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?) {
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = Purple,
            checkedBorderColor = Color.Transparent,
            uncheckedThumbColor = Muted,
            uncheckedTrackColor = Track,
            uncheckedBorderColor = Color.Transparent,
        ),
    )
}

/** An icon, title and optional value row with a trailing slot. */
@Composable
fun SettingRow(
    icon: Int,
    title: String,
    value: String?,
    modifier: Modifier = Modifier,
    tint: Color = Lavender,
    trailing: @Composable () -> Unit = {},
) {
    // The text column takes the leftover width, so `trailing` sits at the end. When `value` is
    // null only the title is shown, and the column is vertically centred against the badge.
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBadge(icon, tint)
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f).padding(end = 10.dp)) {
            Text(title, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            if (value != null) Text(value, color = Muted, fontSize = 13.sp, lineHeight = 18.sp)
        }
        trailing()
    }
}

/** A whole row that flips a boolean when tapped. */
@Composable
fun ToggleRow(
    icon: Int,
    title: String,
    subtitle: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // The whole row is one toggleable with Role.Switch, and the switch inside is passive. A tap
    // anywhere calls onChange with the flipped value, and accessibility sees a single toggle
    // rather than two. The icon tint switches between Lavender and Muted with the state.
    SettingRow(
        icon = icon,
        title = title,
        value = subtitle,
        modifier = Modifier.toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        tint = if (checked) Lavender else Muted,
        trailing = { PillSwitch(checked, null) },
    )
}

/** Amber banner shown when a required permission is missing. */
@Composable
fun PermissionWarning(
    text: String,
    action: String? = stringResource(R.string.action_allow),
    onGrant: () -> Unit,
) {
    // The default label comes from stringResource, so it is resolved during composition in the
    // current locale. The message text takes the leftover width and wraps beside the icon and
    // button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Amber.copy(alpha = 0.10f))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painterResource(R.drawable.ic_warning),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Amber,
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = Amber,
            fontSize = 13.sp,
        )
        // Passing null for `action` drops both the spacer and the button. `onGrant` then has
        // nothing to trigger it.
        if (action != null) {
            Spacer(Modifier.width(8.dp))
            PillAction(action, onGrant, Amber)
        }
    }
}

/**
 * The headline chip: a pulsing coloured orb plus the current state in words.
 * The pulse speeds up while an alarm is active.
 */
@Composable
fun StatusChip(phase: Phase) {
    // The orb colour eases to the new phase colour over 500 ms.
    val tint by animateColorAsState(phase.color, tween(500), label = "chip")
    // Each cycle runs 350 ms in an alarm and 1200 ms otherwise, reversing between alpha 0.10 and
    // 0.35. Keyed on the alarm, since a running transition keeps its first cycle length.
    val pulse by key(phase.isAlarm) {
        // When the key flips, the old transition is discarded and the new one starts again from
        // 0.10.
        rememberInfiniteTransition(label = "pulse").animateFloat(
            initialValue = 0.10f,
            targetValue = 0.35f,
            animationSpec = infiniteRepeatable(
                animation = tween(if (phase.isAlarm) 350 else 1200),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "pulse",
        )
    }
    // The start padding (8 dp) matches the top and bottom padding, so the orb sits evenly in the
    // pill's left end. The wider end padding balances the text.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(CardColor)
            .border(1.dp, CardBorder, CircleShape)
            .padding(start = 8.dp, top = 8.dp, end = 18.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // In OFF the halo uses a fixed 0.12 alpha instead of `pulse`, so it looks still even
        // though the transition keeps running. The solid 10 dp dot always uses the full tint.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(tint.copy(alpha = if (phase == Phase.OFF) 0.12f else pulse)),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(tint),
            )
        }
        Spacer(Modifier.width(10.dp))
        Column {
            // A small fixed caption above the phase's short label, which comes from the string
            // resource returned by `shortRes()`.
            Text(stringResource(R.string.home_status), color = Muted, fontSize = 11.sp)
            Text(
                stringResource(phase.shortRes()),
                color = TextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** Floating capsule bottom bar with round icon tabs. */
@Composable
fun BottomNav(
    selected: Tab,
    onSelect: (Tab) -> Unit,
    modifier: Modifier = Modifier,
) {
    // selectableGroup marks the row as one group for accessibility, so each tab reports its
    // selected state within it. Padding comes after border, so the 8 dp gap sits inside the
    // outline.
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(Color(0xF21C1C1F))
            .border(1.dp, CardBorder, CircleShape)
            .padding(8.dp)
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Tabs appear in the declaration order of Tab.entries. The loop makes the same
        // animateColorAsState calls on every composition, so each tab keeps its own background and
        // icon animations between passes.
        for (tab in Tab.entries) {
            val on = tab == selected
            val bg by animateColorAsState(if (on) Purple else Color.Transparent, label = "tab")
            val fg by animateColorAsState(if (on) Color.White else Muted, label = "tabIcon")
            Box(
                modifier = Modifier
                    .size(54.dp)
                    .clip(CircleShape)
                    .background(bg)
                    .selectable(selected = on, role = Role.Tab) { onSelect(tab) },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painterResource(tab.icon),
                    contentDescription = stringResource(tab.label),
                    modifier = Modifier.size(24.dp),
                    tint = fg,
                )
            }
        }
    }
}

// ---- Live particle ring ----------------------------------------------------
//
// Rings of dots that rotate in alternating directions, wobble with two sine
// terms and twinkle as they orbit. The motion is driven by a frame clock and
// the colours run from the phase colour on the inner rings toward an accent
// colour on the outer ones.

private const val DOTS_PER_RING = 80
/** Angle between neighbouring dots of a ring. */
private const val DOT_STEP = 2f * PI.toFloat() / DOTS_PER_RING
/**
 * 6 rings of 80 dots give 480 points per frame, drawn as two 40-point batches per ring.
 */
private const val RINGS = 6

/**
 * This sets how fast `theta` grows, in radians per second. A ring turns at theta times its spin
 * rate, so in SIREN the innermost ring (rate 0.22) turns at 0.66 rad/s, while in OFF it turns at
 * 0.044 rad/s.
 */
private fun Phase.ringSpeed() = when (this) {
    Phase.OFF -> 0.20f
    Phase.WAITING_FOR_POCKET -> 0.55f
    Phase.IN_POCKET, Phase.ON_TABLE -> 0.40f
    Phase.WARNING -> 1.80f
    Phase.SIREN -> 3.00f
}

/** Amplitude of the organic "wander" — restrained when resting, wild when woken. */
private fun Phase.ringWobble() = when (this) {
    // These values scale the radial offset in the draw loop. With SIREN's 2.2 and maxR 150 px, the
    // base swing is up to 2.2 × 150 × 0.045 ≈ 14.9 px before the per-ring amplification.
    Phase.OFF -> 0.35f
    Phase.WAITING_FOR_POCKET -> 0.80f
    Phase.IN_POCKET, Phase.ON_TABLE -> 1.00f
    Phase.WARNING -> 1.60f
    Phase.SIREN -> 2.20f
}

/**
 * Draws concentric rings of dots and redraws them on every frame. The effect loop advances
 * `theta`, and the Canvas turns `theta` plus the eased speed, wobble and colours into dot
 * positions and alphas.
 */
@Composable
fun ParticleRing(phase: Phase, modifier: Modifier = Modifier) {
    // Outside an alarm the outer rings blend toward Lavender. In an alarm the accent equals the
    // phase colour, so every ring shares one colour.
    val tint by animateColorAsState(phase.color, tween(700), label = "ring")
    val accent by animateColorAsState(
        if (phase.isAlarm) phase.color else Lavender,
        tween(700),
        label = "ringAccent",
    )
    // Speed and wobble ease between phases instead of jumping.
    val speed by animateFloatAsState(phase.ringSpeed(), tween(900), label = "ringSpeed")
    // `speed` is read through its State inside the frame callback, so the running loop picks up
    // the eased value each frame without restarting.
    val wobble by animateFloatAsState(phase.ringWobble(), tween(900), label = "ringWobble")
    // Drawing reads this state, so each frame's increment triggers a redraw. Because it is
    // remembered, the angle survives recomposition.
    val theta = remember { mutableFloatStateOf(0f) }

    // Keyed on Unit, the loop runs while the ring is composed and is cancelled when it leaves. The
    // first frame only records a timestamp, so `theta` does not jump. After that, 16.7 ms frames
    // at speed 0.40 add about 0.0067 rad each.
    LaunchedEffect(Unit) {
        var last = 0L
        while (true) {
            withFrameNanos { now ->
                if (last != 0L) theta.floatValue += (now - last) / 1_000_000_000f * speed
                last = now
            }
        }
    }

    // Point buffers reused every frame.
    val evenDots = remember { ArrayList<Offset>(DOTS_PER_RING / 2) }
    // Each buffer gets capacity 40, matching the even/odd split, so adding points does not grow
    // the list.
    val oddDots = remember { ArrayList<Offset>(DOTS_PER_RING / 2) }

    Canvas(modifier = modifier) {
        // The ring fits the smaller side, and maxR is half of that. A zero-sized canvas draws
        // nothing.
        val outer = size.minDimension
        if (outer <= 0f) return@Canvas
        val cx = center.x
        val cy = center.y
        val maxR = outer / 2f

        // Soft core glow in the phase colour.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(tint.copy(alpha = 0.30f), Color.Transparent),
                center = center,
                radius = maxR * 0.62f,
            ),
            radius = maxR * 0.62f,
        )

        // The base dot diameter, converted once per draw for the current density.
        val dotSize = 2.4.dp.toPx()

        for (ring in 0 until RINGS) {
            val f = ring.toFloat()
            // Rings sit between 0.50 and 0.91 of maxR. With maxR 150 that is 75 px for ring 0 out
            // to 136.5 px for ring 5.
            val baseR = maxR * (0.50f + 0.082f * f)
            // Even rings turn one way and odd rings the other. The rate rises from 0.22 to 0.42
            // outward, and the f × 0.40 term staggers each ring's starting angle.
            val direction = if (ring % 2 == 0) 1f else -1f
            val spinRate = (0.22f + 0.04f * f) * direction
            val ringTheta = theta.floatValue * spinRate + f * 0.40f

            // The same two lists serve every ring and frame. They are cleared here, and drawPoints
            // uses them before the next ring clears them again.
            evenDots.clear()
            oddDots.clear()
            for (i in 0 until DOTS_PER_RING) {
                // DOT_STEP spaces the 80 dots evenly around the ring, starting from that ring's
                // rotating angle.
                val angle = ringTheta + i * DOT_STEP
                // Two desynced standing-wave terms read as organic drift rather
                // than a uniform radial pulse.
                val wobbleA = sin(3f * angle + theta.floatValue * 1.2f + f * 0.9f)
                // The weighted sum 0.6·A + 0.4·B stays within -1 to 1, so `wobble` and maxR set
                // the largest radial swing.
                val wobbleB = sin(5f * angle - theta.floatValue * 0.8f + f * 1.7f)
                val offset = (wobbleA * 0.6f + wobbleB * 0.4f) * wobble * maxR * 0.045f
                // Outer rings exaggerate the wobble. Ring 5's factor is 2.75, so the 14.9 px swing
                // above becomes about 41 px.
                val r = baseR + offset * (1f + f * 0.35f)
                val x = cx + cos(angle) * r
                val y = cy + sin(angle) * r
                // Alternate dots go to separate batches so the two halves can twinkle in opposite
                // phase.
                if (i % 2 == 0) evenDots.add(Offset(x, y)) else oddDots.add(Offset(x, y))
            }

            // Inner rings take the phase colour, outer ones shift toward the
            // accent colour; outer rings are fainter for depth.
            val ringTint = lerp(tint, accent, f / (RINGS - 1))
            // Ring 0 is fully opaque. Each ring outward loses 0.13, ending at 0.35 for ring 5.
            val baseAlpha = 1f - f * 0.13f
            // `twinkle` swings between 0 and 0.55. The even multiplier (twinkle + 0.45) and the
            // odd multiplier (1 − twinkle) both stay within 0.45 to 1.0 and move in opposite
            // directions, so their total is fixed at 1.45.
            val twinkle = 0.55f * (0.5f + 0.5f * sin(theta.floatValue * 2.2f + f))
            // This local `size` shadows the DrawScope size for the rest of the loop. Dots shrink
            // 9% per ring, so ring 5 uses 0.55 of dotSize.
            val size = dotSize * (1f - f * 0.09f)

            // With PointMode.Points and a round cap, each point is drawn as a round dot whose
            // diameter equals `size`.
            drawPoints(evenDots, PointMode.Points, ringTint.copy(alpha = baseAlpha * (twinkle + 0.45f)), size, StrokeCap.Round)
            drawPoints(oddDots, PointMode.Points, ringTint.copy(alpha = baseAlpha * (1f - twinkle)), size, StrokeCap.Round)
        }
    }
}

/** A compact icon + value summary tile. */
@Composable
fun StatCard(
    icon: Int,
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    // GlassCard stacks the badge above the text with 16 dp spacing. Long values stop at two lines
    // and end with an ellipsis.
    GlassCard(modifier = modifier) {
        IconBadge(icon, Lavender, 38.dp)
        Column {
            Text(label, color = Muted, fontSize = 12.sp)
            Text(
                value,
                color = TextPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 22.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}

/** A friendly empty-state panel. */
@Composable
fun EmptyCard(icon: Int, text: String) {
    // GlassCard's own column does not centre its children, so an inner full-width column centres
    // the large badge and the wrapped message.
    GlassCard {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            IconBadge(icon, Lavender, 72.dp)
            Spacer(Modifier.height(14.dp))
            Text(
                text,
                color = Muted,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
