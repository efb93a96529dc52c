/*
 * Provides the radar view's fixed composable pieces as lambdas built once with the object: two
 * blue 16 dp toolbar icons, three 18 dp map-control icons and a colour legend row. The legend
 * needs a ColumnScope receiver, so it can only be invoked inside a column, where it draws a left
 * label, a gradient bar and a right label across the full width.
 */
package com.dorromex.wm.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorromex.wm.ui.theme.geometricAlertText
import com.dorromex.wm.ui.theme.geometricBlue
import com.dorromex.wm.ui.theme.geometricTextSecondary
import com.dorromex.wm.ui.theme.radarHailStorm
import com.dorromex.wm.ui.theme.radarHeavyRain
import com.dorromex.wm.ui.theme.radarLightRain
import com.dorromex.wm.ui.theme.radarModerateRain
import com.dorromex.wm.ui.theme.radarSevereStorm

internal object ComposableSingletonsRadarScreen {

    internal val radarTuningIcon = @Composable { Icon(
        imageVector = Icons.Default.Tune,
        contentDescription = "Radar Tuning",
        modifier = Modifier.size(16.dp),
        tint = geometricBlue
    ) }

    internal val basemapIcon = @Composable { Icon(
        imageVector = Icons.Default.Layers,
        contentDescription = "Select Basemap",
        modifier = Modifier.size(16.dp),
        tint = geometricBlue
    ) }

    /**
     * The zoom and recenter icons are 18 dp, larger than the 16 dp toolbar icons, and pass no
     * tint, so Icon uses the current content colour from the surrounding composition.
     */
    internal val zoomInIcon = @Composable { Icon(
        imageVector = Icons.Default.Add,
        contentDescription = "Zoom In",
        modifier = Modifier.size(18.dp)
    ) }

    internal val zoomOutIcon = @Composable { Icon(
        imageVector = Icons.Default.Remove,
        contentDescription = "Zoom Out",
        modifier = Modifier.size(18.dp)
    ) }

    internal val recenterIcon = @Composable { Icon(
        imageVector = Icons.Default.MyLocation,
        contentDescription = "Recenter",
        modifier = Modifier.size(18.dp)
    ) }

    /**
     * SpaceBetween pins the two labels to the row edges; the bar between them takes whatever width
     * is left.
     */
    internal val radarLegend: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The explicit fontSize overrides the size in the labelSmall style, because parameters
            // passed directly to Text take precedence over the style's values.
            Text(
                text = "dBZ: Light Rain",
                color = geometricTextSecondary,
                fontSize = 10.sp,
                style = MaterialTheme.typography.labelSmall
            )
            // weight(1f) gives the bar all width left after both labels are measured; padding
            // comes before height and clip, so the 8 dp gaps sit outside the rounded 5 dp bar, and
            // clip comes before background, so the gradient stays inside the 3 dp corners.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp)
                    .height(5.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                radarLightRain,
                                radarModerateRain,
                                radarHeavyRain,
                                radarSevereStorm,
                                radarHailStorm
                            )
                        )
                    )
            )
            // Bold weight and the alert colour mark the severe end of the scale, unlike the plain
            // secondary-coloured left label.
            Text(
                text = "Severe / Hail",
                color = geometricAlertText,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
